/*
 * Tests the sensor app's screens from the first activity through scanning, direct control, device
 * information, the multi-role table and network tabs, and chat. SensorBoard plays each board: it
 * advertises, accepts the connection, sends frames, and gives the frames the app wrote to it,
 * which the tests compare as hex strings. Its shared state is reset before and after each test so
 * no board reaches the next one. Every screen is opened with start, which checks the class of the
 * intent the previous screen started and builds it from that intent, so the order of clicks
 * decides what may be opened next.
 */
package com.microchip.bluetooth.data.blesensorapp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.microchip.bluetooth.data.blesensorapp.R;
import com.microchip.mchpblelib.SensorBoard;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/**
 * The BLE sensor jobs from the screen the app opens (ChimeraSensorActivity), with SensorBoard
 * standing in for the boards.
 */
@RunWith(RobolectricTestRunner.class)
public class SensorScreensTest {

    @Before
    public void setUp() throws Exception {
        SensorBoard.reset();
        // Only the scan and connect permissions are granted here, and the adapter is on before any
        // activity is built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @After
    public void tearDown() throws Exception {
        SensorBoard.reset();
    }

    /** ChimeraSensorActivity, then its menu's scan item, as the user opens the scan list. */
    private ChimeraScanActivity openScan() {
        Activity first = Robolectric.buildActivity(ChimeraSensorActivity.class).setup().get();
        first.onOptionsItemSelected(new RoboMenuItem(R.id.menuscan_btn));
        return start(ChimeraScanActivity.class, first);
    }

    private static <T extends Activity> T start(Class<T> cls, Activity from) {
        // Pops the next start of that one activity; a different class fails the assertion.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        // Lets board traffic from the new screen's setup settle before checks.
        SensorBoard.idle();
        return activity;
    }

    private static String rowText(ListView list, int position, int id) {
        // getView with no view to reuse builds the row afresh, so it does not depend on the
        // ListView having been laid out.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** A direct board: connected from the scan list, its control screen open and the channel ready. */
    private ChimeraSensorControlActivity openControl(SensorBoard board) {
        ChimeraScanActivity scan = openScan();
        board.advertise(-55, 0xFEDA, "FF 02 40 01 41 00 FB");
        ListView list = scan.findViewById(R.id.chimeradevices);
        // Picks the first row, the only board advertised.
        shadowOf(list).performItemClick(0);
        board.accept();
        ChimeraSensorControlActivity control = start(ChimeraSensorControlActivity.class, scan);
        // The app writes these three frames on its own as the control screen opens.
        assertEquals(Arrays.asList("8A 01 11", "8A 01 13", "8A 01 14"), board.frames(3));
        return control;
    }

    @Test
    public void scanListsBoardsAndMenuRescans() {
        ChimeraScanActivity scan = openScan();
        new SensorBoard("00:11:22:33:44:01", "BLE_Sensor_1").advertise(-55, 0xFEDA, "FF 02 40 01 41 00 FB");
        new SensorBoard("00:11:22:33:44:02", "MultiLink").advertise(-95, 0xFEDA, "FF 04 40 00 41 80 0A");
        // Advertises under 0x180F instead of 0xFEDA, and the count of 2 shows it is not listed.
        new SensorBoard("00:11:22:33:44:03", "Other").advertise(-40, 0x180F, "64");

        ListView list = scan.findViewById(R.id.chimeradevices);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("BLE_Sensor_1", rowText(list, 0, R.id.name));
        assertEquals("ON", rowText(list, 0, R.id.lightStatus));
        assertEquals("25.1°C", rowText(list, 0, R.id.tempValue));
        assertEquals("OFF", rowText(list, 1, R.id.lightStatus));
        assertEquals("-1.0°C", rowText(list, 1, R.id.tempValue));

        scan.onOptionsItemSelected(new RoboMenuItem(R.id.menuscan_btn));
        // The menu's scan item clears the list before new adverts arrive.
        assertEquals(0, list.getAdapter().getCount());
        new SensorBoard("00:11:22:33:44:01", "BLE_Sensor_1").advertise(-55, 0xFEDA, "FF 02 40 00 41 00 FA");
        // The same address advertising again gives one row showing the new reading.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("25.0°C", rowText(list, 0, R.id.tempValue));
    }

    @Test
    public void controlShowsBoardStateAndWritesLedColourBrightness() {
        SensorBoard board = new SensorBoard("00:11:22:33:44:11", "BLE_Sensor");
        ChimeraSensorControlActivity control = openControl(board);
        board.send("8A 03 21 00 01");
        board.send("8A 03 41 00 FB");
        assertEquals("25.1℃", ((TextView) control.findViewById(R.id.temp_text)).getText().toString());
        Switch led = control.findViewById(R.id.ledswitch);
        assertTrue(led.isChecked());
        // The two state frames from the board cause no frame back.
        assertEquals(Arrays.asList(), board.frames(0));

        led.performClick();
        assertEquals(Arrays.asList("8A 02 10 00"), board.frames(1));

        SeekBar brightness = control.findViewById(R.id.seekbar_brightness);
        // setProgress alone does not call onStopTrackingTouch, so the stop is called by hand
        // below.
        brightness.setProgress(50);
        View wheel = control.findViewById(R.id.colorwheel);
        // The wheel must have a laid-out size for the touch coordinates to mean anything.
        assertTrue(wheel.getWidth() > 0);
        long now = SystemClock.uptimeMillis();
        // Releases a touch at the bottom centre of the wheel.
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, wheel.getWidth() / 2f, wheel.getHeight(), 0));
        shadowOf(brightness).getOnSeekBarChangeListener().onStopTrackingTouch(brightness);
        // One frame comes from the wheel touch and one from the brightness stop; with these
        // settings both carry the same bytes.
        assertEquals(Arrays.asList("8A 04 12 40 64 32", "8A 04 12 40 64 32"), board.frames(2));

        board.send("8A 05 23 00 20 32 0A");
        // A frame from the board moves the seek bar, not only the other way.
        assertEquals(10, brightness.getProgress());
    }

