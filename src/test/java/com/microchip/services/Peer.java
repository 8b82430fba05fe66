package com.microchip.services;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.os.Looper;

import com.calrotec.blecommunicator.com.calrotec.Attributes.UUIDDatabase;
import com.calrotec.blecommunicator.com.calrotec.Connection.BLEConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothGattServer;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test stand-in for a board that uses the GATT services the phone hosts: it reads, writes and
 * subscribes through the phone's GATT server (as the phone's Bluetooth stack reports them), and
 * the notifications the phone sends it are recorded ("2a46 00 01 ..."), by the shadow below.
 */
public class Peer {

    public static final List<String> notified = new ArrayList<>();

    @Implements(BluetoothGattServer.class)
    public static class Server extends ShadowBluetoothGattServer {
        @Implementation
        protected boolean notifyCharacteristicChanged(BluetoothDevice device, BluetoothGattCharacteristic characteristic,
                                                      boolean confirm) {
            notified.add(characteristic.getUuid().toString().substring(4, 8) + hex(characteristic.getValue()));
            return true;
        }
    }

    public static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (byte b : bytes) {
            s.append(String.format(" %02X", b));
        }
        return s.toString();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The phone's own GATT server, as the connection library opened it.
     */
    public static BluetoothGattServer server() {
        try {
            java.lang.reflect.Field field = BLEConnection.class.getDeclaredField("mGattServer");
            field.setAccessible(true);
            return (BluetoothGattServer) field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static BluetoothGattServerCallback stack() {
        return shadowOf(server()).getGattServerCallback();
    }

    /**
     * The phone's Bluetooth stack reports the service the app gave the server last as added.
     */
    public static void addedLast() {
        List<BluetoothGattService> services = server().getServices();
        stack().onServiceAdded(BluetoothGatt.GATT_SUCCESS, services.get(services.size() - 1));
        idle();
    }

    /**
     * The board connects to the phone's server (the phone asked for the link).
     */
    public static void connects() {
        shadowOf(server()).notifyConnection(BLEConnection.getDevice());
        idle();
    }

    public static BluetoothGattCharacteristic hosted(UUID service, UUID characteristic) {
        return server().getService(service).getCharacteristic(characteristic);
    }

    public static void subscribes(UUID service, UUID characteristic) {
        BluetoothGattDescriptor cccd = hosted(service, characteristic)
                .getDescriptor(UUIDDatabase.UUID_CLIENT_CHARACTERISTIC_CONFIGURATION);
        stack().onDescriptorWriteRequest(BLEConnection.getDevice(), 1, cccd, false, true, 0, new byte[]{1, 0});
        idle();
    }

    /**
     * The board reads a characteristic the phone hosts; returns the phone's answers, as hex.
     */
    public static List<String> reads(UUID service, UUID characteristic) {
        shadowOf(server()).clearResponses();
        stack().onCharacteristicReadRequest(BLEConnection.getDevice(), 7, 0, hosted(service, characteristic));
        idle();
        List<String> answers = new ArrayList<>();
        for (byte[] response : shadowOf(server()).getResponses()) {
            answers.add(hex(response).trim());
        }
        return answers;
    }

    public static void writes(UUID service, UUID characteristic, byte... value) {
        stack().onCharacteristicWriteRequest(BLEConnection.getDevice(), 9, hosted(service, characteristic),
                false, false, 0, value);
        idle();
    }
}
