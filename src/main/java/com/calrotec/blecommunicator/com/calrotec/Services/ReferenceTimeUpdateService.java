/*
 * Builds a new primary service definition with two characteristics on every innitialize call. The
 * shared instance has no fields, so each call returns a separate service object, and the caller
 * decides what to do with it.
 */
package com.calrotec.blecommunicator.com.calrotec.Services;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.calrotec.blecommunicator.com.calrotec.Attributes.UUIDDatabase;

/**
 * The Reference Time Update service the phone hosts: Time Update Control Point (write) and Time
 * Update State (read).
 */
public class ReferenceTimeUpdateService {

    private static ReferenceTimeUpdateService mInstance;

    /**
     * Creates the instance on the first call and returns that same instance on every later call.
     */
    public static ReferenceTimeUpdateService getInstance() {
        if (mInstance == null) {
            mInstance = new ReferenceTimeUpdateService();
        }
        return mInstance;
    }

    public BluetoothGattService innitialize() {
        BluetoothGattService service = new BluetoothGattService(UUIDDatabase.UUID_REFERENCE_TIME_UPDATE_SERVICE,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // The write-without-response property is paired with write permission, so a client can
        // write the control point but gets no ATT write response back.
        service.addCharacteristic(new BluetoothGattCharacteristic(UUIDDatabase.UUID_TIME_UPDATE_CONTROL_POINT,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        // No client configuration descriptor is added, so clients can only read this state and
        // cannot subscribe to it.
        service.addCharacteristic(new BluetoothGattCharacteristic(UUIDDatabase.UUID_TIME_UPDATE_STATE,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ));
        return service;
    }
}
