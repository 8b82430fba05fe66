/*
 * Builds the Next DST Change service for the phone's GATT server and answers read requests for it
 * with bytes supplied by the caller.
 */
package com.calrotec.blecommunicator.com.calrotec.Services;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.calrotec.blecommunicator.com.calrotec.Attributes.UUIDDatabase;
import com.calrotec.blecommunicator.com.calrotec.Connection.BLEConnection;

/**
 * The Next DST Change service the phone hosts: Time with DST (read).
 */
public class NextDstChangeService {

    private static NextDstChangeService mInstance;

    public static NextDstChangeService getInstance() {
        if (mInstance == null) {
            mInstance = new NextDstChangeService();
        }
        return mInstance;
    }

    public BluetoothGattService initialize() {
        // A new service object is built on each call; the instance keeps no reference to it.
        BluetoothGattService service = new BluetoothGattService(UUIDDatabase.UUID_NEXT_DST_CHANGE_SERVICE,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(UUIDDatabase.UUID_TIME_WITH_DST,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ));
        return service;
    }

    /**
     * Answers a read of Time with DST.
     */
    public void writeLocalTime(int requestId, int offset, byte[] value) {
        // The value is sent as given, so the caller must encode the time with DST; offset serves
        // partial reads.
        BLEConnection.GattServerSendResponse(requestId, offset, value);
    }
}
