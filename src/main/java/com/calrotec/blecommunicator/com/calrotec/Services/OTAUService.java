/*
 * Wraps the connected device's OTAU service, finds the characteristic it indicates on and asks
 * BLEConnection to turn indications on for it.
 */
package com.calrotec.blecommunicator.com.calrotec.Services;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.calrotec.blecommunicator.com.calrotec.Attributes.UUIDDatabase;
import com.calrotec.blecommunicator.com.calrotec.Connection.BLEConnection;

/**
 * The OTAU service of the connected device. The device answers the OTAU requests with
 * indications of characteristic 1.
 */
public class OTAUService {

    private final BluetoothGattService mService;
    private BluetoothGattCharacteristic mCharacteristic1Indicate;

    public OTAUService(BluetoothGattService service) {
        mService = service;
    }

    public BluetoothGattCharacteristic getOTAUCharacteristic1Indicate() {
        // Looks the characteristic up on each call and caches the result, which is null if the
        // service lacks it.
        mCharacteristic1Indicate = mService.getCharacteristic(UUIDDatabase.UUID_OTAU_CHARACTERISTIC_1_INDICATE);
        return mCharacteristic1Indicate;
    }

    public void startIndicateOTAUCharacteristic() {
        // The lookup runs only on first use, so later starts reuse the cached characteristic.
        if (mCharacteristic1Indicate == null) {
            getOTAUCharacteristic1Indicate();
        }
        BLEConnection.setCharacteristicIndication(mCharacteristic1Indicate, true);
    }
}
