package com.microchip.mchpblelib;

import org.junit.Test;

import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Short Bluetooth UUIDs are put into the base UUID; anything else is taken as it stands. */
public class UuidTest {

    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    @Test
    public void shortFormsExpandToTheBluetoothBaseUuid() {
        assertEquals(CCCD, BTUUID.uuidFromString("2902"));
        assertEquals(CCCD, Constants.uuidFromStr("2902"));
    }

    @Test
    public void longFormsPassAndOtherLengthsAreRefused() {
        String ota = "4D434850-253D-46B3-9923-E61B8E8215D7";
        assertEquals(UUID.fromString(ota), BTUUID.uuidFromString(ota));
        assertNull(Constants.uuidFromStr("180"));
        assertNull(Constants.uuidFromStr(ota));
    }
}
