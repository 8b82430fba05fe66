/*
 * Builds the Phone Alert Status service for the phone's GATT server, answers read requests with
 * bytes supplied by the caller and notifies connected devices of new alert-status and ringer
 * values. The service is built lazily on first use by getBlueToothGattService, so the notify
 * methods can be called before it has been fetched.
 */
package com.calrotec.blecommunicator.com.calrotec.Services;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.calrotec.blecommunicator.com.calrotec.Attributes.UUIDDatabase;
import com.calrotec.blecommunicator.com.calrotec.Connection.BLEConnection;

import java.util.UUID;

/**
 * The Phone Alert Status service the phone hosts: Alert Status and Ringer Setting (read,
 * notify), Ringer Control Point (write).
 */
public class PhoneAlertService {

    private static PhoneAlertService mInstance;
    private BluetoothGattService mService;
    /**
     * Set together with mService, and null until it is built.
     */
    private BluetoothGattCharacteristic mAlertStatus;
    private BluetoothGattCharacteristic mRingerSetting;

    public static PhoneAlertService getInstance() {
        if (mInstance == null) {
            mInstance = new PhoneAlertService();
        }
        return mInstance;
    }

    /**
     * Read plus notify, with a configuration descriptor so a client can subscribe.
     */
    private static BluetoothGattCharacteristic notifiable(UUID uuid) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        characteristic.addDescriptor(new BluetoothGattDescriptor(UUIDDatabase.UUID_CLIENT_CHARACTERISTIC_CONFIGURATION,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        return characteristic;
    }

    public BluetoothGattService getBlueToothGattService() {
        // Built only once; later calls return the same service and characteristics, so
        // notifications update the objects registered with the server.
        if (mService == null) {
            mService = new BluetoothGattService(UUIDDatabase.UUID_PHONE_ALERT_STATUS_SERVICE,
                    BluetoothGattService.SERVICE_TYPE_PRIMARY);
            mAlertStatus = notifiable(UUIDDatabase.UUID_ALERT_STATUS);
            mRingerSetting = notifiable(UUIDDatabase.UUID_RINGER_SETTING);
            mService.addCharacteristic(mAlertStatus);
            mService.addCharacteristic(mRingerSetting);
            // The ringer control point takes writes without response.
            mService.addCharacteristic(new BluetoothGattCharacteristic(UUIDDatabase.UUID_RINGER_CONTROL_POINT,
                    BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        }
        return mService;
    }

    /**
     * Answers a read of Ringer Setting.
     */
    public void writePhoneAlert(int requestId, int offset, byte[] value) {
        // The value is sent as given; offset serves partial reads.
        BLEConnection.GattServerSendResponse(requestId, offset, value);
    }

    /**
     * Answers a read of Alert Status.
     */
    public void writAlertStatus(int requestId, int offset, byte[] value) {
        BLEConnection.GattServerSendResponse(requestId, offset, value);
    }

    public void notifyAlertStatus(byte[] value) {
        // Building the service first guarantees the characteristic exists before its value is set.
        getBlueToothGattService();
        mAlertStatus.setValue(value);
        BLEConnection.notifyConnectedDevices(mAlertStatus);
    }

    public void notifyRingerSettings(byte[] value) {
        getBlueToothGattService();
        mRingerSetting.setValue(value);
        BLEConnection.notifyConnectedDevices(mRingerSetting);
    }
}
