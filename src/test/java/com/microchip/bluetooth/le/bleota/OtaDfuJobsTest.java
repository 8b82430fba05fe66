/*
 * Drives the OTA DFU app end to end under Robolectric: each test starts from the app's screens,
 * has an OtaBoard answer over the shadowed GATT link, then checks the frames the app wrote, the
 * screen texts and the dialogs. Each board call delivers its event at once and then idles the main
 * looper, so an assertion right after it sees the app's whole reaction. The transfer checks expect
 * the board's 512-byte blocks to leave in 244-byte data frames. failsWith replays a chain of steps
 * against a fresh app and board for each error case.
 */
package com.microchip.bluetooth.le.bleota;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.microchip.bluetooth.le.bleota.ui.FW_ImageSelectionActivity;
import com.microchip.bluetooth.le.bleota.ui.OTADFUMainActivity;
import com.microchip.mchpblelib.OtaService;
import com.mikhaellopez.circularprogressbar.CircularProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

/** The OTA DFU jobs, each from the app's OTA DFU start screen, with a board standing in through the shadows. */
@RunWith(RobolectricTestRunner.class)
public class OtaDfuJobsTest extends OtaDfuTestBase {
    static final byte[] IMAGE = image(1, 1, PART_WBZ451_UART, 0x01020304, 1300);

    @Test
    public void scanListsOtaBoardsAndThePickedOneConnectsWithItsName() {
        // The scan must be listening before any board advertises, because advertise hands its
        // result only to the scan callbacks registered at that moment.
        startScan();
        new OtaBoard("00:11:22:33:44:01", "WBZ451 Sensor", 1).advertise(true);
        OtaBoard byService = new OtaBoard("00:11:22:33:44:02", "RNBD451", 1);
        byService.advertise(false);
        // Advertises only a 16-bit service UUID list, with neither the FEDA service data nor the
        // OTA service UUID, so this board must be left out of the list.
        new OtaBoard("00:11:22:33:44:03", "Heart Rate", 1).advertise(bytes(3, 0x03, 0x0D, 0x18));

        ListView list = scan.findViewById(R.id.ota_device_list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) rows.add((String) list.getItemAtPosition(i));
        // Rows read "name\naddress", and only the two OTA boards appear.
        assertEquals(2, rows.size());
        assertTrue(rows.contains("WBZ451 Sensor\n00:11:22:33:44:01"));
        // The test does not fix the row order, so the picked row is found by its text.
        int picked = rows.indexOf("RNBD451\n00:11:22:33:44:02");

        list.performItemClick(null, picked, picked);
        Intent intent = shadowOf(scan).getNextStartedActivity();
        assertEquals("00:11:22:33:44:02", intent.getStringExtra("Address"));
        // Robolectric binds no service by itself; registering this binder makes the DFU screen's
        // bindService receive this OtaService.
        OtaService service = Robolectric.setupService(OtaService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OtaService.class), service.onBind(intent));
        dfu = Robolectric.buildActivity(OTADFUMainActivity.class, intent).setup().get();
        // The idle lets the screen start its GATT connection, which sets the board's gatt; without
        // it connect() would find no gatt to connect.
        OtaBoard.idle();
        byService.connect();

