/*
 * Keeps one process-wide holder for the OTAU indicate characteristic. Code that finds it among
 * discovered services stores it through the setter, and later users fetch the same holder with
 * getInstance.
 */
package com.calrotec.blecommunicator.com.calrotec.Characteristics;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Holds OTAU characteristic 1 of the connected device.
 */
public class OTAUCharacteristic1Indicate {

    private static OTAUCharacteristic1Indicate mInstance;
    public BluetoothGattCharacteristic mCharacteristic;

    public static OTAUCharacteristic1Indicate getInstance() {
        if (mInstance == null) {
            mInstance = new OTAUCharacteristic1Indicate();
        }
        return mInstance;
    }

    public void setOTAUCharacteristic1Indicate(BluetoothGattCharacteristic characteristic) {
        mCharacteristic = characteristic;
    }
}
