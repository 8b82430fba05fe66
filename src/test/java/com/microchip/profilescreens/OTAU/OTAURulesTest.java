package com.microchip.profilescreens.OTAU;

import com.calrotec.blecommunicator.com.calrotec.otau.commands.OtauBoard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The rules the OTAU screens rest on that the engine's own test leaves out: which image the update
 * check offers, and the kind of update the service list starts.
 */
@RunWith(RobolectricTestRunner.class)
public class OTAURulesTest {

    @Test
    public void theUpdateCheckComparesVersionsAsNumbers() throws Exception {
        OtauBoard otau = new OtauBoard();
        otau.image("nine.bin", 1, 0, 9);
        otau.image("ten.bin", 1, 0, 10);
        otau.image("minor.bin", 0, 20, 0);
        // the board runs 1.0(3): 1.0(10) is the newest image
        otau.manager.getDeviceInformation();
        otau.deviceInformation();
        assertTrue(otau.manager.mUpgradeFilePath.endsWith("ten.bin"));
        // the board runs 1.0(10): nothing newer
        otau.manager.getDeviceInformation();
        otau.reply(0x1C, 0x34, 0x12, 0xCD, 0x00, 1, 0, 10, 0, 2, 0, 1, 0xFF, 0xFF, 0xFF, 0xFF);
        assertEquals(Arrays.asList("Update Available 0.0", "No Update 0.0"), otau.progress);
    }

    @Test
    public void anUpdateFromTheServiceListIsAPlainUpgradeAfterAForcedOne() throws Exception {
        OtauBoard otau = new OtauBoard();
        otau.manager.mUpgradeFilePath = otau.image("newer.bin", 1, 1, 5);
        otau.manager.mUpgradeType = "Force Upgrade";
        otau.manager.startOTAUUpdate();
        assertEquals("Upgrade", otau.manager.mUpgradeType);
    }
}
