/*
 * Keeps the connected device's Immediate Alert service, set after discovery, and writes its Alert
 * Level through BLEConnection.
 */
package com.calrotec.blecommunicator.com.calrotec.Services;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.calrotec.blecommunicator.com.calrotec.Attributes.UUIDDatabase;
import com.calrotec.blecommunicator.com.calrotec.Connection.BLEConnection;

/**
 * Writes the Alert Level of the connected device's service.
 */
public class ImmediateAlertService {

    private static ImmediateAlertService mInstance;
    private BluetoothGattService mService;

    public static ImmediateAlertService getInstance() {
        if (mInstance == null) {
            mInstance = new ImmediateAlertService();
        }
        return mInstance;
    }

    /**
     * Must be called before writing; until then writes do nothing.
     */
    public void setImmediateAlertService(BluetoothGattService service) {
        mService = service;
    }

    /**
     * Writes the level (0 no alert, 1 mild, 2 high) without response.
     */
    public void writeAlertLevelCharacteristic(byte[] value) {
        // Without a stored service the write is dropped silently.
        if (mService == null) {
            return;
        }
        BluetoothGattCharacteristic characteristic = mService.getCharacteristic(UUIDDatabase.UUID_ALERT_LEVEL);
        if (characteristic != null) {
            // The bytes go out as given, so the caller supplies the encoded level; a service
            // without an Alert Level characteristic gets no write.
            BLEConnection.writeCharacteristic(characteristic, value, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        }
    }
}
