/*
 * Checks how BleSensorManager turns app calls into frames on the transparent channel and turns the
 * board's frames and adverts into callbacks. Each test starts from a fresh manager with
 * permissions granted, the adapter on, one Recorder registered for every callback kind and a scan
 * running, so SensorBoard adverts reach it. A test links a direct or a multilink board through the
 * helpers, drives the manager or sends frames from the board, and compares the written frames and
 * recorded events in order. In the well-formed frames here the second byte counts the bytes after
 * it: in "8A 04 12 AA 64 32" four bytes follow.
 */
package com.microchip.mchpblelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The frame rules of BleSensorManager over the transparent channel: 0x8A commands and replies of
 * the linked board, 0x8B commands and events of a multilink board and its peers, and the FEDA
 * advert.
 */
@RunWith(RobolectricTestRunner.class)
public class SensorFramesTest {

    /**
     * Callback text in arrival order; take drains it.
     */
    private final List<String> events = new ArrayList<>();
    private BleSensorManager manager;

    /** Every callback of the manager, written down as "name args". */
    private class Recorder implements DeviceScanCallbacks, SensorControlCallback, BLEMrmlSensorLightCallback,
            BLESensorMRMLConnectionCallback, BLEChatMRMLCallback {
        /**
         * Joins the parts with spaces, so a byte shows as a signed decimal: 0xAA becomes -86.
         */
        private void add(Object... parts) {
            StringBuilder sb = new StringBuilder();
            for (Object p : parts) sb.append(sb.length() == 0 ? "" : " ").append(p);
            events.add(sb.toString());
        }
        /**
         * This overload keeps only the string, so its rssi and device never show in the
         * expectations.
         */
        public void ScanResults(BluetoothDevice d, String s, int rssi) { add("scan3", s); }
        public void ScanResults(BluetoothDevice d, String name, int rssi, int led, double t, boolean multirole) { add("scan", name, rssi, led, t, multirole); }
        /**
         * Adapter and scanning-status updates, RGB set responses and device lists are ignored, so
         * they never appear in any expected list.
         */
        public void BluetoothAdapterUpdate(String status) { }
        public void ScanningStatus(boolean status) { }
        public void DeviceConnectionUpdate(int status, int state) { add("connection", status, state); }
        public void updateTemperature(double t) { add("temperature", t); }
        public void updateHSVValue(byte h, byte s, byte v) { add("hsv", h, s, v); }
        public void updateLEDStatus(byte status) { add("led", status); }
        public void handleErrorCode(byte code) { add("error", code); }
        public void handleBLEDisconnection() { add("disconnected"); }
        public void disableRGBController() { add("noRGB"); }
        public void updateTemperature(String id, double t) { add("temperature", id, t); }
        public void updateLightStatus(String id, boolean on) { add("led", id, on); }
        public void didRGBSetResponse(String id, boolean ok) { }
        public void updateLightColor(byte h, byte s, byte v) { add("color", h, s, v); }
        public void didMRMLScanning(boolean scanning) { add("scanning", scanning); }
        public void didReceiveDeviceList(List<MultiRoleDeviceResults> list) { }
        public void didReceiveData(String id, String data) { add("chat", id, data); }
        public void didSentChatResponse(boolean ok) { add("sent", ok); }
    }

    @Before
    public void setUp() throws Exception {
        // Reset comes first so the singleton from an earlier test cannot receive this test's
        // callbacks.
        SensorBoard.reset();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        manager = BleSensorManager.getInstance();
        Recorder recorder = new Recorder();
        manager.initializeSensorScanCallback(RuntimeEnvironment.getApplication(), recorder);
        manager.initializeSensorControlCallback(recorder);
        manager.initializeMRMLLightCallback(recorder);
        manager.initializeMRMLConnectionCallback(recorder);
        manager.initializeMRMLChatCallback(recorder);
        // A running scan is needed for SensorBoard.advertise to reach the manager.
        manager.scanLeDevice(true);
    }

    @After
    public void tearDown() throws Exception {
        SensorBoard.reset();
    }

    private List<String> take() {
        // Idles first so callbacks posted to the main looper are recorded before the list is
        // copied and cleared.
        SensorBoard.idle();
        List<String> got = new ArrayList<>(events);
        events.clear();
        return got;
    }

    /** A board found by the scan and linked directly; its three first queries taken. */
    private SensorBoard direct() {
        SensorBoard board = new SensorBoard("00:11:22:33:44:31", "BLE_Sensor");
        // The board is advertised before the connection starts, as a board found by the scan would
        // be.
        board.advertise(-50, 0xFEDA, "FF 02 40 00 41 00 FA");
        manager.connectPeripheral(RuntimeEnvironment.getApplication(), false, board.device, BluetoothDevice.TRANSPORT_LE);
        board.accept();
        // The manager sends three one-byte queries after linking; take then discards the
        // connection events so tests start with an empty list.
        assertEquals(Arrays.asList("8A 01 11", "8A 01 13", "8A 01 14"), board.frames(3));
        take();
        return board;
    }

