/*
 * Starts the BLEConnection service under Robolectric with an enabled adapter and a BLEDataReceiver
 * bound to the main looper, then registers itself as all three receiver listeners. Each callback
 * becomes a short string in events, so tests can compare exact ordered lists. connect() must come
 * first: it captures the newest BluetoothGatt the shadow holds for ADDRESS. The board's answers
 * are then played through that gatt's callback, and idle() drains the main looper so the queued
 * listener calls land in events.
 */
package com.calrotec.blecommunicator.com.calrotec.Connection;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.calrotec.blecommunicator.com.calrotec.Attributes.Constants;
import com.calrotec.blecommunicator.com.calrotec.Attributes.UUIDDatabase;
import com.microchip.communicators.BLEDataReceiver;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test stand-in for a board: starts BLEConnection as HomeScreen does (with a BLEDataReceiver),
 * records the events that reach the listeners, and feeds the board's answers through the
 * Bluetooth shadows.
 */
public class Board implements BLEDataReceiver.BLEConnection, BLEDataReceiver.GATTProfiles, BLEDataReceiver.GattServerProfiles {

    /**
     * The one address used by device(), connect() and the peer in GattServerTest.
     */
    public static final String ADDRESS = "00:11:22:33:44:55";
    /**
     * Entries appear in the order the listener methods ran; tests compare whole lists, so the
     * string formats below are part of every assertion.
     */
    public final List<String> events = new ArrayList<>();
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Null until connect() runs; callback() and notify() depend on it.
     */
    public BluetoothGatt gatt;

    public Board() {
        // The adapter is enabled before the service is created and started.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Intent intent = new Intent(app, BLEConnection.class);
        // The receiver posts through a main-looper Handler, which is why events only appear after
        // idle().
        intent.putExtra(Constants.RESULT_RECEIVER_KEY, new BLEDataReceiver(new Handler(Looper.getMainLooper())));
        // The service is created and then given the intent through startCommand, so it receives
        // the receiver under RESULT_RECEIVER_KEY.
        Robolectric.buildService(BLEConnection.class, intent).create().startCommand(0, 1);
        BLEDataReceiver.setBLEConnectionListener(this);
        BLEDataReceiver.setGattListener(this);
        BLEDataReceiver.setGattServerListener(this);
        // Each Board starts with the GATT server closed; GattServerTest opens it again in its own
        // setUp.
        BLEConnection.closeGattServer();
    }

    public BluetoothDevice device() {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
    }

    /**
     * The app connects (as the scan screen does) and the board accepts.
     */
    public void connect(BluetoothGattService... services) {
        BLEConnection.connect(ADDRESS, "Board", app);
        // Taking the last entry picks the gatt created by this connect when earlier ones exist. If
        // connect created none, get(-1) throws IndexOutOfBoundsException.
        List<BluetoothGatt> gatts = shadowOf(device()).getBluetoothGatts();
        gatt = gatts.get(gatts.size() - 1);
        for (BluetoothGattService service : services) {
            // Services are made discoverable before the connected callback, so a discovery started
            // on connection can find them.
            shadowOf(gatt).addDiscoverableService(service);
        }
        callback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothGatt.STATE_CONNECTED);
        idle();
    }

    public BluetoothGattCallback callback() {
        return shadowOf(gatt).getGattCallback();
    }

    /**
     * The board notifies (or indicates) a new value of its characteristic.
     */
    public void notify(BluetoothGattCharacteristic characteristic, byte... value) {
        // onCharacteristicChanged carries no value argument, so the new bytes must be stored on
        // the characteristic first.
        characteristic.setValue(value);
        callback().onCharacteristicChanged(gatt, characteristic);
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static BluetoothGattService service(UUID uuid, BluetoothGattCharacteristic... characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BluetoothGattCharacteristic characteristic : characteristics) {
            service.addCharacteristic(characteristic);
        }
        return service;
    }

    public static BluetoothGattCharacteristic characteristic(UUID uuid, int properties, byte... value) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        // Every characteristic gets a client characteristic configuration descriptor, the
        // descriptor a client writes to turn notifications on or off.
        characteristic.addDescriptor(new BluetoothGattDescriptor(UUIDDatabase.UUID_CLIENT_CHARACTERISTIC_CONFIGURATION,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        characteristic.setValue(value);
        return characteristic;
    }

    @Override public void onLeDeviceConnected(String deviceName) { events.add("connected " + deviceName); }
    @Override public void onLeDeviceDisconnected() { events.add("disconnected"); }
    @Override public void onLeServiceDiscovered(boolean status) { events.add("discovered " + status); }
    @Override public void onLeServicesDiscovered(boolean status, String serviceUuid) { events.add("added " + status + " " + serviceUuid); }
    @Override public void onLeBluetoothStatusChanged() { events.add("bluetooth changed"); }
    @Override public void onLePairingRequest() { events.add("pairing request"); }
    @Override public void onLePairingProgressStatus(boolean status) { events.add("pairing"); }
    @Override public void onLePairingDoneStatus(boolean status) { events.add("paired"); }
    @Override public void onLePairingFailedStatus(boolean status) { events.add("pairing failed"); }
    @Override public void onLeCharacteristicChanged(boolean status) { events.add("changed " + status); }
    @Override public void onLeDescriptorWrite(boolean status) { events.add("descriptor written " + status); }
    @Override public void onLeReadRemoteRssi(int rssi) { events.add("rssi " + rssi); }
    @Override public void onLeCharacteristicRead(boolean status, String value, int code) { events.add("read " + code + " " + value); }
    @Override public void onLeCharacteristicWrite(boolean status) { events.add("written " + status); }
    @Override public void onLeCharacteristicRead(boolean status) { events.add("read " + status); }
    @Override public void onLeNotifyRequest() { events.add("notify request"); }
    /**
     * substring(4, 8) takes the 16-bit part of a UUID string in the standard base form, for
     * example "00002a40-0000-…" gives "2a40".
     */
    @Override public void onLeReadRequest(String uuid, int requestId, int offset) { events.add("read request " + uuid.substring(4, 8) + " " + requestId + " " + offset); }
    @Override public void onLeWriteRequest(String uuid, int requestId, int offset) { events.add("write request " + uuid.substring(4, 8)); }
    /**
     * Trimming the hex text gives, for the value {2}, "write request 2a40 02".
     */
    @Override public void onLeWriteRequest(String uuid, int requestId, int offset, byte[] value) { events.add("write request " + uuid.substring(4, 8) + " " + BLEConnection.ByteArraytoHex(value).trim()); }
}
