/*
 * Builds the Current Time service for the phone's GATT server, answers read requests with bytes
 * supplied by the caller, and pushes the phone's current local time to connected devices.
 * initialize must run before notifyConnectedDevices, which does nothing while the Current Time
 * characteristic is null.
 */
package com.calrotec.blecommunicator.com.calrotec.Services;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.calrotec.blecommunicator.com.calrotec.Attributes.UUIDDatabase;
import com.calrotec.blecommunicator.com.calrotec.Connection.BLEConnection;

import java.util.Calendar;

/**
 * The Current Time service the phone hosts: Current Time (read, notify), Local Time Information
 * and Reference Time Information (read).
 */
public class CurrentTimeService {

    private static CurrentTimeService mInstance;
    private BluetoothGattService mService;
    /**
     * The Current Time characteristic kept apart so notifications can set its value without a
     * lookup.
     */
    private BluetoothGattCharacteristic mCurrentTime;

    public static CurrentTimeService getInstance() {
        if (mInstance == null) {
            mInstance = new CurrentTimeService();
        }
        return mInstance;
    }

    public BluetoothGattService initialize() {
        mService = new BluetoothGattService(UUIDDatabase.UUID_CURRENT_TIME_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // Read plus notify, with a configuration descriptor so a client can subscribe.
        mCurrentTime = new BluetoothGattCharacteristic(UUIDDatabase.UUID_CURRENT_TIME,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        mCurrentTime.addDescriptor(new BluetoothGattDescriptor(UUIDDatabase.UUID_CLIENT_CHARACTERISTIC_CONFIGURATION,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        mService.addCharacteristic(mCurrentTime);
        mService.addCharacteristic(new BluetoothGattCharacteristic(UUIDDatabase.UUID_LOCAL_TIME_INFORMATION,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ));
        mService.addCharacteristic(new BluetoothGattCharacteristic(UUIDDatabase.UUID_REFERENCE_TIME_INFORMATION,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ));
        return mService;
    }

    /**
     * Answers a read of Current Time.
     */
    public void writeCurrentTime(int requestId, int offset, byte[] value) {
        // The value is sent as given, so the caller must encode it; offset serves partial reads of
        // long values.
        BLEConnection.GattServerSendResponse(requestId, offset, value);
    }

    /**
     * Answers a read of Local Time Information or Reference Time Information.
     */
    public void writeLocalTime(int requestId, int offset, byte[] value) {
        // The same response path as Current Time; the caller supplies the encoded bytes for
        // whichever characteristic was read.
        BLEConnection.GattServerSendResponse(requestId, offset, value);
    }

    /**
     * Notifies the peer of the phone's time: year (little-endian), month, day, hours, minutes,
     * seconds, day of week (Monday 1 .. Sunday 7), fractions, adjust reason.
     */
    public void notifyConnectedDevices() {
        if (mCurrentTime == null) {
            return;
        }
        // Calendar.getInstance uses the default time zone and locale, so the fields are local
        // time.
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        // Calendar numbers Sunday 1 to Saturday 7; this maps Monday (2) to 1, Saturday (7) to 6
        // and Sunday to 7.
        int dayOfWeek = c.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY ? 7 : c.get(Calendar.DAY_OF_WEEK) - 1;
        // Ten bytes: year 2024 (0x07E8) becomes E8 07, the zero-based month gets 1 added, and the
        // last two bytes, fractions and adjust reason, are 0.
        mCurrentTime.setValue(new byte[]{(byte) year, (byte) (year >> 8), (byte) (c.get(Calendar.MONTH) + 1),
                (byte) c.get(Calendar.DAY_OF_MONTH), (byte) c.get(Calendar.HOUR_OF_DAY), (byte) c.get(Calendar.MINUTE),
                (byte) c.get(Calendar.SECOND), (byte) dayOfWeek, 0, 0});
        BLEConnection.notifyConnectedDevices(mCurrentTime);
    }
}