    /** A multilink board linked, with peer "00 01" (Peer1, type unknown until B1) reported. */
    private SensorBoard multilink() {
        SensorBoard board = new SensorBoard("00:11:22:33:44:32", "MultiLink");
        board.advertise(-50, 0xFEDA, "FF 04 40 00 41 00 FA");
        manager.connectMultiLinkPeripheral(RuntimeEnvironment.getApplication(), false, board.device, BluetoothDevice.TRANSPORT_LE, "-50", 0, 25.0);
        board.accept();
        // After linking, the multilink board gets the single query "8B 01 A4" and a connection
        // event with status 0 and state 2.
        assertEquals(Arrays.asList("8B 01 A4"), board.frames(1));
        assertTrue(take().contains("connection 0 2"));
        // The board reports peer 00 01 with local ID 01, name "Peer1" (five ASCII bytes after
        // length 05), address bytes 06..01 and 45; the manager answers by querying that peer with
        // A1.
        board.send("8B 11 B4 00 01 01 05 50 65 65 72 31 06 05 04 03 02 01 45");
        assertEquals(Arrays.asList("8B 03 A1 00 01"), board.frames(1));
        return board;
    }

    @Test
    public void directCommands() {
        SensorBoard board = direct();
        manager.switchOnLED(true);
        manager.switchOnLED(false);
        manager.setHSVColor("AA", "64", "32");
        manager.chatSendMultiroleDevices("BLE_Sensor", "hi");
        // Each call gives one frame; the colour strings go out unchanged as bytes AA 64 32, and
        // the chat to the linked board's own name uses ID 00 00 with length 02 and "hi" as 68 69.
        assertEquals(Arrays.asList("8A 02 10 01", "8A 02 10 00", "8A 04 12 AA 64 32", "8A 06 A3 00 00 02 68 69"), board.frames(4));
    }

    @Test
    public void directReplies() {
        SensorBoard board = direct();
        // Fifteen frames give eleven events; the final "8A 01" carries no payload and adds none.
        for (String frame : new String[]{"8A 02 20 00", "8A 02 20 03", "8A 02 22 04", "8A 03 21 00 01", "8A 03 21 05",
                "8A 05 23 00 AA 64 32", "8A 02 40 01", "8A 03 41 81 05", "8A 03 41 00 FB", "8A 04 42 10 20 30",
                "8A 03 24 00 00", "8A 03 24 00 01", "8A 03 14 00", "8A 06 B3 00 00 02 68 69", "8A 01"}) {
            board.send(frame);
        }
        // Expected values follow the bytes: AA in a colour reply shows as -86, and temperatures
        // read as a sign bit plus tenths, so 81 05 is -26.1 and 00 FB is 25.1.
        assertEquals(Arrays.asList("error 3", "error 4", "led 1", "error 5", "hsv -86 100 50", "led 1",
                "temperature -26.1", "temperature 25.1", "hsv 16 32 48", "noRGB", "chat 00 00 hi"), take());

        board.drop();
        assertTrue(take().contains("disconnected"));
    }

    @Test
    public void multiroleCommands() {
        SensorBoard board = multilink();
        manager.commandScanMultiroleDevice();
        manager.updateMultiroleDevice("00 01");
        manager.disconnectMultiroleDevice("00 01");
        manager.setLEDMutiroleDevice("00 01", true);
        manager.getLEDMutiroleDevice("00 01");
        manager.setLightColorMultiroleDevice("00 01", "10", "20", "30");
        manager.getLightColorMultiroleDevice("00 01");
        manager.chatSendMultiroleDevices("00 01", "hello");
        manager.setLEDMutiroleDevice("MultiLink", false);
        manager.getLightColorMultiroleDevice("MultiLink");
        // Commands for peer 00 01 go out as 8B frames carrying its ID; the two calls naming the
        // linked board "MultiLink" go out as the direct 8A frames instead.
        assertEquals(Arrays.asList("8B 01 A0", "8B 03 A1 00 01", "8B 03 A2 00 01", "8B 04 10 00 01 01", "8B 03 11 00 01",
                "8B 06 12 00 01 10 20 30", "8B 03 13 00 01", "8B 09 A3 00 01 05 68 65 6C 6C 6F", "8A 02 10 00", "8A 01 13"),
                board.frames(10));
        // Of these commands only the peer scan produces a recorded event.
        assertEquals(Arrays.asList("scanning true"), take());
    }

