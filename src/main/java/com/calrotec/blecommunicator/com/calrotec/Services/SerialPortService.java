package com.calrotec.blecommunicator.com.calrotec.Services;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.calrotec.blecommunicator.com.calrotec.Attributes.UUIDDatabase;
import com.calrotec.blecommunicator.com.calrotec.Connection.BLEConnection;

import java.nio.charset.StandardCharsets;

/**
 * Serial port chat. The phone receives the peer's text as notifications of the peer's serial
 * port characteristic (the last one is in mRecevicedMessage) and sends its text as notifications
 * of the serial port service it hosts.
 */
public class SerialPortService {

    private static SerialPortService mInstance;

    /**
     * The last text received from the peer.
     */
    public String mRecevicedMessage = "";

    private BluetoothGattService mSerialPortService;
    private BluetoothGattCharacteristic mCharacteristic;
    private BluetoothGattCharacteristic mServerCharacteristic;

    public static SerialPortService getInstance() {
        if (mInstance == null) {
            mInstance = new SerialPortService();
        }
        return mInstance;
    }

    /**
     * The serial port service the phone hosts.
     */
    public BluetoothGattService initialize() {
        BluetoothGattService service = new BluetoothGattService(UUIDDatabase.UUID_SERIAL_PORT_SERVICE,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        mServerCharacteristic = new BluetoothGattCharacteristic(UUIDDatabase.UUID_SERIAL_PORT_CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        mServerCharacteristic.addDescriptor(new BluetoothGattDescriptor(UUIDDatabase.UUID_CLIENT_CHARACTERISTIC_CONFIGURATION,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(mServerCharacteristic);
        return service;
    }

    /**
     * The peer's serial port service.
     */
    public void setmSerialPortService(BluetoothGattService service) {
        mSerialPortService = service;
    }

    public BluetoothGattCharacteristic getCharacteristic() {
        if (mSerialPortService != null) {
            mCharacteristic = mSerialPortService.getCharacteristic(UUIDDatabase.UUID_SERIAL_PORT_CHARACTERISTIC);
        }
        return mCharacteristic;
    }

    public void startNotifyCharacteristic() {
        BLEConnection.setCharacteristicNotification(getCharacteristic(), true);
    }

    public void requestMtuChange() {
        BLEConnection.requestMtu(512);
    }

    public void notifyConnectedDevices(String message) {
        if (mServerCharacteristic == null) {
            return;
        }
        mServerCharacteristic.setValue(message.getBytes(StandardCharsets.UTF_8));
        BLEConnection.notifyConnectedDevices(mServerCharacteristic);
    }
}