    @Test
    public void controlShowsErrorsAndDisconnection() {
        SensorBoard board = new SensorBoard("00:11:22:33:44:12", "BLE_Sensor");
        ChimeraSensorControlActivity control = openControl(board);
        board.send("8A 02 20 03");
        assertEquals("Error code 0x03", ShadowToast.getTextOfLatestToast());
        board.send("8A 03 24 00 01");
        // This frame hides the whole colour wheel block.
        assertEquals(View.GONE, control.findViewById(R.id.colorwheelLayout).getVisibility());

        board.drop();
        assertEquals("BLE Disconnected", ShadowToast.getTextOfLatestToast());
        // A dropped link shows the toast and closes the control screen.
        assertTrue(control.isFinishing());
    }

    @Test
    public void deviceInformationReadFromBoard() {
        SensorBoard board = new SensorBoard("00:11:22:33:44:13", "BLE_Sensor");
        ChimeraSensorControlActivity control = openControl(board);
        control.onOptionsItemSelected(new RoboMenuItem(R.id.sensor_device_info));
        ChimeraDeviceInfoActivity info = start(ChimeraDeviceInfoActivity.class, control);
        ListView list = info.findViewById(R.id.deviceinfolist);
        // The list fills as the board's answers come in; waiting until item 4 is read first makes
        // the earlier items safe to check.
        SensorBoard.await(() -> list.getAdapter().getItem(4).toString().endsWith("1.2.0"));
        assertEquals("Manufacturer name: Microchip", list.getAdapter().getItem(0));
        assertEquals("Model number: WBZ451", list.getAdapter().getItem(1));
        assertEquals("Serial number: -", list.getAdapter().getItem(2));
    }

