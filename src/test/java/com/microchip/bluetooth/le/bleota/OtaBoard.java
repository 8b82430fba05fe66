package com.microchip.bluetooth.le.bleota;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A board with (or without) the OTA service, standing in through Robolectric's Bluetooth shadows:
 * it advertises, accepts the GATT link, records the frames the app writes and answers as the
 * test tells it. The shadow answers each GATT request at once, inside the app's call.
 */
class OtaBoard {
    static final UUID SERVICE = UUID.fromString("4d434850-253d-46b3-9923-e61b8e8215d7");
    static final UUID FEATURE = UUID.fromString("4d434850-22e4-4246-af03-0c4a2f906358");
    static final UUID DATA = UUID.fromString("4d434850-34d9-40a6-ba7e-56f57c8cd478");
    static final UUID CONTROL = UUID.fromString("4d434850-9327-45de-8882-c97f39028a76");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final UUID BATTERY = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");

    final BluetoothDevice device;
    final String name;
    /** Frames the app wrote to the control and the data characteristic, in order. */
    final List<byte[]> control = new ArrayList<>();
    final List<byte[]> data = new ArrayList<>();
    BluetoothGatt gatt;
    BluetoothGattCallback app;
    private final BluetoothGattCharacteristic controlChar;
    private final BluetoothGattCharacteristic dataChar;

    /** @param feature the value of the feature characteristic ([0] image type, [1] extended feature); null: no OTA service. */
    OtaBoard(String address, String name, int... feature) {
        this.name = name;
        device = adapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        BluetoothGattService service = new BluetoothGattService(feature == null ? BATTERY : SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic featureChar = new BluetoothGattCharacteristic(FEATURE, BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        featureChar.setValue(feature == null ? null : OtaDfuTestBase.bytes(feature));
        controlChar = notifying(CONTROL, BluetoothGattCharacteristic.PROPERTY_WRITE);
        dataChar = notifying(DATA, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
        // The feature comes first: the shadow answers its read at once, while the app still walks the list.
        service.addCharacteristic(featureChar);
        service.addCharacteristic(controlChar);
        service.addCharacteristic(dataChar);
        shadowOf(device).setGattConnectionInterceptor(newGatt -> {
            gatt = newGatt;
            app = shadowOf(newGatt).getGattCallback();
            shadowOf(newGatt).addDiscoverableService(service);
            shadowOf(newGatt).setGattCallback(new Recorder());
        });
    }

    static BluetoothAdapter adapter() {
        return RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
    }

    private static BluetoothGattCharacteristic notifying(UUID uuid, int write) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, write | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE);
        c.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        return c;
    }

    /** The advertisement: service data FEDA "FF 02" (mode 2) and the name, or the OTA service UUID. */
    void advertise(boolean serviceData) {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        if (serviceData) {
            record.writeBytes(new byte[]{5, 0x16, (byte) 0xDA, (byte) 0xFE, (byte) 0xFF, 0x02});
        } else {
            byte[] uuid = new byte[18];
            uuid[0] = 17;
            uuid[1] = 0x07;
            long lsb = SERVICE.getLeastSignificantBits(), msb = SERVICE.getMostSignificantBits();
            for (int i = 0; i < 8; i++) {
                uuid[2 + i] = (byte) (lsb >> (8 * i));
                uuid[10 + i] = (byte) (msb >> (8 * i));
            }
            record.writeBytes(uuid);
        }
        advertise(record.toByteArray());
    }

    void advertise(byte[] record) {
        ByteArrayOutputStream withName = new ByteArrayOutputStream();
        withName.writeBytes(record);
        withName.write(name.length() + 1);
        withName.write(0x09);
        withName.writeBytes(name.getBytes());
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(withName.toByteArray()), -50, 0);
        for (ScanCallback callback : shadowOf(adapter().getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        idle();
    }

    /** Accepts the link: MTU 247, discovery, notifications and the feature read follow at once. */
    void connect() {
        gatt.connect();
        idle();
    }

    /** The phone's pairing with the board ends as the system reports it. */
    void bond(int state) {
        shadowOf(device).setBondState(state);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothDevice.EXTRA_BOND_STATE, state));
        idle();
    }

    /** A notification on the control characteristic, e.g. 01 03 00. */
    void answer(int... frame) {
        notify(controlChar, frame);
    }

    /** A notification on the data characteristic: 00 acknowledges a block. */
    void ack(int code) {
        notify(dataChar, code);
    }

    private void notify(BluetoothGattCharacteristic c, int... frame) {
        byte[] value = OtaDfuTestBase.bytes(frame);
        c.setValue(value);
        app.onCharacteristicChanged(gatt, c, value);
        idle();
    }

    /** The board drops the link. */
    void disconnect() {
        gatt.disconnect();
        idle();
    }

    void failWrite(int status) {
        app.onCharacteristicWrite(gatt, controlChar, status);
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands the app's GATT callbacks on and keeps every frame it writes. */
    private class Recorder extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            // The stack reports a link change later, not inside the app's connect or disconnect call.
            new Handler(Looper.getMainLooper()).post(() -> app.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            app.onMtuChanged(g, mtu, status);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            app.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            app.onCharacteristicRead(g, c, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            (c.getUuid().equals(CONTROL) ? control : data).add(c.getValue().clone());
            app.onCharacteristicWrite(g, c, status);
        }
    }
}
