/*
 * Robolectric tests of the phone's peripheral role, from the advertising screen to the tabs that
 * open when a central connects. UartRig starts advertising, reports a central connecting, and
 * writes to the phone's RX and control characteristics through rig.write. It records the phone's
 * data notifications in uplink, its control notifications as hex strings in control, and its
 * advertising enable calls in advEnables. Transfers under test are paced by credits that the
 * central grants with a control write. Timing is driven with later, and progress is polled with
 * waitFor or waitTicking.
 */
package com.microchip.ui;

import static com.microchip.ui.UartRig.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertisingSet;
import android.bluetooth.le.AdvertisingSetCallback;
import android.os.ParcelUuid;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.microchip.R;
import com.microchip.impl.LePeripheralService;
import com.microchip.impl.LeService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.UUID;

/** The peripheral role's jobs, from the first screen, with a central and the phone's stack as stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class UartPeripheralTest {
    /**
     * The central writes data to RX and commands to CTRL; both UUIDs come from
     * LePeripheralService.
     */
    private static final UUID RX = LePeripheralService.MCHP_BLE_UART_RX;
    private static final UUID CTRL = LePeripheralService.MCHP_BLE_UART_CONTROL;
    private final UartRig rig = new UartRig();

    private static String log(TabbarActivity a) {
        return text(a, R.id.DevicelogMessage);
    }

    @Test
    public void advertisingIsSetAndControlledFromTheMenu() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        Robolectric.buildActivity(AdvertisingActivity.class).setup().destroy(); // opened and left with Bluetooth off
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // With extended advertising reported as unsupported, the screen uses legacy advertising,
        // as the log check below confirms.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setIsLeExtendedAdvertisingSupported(false);
        AdvertisingActivity a = rig.advertising();
        ((EditText) a.findViewById(R.id.DeviceNameEdit)).setText("MyPhone");
        a.findViewById(R.id.SetDeviceName).performClick();
        assertEquals("MyPhone", BluetoothAdapter.getDefaultAdapter().getName());

        rig.startAdvertising(a);
        byte[] data = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser()).getLastAdvertisingData()
                .getServiceData().get(new ParcelUuid(AdvertisingActivity.ADV_ServiceData_UUID));
        assertArrayEquals(new byte[]{(byte) 0xFF, 0x01}, data);
        // The callback is read by reflection so the test can report the advertising set's events
        // by hand.
        AdvertisingSetCallback cb = ReflectionHelpers.getField(a, "mAdvertiseCallback");
        AdvertisingSet set = rig.advertisingSet();
        // Reporting a start with status 0 makes the screen log legacy advertising and success.
        cb.onAdvertisingSetStarted(set, 0, 0);
        idle();
        assertTrue(text(a, R.id.text_advertising).contains("Legacy advertising"));
        assertTrue(text(a, R.id.text_advertising).contains("Success"));

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setIsLeExtendedAdvertisingSupported(true);
        shadowOf(a).clickMenuItem(R.id.adv_extended);
        shadowOf(a).clickMenuItem(R.id.adv_changed);
        // After the set reports it was disabled, the last recorded enable call turns advertising
        // back on with "true,0,0".
        cb.onAdvertisingEnabled(set, false, 0);
        assertEquals("true,0,0", rig.advEnables.get(rig.advEnables.size() - 1));
        shadowOf(a).clickMenuItem(R.id.adv_secured_conn);
        shadowOf(a).clickMenuItem(R.id.adv_stop);
        cb.onAdvertisingSetStopped(set);
        idle();
        String log = text(a, R.id.text_advertising);
        assertTrue(log, log.contains("LE Extended Advertising supported!"));
        assertTrue(log, log.contains("Modify Service UUID. New uuid = "));
        assertTrue(log, log.contains("Secured connection enable"));
        assertTrue(log, log.endsWith("Advertising stop.\n"));
        // Enabling a secured connection from the menu stores Encrypted as true in the
        // SecuredConnect preferences.
        assertTrue(a.getSharedPreferences("SecuredConnect", 0).getBoolean("Encrypted", false));
    }

    @Test
    public void oneTapStartsAdvertisingWhenBluetoothWasTurnedOnOnTheScreen() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        AdvertisingActivity a = rig.advertising();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Bluetooth was off when the screen opened and was turned on later; one menu tap is then
        // enough to start advertising.
        shadowOf(a).clickMenuItem(R.id.adv_start);
        idle();
        assertNotNull(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser()).getLastAdvertisingData());
    }

    @Test
    public void aCentralConnectingOpensThePeripheralTabs() {
        AdvertisingActivity a = rig.advertising();
        rig.startAdvertising(a);
        TabbarActivity t = rig.centralConnects(a).get();
        assertEquals(rig.central, t.mDevice);
        // The connected tabs keep the central's device, and the title carries the phone's adapter
        // name.
        assertEquals("Peripheral role: " + BluetoothAdapter.getDefaultAdapter().getName(), t.getSupportActionBar().getTitle());
        assertTrue(text(a, R.id.text_advertising).contains("Stop advertising, connected"));
    }

    @Test
    public void uplinkFileGoesOutUnderTheCentralsCredits() throws Exception {
        AdvertisingActivity a = rig.advertising();
        rig.startAdvertising(a);
        ActivityController<TabbarActivity> tab = rig.centralConnects(a);
        TabbarActivity t = tab.get();
        settings(tab, s -> ((Spinner) s.findViewById(R.id.uart_settings_file)).setSelection(0));
        assertEquals(" UART, Profile: TRP, Text file: 1k.txt", text(t, R.id.DeviceTransStatus));
        // The central grants two credits with control byte 0x15, so only two chunks go out.
        rig.write(CTRL, true, (byte) 0x15, (byte) 2);
        t.findViewById(R.id.DeviceStartButton).performClick();
        waitTicking("two credits spent", () -> rig.uplink.size() == 2);
        // Another 50 ms passes with no third chunk, which shows sending waits for credits.
        later(50);
        assertEquals(2, rig.uplink.size());
        // Pressing the start button during the stalled transfer aborts it.
        t.findViewById(R.id.DeviceStartButton).performClick();
        waitFor("aborted", () -> log(t).contains("Data transmission abort."));

        rig.uplink.clear();
        t.findViewById(R.id.DeviceStartButton).performClick();
        // Five credits cover 1k.txt, which is 600 bytes: 244 + 244 + 112, that is three chunks.
        rig.write(CTRL, true, (byte) 0x15, (byte) 5);
        waitTicking("sent", () -> log(t).contains("[Uplink] File transfer complete"));
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        for (byte[] chunk : rig.uplink) got.write(chunk);
        assertArrayEquals(file("1k.txt"), got.toByteArray());
        assertEquals(244, rig.uplink.get(0).length);
        assertTrue(text(t, R.id.DeviceResult_tx).startsWith("Tx size: 600 B"));
        assertEquals("START", text(t, R.id.DeviceStartButton));
    }

    @Test
    public void downlinkFileIsCheckedAgainstTheTestFile() throws Exception {
        AdvertisingActivity a = rig.advertising();
        rig.startAdvertising(a);
        TabbarActivity t = rig.centralConnects(a).get();
        // A control write of 0x14 makes the phone answer with one control notification.
        rig.write(CTRL, true, (byte) 0x14);
        assertEquals(Arrays.asList("001400F710"), rig.control);
        byte[] sent = file("10k.txt");
        for (boolean good : new boolean[]{true, false}) {
            byte[] data = sent.clone();
            if (!good) data[7000] ^= 1;
            // Writes the file to RX in 244-byte pieces: 10008 bytes make 41 full pieces and one of
            // 4 bytes. n counts the writes.
            for (int i = 0, n = 0; i < data.length; i += 244, n++) {
                rig.write(RX, false, Arrays.copyOfRange(data, i, Math.min(data.length, i + 244)));
                // After the 13th write the phone must send a new control notification before more
                // data follows.
                if (n == 12) waitTicking("credit after 13 writes", () -> rig.control.contains("001400F70D"));
            }
            later(50000); // the first downlink of the screen waits longer
            // After the longer first wait, another 3 s passes so the receive is judged.
            later(3000);
            waitFor("checked", () -> log(t).contains(good ? "[Downlink] File receive: success" : "[Downlink] File receive: fail"));
        }
        assertTrue(log(t).contains("Compared file: 10k.txt"));
        assertTrue(text(t, R.id.DeviceResult_rx).startsWith("Rx size: 10008 B"));
        byte[] bad = sent.clone();
        bad[7000] ^= 1;
        // The stored download holds the corrupted second copy.
        assertArrayEquals(bad, rig.downloads.get(0).toByteArray());
    }

    @Test
    public void peripheralModesFollowTheSettingsAndTheCentral() {
        AdvertisingActivity a = rig.advertising();
        rig.startAdvertising(a);
        ActivityController<TabbarActivity> tab = rig.centralConnects(a);
        TabbarActivity t = tab.get();
        settings(tab, s -> s.findViewById(R.id.uart_mode_checksum).performClick());
        // Checksum mode on the peripheral keeps UART as the selected mode and sends the central
        // nothing.
        assertEquals(LeService.Modes.UART, SettingsActivity.getSelectedModeFile());
        assertTrue(rig.control.isEmpty());

        settings(tab, s -> s.findViewById(R.id.uart_mode_loopback).performClick());
        // Selecting loopback sends one control notification and changes the status line.
        assertEquals(Arrays.asList("800801"), rig.control);
        assertTrue(text(t, R.id.DeviceTransStatus).startsWith(" Loopback, Profile: TRP"));
        // The button is disabled so the check below shows that the central's start command
        // re-enables it.
        t.findViewById(R.id.DeviceStartButton).setEnabled(false);
        rig.write(CTRL, true, (byte) 0x80, (byte) 0x05, (byte) 0x01);
        waitFor("peer started", () -> log(t).contains("Reverse loopback Start"));
        assertTrue(t.findViewById(R.id.DeviceStartButton).isEnabled());

        settings(tab, s -> s.findViewById(R.id.uart_mode_uart).performClick());
        // Switching back to UART adds "800500" after the loopback notification.
        assertEquals(Arrays.asList("800801", "800500"), rig.control);
    }

    @Test
    public void rawDataGoesBothWaysAsPeripheral() {
        AdvertisingActivity a = rig.advertising();
        rig.startAdvertising(a);
        TabbarActivity t = rig.centralConnects(a).get();
        ((BottomNavigationView) t.findViewById(R.id.navigation_view)).setSelectedItemId(R.id.navigation_dashboard);
        // Waits until the raw tab's views exist and the screen reports tab 1. Then, after 400 ms,
        // it waits until the home item is enabled again before typing.
        waitFor("raw tab", () -> t.findViewById(R.id.DeviceSend) != null && t.mTabID == 1);
        later(400);
        waitFor("raw tab bound", () -> ((BottomNavigationView) t.findViewById(R.id.navigation_view)).getMenu().findItem(R.id.navigation_home).isEnabled());
        ((EditText) t.findViewById(R.id.Device_rawdataEdit)).setText("hi");
        t.findViewById(R.id.DeviceSend).performClick();
        // Raw text goes out as a single notification.
        assertEquals("hi", new String(rig.uplink.get(0)));
        rig.write(RX, false, "yo".getBytes());
        waitFor("shown", () -> text(t, R.id.devicelogMessageRaw).contains("yo"));

        // The central grants one credit. "a" uses it, so "b" is not sent: uplink holds only "hi"
        // and "a", and "b" stays in the text field.
        rig.write(CTRL, true, (byte) 0x15, (byte) 1);
        ((EditText) t.findViewById(R.id.Device_rawdataEdit)).setText("a");
        t.findViewById(R.id.DeviceSend).performClick();
        ((EditText) t.findViewById(R.id.Device_rawdataEdit)).setText("b");
        t.findViewById(R.id.DeviceSend).performClick();
        assertEquals(2, rig.uplink.size());
        assertEquals("b", text(t, R.id.Device_rawdataEdit));
    }
}
