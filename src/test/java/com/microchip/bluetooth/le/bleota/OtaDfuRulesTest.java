/*
 * Checks, through the update screen as OtaDfuTestBase drives it, which image files the library's
 * header parser accepts and what it reports for them, and then the control and data frames the app
 * sends to an OtaBoard. Each scenario opens a board, picks a file built by image(), and reads back
 * the frames that board recorded.
 */
package com.microchip.bluetooth.le.bleota;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.view.View;

import com.microchip.mchpblelib.OTAManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The image header rules and the frames of the update, as the update screen drives them. */
@RunWith(RobolectricTestRunner.class)
public class OtaDfuRulesTest extends OtaDfuTestBase {
    /**
     * Counts the boards made in this test; its value fills the last address byte, so each board
     * gets its own address.
     */
    private int boards;

    @Test
    public void theHeaderGivesVersionAndPartOrRefusesTheFile() {
        assertHeader(image(1, 1, PART_WBZ451_UART, 0x01020304, 40), "1.2.3.4", "WBZ451 BLE_UART(0x9B000003)");
        assertHeader(image(2, 3, 0x9F000002, 0x01020304, 40), "1.2.3.4", "WBZ653 BLE_UART(0x9F000002)");
        assertHeader(image(1, 2, 0x12345678, 0xC8030201, 40), "200.3.2.1", "Unknown(0x12345678)");
        // version 2 sums only the bytes after its 32-byte header, version 1 the header too
        byte[] v2 = image(2, 1, PART_WBZ451_UART, 0x01020304, 40);
        // Byte 13 lies in the header, which a version 2 image does not sum, so the file is still
        // accepted; the same change to a version 1 image breaks its checksum and both fields come
        // back empty.
        v2[13]++;
        assertHeader(v2, "1.2.3.4", "WBZ451 BLE_UART(0x9B000003)");
        byte[] v1 = image(1, 1, PART_WBZ451_UART, 0x01020304, 40);
        v1[13]++;
        assertHeader(v1, "", "");
        // data bytes summing to 0x10000: the checksum is stored as 0x0000
        byte[] wraps = image(2, 1, PART_WBZ451_UART, 0x01020304, 258);
        // The 32-byte header is followed by 258 payload bytes: 257 of 0xFF sum to 65535 and the
        // last byte, 1, brings the total to 0x10000, whose low 16 bits are 0, so the stored
        // checksum at [2..3] is 0x0000.
        Arrays.fill(wraps, 32, 32 + 257, (byte) 0xFF);
        wraps[32 + 257] = 1;
        wraps[2] = wraps[3] = 0;
        assertHeader(wraps, "1.2.3.4", "WBZ451 BLE_UART(0x9B000003)");

        byte[] noSignature = image(2, 1, PART_WBZ451_UART, 0x01020304, 40);
        noSignature[16] = 'X';
        byte[] headerVersion3 = image(1, 1, PART_WBZ451_UART, 0x01020304, 40);
        headerVersion3[0] = 3;
        // Refused: file types 0 and 4, a version 2 image without its signature at 16, header
        // version 3, a 15-byte file shorter than the 16-byte header, a 20-byte cut of a 32-byte
        // header, and an empty file.
        for (byte[] refused : new byte[][]{image(1, 0, PART_WBZ451_UART, 1, 40), image(1, 4, PART_WBZ451_UART, 1, 40),
                noSignature, headerVersion3, Arrays.copyOf(v1, 15), Arrays.copyOf(image(2, 1, PART_WBZ451_UART, 1, 0), 20), new byte[0]}) {
            assertHeader(refused, "", "");
        }
    }

    @Test
    public void theUpdateRequestFollowsTheBoardsFeature() {
        byte[] encrypted = encrypted(image(1, 3, PART_WBZ451_UART, 0x01020304, 1000), 1);
        // With feature 1 the request is 14 bytes: opcode 2, the size 1000 as four little-endian
        // bytes E8 03 00 00 (the file is 1016 bytes, so the 16-byte header is not counted), then
        // the part id and the version, both little-endian, then 1.
        assertArrayEquals(bytes(2, 0xE8, 0x03, 0, 0, 0x03, 0, 0, 0x9B, 4, 3, 2, 1, 1), requestFrom(encrypted, 1));
        // Feature 1,1 lengthens the request to 19 bytes; bytes 14..18 carry the image's checksum
        // bytes, its file type 3, and header bytes 14..15 (EF BE).
        byte[] request = requestFrom(encrypted, 1, 1);
        assertEquals(19, request.length);
        assertArrayEquals(bytes(encrypted[2], encrypted[3], 3, 0xEF, 0xBE), Arrays.copyOfRange(request, 14, 19));
        // A board whose feature is 0 is sent no request at all.
        assertEquals(null, requestFrom(encrypted, 0));
        // a flag above 1 refuses the image: nothing goes out
        assertEquals(null, requestFrom(encrypted(encrypted, 2), 1));
    }

