/*
 * Fakes a Wi-Fi module's GATT side for the app under test: a named device, a scan service with
 * scan state, AP count and four AP record characteristics, and a provisioning service with state
 * and credentials. holdAccessPoints loads AP records into the count and record values that the app
 * reads. acceptLink takes the GATT the app opened, makes both services discoverable and reports
 * the connection. notifyState and dropLink then call the app's own callback directly. They need
 * acceptLink to have run first, since gatt is null until then, and each call runs the main looper
 * so the app's queued and delayed work completes before the test checks the screen.
 */
package com.elvorix.microchip.wifiprovisioner;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static android.bluetooth.BluetoothGattCharacteristic.PERMISSION_READ;
import static android.bluetooth.BluetoothGattCharacteristic.PERMISSION_WRITE;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE;
import static org.robolectric.Shadows.shadowOf;

/**
 * A Wi-Fi module's BLE side as the phone sees it through Robolectric's shadows: its advert, its
 * AP scan service (scan state, AP count, one record characteristic per access point) and its
 * provisioning service (state, credentials). A test answers for the module through the
 * BluetoothGattCallback the app registered.
 */
final class WifiModule {
    static final String ADDRESS = "00:04:25:1C:A0:02";
    static final String NAME = "WINC3400_Prov";

    /**
     * Every call here and in the app for this address reaches the same shadowed device, which
     * carries the name the constructor sets.
     */
    final BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
    /**
     * Only scan state and provisioning state get a CCCD, the characteristics the app can enable
     * notifications on. The AP count and credentials have none.
     */
    final BluetoothGattCharacteristic scanState = chr("fb8c0002-d224-11e4-85a1-0002a5d5c51b", PROPERTY_NOTIFY | PROPERTY_WRITE, true);
    final BluetoothGattCharacteristic apCount = chr("fb8c0003-d224-11e4-85a1-0002a5d5c51b", PROPERTY_READ, false);
    final BluetoothGattCharacteristic provState = chr("77880002-d229-11e4-8689-0002a5d5c51b", PROPERTY_NOTIFY, true);
    final BluetoothGattCharacteristic credentials = chr("77880003-d229-11e4-8689-0002a5d5c51b", PROPERTY_WRITE, false);
    final List<BluetoothGattCharacteristic> apRecords = new ArrayList<>();
    private final BluetoothGattService scanService = new BluetoothGattService(
            UUID.fromString("fb8c0001-d224-11e4-85a1-0002a5d5c51b"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattService provService = new BluetoothGattService(
            UUID.fromString("77880001-d229-11e4-8689-0002a5d5c51b"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
    BluetoothGatt gatt;

    /** @param aps the access point records the module holds: security, RSSI, SSID length, SSID */
    WifiModule(byte[]... aps) {
        shadowOf(device).setName(NAME);
        scanService.addCharacteristic(scanState);
        scanService.addCharacteristic(apCount);
        // Four record characteristics share one UUID, so a module holds at most four access
        // points, and holdAccessPoints with a fifth would index past apRecords.
        for (int i = 0; i < 4; i++) {
            BluetoothGattCharacteristic record = chr("fb8c0100-d224-11e4-85a1-0002a5d5c51b", PROPERTY_READ, false);
            apRecords.add(record);
            scanService.addCharacteristic(record);
        }
        provService.addCharacteristic(provState);
        provService.addCharacteristic(credentials);
        holdAccessPoints(aps);
    }

    /**
     * Builds a record as security, RSSI, SSID length and SSID bytes. For example, ap(2, -48,
     * "HomeNet") gives 10 bytes: 2, -48, 7, then the seven letters.
     */
    static byte[] ap(int security, int rssi, String ssid) {
        byte[] s = ssid.getBytes();
        byte[] r = new byte[3 + s.length];
        r[0] = (byte) security;
        r[1] = (byte) rssi;
        r[2] = (byte) s.length;
        System.arraycopy(s, 0, r, 3, s.length);
        return r;
    }

    void holdAccessPoints(byte[]... aps) {
        // The count byte is the number held now. Records past that count keep their old values but
        // are not counted.
        apCount.setValue(new byte[]{(byte) aps.length});
        for (int i = 0; i < aps.length; i++) {
            apRecords.get(i).setValue(aps[i]);
        }
    }

    /**
     * An advert with no scan record and a zero timestamp; only the device and RSSI are set.
     */
    ScanResult advert(int rssi) {
        return new ScanResult(device, null, rssi, 0);
    }

    /**
     * The module accepts the link the app opened, and its services are discovered.
     */
    void acceptLink() {
        // Takes the first GATT opened on this device, so the app must have called connectGatt
        // before this.
        gatt = shadowOf(device).getBluetoothGatts().get(0);
        ShadowBluetoothGatt g = shadowOf(gatt);
        g.addDiscoverableService(scanService);
        g.addDiscoverableService(provService);
        g.notifyConnection(ADDRESS);
        idleFor(0);
    }

    /**
     * Sets the one-byte state, then hands it to the app's callback as a notification. The 2 s idle
     * also lets delayed work the state starts run, such as the AP read.
     */
    void notifyState(BluetoothGattCharacteristic c, int state) {
        c.setValue(new byte[]{(byte) state});
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c);
        idleFor(2000);
    }

    /**
     * The status is passed through unchanged, so a test can pick how the app should treat the
     * loss, e.g. 19 against 133.
     */
    void dropLink(int status) {
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, status, android.bluetooth.BluetoothProfile.STATE_DISCONNECTED);
        idleFor(0);
    }

    byte[] lastWritten() {
        return shadowOf(gatt).getLatestWrittenBytes();
    }

    /**
     * Runs what is already queued, moves the clock on by ms to release delayed messages, then runs
     * what that released.
     */
    static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Every characteristic is readable and writable; cccd adds the 0x2902 descriptor the app
     * writes to enable notifications.
     */
    private static BluetoothGattCharacteristic chr(String uuid, int properties, boolean cccd) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(uuid), properties,
                PERMISSION_READ | PERMISSION_WRITE);
        if (cccd) {
            c.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                    BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        return c;
    }
}
