/*
 * Builds the Alert Notification service for the phone's GATT server and pushes new-alert and
 * unread-status values to connected devices. initialize must run first: until then mService is
 * null and the notify calls do nothing. Each notification writes the encoded bytes into the named
 * characteristic and hands it to BLEConnection.notifyConnectedDevices.
 */
package com.calrotec.blecommunicator.com.calrotec.Services;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.calrotec.blecommunicator.com.calrotec.Attributes.UUIDDatabase;
import com.calrotec.blecommunicator.com.calrotec.Connection.BLEConnection;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * The Alert Notification service the phone hosts: supported categories (read), New Alert and
 * Unread Alert Status (notify), control point (write).
 */
public class AlertNotificationService {

    private static AlertNotificationService mInstance;
    /**
     * Null until initialize; each initialize call replaces it with a newly built service.
     */
    private BluetoothGattService mService;

    public static AlertNotificationService getInstance() {
        if (mInstance == null) {
            mInstance = new AlertNotificationService();
        }
        return mInstance;
    }

    /**
     * Notify-only characteristic with a Client Characteristic Configuration descriptor that a
     * client reads and writes to turn notifications on or off.
     */
    private static BluetoothGattCharacteristic notifiable(UUID uuid) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        characteristic.addDescriptor(new BluetoothGattDescriptor(UUIDDatabase.UUID_CLIENT_CHARACTERISTIC_CONFIGURATION,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        return characteristic;
    }

    public BluetoothGattService initialize() {
        mService = new BluetoothGattService(UUIDDatabase.UUID_ALERT_NOTIFICATION_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // The supported-category characteristics are read-only and get no value here.
        mService.addCharacteristic(new BluetoothGattCharacteristic(UUIDDatabase.UUID_ANS_SUPPORTED_NEW_ALERT_CATEGORY,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ));
        mService.addCharacteristic(notifiable(UUIDDatabase.UUID_ANS_NEW_ALERT));
        mService.addCharacteristic(new BluetoothGattCharacteristic(UUIDDatabase.UUID_ANS_SUPPORTED_UNREAD_ALERT_CATEGORY,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ));
        mService.addCharacteristic(notifiable(UUIDDatabase.UUID_ANS_UNREAD_ALERT_STATUS));
        mService.addCharacteristic(new BluetoothGattCharacteristic(UUIDDatabase.UUID_ANS_CONTROL_POINT,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        return mService;
    }

    /**
     * Notifies a new alert: category, count, then the text (UTF-8).
     */
    public void newAlertNotifyConnectedDevices(UUID uuid, int category, int count, String text) {
        // A null text is sent as an empty string, giving a two-byte value.
        byte[] textBytes = text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
        // For category 3, count 2 and text "Hi" the value is {3, 2, 'H', 'i'}; the casts keep only
        // the low eight bits, so a count of 300 is sent as 44.
        byte[] value = new byte[2 + textBytes.length];
        value[0] = (byte) category;
        value[1] = (byte) count;
        System.arraycopy(textBytes, 0, value, 2, textBytes.length);
        notify(uuid, value);
    }

    /**
     * Notifies the unread count of a category.
     */
    public void unreadAlertNotifyConnectedDevices(UUID uuid, int category, int count) {
        // uuid picks the characteristic, so it must be the Unread Alert Status UUID for the value
        // to reach a subscriber.
        notify(uuid, new byte[]{(byte) category, (byte) count});
    }

    private void notify(UUID uuid, byte[] value) {
        // Before initialize there is no service, so the call returns silently.
        if (mService == null) {
            return;
        }
        BluetoothGattCharacteristic characteristic = mService.getCharacteristic(uuid);
        // A UUID the service does not contain is ignored.
        if (characteristic != null) {
            characteristic.setValue(value);
            BLEConnection.notifyConnectedDevices(characteristic);
        }
    }
}