        assertEquals("RNBD451", text(dfu, R.id.action_ota_device));
        assertEquals("Connected", ShadowToast.getTextOfLatestToast());
        assertEquals("Select Image", text(dfu, R.id.action_ota_start));
    }

    @Test
    public void selectImageShowsAValidFilesVersionAndRefusesAnInvalidOrEmptyOne() {
        open(new OtaBoard("00:11:22:33:44:05", "WBZ451 Sensor", 1));
        FW_ImageSelectionActivity screen = pick(IMAGE);
        // The device line comes from the PART_WBZ451_UART part the image was built with.
        assertEquals("Version: 1.2.3.4\nDevice: WBZ451 BLE_UART(0x9B000003)", text(screen, R.id.fw_image_info));
        assertTrue(screen.findViewById(R.id.fw_image_ok).isEnabled());

        // Byte 100 lies in the payload past the 16-byte header; changing just that one byte must
        // make the app refuse the file.
        byte[] corrupt = IMAGE.clone();
        corrupt[100]++;
        for (byte[] refused : new byte[][]{corrupt, new byte[0]}) {
            screen.findViewById(R.id.fw_image_select).performClick();
            // Each pick goes through the started picker, whose result hands back the file's URI as
            // a user's choice would.
            Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
            shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(file(refused)));
            assertEquals("Invalid OTA image file", text(screen, R.id.fw_image_info));
            assertFalse(screen.findViewById(R.id.fw_image_ok).isEnabled());
        }
    }

    @Test
    public void updateSendsEachFrameAsTheBoardAnswersAndEndsWithTheSuccessDialog() throws Exception {
        OtaBoard board = new OtaBoard("00:11:22:33:44:06", "WBZ451 Sensor", 1);
        open(board);
        // Bonding comes before the start press, since on an unbonded board that press fails with
        // OTA_DEVICE_NOT_PAIRED, as eachErrorShowsItsCodeAndReason checks.
        board.bond(BluetoothDevice.BOND_BONDED);
        choose(IMAGE);
        // request: 02, length 1300, image ID, version, not encrypted
        assertArrayEquals(bytes(2, 0x14, 0x05, 0, 0, 0x03, 0, 0, 0x9B, 4, 3, 2, 1, 0), board.control.get(0));

        board.answer(1, 2, 0, 0x00, 0x02, 0, 0, 0, 0, 200, 0, 0, 1);   // 512-byte blocks; the board runs 1.0.0.200
        AlertDialog versions = dialog();
        assertEquals("1.0.0.200", text(versions, R.id.textView_current_version));
        assertEquals("1.2.3.4", text(versions, R.id.textView_update_version));
        press(DialogInterface.BUTTON_POSITIVE);
        // Accepting the update sends 03 01; no data goes out until the board answers 01 03 00.
        assertArrayEquals(bytes(3, 1), board.control.get(1));

        board.answer(1, 3, 0);
        // Three frames, 244 + 244 + 24 = 512 bytes, fill the first block, and nothing more is sent
        // until the board acks it.
        assertEquals(Arrays.asList(244, 244, 24), sizes(board.data));
        // The percentage is truncated: 512 of 1300 bytes is 39.4%, shown as 39; after the second
        // block 1024/1300 = 78.8% shows as 78.
        assertEquals("Updating-39%", text(dfu, R.id.otau_circular_percentage));
        board.ack(0);
        assertEquals("Updating-78%", text(dfu, R.id.otau_circular_percentage));
        board.ack(0);
        // The third block holds the last 276 bytes, 244 + 32, so sending it reaches 100% before
        // its ack arrives.
        assertEquals(Arrays.asList(244, 244, 24, 244, 244, 24, 244, 32), sizes(board.data));
        assertEquals("Updating-100%", text(dfu, R.id.otau_circular_percentage));
        assertArrayEquals(Arrays.copyOfRange(IMAGE, 16, IMAGE.length), joined(board.data));
        // No control frame follows the data until the last block is acked.
        assertEquals(2, board.control.size());
        board.ack(0);
        assertArrayEquals(bytes(4), board.control.get(2));

        // The board's 01 04 00 draws 05 from the app, and then the success report.
        board.answer(1, 4, 0);
        assertArrayEquals(bytes(5), board.control.get(3));
        String report = awaitSuccess();
        // The speed line gives the byte count and the elapsed seconds to two decimals, which vary
        // from run to run.
        assertTrue(report, report.matches("Update version= 1\\.2\\.3\\.4\nspeed= 1300 Bytes/\\d+\\.\\d\\d s"));
        assertEquals("Validation:100%", text(dfu, R.id.otau_circular_percentage));
        assertEquals(100f, ((CircularProgressBar) dfu.findViewById(R.id.otau_cicular_progress)).getProgress(), 0f);
        press(DialogInterface.BUTTON_POSITIVE);
        // Advancing the main looper two seconds lets any delayed close run before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(dfu.isFinishing());
    }

    @Test
    public void cancelAtTheVersionDialogEndsTheRequestAndOffersANewImage() {
        OtaBoard board = new OtaBoard("00:11:22:33:44:07", "WBZ451 Sensor", 1);
        open(board);
        // leaving the image screen without an image offers it again
        dfu.findViewById(R.id.action_ota_start).performClick();
        // The image screen returns RESULT_CANCELED with no data, which must put the start button
        // back to Select Image.
        shadowOf(dfu).receiveResult(shadowOf(dfu).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("Select Image", text(dfu, R.id.action_ota_start));
        choose(IMAGE);
        board.answer(1, 2, 0, 0x00, 0x02, 0, 0, 0, 0, 1, 0, 0, 1);
        // Cancel at the version dialog sends 04 instead of 03 01, so no data transfer begins.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertArrayEquals(bytes(4), board.control.get(1));
        assertEquals("Select Image", text(dfu, R.id.action_ota_start));
        assertEquals(View.GONE, dfu.findViewById(R.id.otau_update_fw_version_textView).getVisibility());
        board.ack(0); // a late ack finds no image and sends nothing
        assertTrue(board.data.isEmpty());
    }

    @Test
    public void stopDuringTheTransferSendsNoMoreBlocks() {
        OtaBoard board = new OtaBoard("00:11:22:33:44:08", "WBZ451 Sensor", 1);
        open(board);
        board.bond(BluetoothDevice.BOND_BONDED);
        // A 20000-byte payload needs many 512-byte blocks, so the transfer is still running when
        // the user stops it.
        choose(image(1, 1, PART_WBZ451_UART, 0x01020304, 20000));
        board.answer(1, 2, 0, 0x00, 0x02, 0, 0, 0, 0, 1, 0, 0, 1);
        press(DialogInterface.BUTTON_POSITIVE);
        board.answer(1, 3, 0);
        assertEquals("Cancel", text(dfu, R.id.action_ota_start));

        // While the transfer runs, the start button reads Cancel and pressing it stops the update.
        dfu.findViewById(R.id.action_ota_start).performClick();
        board.ack(0);
        // The ack would normally draw the second block; three frames means only the first block
        // ever went out.
        assertEquals(3, board.data.size());
        assertEquals("OTA_COMMAND_OPERATION_FAILED", text(dialog(), R.id.ota_error_code));
        assertEquals("OTA update was terminated!", text(dialog(), R.id.ota_error_reason));
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(dfu.isFinishing());
    }

    @Test
    public void eachErrorShowsItsCodeAndReason() throws Exception {
        // Each stage extends the one before it, so a case can break the flow at the request, the
        // version dialog, the start or the block transfer.
        Consumer<OtaBoard> request = b -> choose(IMAGE);
        Consumer<OtaBoard> version = request.andThen(b -> b.answer(1, 2, 0, 0x00, 0x02, 0, 0, 0, 0, 1, 0, 0, 1));
        Consumer<OtaBoard> start = version.andThen(b -> {
            // Only this stage bonds before pressing, which is why version followed by a press
            // fails as not paired.
            b.bond(BluetoothDevice.BOND_BONDED);
            press(DialogInterface.BUTTON_POSITIVE);
        });
        Consumer<OtaBoard> blocks = start.andThen(b -> b.answer(1, 3, 0));
        failsWith(request.andThen(b -> b.answer(1, 2, 2)), "OTA_REQUEST_NOT_SUPPORTED",
                "Possible reasons:\n1.OTA header parameter error\n2.Target device doesn't support\n3.Host doesn't accept the request");
        failsWith(request.andThen(b -> b.answer(1, 2, 3)), "OTA_REQUEST_OPERATION_FAILED", "Target device doesn’t support OTA DFU");
        failsWith(request.andThen(b -> b.answer(1, 2, 4)), "OTA_REQUEST_INVALID_PARAMETER",
                "Possible reasons:\n1.Size is 0 or too large\n2.Size is not 16-byte alignment (internal FW DFU only)");
        // A success answer that gives a block size of 0 is refused despite its status 0.
        failsWith(request.andThen(b -> b.answer(1, 2, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 1)), "OTA_REQUEST_INVALID_PARAMETER", "Invalid OTA buffer size");
        // A first byte of 2 instead of 1 is not read as a response at all.
        failsWith(request.andThen(b -> b.answer(2, 2, 0)), "OTA_DATA_RESULT_ERROR", "Can't parse the command response data");
        failsWith(version.andThen(b -> press(DialogInterface.BUTTON_POSITIVE)), "OTA_DEVICE_NOT_PAIRED", "Device is not paired");
        failsWith(start.andThen(b -> b.answer(1, 3, 5)), "OTA_COMMAND_UNSPECIFIED_ERROR", "");
        failsWith(blocks.andThen(b -> b.ack(3)), "OTA_DATA_RESULT_ERROR",
                "Possible reasons:\n1.Responding error or timeout from host MCU (Host OTA)\n2.Host stops DFU");
        failsWith(blocks.andThen(b -> b.ack(1)), "OTA_DATA_RESULT_ERROR", "Error detected in transmission");
        // Three acks cover all three blocks of the 1300-byte payload and draw 04, which the board
        // then answers with status 1.
        failsWith(blocks.andThen(b -> {
            b.ack(0);
            b.ack(0);
            b.ack(0);
            b.answer(1, 4, 1);
        }), "OTA_COMPLETE_VALIDATION_FAIL", "OTA image fails to pass validation");
        // A failed control write reports its GATT status in the reason text.
        failsWith(request.andThen(b -> b.failWrite(133)), "BLE_ADAPTER_PERIPHERAL_NOT_READY", "errorCode = 133");
        // With no steps, dropping the link right after it is set up counts as abnormal.
        failsWith(b -> b.disconnect(), "BLE_ABNORMAL_DISCONNECT", "Abnormal disconnect");
        failsWith(b -> {
            b.bond(BluetoothDevice.BOND_BONDING);
            b.bond(BluetoothDevice.BOND_NONE);
        }, "OTA_DEVICE_NOT_PAIRED", "Pairing fail!");
        failsWith(b -> {
            // The app learns that Bluetooth went off only through this system broadcast, which the
            // idle then delivers.
            app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
            OtaBoard.idle();
        }, "OTA_BT_OFF", "Bluetooth is off");
    }

    @Test
    public void aBoardWithoutTheOtaServiceIsRefused() {
        // With a null feature, the OTA characteristics sit under the battery service UUID, so the
        // OTA service itself is absent.
        open(new OtaBoard("00:11:22:33:44:09", "Heart Rate", (int[]) null));
        assertEquals("Connection Error", text(dialog(), R.id.ota_error_code));
        assertEquals("This device doesn't support OTA", text(dialog(), R.id.ota_error_reason));
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(dfu.isFinishing());
    }

    /**
     * Counts the failsWith boards so that each gets its own address, 00:11:22:33:45:00, then :01
     * and so on.
     */
    private int boards;

    /** A fresh start of the app, a new board, the steps, then the error dialog. */
    private void failsWith(Consumer<OtaBoard> steps, String code, String reason) throws Exception {
        phone();
        // Clears the dialogs an earlier case left, so dialog() reads this case's error.
        ShadowAlertDialog.reset();
        OtaBoard board = new OtaBoard(String.format("00:11:22:33:45:%02X", boards++), "WBZ451 Sensor", 1);
        open(board);
        steps.accept(board);
        // The error code doubles as the assertion message, naming the case that failed.
        assertEquals(code, code, text(dialog(), R.id.ota_error_code));
        assertEquals(code, reason, text(dialog(), R.id.ota_error_reason));
    }
}
