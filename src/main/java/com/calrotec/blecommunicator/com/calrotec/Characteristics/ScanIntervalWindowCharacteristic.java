/*
 * Keeps one process-wide holder for the Scan Interval Window characteristic, so callers can push
 * scan parameters without holding the characteristic themselves. The setter must run before
 * writeByteData.
 */
package com.calrotec.blecommunicator.com.calrotec.Characteristics;

import android.bluetooth.BluetoothGattCharacteristic;

import com.calrotec.blecommunicator.com.calrotec.Connection.BLEConnection;

/**
 * Holds the Scan Interval Window characteristic of the connected device.
 */
public class ScanIntervalWindowCharacteristic {

    private static ScanIntervalWindowCharacteristic mInstance;
    private BluetoothGattCharacteristic mCharacteristic;

    public static ScanIntervalWindowCharacteristic getInstance() {
        if (mInstance == null) {
            mInstance = new ScanIntervalWindowCharacteristic();
        }
        return mInstance;
    }

    public void setScanIntervalWindowCharacteristic(BluetoothGattCharacteristic characteristic) {
        mCharacteristic = characteristic;
    }

    /**
     * Writes the 4-byte value (interval, window) without response.
     */
    public void writeByteData(byte[] data) {
        // Before the setter has run the write is dropped without notice. BLEConnection also drops
        // it when no GATT link exists.
        if (mCharacteristic != null) {
            BLEConnection.writeCharacteristic(mCharacteristic, data, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        }
    }
}
