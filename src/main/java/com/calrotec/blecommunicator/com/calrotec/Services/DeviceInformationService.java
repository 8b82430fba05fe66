/*
 * Holds the connected device's Device Information service and passes reads of its characteristics
 * to BLEConnection.readCharacteristic, so the result arrives later through the read callback
 * rather than as a return value.
 */
package com.calrotec.blecommunicator.com.calrotec.Services;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.calrotec.blecommunicator.com.calrotec.Connection.BLEConnection;

/**
 * The Device Information service of the connected device. Each read is answered with
 * onLeCharacteristicRead(status, value, code).
 */
public class DeviceInformationService {

    private static DeviceInformationService mInstance;
    private BluetoothGattService mService;

    public static DeviceInformationService getInstance() {
        if (mInstance == null) {
            mInstance = new DeviceInformationService();
        }
        return mInstance;
    }

    public void setGattService(BluetoothGattService service) {
        mService = service;
    }

    public void readData(BluetoothGattCharacteristic characteristic) {
        // The characteristic is not checked against the stored service; any characteristic passed
        // in is read.
        BLEConnection.readCharacteristic(characteristic);
    }
}
