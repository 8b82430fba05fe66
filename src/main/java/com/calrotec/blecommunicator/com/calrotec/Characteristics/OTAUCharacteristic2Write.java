package com.calrotec.blecommunicator.com.calrotec.Characteristics;

import android.bluetooth.BluetoothGattCharacteristic;

import com.calrotec.blecommunicator.com.calrotec.Connection.BLEConnection;

/**
 * Holds OTAU characteristic 2 of the connected device, to which the OTAU requests are written.
 */
public class OTAUCharacteristic2Write {

    private static OTAUCharacteristic2Write mInstance;
    public BluetoothGattCharacteristic mCharacteristic;

    public static OTAUCharacteristic2Write getInstance() {
        if (mInstance == null) {
            mInstance = new OTAUCharacteristic2Write();
        }
        return mInstance;
    }

    public void setOTAUCharacteristic2Write(BluetoothGattCharacteristic characteristic) {
        mCharacteristic = characteristic;
    }

    /**
     * Writes a request frame (with response; frames longer than the MTU go as a long write).
     */
    public void writeByteData(byte[] data) {
        if (mCharacteristic != null) {
            BLEConnection.writeCharacteristic(mCharacteristic, data, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        }
    }
}
