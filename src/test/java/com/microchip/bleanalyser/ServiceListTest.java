/*
 * Tests the way from the scan list to the service list on a board played by Phone, using only its
 * advertising, connection, discovery and bond callbacks. Each test builds a new Phone and starts a
 * scan, then pick or connect reaches the service list; time moves only through Phone.idleFor, so
 * the asserted delays are exact. OTAU tests also place a firmware image file where the update
 * engine reads, through reflection on OTAUManager. Checks read dialogs, toasts, started
 * activities, row texts and the fake GATT links.
 */
package com.microchip.bleanalyser;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.calrotec.bleanalyser.R;
import com.calrotec.blecommunicator.com.calrotec.Connection.BLEConnection;
import com.calrotec.blecommunicator.com.calrotec.otau.commands.OTAUManager;
import com.microchip.profilescreens.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Connecting to a board from the scan screen, and the service list that follows: its services in
 * order, pairing, the over-the-air update offer, leaving, and a lost link.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceListTest {

    /**
     * The update service's UUID and three of its characteristics; only OTAU_1 is notified in the
     * test, OTAU_2 gets the app's request.
     */
    static final String OTAU = "8b698d5b-04e1-48b1-9617-ac80aa64e0d0";
    static final String OTAU_1 = "8b698d5b-04e1-48b1-9617-ac80aa64e0e0", OTAU_2 = "8b698d5b-04e1-48b1-9617-ac80aa64e0e5",
            OTAU_3 = "8b698d5b-04e1-48b1-9617-ac80aa64e0ea";
    Phone phone;

    @Before
    public void open() {
        phone = new Phone();
        // Starts scanning, since advertise reaches running scans only.
        phone.tap(R.id.startStopView);
    }

    private void pick(String name) {
        phone.advertise(name, "00:11:22:33:44:01", -60, "180a");
        // The board just advertised is the only one, so it sits in row 0.
        Phone.tapRow(phone.list(), 0);
    }

    private ActivityController<ServiceListActivity> connect(BluetoothGattService... services) {
        pick("Board");
        phone.boardConnects();
        // 2000 ms is the 1500 ms until the success message plus the 500 ms until the list opens,
        // as the first test times them.
        Phone.idleFor(2000);
        ActivityController<ServiceListActivity> list = phone.opened(ServiceListActivity.class);
        phone.boardAnswersDiscovery(services);
        return list;
    }

    private static List<String> uuids(ActivityController<ServiceListActivity> list) {
        List<String> uuids = new ArrayList<>();
        for (int i = 0; i < list.get().mRecyclerView.getAdapter().getItemCount(); i++) {
            // The second text of each row is its UUID, lowercased to match UUID.toString().
            uuids.add(Phone.row(list.get().mRecyclerView, i).get(1).toLowerCase());
        }
        return uuids;
    }

    @Test
    public void connectingOpensTheListOfTheDiscoveredServicesInOrder() {
        ServiceListActivity.otaAvailableFlag = true; // left by an update board connected before
        pick("Sensor");
        assertEquals("Connecting…", Phone.dialog());
        phone.boardConnects();
        Phone.idleFor(1500);
        assertEquals("Sensor Connected successfully", Phone.dialog());
        Phone.idleFor(500);
        ActivityController<ServiceListActivity> list = phone.opened(ServiceListActivity.class);
        assertEquals(AppConstants.ADV_CATEGORY.DEFAULT, list.get().getIntent()
                .getBundleExtra("GATT SERVER PROFILES").getSerializable("GATT SERVER PROFILES"));
        phone.boardAnswersDiscovery(Device.service("1800"), Device.service("1801"), Device.service("180a"),
                Device.service("180f"), Device.service("1809"));

        // the board's order, the first generic service moved to the end and the second left out
        List<String> expected = new ArrayList<>();
        String generic = null;
        // Worked through for the services below: 1800, 1801, 180a, 180f, 1809 give 180a, 180f,
        // 1809, then 1800.
        for (BluetoothGattService service : BLEConnection.getSupportedGattServices()) {
            String uuid = service.getUuid().toString();
            if (uuid.startsWith("00001800") || uuid.startsWith("00001801")) {
                generic = generic == null ? uuid : generic;
            } else {
                expected.add(uuid);
            }
        }
        // With no generic service a null would be appended, and the comparison would fail.
        expected.add(generic);
        assertEquals(expected, uuids(list));
        assertEquals("Device Information", Phone.row(list.get().mRecyclerView, expected.indexOf(
                "0000180a-0000-1000-8000-00805f9b34fb")).get(0));
        // Hidden although otaAvailableFlag was left true, as this board has no update service.
        assertFalse(((Toolbar) list.get().findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_otau).isVisible());
        assertNull(Phone.dialog());
    }

    @Test
    public void noAnswerWithinTenSecondsDropsTheConnection() {
        pick("Sensor");
        // Just under the timeout the connecting dialog is still shown; the next 100 ms reach 10000
        // ms.
        Phone.idleFor(9900);
        assertEquals("Connecting…", Phone.dialog());
        Phone.idleFor(100);
        assertEquals("Unable to connect the device ..", Phone.toast());
        assertNull(Phone.dialog());
        // The abandoned link is closed, not only the dialog.
        assertTrue(shadowOf(phone.gatt()).isClosed());
    }

    private void bond(BluetoothDevice device, int state) {
        // The bond change is sent as the system would broadcast it; idling lets receivers run
        // before the checks.
        phone.app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothDevice.EXTRA_BOND_STATE, state));
        Phone.idle();
    }

    @Test
    public void pairingShowsItsProgressThenOpensTheList() {
        pick("Thermo");
        phone.boardConnects();
        BluetoothDevice device = BLEConnection.getDevice();
        // The pairing request comes before bonding starts.
        phone.app.sendBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        bond(device, BluetoothDevice.BOND_BONDING);
        assertEquals("Pairing in progress…", Phone.dialog());
        // a failed bond is told before the dialog closes; the board asks again
        bond(device, BluetoothDevice.BOND_NONE);
        assertEquals("Pairing failed", Phone.dialog());
        Phone.idleFor(500);
        assertNull(Phone.dialog());
        bond(device, BluetoothDevice.BOND_BONDING);
        assertEquals("Pairing in progress…", Phone.dialog());
        // Brings the time since connecting to 2000 ms, when the list would otherwise open, so the
        // null shows pairing holds it back.
        Phone.idleFor(1500);
        assertNull("no list while pairing", shadowOf(phone.app).peekNextStartedActivity());
        bond(device, BluetoothDevice.BOND_BONDED);
        assertEquals("Paired", Phone.dialog());
        Phone.idleFor(1000);
        // The list opens 1000 ms after the bond completes.
        phone.opened(ServiceListActivity.class);
    }

    @Test
    public void pairingWithinTheWaitAfterConnectingOpensTheListOnce() {
        pick("Thermo");
        phone.boardConnects();
        bond(BLEConnection.getDevice(), BluetoothDevice.BOND_BONDING);
        bond(BLEConnection.getDevice(), BluetoothDevice.BOND_BONDED);
        // Waits past the usual 2000 ms; opened pops one start and the peek finds no second one.
        Phone.idleFor(3000);
        phone.opened(ServiceListActivity.class);
        assertNull(shadowOf(phone.app).peekNextStartedActivity());
    }

    @Test
    public void theOtauServiceIsLeftOutOfTheListAndANewerImageIsOffered() throws Exception {
        // this board lists the write and read characteristics before the indicating one
        BluetoothGattService otau = Device.service(OTAU, OTAU_2, OTAU_3, OTAU_1);
        // The update service comes last; the list must drop it and still move the generic 1800 to
        // the end.
        ActivityController<ServiceListActivity> list = connect(Device.service("1800"), Device.service("180a"), otau);
        assertEquals(Arrays.asList("0000180a-0000-1000-8000-00805f9b34fb", "00001800-0000-1000-8000-00805f9b34fb"), uuids(list));
        Toolbar toolbar = list.get().findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.action_otau).isVisible());
        // The update check starts on its own once the update service is discovered.
        assertEquals("Checking for firmware update…", Phone.dialog());

        // The image is written while the check dialog shows, before its second passes.
        image(1, 1, 0);
        Phone.idleFor(1000);
        assertArrayEquals("the device's information asked for", new byte[]{1, 0, 0x1B},
                otau.getCharacteristic(Device.uuid(OTAU_2)).getValue());
        BluetoothGattCharacteristic indicate = otau.getCharacteristic(Device.uuid(OTAU_1));
        indicate.setValue(new byte[]{16, 0, 0x1C, 0x34, 0x12, (byte) 0xCD, 0, 1, 0, 3, 0, 2, 0, 1, -1, -1, -1, -1});
        // Plays the board's indication of the changed value through the app's own callback.
        phone.board().onCharacteristicChanged(phone.gatt(), indicate);
        Phone.idle();
        assertEquals("Firmware Update available!", Phone.dialog());
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        // The target version matches the image written by image(1, 1, 0).
        assertEquals("Update firmware from 1.0(3) to 1.1(0)", ((TextView) offer.findViewById(android.R.id.message)).getText().toString());
    }

    /**
     * A firmware image of the given version where the update engine looks for images.
     */
    private static void image(int major, int minor, int build) throws Exception {
        // Reads the private static folder by reflection; get(null) works as the field is static.
        java.lang.reflect.Field field = OTAUManager.class.getDeclaredField("fileDirectory");
        field.setAccessible(true);
        File folder = (File) field.get(null);
        folder.mkdirs();
        // Clears earlier files so this image is the only one found.
        for (File old : folder.listFiles()) {
            old.delete();
        }
        // major, minor and build fill header positions 7, 8 and 9; values above 127 such as 0xCD
        // wrap when cast to byte.
        int[] header = {60, 0, 0x34, 0x12, 0xCD, 0x00, 0, major, minor, build, 0, 2, 0, 1, 0, 3, 39, 0, 0, 0,
                1, 10, 0, 0, 0, 0x10, 0, 0, 2, 4, 0, 0, 0, 0x20, 0, 0, 3, 25, 0, 0, 0, 0x30, 0, 0};
        // 99 bytes in all: the 44 header values, then zeros.
        byte[] bytes = new byte[60 + 39];
        for (int i = 0; i < header.length; i++) {
            bytes[i] = (byte) header[i];
        }
        try (FileOutputStream out = new FileOutputStream(new File(folder, "board.bin"))) {
            out.write(bytes);
        }
    }

    @Test
    public void backDisconnectsAndLeavesOnceTheBoardHasGone() {
        ActivityController<ServiceListActivity> list = connect(Device.service("1800"), Device.service("180a"));
        list.get().onBackPressed();
        assertEquals("Disconnecting ...", Phone.dialog());
        phone.boardDisconnects();
        // The 4000 ms is let pass after the board has gone before leaving is checked.
        Phone.idleFor(4000);
        assertTrue(list.get().isFinishing());
        assertEquals("Device disconnected", Phone.toast());
    }

    @Test
    public void backWithNoAnswerRestartsBluetoothAndLeaves() {
        ActivityController<ServiceListActivity> list = connect(Device.service("1800"), Device.service("180a"));
        list.get().onBackPressed();
        // Without the board's answer Bluetooth is off after 5000 ms, back on 3000 ms later, and
        // the screen closes 4000 ms after that, 12000 ms after back.
        Phone.idleFor(5000);
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
        Phone.idleFor(3000);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        Phone.idleFor(4000);
        assertTrue(list.get().isFinishing());
    }

    @Test
    public void aLostLinkIsReconnectedWhereTheProfileNeedsIt() {
        ActivityController<ServiceListActivity> list = connect(Device.service("1800"), Device.service("1803"));
        // Counts links so the reconnection can be seen as exactly one new one.
        int links = shadowOf(BLEConnection.getDevice()).getBluetoothGatts().size();
        phone.boardDisconnects();
        assertEquals("Reconnecting…", Phone.dialog());
        // The new link is opened at once, before any time passes.
        assertEquals(links + 1, shadowOf(BLEConnection.getDevice()).getBluetoothGatts().size());
        // gatt() now returns the new link, so this connects that one.
        phone.boardConnects();
        assertNull(Phone.dialog());
        assertEquals(2, uuids(list).size());
        // After the reconnection the application's service master data holds one entry.
        assertEquals(1, ((BLEApplication) phone.app).getGattServiceMasterData().size());
        assertFalse(list.get().isFinishing());
    }

    @Test
    public void aLostLinkClosesTheListWhereNoReconnectionIsNeeded() {
        ActivityController<ServiceListActivity> list = connect(Device.service("1800"), Device.service("180a"));
        phone.boardDisconnects();
        // With 180a instead of 1803 the lost link ends the screen rather than reconnecting.
        assertEquals("Device disconnected", Phone.toast());
        assertTrue(list.get().isFinishing());
    }
}