    @Test
    public void multiroleEvents() {
        SensorBoard board = multilink();
        List<MultiRoleDeviceResults> list = manager.multiroleDeviceList;
        MultiRoleDeviceResults peer = list.get(1);
        // Values come from the B4 report: address bytes reversed, 45 shown as "-69 dBm", and type
        // -1 because no B1 has arrived yet.
        assertEquals(Arrays.asList("00 01", "Peer1", "01", "01:02:03:04:05:06", "-69 dBm", -1),
                Arrays.asList(peer.getName(), peer.getLocalName(), peer.getLocalID(), peer.getMacAddress(), peer.getRssi(), peer.getType()));

        // The B0 report gives the same entry the ID 01 02; the list stays at two entries and the
        // same object changes.
        board.send("8B 11 B0 01 02 01 05 50 65 65 72 31 06 05 04 03 02 01 44");
        board.send("8B 09 B1 01 02 03 10 01 80 0A 40");
        // B1 sets type 3, service data 10, LED on, temperature 80 0A read as -1.0, and RSSI 40
        // read as "-64 dBm", replacing the value from B0.
        assertEquals(2, list.size());
        assertEquals(Arrays.asList("01 02", 3, "10", true, -1.0, "-64 dBm"),
                Arrays.asList(peer.getName(), peer.getType(), peer.getServiceData(), peer.isLed(), peer.getTemperature(), peer.getRssi()));

        manager.setLEDMutiroleDevice("01 02", false);
        board.send("8B 04 20 01 02 01");
        // The set call left no event of its own; after the 20 reply with status 01 the LED is
        // still on.
        assertTrue("a failed set is undone", peer.isLed());
        board.send("8B 04 C3 01 02 00");
        board.send("8B 05 C5 01 02 00 FA");
        board.send("8B 04 21 01 02 01");
        board.send("8B 06 23 01 02 10 20 30");
        board.send("8B 06 C4 01 02 11 21 31");
        board.send("8B 06 B3 01 02 02 68 69");
        board.send("8B 02 D7 00");
        board.send("8B 01 C0");
        board.send("8B 03 B2 01 02");
        // Eight events in send order; the B2 frame that follows them removes peer 01 02, so only
        // the first entry remains.
        assertEquals(Arrays.asList("led 01 02 false", "temperature 01 02 25.0", "led 01 02 true", "color 16 32 48",
                "color 17 33 49", "chat 01 02 hi", "sent true", "scanning false"), take());
        assertEquals(1, list.size());
    }

    @Test
    public void peersAreQueriedInTurnThreeTimesAtMost() {
        SensorBoard board = multilink();
        // A second peer, 00 02, is reported while 00 01 still has no B1 answer, and the manager
        // keeps querying 00 01.
        board.send("8B 11 B4 00 02 02 05 50 65 65 72 32 16 15 14 13 12 11 50");
        assertEquals(Arrays.asList("8B 03 A1 00 01"), board.frames(1));
        for (int i = 0; i < 2; i++) {
            // idleFor advances the main looper's clock; each 3000 ms brings one more query for 00
            // 01, three in all.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
            assertEquals(Arrays.asList("8B 03 A1 00 01"), board.frames(1));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        // After the third unanswered query the manager moves on to 00 02, and once 00 02 answers
        // with B1 no further query follows.
        assertEquals(Arrays.asList("8B 03 A1 00 02"), board.frames(1));
        board.send("8B 09 B1 00 02 01 11 00 00 E6 40");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(Arrays.asList(), board.frames(0));
    }

    @Test
    public void advertsOfSensorBoardsOnly() {
        // Drops any events from setUp so only these adverts are counted.
        take();
        new SensorBoard("00:11:22:33:44:41", "Sensor3").advertise(-60, 0xFEDA, "FF 03");
        new SensorBoard("00:11:22:33:44:42", "Type5").advertise(-60, 0xFEDA, "FF 05 40 01 41 00 FB");
        new SensorBoard("00:11:22:33:44:43", "NoFF").advertise(-60, 0xFEDA, "FE 02 40 01 41 00 FB");
        new SensorBoard("00:11:22:33:44:44", "Battery").advertise(-60, 0x180F, "FF 02 40 01 41 00 FB");
        new SensorBoard("00:11:22:33:44:45", "TwoData").advertise(-70, 0xFEDA, "FF 02 40 01 41 81 05", 0xFEAA, "10 00");
        new SensorBoard("00:11:22:33:44:46", "TwoData2").advertise(-70, 0xFEAA, "10 00", 0xFEDA, "FF 04 40 01 41 00 FB");
        // Only FEDA service data starting with FF and of types 02 to 04 is reported, wherever it
        // sits among the structures; type 04 marks the board multirole. "FF 03" alone reports LED
        // 0 and temperature 0.0.
        assertEquals(Arrays.asList("scan Sensor3 -60 0 0.0 false", "scan TwoData -70 1 -26.1 false",
                "scan TwoData2 -70 1 25.1 true"), take());
    }
}
