/*
 * Simulates a sensor board on top of the Robolectric Bluetooth shadows so tests can drive
 * BleSensorManager end to end. advertise builds raw advertising bytes and hands one scan result to
 * each running scan; accept takes the GATT link the app opened, offers the board's services,
 * reports the connection and waits for the app's first write. Frames the app writes to RX are
 * collected through a listener on the manager singleton and handed out by frames; send delivers a
 * frame on TX. Most helpers sleep briefly and idle the main looper, because the manager also does
 * work on its GATT queue's thread.
 */
package com.microchip.mchpblelib;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A sensor board as the Bluetooth shadows show it: it advertises FEDA service data, accepts a GATT
 * link with the transparent and Device Information services, records every frame the app writes
 * to RX and sends frames on TX.
 */
public class SensorBoard {

    public final BluetoothDevice device;
    /**
     * Filled by the manager's write callback and drained by frames; every access is synchronized
     * because the callback may run on another thread than the test.
     */
    private final List<String> frames = new ArrayList<>();
    /**
     * Set by accept; send and drop-free use of the link need accept to have run first, or gatt and
     * tx are still null.
     */
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic tx;

    public SensorBoard(String address, String name) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
    }

    /** Hex text of b, upper case, space-separated. */
    public static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        // Example: bytes 0x8A, 0x01 become "8A 01"; an empty array gives an empty string.
        for (byte x : b) sb.append(sb.length() == 0 ? "" : " ").append(String.format("%02X", x));
        return sb.toString();
    }

    /**
     * Inverse of hex: "8A 01" gives the bytes 0x8A and 0x01. Tokens must be hex pairs separated by
     * whitespace; an empty or blank string leaves one empty token, which parseInt rejects.
     */
    public static byte[] bytes(String hex) {
        String[] parts = hex.trim().split("\\s+");
        byte[] b = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) b[i] = (byte) Integer.parseInt(parts[i], 16);
        return b;
    }

    /** One advertisement to every running scan: name plus service data (16-bit uuid, payload hex) pairs. */
    public void advertise(int rssi, Object... serviceData) {
        advertise(device, rssi, serviceData);
    }

    /**
     * Writes a flags structure (length 2, type 0x01, value 0x06), then one service-data structure
     * per pair: length payload+3, type 0x16, the 16-bit UUID low byte first, then the payload. For
     * 0xFEDA with seven payload bytes the header is 0A 16 DA FE. serviceData must alternate
     * Integer UUID and hex String; an odd count fails on the missing payload.
     */
    static void advertise(BluetoothDevice device, int rssi, Object... serviceData) {
        ByteArrayOutputStream ad = new ByteArrayOutputStream();
        ad.write(2); ad.write(0x01); ad.write(0x06);
        for (int i = 0; i < serviceData.length; i += 2) {
            int uuid = (Integer) serviceData[i];
            byte[] payload = bytes((String) serviceData[i + 1]);
            ad.write(payload.length + 3); ad.write(0x16); ad.write(uuid & 0xFF); ad.write(uuid >> 8);
            ad.write(payload, 0, payload.length);
        }
        // The device name is not in the bytes; the scan result carries the device, whose shadow
        // holds the name set in the constructor.
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(ad.toByteArray()), rssi, 0);
        for (ScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        // Runs what the scan callbacks posted to the main looper so the manager's results are
        // delivered before the caller checks them.
        idle();
    }

    /** The transparent service: TX notifies, RX takes writes. */
    static BluetoothGattService transparent() {
        // TX only notifies and carries a client-configuration descriptor; RX only takes writes.
        BluetoothGattService transparent = new BluetoothGattService(Constants.SERVICE_ISSC_PROPRIETARY, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(Constants.CHR_ISSC_TRANS_TX, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        tx.addDescriptor(new BluetoothGattDescriptor(Constants.DES_CLIENT_CHR_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        transparent.addCharacteristic(tx);
        transparent.addCharacteristic(new BluetoothGattCharacteristic(Constants.CHR_ISSC_TRANS_RX, BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
        return transparent;
    }

    /** Accepts the link the app opened: services, notifications, MTU; waits for the channel to be ready. */
    public void accept() {
        // Uses the newest GATT object of the device, so the app must have started a connection
        // before accept is called.
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        gatt = gatts.get(gatts.size() - 1);
        BluetoothGattService transparent = transparent();
        tx = transparent.getCharacteristic(Constants.CHR_ISSC_TRANS_TX);
        shadowOf(gatt).addDiscoverableService(transparent);
        shadowOf(gatt).addDiscoverableService(deviceInformation());
        shadowOf(gatt).allowCharacteristicNotification(tx);
        // Records only RX writes; this depends on the manager passing write callbacks to its
        // listeners, and the listener stays on the singleton until reset.
        BleSensorManager.getInstance().addListener(new BluetoothGattCallback() {
            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                if (c.getUuid().equals(Constants.CHR_ISSC_TRANS_RX)) {
                    synchronized (frames) {
                        frames.add(hex(c.getValue()));
                    }
                }
            }
        });
        // After the connection is reported, the loop waits up to 500 rounds of 10 ms for the app's
        // first write, then returns even if none came.
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        for (int i = 0; i < 500 && shadowOf(gatt).getLatestWrittenBytes() == null; i++) {
            pause();
        }
        pause();
        idle();
    }

    private static BluetoothGattService deviceInformation() {
        BluetoothGattService dis = new BluetoothGattService(Constants.SERVICE_DEVICE_INFO, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        Object[] values = {Constants.CHR_MANUFACTURE_NAME, "Microchip", Constants.CHR_MODEL_NUMBER, "WBZ451",
                Constants.CHR_FIRMWARE_REVISION, "1.2.0"};
        for (int i = 0; i < values.length; i += 2) {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic((UUID) values[i], BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
            // Each Device Information characteristic is readable and holds its string value as its
            // bytes.
            c.setValue((String) values[i + 1]);
            dis.addCharacteristic(c);
        }
        return dis;
    }

    /** The board sends one frame on TX. */
    public void send(String frame) {
        tx.setValue(bytes(frame));
        // The two-argument callback form makes the receiver read the frame from the
        // characteristic, which is why the value is set first.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, tx);
        idle();
    }

    public void drop() {
        // Reports a disconnect with success status and idles so the manager's disconnect handling
        // reaches its callbacks.
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        idle();
    }

    /** Waits until the app has written at least n frames since the last call and returns them. */
    public List<String> frames(int n) {
        // Polls up to 500 rounds of 10 ms; on timeout it returns whatever arrived rather than
        // failing, so callers compare the full list. With n of 0 it stops at the first check and
        // returns frames written so far.
        for (int i = 0; i < 500; i++) {
            synchronized (frames) {
                if (frames.size() >= n) break;
            }
            pause();
        }
        pause();
        idle();
        synchronized (frames) {
            // Copies and clears under the lock, so each call sees only frames written since the
            // previous call.
            List<String> got = new ArrayList<>(frames);
            frames.clear();
            return got;
        }
    }

    /** Forgets the manager and the local broadcast receivers of the previous test. */
    public static void reset() throws Exception {
        // Nulls the static singletons so the next getInstance builds a fresh manager and the local
        // broadcast manager drops receivers registered by an earlier test.
        java.lang.reflect.Field manager = BleSensorManager.class.getDeclaredField("instance");
        manager.setAccessible(true);
        manager.set(null, null);
        java.lang.reflect.Field broadcasts = androidx.localbroadcastmanager.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
    }

    /** Idles the main looper until the condition holds (work also arrives from the GATT queue's thread). */
    public static void await(java.util.function.BooleanSupplier condition) {
        // Each round sleeps 10 ms then idles the main looper; after 500 rounds without the
        // condition it throws AssertionError.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            pause();
            idle();
        }
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }

    public static void idle() {
        // Runs the tasks already due on the main looper without advancing its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void pause() {
        try {
            // Real-time sleep, giving the GATT queue's thread a chance to run; an interrupt is
            // rethrown unchecked.
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