    /** A multilink board with one peer (handle 00 01, "Peer1"): scanned, connected, peer reported and queried. */
    private MultiroleActivity openMultirole(SensorBoard board) {
        ChimeraScanActivity scan = openScan();
        board.advertise(-60, 0xFEDA, "FF 04 40 01 41 00 F0");
        shadowOf((ListView) scan.findViewById(R.id.chimeradevices)).performItemClick(0);
        // Here start opens MultiroleActivity, the screen this advert leads to.
        board.accept();
        MultiroleActivity multirole = start(MultiroleActivity.class, scan);
        assertEquals(Arrays.asList("8B 01 A4"), board.frames(1));
        board.send("8B 11 B4 00 01 01 05 50 65 65 72 31 06 05 04 03 02 01 45");
        // After the peer report the app sends this frame naming handle 00 01.
        assertEquals(Arrays.asList("8B 03 A1 00 01"), board.frames(1));
        board.send("8B 09 B1 00 01 01 11 01 00 E6 40");
        return multirole;
    }

    /** The row at position, after the layout pass that a data change asks for. */
    private static View row(RecyclerView list, int position) {
        // Measures and lays out at the current size in EXACTLY mode;
        // findViewHolderForAdapterPosition only sees holders bound in a layout pass.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String itemText(RecyclerView list, int position, int id) {
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }

    @Test
    public void multiroleTableListsPeersAndActsOnSelection() {
        SensorBoard board = new SensorBoard("00:11:22:33:44:21", "MultiLink");
        MultiroleActivity multirole = openMultirole(board);
        RecyclerView table = multirole.findViewById(R.id.recyclerView);
        SensorBoard.idle();
        // Row 0 is the connected board itself, row 1 its peer.
        assertEquals(2, table.getAdapter().getItemCount());
        assertEquals("MultiLink", itemText(table, 0, R.id.name));
        assertEquals("MultiRole-MultiLink", itemText(table, 0, R.id.type));
        assertEquals("Peer1", itemText(table, 1, R.id.name));
        assertEquals("23.0℃", itemText(table, 1, R.id.temp));
        assertEquals("ON", itemText(table, 1, R.id.led));
        assertEquals("Peripheral", itemText(table, 1, R.id.type));
        assertEquals("01:02:03:04:05:06", itemText(table, 1, R.id.mac_address));
        assertEquals("-64 dBm", itemText(table, 1, R.id.rssi));

        Button scan = multirole.findViewById(R.id.scanBtn);
        scan.performClick();
        // The button shows scanning until the board's frame below ends the scan.
        assertEquals("Scanning...", scan.getText().toString());
        assertEquals(Arrays.asList("8B 01 A0"), board.frames(1));
        board.send("8B 01 C0");
        assertEquals("Scan", scan.getText().toString());

        multirole.findViewById(R.id.updateBtn).performClick();
        // Update needs a selected row first.
        assertEquals("Please select the device from the list.", ShadowToast.getTextOfLatestToast());
        row(table, 1).performClick();
        for (int id : new int[]{R.id.updateBtn, R.id.disconnectBtn, R.id.ble_sensor, R.id.ble_uart}) {
            assertEquals(View.VISIBLE, multirole.findViewById(id).getVisibility());
        }
        multirole.findViewById(R.id.updateBtn).performClick();
        assertEquals(Arrays.asList("8B 03 A1 00 01"), board.frames(1));
        multirole.findViewById(R.id.ble_sensor).performClick();
        // getNextStartedActivity pops, so the later call sees only the chat screen's start.
        Intent control = shadowOf(multirole).getNextStartedActivity();
        assertEquals(ChimeraSensorControlActivity.class.getName(), control.getComponent().getClassName());
        assertEquals("00 01", control.getStringExtra("CONNECTION_HANDLE"));
        assertTrue(control.getBooleanExtra("MULTIROLE_MULTILINK", false));
        // The temperature passed on matches the 23.0 shown in the peer's row.
        assertEquals(23.0, control.getDoubleExtra("TEMPERATURE", 0), 0.001);
        multirole.findViewById(R.id.ble_uart).performClick();
        assertEquals("00 01", shadowOf(multirole).getNextStartedActivity().getStringExtra("CONNECTION_HANDLE"));

        row(table, 0).performClick();
        // Selecting the board's own row hides update but keeps sensor control.
        assertEquals(View.GONE, multirole.findViewById(R.id.updateBtn).getVisibility());
        assertEquals(View.VISIBLE, multirole.findViewById(R.id.ble_sensor).getVisibility());
        row(table, 0).performClick();
        // Clicking the selected row again clears the selection.
        assertEquals(View.GONE, multirole.findViewById(R.id.ble_sensor).getVisibility());

        row(table, 1).performClick();
        multirole.findViewById(R.id.disconnectBtn).performClick();
        assertEquals(Arrays.asList("8B 03 A2 00 01"), board.frames(1));
        board.send("8B 03 B2 00 01");
        // The board's answer to the disconnect removes the peer's row.
        assertEquals(1, table.getAdapter().getItemCount());
    }

