/*
 * Wraps the connected device's Scan Parameters service once the caller hands it over.
 * setScanParameterService has to come first: it stores the service and passes the Scan Interval
 * Window characteristic to that characteristic's singleton, which performs the writes. The Scan
 * Refresh characteristic is looked up again on each getScanRefreshCharacteristics call and passed
 * to its own singleton. startNotify subscribes or unsubscribes through BLEConnection.
 */
package com.calrotec.blecommunicator.com.calrotec.Services;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.calrotec.blecommunicator.com.calrotec.Attributes.UUIDDatabase;
import com.calrotec.blecommunicator.com.calrotec.Characteristics.ScanIntervalWindowCharacteristic;
import com.calrotec.blecommunicator.com.calrotec.Characteristics.ScanRefreshCharacteristics;
import com.calrotec.blecommunicator.com.calrotec.Connection.BLEConnection;

/**
 * The Scan Parameters service of the connected device: the device asks for a refresh through
 * Scan Refresh notifications, and the phone writes its scan interval and window.
 */
public class ScanParameterService {

    private static ScanParameterService mInstance;
    /**
     * This stays null until setScanParameterService is called. While it is null, the refresh
     * lookup yields null.
     */
    private BluetoothGattService mService;

    public static ScanParameterService getInstance() {
        if (mInstance == null) {
            mInstance = new ScanParameterService();
        }
        return mInstance;
    }

    public void setScanParameterService(BluetoothGattService service) {
        mService = service;
        // A null service passes null on, instead of calling getCharacteristic on null.
        ScanIntervalWindowCharacteristic.getInstance().setScanIntervalWindowCharacteristic(
                service == null ? null : service.getCharacteristic(UUIDDatabase.UUID_SCAN_INTERVAL_WINDOW));
    }

    public BluetoothGattCharacteristic getScanRefreshCharacteristics() {
        BluetoothGattCharacteristic characteristic = mService == null ? null
                : mService.getCharacteristic(UUIDDatabase.UUID_SCAN_REFRESH);
        // The singleton is updated on every lookup, even when the characteristic is null.
        ScanRefreshCharacteristics.getInstance().setScanRefreshCharacteristics(characteristic);
        return characteristic;
    }

    public void startNotify(boolean enable) {
        // With no service set, BLEConnection receives a null characteristic.
        BLEConnection.setCharacteristicNotification(getScanRefreshCharacteristics(), enable);
    }

    /**
     * @param value interval then window, 2 bytes each
     */
    public void writeScanIntervalWindowCharacteristic(byte[] value) {
        ScanIntervalWindowCharacteristic.getInstance().writeByteData(value);
    }
}
