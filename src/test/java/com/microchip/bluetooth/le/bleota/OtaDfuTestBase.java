/*
 * Base for the OTA DFU tests: it drives the app's screens the way a user would and builds the
 * image files they load. phone() runs before each test and resets the library's OTAManager
 * singleton. open() must come before pick() or choose(), since both act on the update screen it
 * stores in dfu. choose() hands the picked file back against the request intent that pick() saved,
 * and files are served from content URIs registered with the shadow content resolver.
 */
package com.microchip.bluetooth.le.bleota;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.microchip.bluetooth.le.bleota.ui.FW_ImageSelectionActivity;
import com.microchip.bluetooth.le.bleota.ui.OTADFUMainActivity;
import com.microchip.bluetooth.le.bleota.ui.OTAScanActivity;
import com.microchip.mchpblelib.OTAManager;
import com.microchip.mchpblelib.OtaService;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The user's steps through the OTA DFU screens, from the app's start screen, and the image files. */
abstract class OtaDfuTestBase {
    /**
     * Part id that the header parser reports as "WBZ451 BLE_UART(0x9B000003)".
     */
    static final int PART_WBZ451_UART = 0x9B000003;
    Application app;
    OTAScanActivity scan;
    OTADFUMainActivity dfu;
    /**
     * Kept so that the next open() can destroy the previous update screen before it starts
     * another.
     */
    private ActivityController<OTADFUMainActivity> dfuScreen;
    /**
     * The intent the update screen started for a result; choose() returns the image screen's
     * result against it.
     */
    private Intent imageRequest;
    /**
     * Numbers each file URI, so every image gets its own URI.
     */
    private int files;

    @Before
    public void phone() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // OTAManager is a process-wide singleton; each test is a fresh start of the app.
        Field instance = OTAManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Starts the OTA DFU first screen and lets it scan. */
    OTAScanActivity startScan() {
        scan = Robolectric.buildActivity(OTAScanActivity.class).setup().get();
        return scan;
    }