    @Test
    public void multiroleSelectionGoesWhenTheSelectedPeerLeaves() {
        SensorBoard board = new SensorBoard("00:11:22:33:44:21", "MultiLink");
        MultiroleActivity multirole = openMultirole(board);
        RecyclerView table = multirole.findViewById(R.id.recyclerView);
        SensorBoard.idle();
        row(table, 1).performClick();
        board.send("8B 03 B2 00 01"); // Peer1 has gone: the list is shorter
        assertEquals(1, table.getAdapter().getItemCount());
        multirole.findViewById(R.id.updateBtn).performClick();
        // The selection went with the peer, so update asks again for a row.
        assertEquals("Please select the device from the list.", ShadowToast.getTextOfLatestToast());
    }

    private static View networkTab(MultiroleActivity multirole) {
        ((ViewPager) multirole.findViewById(R.id.view_pager)).setCurrentItem(1);
        SensorBoard.idle();
        for (androidx.fragment.app.Fragment f : multirole.getSupportFragmentManager().getFragments()) {
            if (f instanceof MultiRoleNetworkViewFragment) return f.getView();
        }
        // The tab is found by fragment type, and its absence fails the test.
        throw new AssertionError("no network tab");
    }

    private static void tap(View view, float x, float y) {
        // Only a down event is sent; it is enough to change the selection.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
    }

    @Test
    public void multiroleNetworkSelectsCirclesAndScansOnce() {
        SensorBoard board = new SensorBoard("00:11:22:33:44:22", "MultiLink");
        View network = networkTab(openMultirole(board));
        CustomNetworkCircleView circles = network.findViewById(R.id.customNetworkCircleView);
        int w = circles.getWidth(), h = circles.getHeight();
        // The circles are drawn once into an offscreen bitmap before any tap.
        circles.draw(new Canvas(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)));

        tap(circles, w / 2f, h / 2f);
        assertEquals(View.VISIBLE, network.findViewById(R.id.ble_uart).getVisibility());
        assertEquals(View.GONE, network.findViewById(R.id.updateBtn).getVisibility());
        // A second tap on the same centre circle clears the selection.
        tap(circles, w / 2f, h / 2f);
        assertEquals(View.GONE, network.findViewById(R.id.ble_uart).getVisibility());
        // A point one fourteenth of the width from the right edge, at middle height, selects a
        // circle that shows update.
        tap(circles, w - w / 14f, h / 2f);
        assertEquals(View.VISIBLE, network.findViewById(R.id.updateBtn).getVisibility());
        network.findViewById(R.id.disconnectBtn).performClick();
        assertEquals(Arrays.asList("8B 03 A2 00 01"), board.frames(1));

