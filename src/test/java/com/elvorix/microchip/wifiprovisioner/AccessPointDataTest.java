package com.elvorix.microchip.wifiprovisioner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The length rules of an access point the module reports and of the credential frame the app sends back. */
@RunWith(RobolectricTestRunner.class)
public class AccessPointDataTest {

    @Test
    public void shortScanRecordsAreClippedNotRejected() {
        // declared SSID length 20, only 3 bytes present
        assertEquals("Lab", new AccessPointScanData(new byte[]{1, -70, 20, 'L', 'a', 'b'}).getSsid());
        assertEquals("", new AccessPointScanData(new byte[]{1, -70}).getSsid());
        assertNull(new AccessPointScanData(new byte[]{1}).getSsid());
    }

    @Test
    public void ssidAndKeyAreClippedToTheirFieldsInBytes() {
        char[] longKey = new char[70];
        Arrays.fill(longKey, 'k');
        byte[] frame = new AccessPointProvData("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789",
                new String(longKey), AccessPointScanData.SECURITY_WPA).serialise();
        assertEquals(98, frame.length);
        assertEquals(AccessPointScanData.SECURITY_WPA, frame[0]);
        assertEquals(32, frame[1]);
        assertEquals('5', frame[33]);
        assertEquals(63, frame[34]);
        assertEquals('k', frame[97]);

        // a non-ASCII SSID as a scan gave it: every byte of it is sent
        byte[] ssid = "Café".getBytes(StandardCharsets.UTF_8);
        frame = new AccessPointProvData(new String(ssid, StandardCharsets.UTF_8), "pässword",
                AccessPointScanData.SECURITY_WPA).serialise();
        assertEquals(5, frame[1]);
        assertArrayEquals(ssid, Arrays.copyOfRange(frame, 2, 7));
        assertEquals(9, frame[34]);
        assertArrayEquals("pässword".getBytes(StandardCharsets.UTF_8), Arrays.copyOfRange(frame, 35, 44));

        // a key of 129 bytes: its first 63 are sent
        char[] euros = new char[43];
        Arrays.fill(euros, '€');
        frame = new AccessPointProvData("Lab", new String(euros), AccessPointScanData.SECURITY_WPA).serialise();
        assertEquals(63, frame[34]);
        assertArrayEquals(Arrays.copyOf(new String(euros).getBytes(StandardCharsets.UTF_8), 63), Arrays.copyOfRange(frame, 35, 98));
    }
}