    @Test
    public void blocksFollowTheBoardsBufferSizeAndTheMtu() {
        OtaBoard board = transfer(image(1, 1, PART_WBZ451_UART, 0x01020304, 250), 100);
        // The board's buffer size of 100 caps each block, so the 250 payload bytes go out as 100,
        // 100 and 50, one block per ack; the ack after the last block brings the single byte 4.
        assertEquals(Arrays.asList(100), sizes(board.data));
        board.ack(0);
        board.ack(0);
        assertEquals(Arrays.asList(100, 100, 50), sizes(board.data));
        board.ack(0);
        assertArrayEquals(bytes(4), board.control.get(board.control.size() - 1));

        board = transfer(image(1, 1, PART_WBZ451_UART, 0x01020304, 300), 512);
        // a repeated start answer acts once
        board.answer(1, 3, 0);
        // With a 512-byte buffer the 300-byte payload is one block, yet it still goes out as
        // frames of 244 and 56.
        assertEquals(Arrays.asList(244, 56), sizes(board.data));
        board.ack(0);
        assertArrayEquals(bytes(4), board.control.get(board.control.size() - 1));
    }

    @Test
    public void aHostOtaImageIsValidatedWithoutAReset() throws Exception {
        // File type 2 with a 100-byte payload and a 512-byte buffer goes out in one block.
        OtaBoard board = transfer(image(1, 2, PART_WBZ451_UART, 0x01020304, 100), 512);
        board.ack(0);
        // Once the board answers opcode 4 with status 0, no frame follows the 4; the screen shows
        // its validation text and then the success dialog with the version and the speed.
        board.answer(1, 4, 0);
        assertArrayEquals(bytes(4), board.control.get(board.control.size() - 1));
        assertEquals(View.VISIBLE, dfu.findViewById(R.id.otau_process_fw_validation_textView).getVisibility());
        assertTrue(awaitSuccess().startsWith("Update version= 1.2.3.4\nspeed= 100 Bytes/"));
    }

    /** The image with header byte 1 (the encryption flag) set, its checksum kept right. */
    private static byte[] encrypted(byte[] image, int flag) {
        byte[] file = image.clone();
        // Raising byte 1 from its old value to flag adds that difference to a version 1 image's
        // summed bytes, so the checksum drops by the same amount; going from 0 to 1, it drops by
        // 1.
        int checksum = ((file[3] & 0xFF) << 8 | (file[2] & 0xFF)) + file[1] - flag;
        file[1] = (byte) flag;
        file[2] = (byte) checksum;
        file[3] = (byte) (checksum >> 8);
        return file;
    }

    private void assertHeader(byte[] file, String version, String part) {
        String[] header = OTAManager.getInstance().OTAImageHeader(app, file(file));
        assertEquals(version, header[0]);
        assertEquals(part, header[1]);
    }

    /** The update request a board with this feature value gets for the image, or null. */
    private byte[] requestFrom(byte[] image, int... feature) {
        // Each call opens a new update screen for a board with a new address; a board that was
        // sent nothing yields null.
        OtaBoard board = new OtaBoard(String.format("00:11:22:33:46:%02X", boards++), "WBZ451 Sensor", feature);
        open(board);
        choose(image);
        return board.control.isEmpty() ? null : board.control.get(0);
    }

    /** Through request, version and start: the first block has gone out. */
    private OtaBoard transfer(byte[] image, int bufferSize) {
        OtaBoard board = new OtaBoard(String.format("00:11:22:33:47:%02X", boards++), "WBZ451 Sensor", 1);
        open(board);
        board.bond(BluetoothDevice.BOND_BONDED);
        choose(image);
        // The board's answer to the request: status 0, then the buffer size as a low byte and a
        // high byte.
        board.answer(1, 2, 0, bufferSize & 0xFF, bufferSize >> 8, 0, 0, 0, 0, 1, 0, 0, 1);
        press(DialogInterface.BUTTON_POSITIVE);
        // The start is answered only after the dialog is confirmed; by then the first block has
        // gone out.
        board.answer(1, 3, 0);
        return board;
    }
}
