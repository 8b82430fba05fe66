package com.calrotec.blecommunicator.com.calrotec.parsers;

import android.bluetooth.BluetoothGattCharacteristic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The characteristic parsers turning the bytes a board sends into values. */
@RunWith(RobolectricTestRunner.class)
public class ParsersTest {

    static BluetoothGattCharacteristic value(int... bytes) {
        byte[] b = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) b[i] = (byte) bytes[i];
        return value(b);
    }

    static BluetoothGattCharacteristic value(byte[] b) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        c.setValue(b);
        return c;
    }

    @Test
    public void heartRateMeasurementGivesRateAndEnergyInBothWidths() {
        HRMParser.resetEnergyExpended();
        HRMParser.parse(value(0x00, 72));
        assertEquals(72, HRMParser.getHeartRate());
        assertNull(HRMParser.getEnergyExpended());

        // 8-bit rate, energy expended 0x0102 right after it
        HRMParser.parse(value(0x08, 200, 0x02, 0x01));
        assertEquals(200, HRMParser.getHeartRate());
        assertEquals(Integer.valueOf(258), HRMParser.getEnergyExpended());

        // 16-bit rate 0x012C, energy expended 0x0010 after it
        HRMParser.parse(value(0x09, 0x2C, 0x01, 0x10, 0x00));
        assertEquals(300, HRMParser.getHeartRate());
        assertEquals(Integer.valueOf(16), HRMParser.getEnergyExpended());
    }

    @Test
    public void rrIntervalsStartAfterTheFieldsTheFlagsAnnounce() {
        // flags -> value whose RR intervals are 0x0300 and 0x0401
        int[][] cases = {
                {0x10, 60, 0x00, 0x03, 0x01, 0x04},                 // 8-bit rate
                {0x11, 60, 0x00, 0x00, 0x03, 0x01, 0x04},           // 16-bit rate
                {0x18, 60, 0x09, 0x00, 0x00, 0x03, 0x01, 0x04},     // 8-bit rate, energy
                {0x19, 60, 0x00, 0x09, 0x00, 0x00, 0x03, 0x01, 0x04} // 16-bit rate, energy
        };
        for (int[] c : cases) {
            assertEquals("flags " + c[0], Arrays.asList(768, 1025), HRMParser.getRRInterval(value(c)));
        }
        assertEquals(0, HRMParser.getRRInterval(value(0x08, 60, 0x00, 0x03)).size());
    }

    @Test
    public void bodySensorLocationNamesTheSpecValues() {
        assertEquals("Chest", HRMParser.getBodySensorLocation(value(1)));
        assertEquals("Ear Lobe", HRMParser.getBodySensorLocation(value(5)));
        assertEquals("Foot", HRMParser.getBodySensorLocation(value(6)));
        assertEquals("Other", HRMParser.getBodySensorLocation(value(0)));
        assertEquals("Other", HRMParser.getBodySensorLocation(value(7)));
    }

    @Test
    public void batteryLevelIsAnUnsignedByte() {
        BatteryLevelParser.prase(value(0xFA));
        assertEquals(250, BatteryLevelParser.getBatteryLevel());
    }

    @Test
    public void serialPortDataIsDecodedAsUtf8AndReplacesTheLastMessage() {
        SerialPortParser.parse(value("first".getBytes(StandardCharsets.UTF_8)));
        SerialPortParser.parse(value("Grüße".getBytes(StandardCharsets.UTF_8)));
        assertEquals("Grüße", SerialPortParser.getMessage());
    }
}
