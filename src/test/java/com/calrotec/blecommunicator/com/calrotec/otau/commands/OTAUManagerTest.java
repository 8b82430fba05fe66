package com.calrotec.blecommunicator.com.calrotec.otau.commands;

import android.os.Looper;

import com.calrotec.blecommunicator.com.calrotec.otau.fileread.FileReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The OTAU engine (OTAUManager with the commands) updating a board from an image file, as the
 * service list and the OTAU screens drive it, with the board's replies fed through the shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class OTAUManagerTest {

    private OtauBoard otau;

    @Before
    public void setUp() {
        otau = new OtauBoard();
    }

    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** the board's reply to the image information: page mode, page size, start section and page */
    private void imageInformation(int section, int page) {
        otau.reply(0x04, 0x6F, OtauBoard.PAGE, 0, section, page, 0);
    }

    @Test
    public void updateFromDeviceInformationToImageSwitch() throws Exception {
        otau.image("new.bin", 1, 1, 5);
        otau.manager.startOTAU();
        idleFor(1000);
        assertEquals("01001B", otau.written());
        otau.deviceInformation();
        assertEquals(Arrays.asList("initialize ota 0.0", "Update Available 0.0"), otau.progress);
        assertEquals("0x1234 1.0(3) 1.1(5)", String.format("0x%04X", OTAUCommandGetDeviceInformation.PRODUCT_ID) + " "
                + OTAUCommandGetDeviceInformation.FIRMWARE_VERSION_MAJOR + "." + OTAUCommandGetDeviceInformation.FIRMWARE_VERSION_MINOR
                + "(" + OTAUCommandGetDeviceInformation.FIRMWARE_VERSION_BUILD + ") "
                + FileReader.mFile.fwMajor + "." + FileReader.mFile.fwMinor + "(" + FileReader.mFile.fwBuild + ")");

        // the user accepts the update (service list dialog)
        otau.manager.startOTAUUpdate();
        assertEquals("0D0001" + "3412" + "CD00" + "00" + "01010500" + "0200" + "01", otau.written());
        otau.reply(0x02);
        assertEquals("2F0003" + "00" + "03" + "27000000" + "01" + "0A0000" + "00100000" + "02" + "040000" + "00200000"
                + "03" + "190000" + "00300000" + "DDCCBBAA" + "11111111" + "22222222" + "33333333", otau.written());
        idleFor(500);
        imageInformation(1, 0);
        assertTrue(otau.manager.mOTAUOngoingFlag);

        OtauBoard.ByteArrayCollector received = new OtauBoard.ByteArrayCollector();
        List<String> pages = new ArrayList<>(otau.ackPages(received));
        assertEquals("0600190111111111", otau.written());
        otau.reply(0x1A);
        pages.addAll(otau.ackPages(received));
        assertEquals("0600190222222222", otau.written());
        otau.reply(0x1A);
        pages.addAll(otau.ackPages(received));
        assertEquals("0600190333333333", otau.written());
        otau.reply(0x1A);
        assertEquals(Arrays.asList("1:0", "1:1", "2:0", "3:0", "3:1", "3:2", "3:3"), pages);
        assertArrayEquals(otau.payload, received.toByteArray());

        assertEquals("050013DDCCBBAA", otau.written());
        otau.reply(0x14);
        assertEquals("010011", otau.written());
        otau.reply(0x12);
        assertFalse(otau.manager.mOTAUOngoingFlag);
        assertEquals(Arrays.asList("initialize ota 0.0", "Update Available 0.0", "Upgrading... 0.0",
                "Written 0 bytes of 39 bytes 0.0", "Written 8 bytes of 39 bytes 0.20512821",
                "Written 10 bytes of 39 bytes 0.25641027",
                "Written 14 bytes of 39 bytes 0.35897437", "Written 22 bytes of 39 bytes 0.5641026",
                "Written 30 bytes of 39 bytes 0.7692308", "Written 38 bytes of 39 bytes 0.974359",
                "OTAU Completed 1.0"), otau.progress);
    }

    @Test
    public void pauseAfterAPageAndResumeWhereTheBoardSays() throws Exception {
        String path = otau.image("new.bin", 1, 1, 5);
        otau.manager.mUpgradeFilePath = path;
        otau.manager.startOTAUUpdate();
        otau.reply(0x02);
        idleFor(500);
        imageInformation(1, 0);
        assertEquals("0C000601" + "0000" + "0102030405060708", otau.written());

        // the status screen's pause: the page in flight is acked, then the engine pauses
        otau.manager.pauseOTAUUpdate();
        otau.reply(0x07, 1, 0, 0);
        assertEquals("01000B", otau.written());
        otau.reply(0x0C);
        assertEquals(Arrays.asList("Upgrading... 0.0", "Pausing... 0.0", "Paused 0.0"), otau.progress);

        otau.manager.resumeOTAUUpdate();
        assertEquals("01000D", otau.written());
        otau.reply(0x0E);
        assertTrue(otau.written().startsWith("0D0001"));
        otau.reply(0x02);
        imageInformation(1, 1);
        OtauBoard.ByteArrayCollector received = new OtauBoard.ByteArrayCollector();
        assertEquals(Arrays.asList("1:1"), otau.ackPages(received));
        assertArrayEquals(new byte[]{9, 10}, received.toByteArray());
        assertEquals("0600190111111111", otau.written());
        assertTrue(otau.progress.contains("Resuming... 0.0"));
    }

    /**
     * The rules the board's replies follow: each reply goes to the request in flight, an error
     * code or a reply of another request stops the update, and the device information decides
     * what the service list offers.
     */
    @Test
    public void errorRepliesAndRepliesOutOfOrderStopTheUpdate() throws Exception {
        otau.manager.mUpgradeFilePath = otau.image("new.bin", 1, 1, 5);

        // no update: the board refuses the image
        otau.manager.startOTAUUpdate();
        String newImage = otau.written();
        otau.reply(0x8C);
        assertEquals(newImage, otau.written());

        // image information in block mode: the engine sends pages only
        otau.manager.startOTAUUpdate();
        otau.reply(0x02);
        otau.reply(0x04, 0x70, OtauBoard.PAGE, 0, 1, 0, 0);
        assertTrue(otau.written().startsWith("2F0003"));

        // a section-end reply while a page is in flight
        otau.manager.startOTAUUpdate();
        otau.reply(0x02);
        imageInformation(1, 0);
        String page = otau.written();
        otau.reply(0x1A);
        assertEquals(page, otau.written());

        // a bad page CRC
        otau.manager.startOTAUUpdate();
        otau.reply(0x02);
        imageInformation(2, 0);
        page = otau.written();
        otau.reply(0x19, 2, 0, 0);
        assertEquals(page, otau.written());

        // the board cannot verify the image: no completion, no switch
        otau.manager.startOTAUUpdate();
        otau.reply(0x02);
        imageInformation(3, 3);
        otau.ackPages(new OtauBoard.ByteArrayCollector());
        otau.reply(0x1A);
        assertEquals("050013DDCCBBAA", otau.written());
        otau.reply(0x86);
        assertEquals("050013DDCCBBAA", otau.written());
        assertFalse(otau.progress.toString().contains("OTAU Completed"));
    }

    @Test
    public void deviceInformationDecidesWhatIsOffered() throws Exception {
        // the board runs 1.0(3) and has nothing pending; the folder holds only 1.0(3)
        otau.image("same.bin", 1, 0, 3);
        otau.manager.getDeviceInformation();
        otau.deviceInformation();
        // pending 1.0(4), which the folder does not hold
        otau.manager.getDeviceInformation();
        otau.deviceInformation(1, 0, 4, 0);
        // pending 1.0(3): the same image resumes
        otau.manager.getDeviceInformation();
        otau.deviceInformation(1, 0, 3, 0);
        // pending 1.0(3) and a newer image beside it
        otau.image("newer.bin", 1, 2, 0);
        otau.manager.getDeviceInformation();
        otau.deviceInformation(1, 0, 3, 0);
        assertEquals(Arrays.asList("No Update 0.0", "No Update 0.0", "Resume Available 0.0", "Resume and Update Available 0.0"), otau.progress);
        assertTrue(otau.manager.mResumeFilePath.endsWith("same.bin"));
        assertTrue(otau.manager.mUpgradeFilePath.endsWith("newer.bin"));
        // an error code instead of the information
        otau.manager.getDeviceInformation();
        otau.reply(0x90);
        assertEquals("OTAU Failed 0.0", otau.progress.get(4));
    }

    @Test
    public void aBuildNumberWithItsTopBitSetIsOfferedAndSent() throws Exception {
        otau.image("new.bin", 1, 0, 0x8000);
        otau.manager.getDeviceInformation();
        otau.deviceInformation();
        assertEquals(Arrays.asList("Update Available 0.0"), otau.progress);
        otau.manager.startOTAUUpdate();
        assertEquals("0D0001" + "3412" + "CD00" + "00" + "01000080" + "0200" + "01", otau.written());
    }
}
