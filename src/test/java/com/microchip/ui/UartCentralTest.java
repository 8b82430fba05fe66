/*
 * Robolectric tests that drive the phone's central role from its first screen to a connected
 * board. UartRig plays the board. It records control-point writes as hex strings, records data
 * written to the board in rxData and rxChunks, sends notifications back, and can echo writes or
 * hold back credits. UartGattShadow posts characteristic reads to the main looper so that they are
 * answered later. Most tests connect through rig.central, change settings through the settings
 * screen, press the start button, and then advance the clock with later and poll with waitFor
 * until the log or the result fields show the expected outcome.
 */
package com.microchip.ui;

import static com.microchip.ui.UartRig.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.widget.Button;
import android.widget.EditText;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;

/** The central role's jobs, from the first screen, with the board answering through the shadows. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UartGattShadow.class)
public class UartCentralTest {
    /**
     * JUnit makes a new test instance for each test method, so every test gets its own rig and its
     * own recorded writes.
     */
    private final UartRig rig = new UartRig();

    /**
     * The same button both starts and stops a transfer; its text reads "START" or "STOP".
     */
    private static void start(TransparentActivityTab a) {
        a.findViewById(R.id.starButton).performClick();
    }

    private static String log(TransparentActivityTab a) {
        return text(a, R.id.logMessage);
    }

    @Test
    public void pickBoardInstallsTestFilesAndScanListsTransparentBoards() throws Exception {
        // Picking a board also installs the test files into the app's files directory, which the
        // loop below checks.
        Intent central = pick(0);
        assertEquals(ScanPageActivity.class.getName(), central.getComponent().getClassName());
        assertEquals(70, central.getIntExtra("board", 0));
        String[] names = {"1k.txt", "10k.txt", "50k.txt", "100k.txt", "200k.txt", "500k.txt"};
        // The file named 1k holds 600 bytes, and each of the others is a few bytes over its round
        // size.
        int[] sizes = {600, 10008, 50004, 100008, 200004, 500004};
        for (int i = 0; i < names.length; i++)
            assertEquals(names[i], sizes[i], new File(rig.app.getFilesDir(), names[i]).length());
        Intent bm78 = pick(2);
        assertEquals(ActivityMain.class.getName(), bm78.getComponent().getClassName());
        assertEquals(78, bm78.getIntExtra("board", 0));
        // Picking this board also sets the static Bluebit.board_id.
        assertEquals(78, Bluebit.board_id);
        assertEquals(AdvertisingActivity.class.getName(), pick(3).getComponent().getClassName());

        ScanPageActivity page = rig.scan(central, "PIC32CXBZ", "00:11:22:33:44:55", FEDA, -55);
        ScanCallback cb = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        // The same device is reported again with a weaker signal; the list keeps a single row, and
        // that row still shows -55.
        cb.onScanResult(1, new ScanResult(rig.device, ScanRecord.parseFromBytes(FEDA), -80, 0)); // again
        byte[] other = {2, 1, 6, 3, 3, 0x0F, 0x18};
        // This advert carries a different 16-bit service UUID, so the device is left out of the
        // list even though its signal is the strongest.
        cb.onScanResult(1, new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66"),
                ScanRecord.parseFromBytes(other), -40, 0));
        // Runs the posted main looper work so that the list adapter holds the scan results before
        // it is read.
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
        // These are the control-point writes recorded during connection set-up; later tests expect
        // the same three first.
        assertEquals(Arrays.asList("14", "800401", "80050401"), rig.ctrlWrites);
        assertTrue(a.findViewById(R.id.starButton).isEnabled());
        settings(tab, s -> assertEquals("Model number: PIC32CX-BZ2\nFirmware revision: 1.2.3",
                text(s, R.id.uart_settings_device_info)));
        // The Rx timeout defaults to 3 s. The receive checks below advance the clock by 3000 ms
        // before they expect a result.
        assertTrue(log(a), log(a).contains("Rx timeout= 3s"));
    }

    @Test
    public void uartFileGoesOutUnderCreditsAndComesBackChecked() throws Exception {
        ActivityController<TransparentActivityTab> tab = rig.central(false);
        TransparentActivityTab a = tab.get();
        // List index 1 is 10k.txt, as the 10008-byte Tx size below confirms. Index 0 is 1k.txt.
        settings(tab, s -> ((Spinner) s.findViewById(R.id.uart_settings_file)).setSelection(1));
        start(a);
        byte[] sent = file("10k.txt");
        waitFor("file written", () -> rig.rxData.size() == sent.length);
        assertArrayEquals(sent, rig.rxData.toByteArray());
        // The rig records a chunk's length as negative for a write without response and as
        // positive for a write with response. With an MTU of 247, no chunk may be larger than 244
        // bytes.
        for (int n : rig.rxChunks) assertTrue("no response, MTU-3 at most: " + n, n < 0 && n >= -244);
        // The clock must move on 16 s before the screen reports the transfer done and the button
        // reads "START" again.
        later(16000);
        waitFor("transfer done", () -> text(a, R.id.starButton).equals("START"));
        assertTrue(text(a, R.id.result_tx).startsWith("Tx size: 10008 B, Time: "));
        assertTrue(log(a).contains("Send file: 10k.txt"));

        // The board sends the same bytes back. Once 3 s pass with no more data, the received file
        // is compared with the test file and saved to downloads.
        rig.send(sent);
        later(3000);
        waitFor("received check", () -> log(a).contains("[UART] - File Receive : Success"));
        assertTrue(text(a, R.id.result_rx).startsWith("Rx size: 10008 B"));
        assertArrayEquals(sent, rig.downloads.get(0).toByteArray());
        byte[] bad = sent.clone();
        // Flipping one bit at byte 5000 is enough to make the same comparison report FAIL.
        bad[5000] ^= 1;
        rig.send(bad);
        later(3000);
        waitFor("received check", () -> log(a).contains("[UART] - File Receive : FAIL"));
    }

    @Test
    public void uartCheckPicksTheTestFileBySize() throws Exception {
        TransparentActivityTab a = rig.central(false).get();
        rig.send(file("50k.txt"));
        later(3000);
        waitFor("50k checked", () -> log(a).contains("[UART] - File Receive : Success"));
        // A single received byte matches none of the test files, so the check fails.
        rig.send(new byte[]{'x'});
        later(3000);
        waitFor("1 byte checked", () -> log(a).contains("[UART] - File Receive : FAIL"));
    }

    /**
     * Selects the given mode button and then the 1k.txt file.
     */
    private static void file1k(SettingsActivity s, int mode) {
        s.findViewById(mode).performClick();
        ((Spinner) s.findViewById(R.id.uart_settings_file)).setSelection(0);
    }

    @Test
    public void checksumModeComparesTheBoardsSum() throws Exception {
        ActivityController<TransparentActivityTab> tab = rig.central(false);
        TransparentActivityTab a = tab.get();
        settings(tab, s -> file1k(s, R.id.uart_mode_checksum));
        byte[] sent = file("1k.txt");
        int sum = 0;
        // Sums the file's bytes as unsigned values. The first round replies with the sum's low
        // byte and should pass; the second replies with that byte plus one and should fail.
        for (byte b : sent) sum += b & 0xFF;
        for (int reply : new int[]{sum & 0xFF, (sum + 1) & 0xFF}) {
            rig.ctrlWrites.clear();
            rig.rxData.reset();
            later(1300); // the summary of the last transfer
            start(a);
            waitFor("file written", () -> rig.rxData.size() == sent.length);
            // In the second write, 0258 in hex is 600, the length of 1k.txt.
            assertEquals(Arrays.asList("800101", "80050200000258", "80050401", "800501"), rig.ctrlWrites);
            rig.notify(rig.ctrl, 0x80, 0x01, 0x02, reply);
            waitFor("start again", () -> a.findViewById(R.id.starButton).isEnabled());
            // In both rounds the phone writes back its own low sum byte after the board's reply,
            // whatever that reply was. It then writes "800100" and enables the start button again.
            assertEquals(Arrays.asList("800500", "800102" + HexTool.byteArrayToHexString(new byte[]{(byte) sum}), "800100"),
                    rig.ctrlWrites.subList(4, 7));
        }
        assertTrue(log(a).contains("Compare checksum : PASS"));
        assertTrue(log(a).contains("Compare checksum : FAIL"));
    }

    @Test
    public void loopbackModeComparesTheEcho() throws Exception {
        ActivityController<TransparentActivityTab> tab = rig.central(false);
        TransparentActivityTab a = tab.get();
        settings(tab, s -> file1k(s, R.id.uart_mode_loopback));
        byte[] sent = file("1k.txt");
        rig.ctrlWrites.clear();
        // The rig echoes each write back unchanged, so the received copy matches and the
        // comparison passes.
        rig.echo = v -> v;
        start(a);
        waitFor("echoed", () -> rig.rxData.size() == sent.length);
        assertEquals(Arrays.asList("800201", "80050401", "800501"), rig.ctrlWrites);
        later(3000);
        waitFor("compared", () -> log(a).contains("[Loopback] - Compare data : PASS"));
        assertArrayEquals(sent, rig.downloads.get(0).toByteArray());

        waitFor("start again", () -> text(a, R.id.starButton).equals("START"));
        // Clears the first run's bytes, so the size check counts only the second echo.
        rig.rxData.reset();
        // Flips the low bit of the first byte in each echoed write, so the second comparison must
        // fail.
        rig.echo = v -> { byte[] e = v.clone(); e[0] ^= 1; return e; };
        start(a);
        waitFor("echoed", () -> rig.rxData.size() == sent.length);
        later(3000);
        waitFor("compared", () -> log(a).contains("[Loopback] - Compare data : FAIL"));
    }

    @Test
    public void fixedPatternEchoesTheLastCount() {
        ActivityController<TransparentActivityTab> tab = rig.central(false);
        TransparentActivityTab a = tab.get();
        settings(tab, s -> s.findViewById(R.id.uart_mode_fixed_pattern).performClick());
        rig.ctrlWrites.clear();
        start(a);
        waitFor("started", () -> rig.ctrlWrites.contains("800501"));
        assertEquals(Arrays.asList("800301", "80050401", "800501"), rig.ctrlWrites);
        // Sends count values 0x0028, 0x0029 and 0x002A, split over two notifications. The board's
        // final control report also names 0x002A, which is 42, so the comparison passes.
        rig.notify(rig.tx, 0x00, 0x28, 0x00, 0x29);
        rig.notify(rig.tx, 0x00, 0x2A);
        rig.notify(rig.ctrl, 0x80, 0x03, 0x02, 0x00, 0x2A);
        waitFor("compared", () -> log(a).contains("Last count number = 42"));
        assertTrue(log(a).contains("[Fixed data pattern] Compare data : PASS"));
        // The phone repeats the last count, 002A, in its own control write before ending the mode
        // with "800300".
        assertEquals(Arrays.asList("800302002A", "800300"), rig.ctrlWrites.subList(3, 5));
    }

    @Test
    public void stopCancelsATransferWaitingForCredits() {
        ActivityController<TransparentActivityTab> tab = rig.central(false);
        TransparentActivityTab a = tab.get();
        settings(tab, s -> s.findViewById(R.id.uart_mode_loopback).performClick());
        // The rig grants no new credits, so after the first 16 chunks the transfer waits.
        rig.credits = false;
        rig.ctrlWrites.clear();
        start(a);
        waitFor("16 credits spent", () -> rig.rxChunks.size() == 16);
        // Another 100 ms passes with no further chunk, which shows sending is blocked on credits
        // and not just slow.
        later(100);
        assertEquals(16, rig.rxChunks.size());
        assertEquals("STOP", text(a, R.id.starButton));
        a.findViewById(R.id.starButton).performClick();
        // Pressing STOP while the transfer waits writes these two control frames before the log
        // reports the cancellation.
        assertEquals(Arrays.asList("800500", "800200"), rig.ctrlWrites.subList(3, 5));
        waitFor("cancelled", () -> log(a).contains("Data tranfer cancelled.") && text(a, R.id.starButton).equals("START"));
    }

    @Test
    public void settingsChangeTheNextTransfer() throws Exception {
        ActivityController<TransparentActivityTab> tab = rig.central(false);
        TransparentActivityTab a = tab.get();
        settings(tab, s -> {
            ((Spinner) s.findViewById(R.id.uart_settings_file)).setSelection(0);
            ((Spinner) s.findViewById(R.id.uart_settings_timeout)).setSelection(2);
            s.findViewById(R.id.uart_settings_write_response).performClick();
        });
        assertEquals(" UART, Profile: TRP, File: 1k.txt", text(a, R.id.trans_status));
        assertTrue(log(a).contains("Write type: write with response"));
        assertTrue(log(a).contains("Rx timeout= 4s"));
        start(a);
        waitFor("file written", () -> rig.rxData.size() == 600);
        // With "write with response" selected, every recorded chunk length is positive.
        for (int n : rig.rxChunks) assertTrue("with response: " + n, n > 0);
        rig.send(file("1k.txt"));
        // At 4.9 s the 4 s timeout has not yet passed, so no receive result may appear. Another
        // 200 ms crosses it.
        later(4900);
        assertFalse(log(a).contains("File Receive"));
        later(200);
        waitFor("received check", () -> log(a).contains("[UART] - File Receive : Success"));
    }

    /** The raw data tab, set up. */
    private TransparentActivityTab rawTab(ActivityController<TransparentActivityTab> tab) {
        TransparentActivityTab a = tab.get();
        rig.ctrlWrites.clear();
        ((BottomNavigationView) a.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_dashboard);
        // Opening the raw data tab repeats the set-up writes and logs the enabled mode. The test
        // then waits until the screen reports init complete, so that later clicks reach a ready
        // tab.
        waitFor("raw set-up", () -> rig.ctrlWrites.contains("80050401") && text(a, R.id.logMessageRaw).contains("Enabled Mode:UART"));
        waitFor("tabs back", () -> a.isInitCompleted);
        return a;
    }

    private static void send(TransparentActivityTab a, String s) {
        ((EditText) a.findViewById(R.id.rawdataEdit)).setText(s);
        a.findViewById(R.id.Send).performClick();
    }

    @Test
    public void rawDataGoesOutAndComesIn() {
        ActivityController<TransparentActivityTab> tab = rig.central(false);
        TransparentActivityTab a = rawTab(tab);
        // The list was cleared just before the tab switch, so these are the same three set-up
        // writes seen on connect.
        assertEquals(Arrays.asList("14", "800401", "80050401"), rig.ctrlWrites);
        send(a, "hello");
        waitFor("written", () -> rig.rxData.toString().equals("hello"));
        rig.notify(rig.tx, "world".getBytes());
        waitFor("shown", () -> text(a, R.id.logMessageRaw).contains("[TX]:hello") && text(a, R.id.logMessageRaw).contains("[RX]:world"));

        settings(tab, s -> s.findViewById(R.id.uart_mode_loopback).performClick());
        waitFor("loopback set-up", () -> rig.ctrlWrites.contains("800501"));
        // Switching to loopback on the raw tab adds three control writes after the three set-up
        // writes.
        assertEquals(Arrays.asList("800201", "80050401", "800501"), rig.ctrlWrites.subList(3, 6));
        rig.echo = v -> v;
        send(a, "abc");
        waitFor("compared", () -> text(a, R.id.logMessageRaw).contains("Comparison Success"));
    }

    @Test
    public void connectionParameterUpdateSendsTheFrameAndShowsTheReply() {
        ActivityController<TransparentActivityTab> tab = rig.central(false);
        TransparentActivityTab a = rawTab(tab);
        // The first and third rows are valid. The second row's supervision value has only three
        // digits and must be rejected.
        String[][] inputs = {{"0006", "0006", "0000", "01F4"}, {"0006", "0006", "0000", "1F4"}, {"0010", "0020", "0001", "0200"}};
        int[] replies = {0, -1, 1};
        for (int i = 0; i < inputs.length; i++) {
            rig.ctrlWrites.clear();
            a.findViewById(R.id.connParamTxt).performClick();
            Intent intent = next(a);
            // The tab is paused and stopped while the parameter screen is in front, then restarted
            // below, as when the user leaves the screen and comes back.
            tab.pause().stop();
            ActivityController<ConnectionParamUpdate> c = Robolectric.buildActivity(ConnectionParamUpdate.class, intent).setup();
            int[] ids = {R.id.mininterval, R.id.maxinterval, R.id.latencyValue, R.id.supervisonValue};
            for (int f = 0; f < 4; f++) ((EditText) c.get().findViewById(ids[f])).setText(inputs[i][f]);
            c.get().findViewById(R.id.saveButton).performClick();
            assertTrue(c.get().isFinishing());
            c.pause().stop().destroy();
            tab.restart().start().resume();
            idle();
            if (replies[i] < 0) {
                // The rejected input only shows a toast; nothing is written to the control point.
                assertEquals("Error input", ShadowToast.getTextOfLatestToast());
                assertTrue(rig.ctrlWrites.isEmpty());
                continue;
            }
            // The expected frame is "800601" followed by the four fields as typed. Index i/2 picks
            // the first string for row 0 and the second for row 2.
            assertEquals(Arrays.asList("80060100060006000001F4", "8006010010002000010200").get(i / 2), rig.ctrlWrites.get(0));
            // Reply 0 answers row 0 and reply 1 answers row 2. The log must show the success
            // before the fail, so 0 counts as success and 1 as failure.
            rig.notify(rig.ctrl, 0x80, 0x06, 0x01, replies[i]);
            idle();
        }
        String log = text(a, R.id.logMessageRaw);
        assertTrue(log, log.indexOf("Connection Param Update Success") < log.indexOf("Connection Param Update Fail"));
    }

    @Test
    public void remoteCommandModeTalksToTheBoardsShell() {
        ActivityController<TransparentActivityTab> tab = rig.central(false);
        // The settings screen is reached through this menu item, and remote command mode is opened
        // from there.
        shadowOf(tab.get()).clickMenuItem(R.id.menuscan_btn);
        Intent intent = next(tab.get());
        tab.pause().stop();
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        s.findViewById(R.id.uart_settings_remote).performClick();
        ActivityController<RemoteCommandModeController> remote = Robolectric.buildActivity(RemoteCommandModeController.class, next(s)).setup();
        RemoteCommandModeController r = remote.get();
        rig.ctrlWrites.clear();
        ((EditText) r.findViewById(R.id.rawdataEdit)).setText("1234");
        r.findViewById(R.id.Send).performClick();
        // The four typed digits go out as their ASCII bytes, 31 to 34, after a leading 59. The
        // text field is then disabled.
        assertEquals(Arrays.asList("5931323334"), rig.ctrlWrites);
        assertFalse(r.findViewById(R.id.rawdataEdit).isEnabled());

        ((EditText) r.findViewById(R.id.remoteCmdEdit)).setText("ls");
        r.findViewById(R.id.SendRmt2).performClick();
        // The shell command is written to the board's data channel with a carriage return added.
        waitFor("command written", () -> rig.rxData.toString().equals("ls\r"));
        rig.notify(rig.tx, "boot.cfg".getBytes());
        waitFor("output shown", () -> text(r, R.id.logMessageRaw).equals("ls\nboot.cfg"));
        // The prompt only appears after the clock moves on 51 s.
        later(51000);
        waitFor("prompt", () -> text(r, R.id.logMessageRaw).equals("ls\nboot.cfg\nRMT>"));
        remote.pause().stop().destroy();
        // Closing the remote screen adds one more control write, "46".
        assertEquals(Arrays.asList("5931323334", "46"), rig.ctrlWrites);
    }

    @Test
    public void creditBasedChannelCarriesTheFile() throws Exception {
        // Passing true makes the rig offer credit-based channel support, which shows up as the
        // static support flag and PSM below.
        ActivityController<TransparentActivityTab> tab = rig.central(true);
        TransparentActivityTab a = tab.get();
        assertTrue(SettingsActivity.isFWCoCSupported);
        assertEquals("0081", SettingsActivity.PSM);
        rig.ctrlWrites.clear();
        settings(tab, s -> {
            assertTrue(s.findViewById(R.id.uart_settings_coc).isEnabled());
            s.findViewById(R.id.uart_settings_coc).performClick();
            ((Spinner) s.findViewById(R.id.uart_settings_file)).setSelection(0);
        });
        // Turning the channel on writes these two control frames, and the profile changes to
        // TRCBP.
        assertEquals(Arrays.asList("800401", "80050402"), rig.ctrlWrites);
        assertEquals(" UART, Profile: TRCBP, File: 1k.txt", text(a, R.id.trans_status));
        // Reads the service's socket by reflection, so that the bytes the phone writes can be read
        // back from the shadow socket's output sink.
        BluetoothSocket socket = ReflectionHelpers.getField(a.mChatService, "mSocket");
        java.io.InputStream air = shadowOf(socket).getOutputStreamSink();
        start(a);
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        waitFor("file over the channel", () -> {
            try {
                while (air.available() > 0) got.write(air.read());
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
            return got.size() == 600;
        });
        assertArrayEquals(file("1k.txt"), got.toByteArray());
        // The file went over the socket, so nothing reached the GATT data characteristic.
        assertTrue(rig.rxData.size() == 0);
    }

    @Test
    public void linkLossClosesTheScreens() {
        ActivityController<TransparentActivityTab> tab = rig.central(false);
        shadowOf(tab.get()).clickMenuItem(R.id.menuscan_btn);
        Intent intent = next(tab.get());
        tab.pause().stop();
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // A simulated disconnect from the board finishes both the tab screen and the settings
        // screen opened above it.
        shadowOf(rig.device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        idle();
        assertTrue(tab.get().isFinishing());
        assertTrue(s.isFinishing());
    }
}