        // a list update while this tab is shown, then a tap before the view is drawn again
        board.send("8B 05 C5 00 01 00 FA");
        // Must not fail even though no draw has followed the list update.
        tap(circles, w - w / 14f, h / 2f);

        Button scan = network.findViewById(R.id.scanBtn);
        scan.performClick();
        scan.performClick();
        // The second click while scanning writes nothing more, so only one scan frame is seen.
        assertEquals(Arrays.asList("8B 01 A0"), board.frames(1));
        board.send("8B 01 C0");
        assertEquals("Scan", scan.getText().toString());
    }

    @Test
    public void peerSensorControlUsesMultiroleFrames() {
        SensorBoard board = new SensorBoard("00:11:22:33:44:23", "MultiLink");
        MultiroleActivity multirole = openMultirole(board);
        row(multirole.findViewById(R.id.recyclerView), 1).performClick();
        multirole.findViewById(R.id.ble_sensor).performClick();
        ChimeraSensorControlActivity control = start(ChimeraSensorControlActivity.class, multirole);
        // Opening control for a peer writes these frames naming its handle 00 01 instead of the
        // direct board's frames.
        assertEquals(Arrays.asList("8B 03 11 00 01", "8B 03 13 00 01"), board.frames(2));
        TextView temp = control.findViewById(R.id.temp_text);
        assertEquals("23.0℃", temp.getText().toString());

        board.send("8B 05 C5 00 01 00 FA");
        board.send("8B 05 C5 00 02 01 00");
        // The second frame names handle 00 02, and the text that stays shows it does not overwrite
        // this peer's value.
        assertEquals("25.0℃", temp.getText().toString());
        board.send("8B 04 C3 00 01 00");
        Switch led = control.findViewById(R.id.ledswitch);
        assertFalse(led.isChecked());
        led.performClick();
        assertEquals(Arrays.asList("8B 04 10 00 01 01"), board.frames(1));

        board.send("8B 06 C4 00 01 00 00 1E");
        SeekBar brightness = control.findViewById(R.id.seekbar_brightness);
        // The board's frame sets the seek bar; stopping the touch writes that value back in the
        // frame below.
        assertEquals(30, brightness.getProgress());
        shadowOf(brightness).getOnSeekBarChangeListener().onStopTrackingTouch(brightness);
        assertEquals(Arrays.asList("8B 06 12 00 01 00 00 1E"), board.frames(1));
    }

    @Test
    public void chatSendsFrameAndShowsPeerReplies() {
        SensorBoard board = new SensorBoard("00:11:22:33:44:24", "MultiLink");
        MultiroleActivity multirole = openMultirole(board);
        row(multirole.findViewById(R.id.recyclerView), 1).performClick();
        multirole.findViewById(R.id.ble_uart).performClick();
        BleChatActivity chat = start(BleChatActivity.class, multirole);
        ((TextView) chat.findViewById(R.id.commandEditText)).setText("hello");
        chat.findViewById(R.id.send_chat_btn).performClick();
        // The typed text goes out in a single frame for handle 00 01.
        assertEquals(Arrays.asList("8B 09 A3 00 01 05 68 65 6C 6C 6F"), board.frames(1));

        board.send("8B 06 B3 00 01 02 68 69");
        board.send("8B 06 B3 00 02 02 68 6F");
        RecyclerView messages = chat.findViewById(R.id.recycler_view);
        // Two rows: the sent message and one reply; the frame for handle 00 02 adds none.
        assertEquals(2, messages.getAdapter().getItemCount());
        assertEquals("hello", ((TextView) row(messages, 0).findViewById(R.id.chat_text)).getText().toString());
        assertEquals("hi", ((TextView) row(messages, 1).findViewById(R.id.chat_text)).getText().toString());
        board.send("8B 02 D7 01");
        // This frame from the board is shown as a failed send.
        assertEquals("Message not sent", ShadowToast.getTextOfLatestToast());
    }
}