    /** From the start screen: the board is found and picked, the update screen opens and connects. */
    OTADFUMainActivity open(OtaBoard board) {
        if (dfuScreen != null) {
            // the user leaves the last update screen first
            dfuScreen.pause().stop().destroy();
            OtaBoard.idle();
        }
        startScan();
        board.advertise(true);
        ListView list = scan.findViewById(R.id.ota_device_list);
        // Clicks the first row of the scan list, so the board is expected to appear there.
        list.performItemClick(null, 0, 0);
        Intent intent = shadowOf(scan).getNextStartedActivity();
        assertEquals(OTADFUMainActivity.class.getName(), intent.getComponent().getClassName());
        // The update screen binds OtaService; registering a real service's binder lets that bind
        // succeed under Robolectric.
        OtaService service = Robolectric.setupService(OtaService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OtaService.class), service.onBind(intent));
        dfuScreen = Robolectric.buildActivity(OTADFUMainActivity.class, intent).setup();
        dfu = dfuScreen.get();
        OtaBoard.idle();
        board.connect();
        return dfu;
    }

    /** Taps the update screen's button and picks the file in the image screen. */
    FW_ImageSelectionActivity pick(byte[] image) {
        dfu.findViewById(R.id.action_ota_start).performClick();
        imageRequest = shadowOf(dfu).getNextStartedActivityForResult().intent;
        // The image screen is built from the very intent the update screen started, so it sees the
        // same extras.
        FW_ImageSelectionActivity screen = Robolectric.buildActivity(FW_ImageSelectionActivity.class, imageRequest).setup().get();
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        // Answers the document picker with the file's content URI, as if the user had picked it.
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(file(image)));
        return screen;
    }

    /** Picks the file and confirms it: the update screen gets it back. */
    void choose(byte[] image) {
        FW_ImageSelectionActivity screen = pick(image);
        screen.findViewById(R.id.fw_image_ok).performClick();
        // Feeds the image screen's result code and data back to the update screen against the
        // saved request.
        shadowOf(dfu).receiveResult(imageRequest, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        OtaBoard.idle();
    }

    Uri file(byte[] bytes) {
        Uri uri = Uri.parse("content://com.microchip.test/image" + (files++) + ".bin");
        // The supplier makes a new stream over the same array on each open, so the app can read
        // the file more than once.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes));
        return uri;
    }

    static AlertDialog dialog() {
        // The most recent alert dialog Robolectric saw, which may be an older one if none has
        // appeared since.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static void press(int button) {
        dialog().getButton(button).performClick();
        OtaBoard.idle();
    }

    /**
     * An OTA image: header (16 bytes; 32 with "MCHP" at 16 for header version 2), then payload
     * bytes 0, 1, 2, ... The checksum at [2..3] makes the byte sum of the checked part 0 mod 0x10000.
     */
    static byte[] image(int headerVersion, int fileType, int partId, int version, int length) {
        int header = headerVersion == 2 ? 32 : 16;
        ByteBuffer b = ByteBuffer.allocate(header + length).order(ByteOrder.LITTLE_ENDIAN);
        // Little-endian header: [0] header version, [1] 0, [2..3] checksum placeholder, [4..7]
        // part id, [8..11] version, [12] file type, [13] 0, [14..15] 0xBEEF; version 2 then has
        // MCHP at 16..19 and zeros up to 31.
        b.put((byte) headerVersion).put((byte) 0).putShort((short) 0).putInt(partId).putInt(version)
                .put((byte) fileType).put((byte) 0).putShort((short) 0xBEEF);
        if (headerVersion == 2) b.put("MCHP".getBytes());
        // The absolute put leaves the buffer position alone; payload byte i holds i+1 cast to a
        // byte, so after 255 it wraps to 0.
        for (int i = 0; i < length; i++) b.put(header + i, (byte) (i + 1));
        byte[] file = b.array();
        int sum = 0;
        // The sum is taken while [2..3] are still 0; a version 2 file skips its 32-byte header,
        // and a version 1 file includes its whole header.
        for (int i = headerVersion == 2 ? 32 : 0; i < file.length; i++) sum += file[i] & 0xFF;
        // A version 2 file with the 40 payload bytes 1..40 sums to 820 (0x334), so the checksum is
        // 0xFCCC, stored as CC FC; a sum whose low 16 bits are 0 gives 0x10000, which truncates to
        // 0x0000.
        int checksum = 0x10000 - (sum & 0xFFFF);
        file[2] = (byte) checksum;
        file[3] = (byte) (checksum >> 8);
        return file;
    }

    static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) out[i] = (byte) values[i];
        return out;
    }

    /** Waits for the screen's own two-second validation and returns the success dialog's text. */
    static String awaitSuccess() throws InterruptedException {
        // Up to 100 rounds of 100 ms of main-looper time each, about ten seconds of screen time,
        // before it fails.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            AlertDialog shown = dialog();
            // The success dialog is told apart from other dialogs by its VersionInfoTextView.
            if (shown != null && shown.findViewById(R.id.VersionInfoTextView) != null) {
                return text(shown, R.id.VersionInfoTextView);
            }
            // Each round also waits 50 ms of real time, for work that does not run on the main
            // looper.
            Thread.sleep(50);
        }
        throw new AssertionError("no success dialog");
    }

    /**
     * Frame lengths in send order, used to check how blocks were split.
     */
    static List<Integer> sizes(List<byte[]> frames) {
        List<Integer> sizes = new ArrayList<>();
        for (byte[] frame : frames) sizes.add(frame.length);
        return sizes;
    }

    /**
     * Joins the frames in order, rebuilding the byte stream the board received.
     */
    static byte[] joined(List<byte[]> frames) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] frame : frames) out.writeBytes(frame);
        return out.toByteArray();
    }
}
