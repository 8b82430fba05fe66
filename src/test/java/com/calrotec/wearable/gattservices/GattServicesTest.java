package com.calrotec.wearable.gattservices;

import android.bluetooth.BluetoothGattCharacteristic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;

import static org.junit.Assert.assertEquals;

/** The wearable's characteristic readers. */
@RunWith(RobolectricTestRunner.class)
public class GattServicesTest {

    private static BluetoothGattCharacteristic value(int... bytes) {
        byte[] b = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) b[i] = (byte) bytes[i];
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        c.setValue(b);
        return c;
    }

    @Test
    public void batteryDropAndGestureReadByteZeroUnsigned() {
        assertEquals(200, new BatteryService(value(0xC8)).parseBatteryValue());
        assertEquals(255, new DropService(value(0xFF)).parseDropValue());
        assertEquals(Integer.valueOf(129), new TouchGestureService(value(0x81)).getGesture());
    }

    @Test
    public void orientationReadsFourSignedLittleEndianFields() {
        DeviceOrientationService s = new DeviceOrientationService(
                value(0x38, 0xFF, 0xE8, 0x03, 0x00, 0x80, 0xFF, 0x7F));
        assertEquals(-200.0, s.getXPos(), 0);
        assertEquals(1000.0, s.getYPos(), 0);
        assertEquals(-32768.0, s.getZPos(), 0);
        assertEquals(32767.0, s.getWPos(), 0);
        assertEquals(Integer.valueOf(0x38), s.getStepCount());
        assertEquals(Integer.valueOf(0x38), s.getDropValue());
    }
}
