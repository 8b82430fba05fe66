/*
 * Keeps one process-wide holder for the OTAU read characteristic. getInstance creates it lazily on
 * first use, and the stored characteristic stays null until the setter runs.
 */
package com.calrotec.blecommunicator.com.calrotec.Characteristics;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Holds OTAU characteristic 3 of the connected device.
 */
public class OTAUCharacteristic3Read {

    private static OTAUCharacteristic3Read mInstance;
    public BluetoothGattCharacteristic mCharacteristic;

    public static OTAUCharacteristic3Read getInstance() {
        if (mInstance == null) {
            mInstance = new OTAUCharacteristic3Read();
        }
        return mInstance;
    }

    public void setOTAUCharacteristic3Read(BluetoothGattCharacteristic characteristic) {
        mCharacteristic = characteristic;
    }
}
