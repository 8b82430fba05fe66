/*
 * Routes each result the connection library sends to the listener that handles its kind:
 * connection, GATT client or GATT server. The listeners are static, so one registration per kind
 * serves every receiver, a new listener replaces the old one, and setting null stops delivery.
 * onReceiveResult reads each listener once, switches on the result code and unpacks the matching
 * Bundle keys. An event with no listener, or a result code that no case matches, is dropped.
 */
package com.microchip.communicators;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.calrotec.blecommunicator.com.calrotec.Attributes.Constants;

/**
 * Receives the events of the connection library (BLEConnection) on the Handler it was made with
 * and hands each to the listener of its kind: connection, GATT client or GATT server.
 */
public class BLEDataReceiver extends ResultReceiver {

    /**
     * Static, so these listeners are shared by every instance of the receiver.
     */
    private static BLEConnection mBLEConnectionListener;
    private static GATTProfiles mGattListener;
    private static GattServerProfiles mGattServerListener;

    /**
     * ResultReceiver runs onReceiveResult on this Handler's thread; with a null handler it runs on
     * the sender's thread.
     */
    public BLEDataReceiver(Handler handler) {
        super(handler);
    }

    public static void setBLEConnectionListener(BLEConnection listener) {
        mBLEConnectionListener = listener;
    }

    public static void setGattListener(GATTProfiles listener) {
        mGattListener = listener;
    }

    public static void setGattServerListener(GattServerProfiles listener) {
        mGattServerListener = listener;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle data) {
        // Copying each listener into a local means the null check and the call use the same
        // object, even if a setter runs in between.
        BLEConnection connection = mBLEConnectionListener;
        GATTProfiles gatt = mGattListener;
        GattServerProfiles server = mGattServerListener;
        // status is false when the data is null or the key is absent, because getBoolean defaults
        // to false.
        boolean status = data != null && data.getBoolean(Constants.KEY_STATUS);
        switch (resultCode) {
            case Constants.DEVICE_CONNECTED:
                if (connection != null) connection.onLeDeviceConnected(data.getString(Constants.KEY_DEVICE_NAME));
                break;
            case Constants.DEVICE_DISCONNECTED:
                if (connection != null) connection.onLeDeviceDisconnected();
                break;
            case Constants.SERVICE_DISCOVERED:
                if (connection != null) connection.onLeServiceDiscovered(status);
                break;
            case Constants.SERVICE_ADDED:
                // The UUID of the added service arrives under KEY_UUID.
                if (connection != null) connection.onLeServicesDiscovered(status, data.getString(Constants.KEY_UUID));
                break;
            case Constants.BLUETOOTH_STATUS_CHANGED:
                if (connection != null) connection.onLeBluetoothStatusChanged();
                break;
            case Constants.PAIRING_REQUEST:
                if (connection != null) connection.onLePairingRequest();
                break;
            case Constants.PAIRING_PROGRESS:
                if (connection != null) connection.onLePairingProgressStatus(status);
                break;
            case Constants.PAIRING_DONE:
                if (connection != null) connection.onLePairingDoneStatus(status);
                break;
            case Constants.PAIRING_FAILED:
                if (connection != null) connection.onLePairingFailedStatus(status);
                break;
            case Constants.CHARACTERISTIC_CHANGED:
                if (gatt != null) gatt.onLeCharacteristicChanged(status);
                break;
            case Constants.CHARACTERISTIC_READ:
                if (gatt != null) gatt.onLeCharacteristicRead(status);
                break;
            case Constants.DEVICE_INFORMATION_READ:
                // Device Information reads use the three-argument overload, which adds the text
                // value and the code from KEY_CODE. getInt returns 0 when the code is absent.
                if (gatt != null) gatt.onLeCharacteristicRead(status, data.getString(Constants.KEY_VALUE), data.getInt(Constants.KEY_CODE));
                break;
            case Constants.CHARACTERISTIC_WRITE:
                if (gatt != null) gatt.onLeCharacteristicWrite(status);
                break;
            case Constants.DESCRIPTOR_WRITE:
                if (gatt != null) gatt.onLeDescriptorWrite(status);
                break;
            case Constants.REMOTE_RSSI:
                // The RSSI defaults to 0 if the key is missing.
                if (gatt != null) gatt.onLeReadRemoteRssi(data.getInt(Constants.KEY_RSSI));
                break;
            case Constants.SERVER_READ_REQUEST:
                if (server != null) server.onLeReadRequest(data.getString(Constants.KEY_UUID),
                        data.getInt(Constants.KEY_REQUEST_ID), data.getInt(Constants.KEY_OFFSET));
                break;
            case Constants.SERVER_WRITE_REQUEST:
                if (server != null) {
                    // A write request with no bytes goes to the three-argument overload, and one
                    // with bytes goes to the overload that carries the value.
                    byte[] value = data.getByteArray(Constants.KEY_BYTES);
                    if (value == null) {
                        server.onLeWriteRequest(data.getString(Constants.KEY_UUID),
                                data.getInt(Constants.KEY_REQUEST_ID), data.getInt(Constants.KEY_OFFSET));
                    } else {
                        server.onLeWriteRequest(data.getString(Constants.KEY_UUID),
                                data.getInt(Constants.KEY_REQUEST_ID), data.getInt(Constants.KEY_OFFSET), value);
                    }
                }
                break;
            case Constants.SERVER_NOTIFY_REQUEST:
                if (server != null) server.onLeNotifyRequest();
                break;
        }
    }

    /**
     * Connection, discovery, pairing and adapter events.
     */
    public interface BLEConnection {
        void onLeDeviceConnected(String deviceName);

        void onLeDeviceDisconnected();

        void onLeServiceDiscovered(boolean status);

        /**
         * A service was added to the phone's GATT server.
         */
        void onLeServicesDiscovered(boolean status, String serviceUuid);

        void onLeBluetoothStatusChanged();

        void onLePairingRequest();

        void onLePairingProgressStatus(boolean status);

        void onLePairingDoneStatus(boolean status);

        void onLePairingFailedStatus(boolean status);
    }

    /**
     * Results of the GATT client operations.
     */
    public interface GATTProfiles {
        /**
         * Carries only a status; the changed value is not part of this event.
         */
        void onLeCharacteristicChanged(boolean status);

        void onLeDescriptorWrite(boolean status);

        void onLeReadRemoteRssi(int rssi);

        /**
         * A Device Information characteristic was read: its value as text and its code
         * (1 manufacturer name, 2 model number, 3 serial number, 4 hardware revision,
         * 5 firmware revision, 6 software revision, 7 system ID, 8 regulatory list, 9 PnP ID).
         */
        void onLeCharacteristicRead(boolean status, String value, int code);

        void onLeCharacteristicWrite(boolean status);

        void onLeCharacteristicRead(boolean status);
    }

    /**
     * Requests of a peer to the phone's GATT server.
     */
    public interface GattServerProfiles {
        void onLeNotifyRequest();

        void onLeReadRequest(String characteristicUuid, int requestId, int offset);

        void onLeWriteRequest(String uuid, int requestId, int offset);

        void onLeWriteRequest(String characteristicUuid, int requestId, int offset, byte[] value);
    }
}
