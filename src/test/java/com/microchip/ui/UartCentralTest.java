package com.microchip.ui;

import static com.microchip.ui.UartRig.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.issc.Bluebit;
import com.issc.ui.ActivityMain;
import com.microchip.BluetoothConfig;
import com.microchip.R;
import com.microchip.util.HexTool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Arrays;

/** The central role's jobs, from the first screen, with the board answering through the shadows. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UartGattShadow.class)
public class UartCentralTest {
    private final UartRig rig = new UartRig();

    private static void start(TransparentActivityTab a) {
        a.findViewById(R.id.starButton).performClick();
    }

    private static String log(TransparentActivityTab a) {
        return text(a, R.id.logMessage);
    }

    @Test
    public void pickBoardInstallsTestFilesAndScanListsTransparentBoards() throws Exception {
        Intent central = pick(0);
        assertEquals(ScanPageActivity.class.getName(), central.getComponent().getClassName());
        assertEquals(70, central.getIntExtra("board", 0));
        String[] names = {"1k.txt", "10k.txt", "50k.txt", "100k.txt", "200k.txt", "500k.txt"};
        int[] sizes = {600, 10008, 50004, 100008, 200004, 500004};
        for (int i = 0; i < names.length; i++)
            assertEquals(names[i], sizes[i], new File(rig.app.getFilesDir(), names[i]).length());
        Intent bm78 = pick(2);
        assertEquals(ActivityMain.class.getName(), bm78.getComponent().getClassName());
        assertEquals(78, bm78.getIntExtra("board", 0));
        assertEquals(78, Bluebit.board_id);
        assertEquals(AdvertisingActivity.class.getName(), pick(3).getComponent().getClassName());

        ScanPageActivity page = rig.scan(central, "PIC32CXBZ", "00:11:22:33:44:55", FEDA, -55);
        ScanCallback cb = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        cb.onScanResult(1, new ScanResult(rig.device, ScanRecord.parseFromBytes(FEDA), -80, 0)); // again
        byte[] other = {2, 1, 6, 3, 3, 0x0F, 0x18};
        cb.onScanResult(1, new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66"),
                ScanRecord.parseFromBytes(other), -40, 0));
        idle();
        ListView list = page.findViewById(R.id.devices_list);
        assertEquals(1, list.getAdapter().getCount());
        android.view.View row = list.getAdapter().getView(0, null, list);
        assertEquals("PIC32CXBZ", ((TextView) row.findViewById(R.id.device_name)).getText().toString());
        assertEquals("-55", ((TextView) row.findViewById(R.id.rssi)).getText().toString());
    }

    @Test
    public void connectSetsUpTheBoardAndReadsItsDeviceInformation() {
        ActivityController<TransparentActivityTab> tab = rig.central(false);
        TransparentActivityTab a = tab.get();
        assertEquals("PIC32CXBZ", a.getSupportActionBar().getTitle());
        assertEquals(247, BluetoothConfig.mtu);
        assertEquals(Arrays.asList("14", "800401", "80050401"), rig.ctrlWrites);
        assertTrue(a.findViewById(R.id.starButton).isEnabled());
        settings(tab, s -> assertEquals("Model number: PIC32CX-BZ2\nFirmware revision: 1.2.3",
                text(s, R.id.uart_settings_device_info)));
        assertTrue(log(a), log(a).contains("Rx timeout= 3s"));
    }

    @Test
    public void uartFileGoesOutUnderCreditsAndComesBackChecked() throws Exception {
        ActivityController<TransparentActivityTab> tab = rig.central(false);
        TransparentActivityTab a = tab.get();
        settings(tab, s -> ((Spinner) s.findViewById(R.id.uart_settings_file)).setSelection(1));
        start(a);
        byte[] sent = file("10k.txt");
        waitFor("file written", () -> rig.rxData.size() == sent.length);
        assertArrayEquals(sent, rig.rxData.toByteArray());
        for (int n : rig.rxChunks) assertTrue("no response, MTU-3 at most: " + n, n < 0 && n >= -244);
        later(16000);
        waitFor("transfer done", () -> text(a, R.id.starButton).equals("START"));
        assertTrue(text(a, R.id.result_tx).startsWith("Tx size: 10008 B, Time: "));
        assertTrue(log(a).contains("Send file: 10k.txt"));

        rig.send(sent);
        later(3000);
        waitFor("received check", () -> log(a).contains("[UART] - File Receive : Success"));
        assertTrue(text(a, R.id.result_rx).startsWith("Rx size: 10008 B"));
        assertArrayEquals(sent, rig.downloads.get(0).toByteArray());
        byte[] bad = sent.clone();
        bad[5000] ^= 1;
        rig.send(bad);
        later(3000);
        waitFor("received check", () -> log(a).contains("[UART] - File Receive : FAIL"));
    }
}
