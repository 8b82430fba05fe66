/*
 * Each test builds a new board, places image files with board.image, reaches the OTAU home screen
 * through the service list, then steps the update by feeding replies through the board and
 * checking screen text and the hex the phone last wrote. The helpers chain in order: home connects
 * and opens the home screen, choose picks a file in the file list and hands its result back to
 * home, and upgrade moves on to the status screen. Every screen is taken from board.phone.opened
 * after the step that starts it, so the tests follow the app's own navigation rather than building
 * screens directly.
 */
package com.microchip.profilescreens.OTAU;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.calrotec.bleanalyser.R;
import com.microchip.bleanalyser.HomeScreen;
import com.microchip.bleanalyser.Phone;
import com.microchip.bleanalyser.ServiceListActivity;
import com.microchip.profilescreens.DeviceInformation;
import com.microchip.profilescreens.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The OTAU screens, reached from the service list of a board with the OTAU service: the home
 * screen, the file list and the status screen, with image files the test places where the app
 * looks and the board's replies fed through the Bluetooth shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class OTAUScreensTest {

    /**
     * Recreated by setUp before each test, so images placed by one test are not reused by the
     * next.
     */
    private OtauDevice board;
    /**
     * Set by home and by the test that connects on its own; tests that reopen the OTAU screens tap
     * its OTAU action again.
     */
    private ServiceListActivity list;

    @Before
    public void setUp() {
        board = new OtauDevice();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** the alert on screen, or null */
    private static AlertDialog alert() {
        // The latest dialog may already be dismissed or may not be an AlertDialog; either case
        // counts as no alert.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    private static void press(int button) {
        // Needs a showing alert, otherwise alert() is null and this throws a NullPointerException.
        alert().getButton(button).performClick();
        Phone.idle();
    }

    /** connects the board, says no to the update prompt if one shows and opens the OTAU home screen */
    private OTAUHomeScreen home() {
        // Only Generic Access with the device name is passed; whether the update prompt shows
        // depends on the images placed, so it is declined when present to leave the list in front.
        list = board.connect(Device.service("1800", "2a00")).get();
        if (alert() != null) {
            press(DialogInterface.BUTTON_NEGATIVE);
        }
        OtauDevice.tapOtau(list);
        return board.phone.opened(OTAUHomeScreen.class).get();
    }

    /** the file list the home screen opens */
    private OTAUFilesListingActivity fileList(OTAUHomeScreen home) {
        home.findViewById(R.id.otau_file_selector).performClick();
        return board.phone.opened(OTAUFilesListingActivity.class).get();
    }

    /** the rows of the file list as "name version type", sorted by name */
    private static List<String> rows(OTAUFilesListingActivity files) {
        // Reads only the rows attached to the RecyclerView, so it sees just the laid-out rows.
        RecyclerView recycler = files.findViewById(R.id.otau_file_recycler);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View row = recycler.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.file_name)).getText() + " "
                    + ((TextView) row.findViewById(R.id.file_firm_version)).getText() + " "
                    + ((TextView) row.findViewById(R.id.file_upgrade_type)).getText());
        }
        // Sorted so the assertion does not depend on the order the app lists files in, e.g. newer,
        // older, same.
        Collections.sort(rows);
        return rows;
    }

    /** taps the row of the named file */
    private static void tap(OTAUFilesListingActivity files, String name) {
        RecyclerView recycler = files.findViewById(R.id.otau_file_recycler);
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View row = recycler.getChildAt(i);
            if (((TextView) row.findViewById(R.id.file_name)).getText().toString().equals(name)) {
                // A touch ten pixels inside the row's top-left corner, sent to the RecyclerView
                // rather than clicked on the row view.
                float x = row.getLeft() + 10, y = row.getTop() + 10;
                long t = SystemClock.uptimeMillis();
                // Down and up share one timestamp with no idling between them, so the gesture ends
                // before any long-press timeout and counts as a tap.
                recycler.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
                recycler.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
                Phone.idle();
                return;
            }
        }
        // Also thrown when the row exists but is not attached.
        throw new AssertionError("no row " + name);
    }

    /** picks the named file on the home screen through the file list */
    private void choose(OTAUHomeScreen home, String name) {
        OTAUFilesListingActivity files = fileList(home);
        tap(files, name);
        // Robolectric does not pass a finished activity's result back on its own, so the list's
        // result code and intent are delivered to home by receiveResult.
        assertTrue(files.isFinishing());
        shadowOf(home).receiveResult(new Intent(home, OTAUFilesListingActivity.class),
                shadowOf(files).getResultCode(), shadowOf(files).getResultIntent());
    }

    /** presses the upgrade button: the home screen gives way to the status screen */
    private ActivityController<OTAUServiceStatus> upgrade(OTAUHomeScreen home) {
        home.findViewById(R.id.otau_upgrade_start).performClick();
        // Returns the controller rather than the screen so a test can drive the status screen's
        // lifecycle, as the lost-link test does with pause and resume.
        assertTrue(home.isFinishing());
        return board.phone.opened(OTAUServiceStatus.class);
    }

    @Test
    public void homeShowsTheDeviceFirmwareAndTheImagesFound() throws Exception {
        // The three numbers show as major.minor(build), e.g. 1, 0, 3 as "1.0(3)"; against the
        // board's 1.0(3), 1.0(10) is an Upgrade, 1.0(3) a Force Upgrade and 0.9(0) a Force
        // Downgrade.
        board.image("same.bin", 1, 0, 3);
        board.image("newer.bin", 1, 0, 10);
        board.image("older.bin", 0, 9, 0);
        OTAUHomeScreen home = home();
        assertEquals("0x3412 0xCD00 1.0(3) 2.0 1", text(home, R.id.product_id) + " " + text(home, R.id.vendor_id) + " "
                + text(home, R.id.firmware_version) + " " + text(home, R.id.hardware_version) + " " + text(home, R.id.hardware_revision));
        // The upgrade button stays hidden until a file has been chosen.
        assertEquals(View.GONE, home.findViewById(R.id.otau_upgrade_start).getVisibility());

        OTAUFilesListingActivity files = fileList(home);
        assertEquals("[newer.bin 1.0(10) Upgrade, older.bin 0.9(0) Force Downgrade, same.bin 1.0(3) Force Upgrade]",
                rows(files).toString());
        // an older image is refused
        tap(files, "older.bin");
        // The refused row shows an alert and leaves the list open instead of returning a result.
        assertEquals("Force Downgrade not possible!", ((TextView) alert().findViewById(android.R.id.message)).getText().toString());
        assertFalse(files.isFinishing());
    }

    @Test
    public void anUpdateShowsItsProgressThenCompletion() throws Exception {
        board.image("newer.bin", 1, 1, 5);
        OTAUHomeScreen home = home();
        choose(home, "newer.bin");
        // Once chosen, the file's name, version and size move onto the home screen and the button
        // appears labelled by the same comparison the list used.
        assertEquals("newer.bin 1.1(5) 99 bytes", text(home, R.id.file_name) + " " + text(home, R.id.otau_update_firm_version)
                + " " + text(home, R.id.otau_file_size));
        Button start = home.findViewById(R.id.otau_upgrade_start);
        assertEquals(View.VISIBLE, start.getVisibility());
        assertEquals("Upgrade", start.getText().toString());

        OTAUServiceStatus status = upgrade(home).get();
        assertTrue(board.written().startsWith("0D0001"));
        // The two numbers are the section and page the board accepts from, as the later accept(3,
        // 1) shows.
        board.accept(1, 0);
        assertEquals("Upgrading...", text(status, R.id.otau_status_text));
        board.ackPages();
        // The percentage is 8 of 39 bytes, about 20.5, shown as 20.
        assertEquals("Written 8 bytes of 39 bytes 20%", text(status, R.id.otau_status_text) + " " + text(status, R.id.otau_circular_percentage));
        board.takeAllPages();
        assertEquals("Written 38 bytes of 39 bytes", text(status, R.id.otau_status_text));
        // The last frame before the board's 0x14 reply is pinned byte for byte; after that reply
        // the phone writes "010011".
        assertEquals("050013DDCCBBAA", board.written());
        board.reply(0x14);
        assertEquals("OTAU has been successfully completed", Phone.toast());
        assertEquals("100%", text(status, R.id.otau_circular_percentage));
        assertEquals(View.GONE, status.findViewById(R.id.otau_small_progress).getVisibility());
        // After completion the spinner is gone and the update can no longer be paused.
        assertFalse(status.findViewById(R.id.action_pause_resume).isEnabled());
        assertEquals("010011", board.written());
    }

    @Test
    public void pauseAndResume() throws Exception {
        board.image("newer.bin", 1, 1, 5);
        OTAUHomeScreen home = home();
        choose(home, "newer.bin");
        OTAUServiceStatus status = upgrade(home).get();
        board.accept(1, 0);
        // Two sections are acknowledged, each closed by a 0x1A reply, before the pause is tried.
        for (int section = 1; section <= 2; section++) {
            board.ackPages();
            board.reply(0x1A);
        }
        TextView pauseResume = status.findViewById(R.id.action_pause_resume);
        assertEquals("PAUSE", pauseResume.getText().toString());

        pauseResume.performClick();
        assertEquals("Pausing...", text(status, R.id.otau_status_text));
        // The button stays disabled until the board confirms the pause.
        assertFalse(pauseResume.isEnabled());
        // the page in flight is acknowledged, then the engine pauses
        board.reply(0x07, 3, 0, 0);
        assertEquals("01000B", board.written());
        // Only the board's 0x0C reply turns the button into RESUME and enables it again.
        board.reply(0x0C);
        assertEquals("RESUME 25%", pauseResume.getText() + " " + text(status, R.id.otau_circular_percentage));
        assertTrue(pauseResume.isEnabled());
        // the paused update, opened again from the service list
        status.finish();
        OtauDevice.tapOtau(list);
        status = board.phone.opened(OTAUServiceStatus.class).get();
        pauseResume = status.findViewById(R.id.action_pause_resume);
        assertEquals("RESUME 25%", pauseResume.getText() + " " + text(status, R.id.otau_circular_percentage));

        pauseResume.performClick();
        assertEquals("PAUSE", pauseResume.getText().toString());
        // Resuming first writes "01000D", and only the board's 0x0E reply restarts the exchange
        // with a frame beginning "0D0001".
        assertEquals("01000D", board.written());
        board.reply(0x0E);
        assertTrue(board.written().startsWith("0D0001"));
        // the board tells where to go on: section 3, page 1
        board.accept(3, 1);
        assertEquals("Resuming...", text(status, R.id.otau_status_text));
        // The frame ends with the section and page the board gave, 3 and 1; the forced upgrade
        // after accept(1, 0) writes "0C00060100" the same way.
        assertTrue(board.written().startsWith("0C00060301"));
    }

    @Test
    public void forceUpgradeOfTheSameVersion() throws Exception {
        board.image("same.bin", 1, 0, 3);
        OTAUHomeScreen home = home();
        choose(home, "same.bin");
        assertEquals("Force Upgrade", ((Button) home.findViewById(R.id.otau_upgrade_start)).getText().toString());

        OTAUServiceStatus status = upgrade(home).get();
        // a forced upgrade cannot be paused
        assertFalse(status.findViewById(R.id.action_pause_resume).isEnabled());
        board.accept(1, 0);
        assertEquals("Force upgrading...", text(status, R.id.otau_status_text));
        assertTrue(board.written().startsWith("0C00060100"));
    }

    @Test
    public void anErrorReplyStopsTheUpdateAndALostLinkShowsTheReconnection() throws Exception {
        board.image("newer.bin", 1, 1, 5);
        OTAUHomeScreen home = home();
        choose(home, "newer.bin");
        ActivityController<OTAUServiceStatus> status = upgrade(home);
        board.accept(1, 0);
        // The 0x07 reply makes the phone write a page, kept here to show that the error reply
        // causes no further write.
        board.reply(0x07, 1, 0, 0);
        String page = board.written();
        // bad page CRC: nothing more is sent
        board.reply(0x19, 1, 1, 0);
        assertEquals(page, board.written());
        assertEquals("OTAU Failed", text(status.get(), R.id.otau_status_text));

        board.phone.boardDisconnects();
        // The status screen shows the reconnecting text as a dialog once the link is lost.
        assertEquals(status.get().getString(R.string.reconnecting), Phone.dialog());
        // Bluetooth off: back to a new scan
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // The adapter state is checked again on resume, which leads to the toast and to a new
        // HomeScreen with the "DISONNECTED" extra set.
        status.pause().resume();
        assertEquals("Bluetooth is turned off", Phone.toast());
        Intent scan = shadowOf(board.phone.app).getNextStartedActivity();
        assertEquals(HomeScreen.class.getName(), scan.getComponent().getClassName());
        assertTrue(scan.getBooleanExtra("DISONNECTED", false));
    }

    @Test
    public void aLongPressDeletesAnImage() throws Exception {
        board.image("newer.bin", 1, 1, 5);
        board.image("same.bin", 1, 0, 3);
        OTAUFilesListingActivity files = fileList(home());
        RecyclerView recycler = files.findViewById(R.id.otau_file_recycler);
        // The name is read before deleting so the file can be checked afterwards; which row is
        // first does not matter.
        View row = recycler.getChildAt(0);
        String name = ((TextView) row.findViewById(R.id.file_name)).getText().toString();
        long t = SystemClock.uptimeMillis();
        recycler.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, row.getLeft() + 10, row.getTop() + 10, 0));
        // Only ACTION_DOWN was sent, so idling a full second lets the long press fire and show the
        // Delete dialog.
        Phone.idleFor(1000);
        assertEquals("Delete", Phone.dialog());
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(board.folder, name).exists());
        // The deleted row leaves the list as well as the folder.
        assertEquals(1, rows(files).size());
    }

    @Test
    public void theUpdatePromptAndTheOtauActionsLeadToTheOtauScreens() throws Exception {
        board.image("newer.bin", 1, 1, 5);
        list = board.connect(Device.service("180a", "2a29"), Device.service("1800", "2a00")).get();
        // Accepting the prompt goes straight to the status screen without the OTAU home screen.
        press(DialogInterface.BUTTON_POSITIVE);
        OTAUServiceStatus status = board.phone.opened(OTAUServiceStatus.class).get();
        board.accept(1, 0);
        assertEquals("Upgrading...", text(status, R.id.otau_status_text));

        // while the update runs, the OTAU action of the list and of a profile screen opens its status
        OtauDevice.tapOtau(list);
        board.phone.opened(OTAUServiceStatus.class);
        // Row 0 is expected to be the Device Information service, whose screen opens next.
        Phone.tapRow(list.mRecyclerView, 0);
        ActivityController<DeviceInformation> information = board.phone.opened(DeviceInformation.class);
        OtauDevice.tapOtau(information.get());
        board.phone.opened(OTAUServiceStatus.class);
        // back on the profile screen: it shows the progress up to the end, then its action opens the OTAU home
        information.pause().resume();
        board.takeAllPages();
        board.reply(0x14);
        Toolbar toolbar = information.get().findViewById(R.id.toolbar);
        View action = toolbar.getMenu().findItem(R.id.action_otau).getActionView();
        // The profile screen's action shows the percentage with a space, unlike the status
        // screen's "100%", and after completion its tap opens the OTAU home instead of the status.
        assertEquals("100 %", ((TextView) action.findViewById(R.id.otau_text)).getText().toString());
        OtauDevice.tapOtau(information.get());
        board.phone.opened(OTAUHomeScreen.class);
    }

    @Test
    public void afterALostLinkTheServiceListChecksForAnUpdateAgain() throws Exception {
        board.image("newer.bin", 1, 1, 5);
        board.connect(Device.service("1803", "2a06"), Device.service("1800", "2a00"));
        assertEquals("Firmware Update available!", Phone.dialog());
        press(DialogInterface.BUTTON_NEGATIVE);
        // After the link is lost and restored, the service list shows the update prompt again even
        // though it was declined the first time.
        board.reconnect();
        assertEquals("Firmware Update available!", Phone.dialog());
    }
}
