package com.calrotec.blecommunicator.com.calrotec.Characteristics;

import android.bluetooth.BluetoothGattCharacteristic;

import com.calrotec.blecommunicator.com.calrotec.parsers.ScanParamPrser;

/**
 * Holds the Scan Refresh characteristic of the connected device.
 */
public class ScanRefreshCharacteristics {

    private static ScanRefreshCharacteristics mInstance;
    private BluetoothGattCharacteristic mCharacteristic;

    public static ScanRefreshCharacteristics getInstance() {
        if (mInstance == null) {
            mInstance = new ScanRefreshCharacteristics();
        }
        return mInstance;
    }

    public void setScanRefreshCharacteristics(BluetoothGattCharacteristic characteristic) {
        mCharacteristic = characteristic;
    }

    /**
     * The refresh value of the last notification (0: the server requires a refresh).
     */
    public int getRefreshValue() {
        return ScanParamPrser.getvalue(mCharacteristic);
    }
}
