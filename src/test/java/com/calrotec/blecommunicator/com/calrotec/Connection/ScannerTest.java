/*
 * Acts as the BLEDetector for both scanner singletons: each detected device is recorded in found
 * as name, RSSI and UUID list, and each stop is counted in stopped. Advertising records are built
 * by hand. The Lollipop scanner gets them as parsed ScanResults through the LE scanner shadow, and
 * the KitKat scanner gets raw bytes through the adapter's LE scan callback. Main-looper time is
 * then advanced to check that the scan stops after its period.
 */
package com.calrotec.blecommunicator.com.calrotec.Connection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Looper;
import android.os.ParcelUuid;

import com.calrotec.wearable.interfaces.BLEDetector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The scanners as the scan screens run them: devices with name, RSSI and advertised service
 * UUIDs, with and without UUID filters, and the stop after the scan period.
 */
@RunWith(RobolectricTestRunner.class)
public class ScannerTest implements BLEDetector {

    private static final String HEART_RATE = "0000180d-0000-1000-8000-00805f9b34fb";
    private final List<String> found = new ArrayList<>();
    /**
     * Counts across every scan in a test, so the second stop in the Lollipop test makes it 2.
     */
    private int stopped;
    private BluetoothAdapter adapter;

    @Before
    public void setUp() {
        adapter = BluetoothAdapter.getDefaultAdapter();
        // The adapter is enabled before any scanner is used; the Lollipop test asserts
        // getBluetoothStatus() is true.
        shadowOf(adapter).setEnabled(true);
    }

    @Override
    public void leDeviceDetected(BluetoothDevice device, int rssi, List<ParcelUuid> serviceUUIDs) {
        found.add(device.getName() + " " + rssi + " " + serviceUUIDs);
    }

    @Override
    public void leScanStopped() {
        stopped++;
    }

    /** advertising data: flags, complete 16-bit UUID list (180D), complete local name */
    private static byte[] advertisement(String name, int uuid16) {
        byte[] n = name.getBytes();
        // Three elements: flags (3 bytes), 16-bit UUID list (4) and name header (2) plus the name,
        // so "Heart" gives 3 + 4 + 2 + 5 = 14 bytes.
        byte[] record = new byte[3 + 4 + 2 + n.length];
        // Each element is a length byte counting the type and data, then the type and data; type
        // 0x01 holds flags 0x06.
        record[0] = 2; record[1] = 0x01; record[2] = 0x06;
        // Type 0x03 is a complete 16-bit UUID list, stored low byte first: 0x180D becomes 0x0D,
        // 0x18.
        record[3] = 3; record[4] = 0x03; record[5] = (byte) uuid16; record[6] = (byte) (uuid16 >> 8);
        // Type 0x09 is the complete local name; its length is the type byte plus the name bytes.
        record[7] = (byte) (1 + n.length); record[8] = 0x09;
        System.arraycopy(n, 0, record, 9, n.length);
        return record;
    }

    private BluetoothDevice device(String address, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    @Test
    public void lollipopScannerReportsDevicesAndStopsAfterThePeriod() {
        BLELollipopScanner scanner = BLELollipopScanner.getInstance(RuntimeEnvironment.getApplication());
        BLELollipopScanner.setScanListner(this);
        assertTrue(scanner.getBluetoothStatus());
        ShadowBluetoothLeScanner le = shadowOf(adapter.getBluetoothLeScanner());
        // the boards in range (the shadow hands them to each scan that starts)
        le.addScanResult(new ScanResult(device("00:00:00:00:00:01", "Heart"), ScanRecord.parseFromBytes(advertisement("Heart", 0x180D)), -51, 0));
        le.addScanResult(new ScanResult(device("00:00:00:00:00:02", "Thermo"), ScanRecord.parseFromBytes(advertisement("Thermo", 0x1809)), -70, 0));

        scanner.startLEScan(5500);
        // Both results arrive as soon as the scan starts, before any looper time passes.
        assertEquals(2, found.size());
        // The 16-bit 0x1809 from the record is reported in full base-UUID form.
        assertTrue(found.contains("Thermo -70 [00001809-0000-1000-8000-00805f9b34fb]"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5499));
        assertEquals(0, stopped);
        // No stop after 5499 ms, one after a further 1 ms, so the stop falls exactly at the 5500
        // ms period.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(1, stopped);
        assertTrue(le.getScanCallbacks().isEmpty());

        found.clear();
        // With the heart-rate filter, only the 0x180D device is reported. The manual stopLEScan
        // counts as the second stop and leaves no callback registered.
        scanner.startLEScanWithFilters(5500, new String[]{HEART_RATE});
        scanner.stopLEScan();
        assertEquals(2, stopped);
        assertTrue(le.getScanCallbacks().isEmpty());
        assertEquals("[Heart -51 [" + HEART_RATE + "]]", found.toString());
    }

    @Test
    public void kitKatScannerReadsTheUuidsOfTheScanRecord() {
        BLEKitKatScanner scanner = BLEKitKatScanner.getInstance(RuntimeEnvironment.getApplication());
        BLEKitKatScanner.setScanListner(this);
        scanner.startLEScanWithFilter(5500, new String[]{HEART_RATE});
        byte[] record = advertisement("Heart", 0x180D);
        // 18 extra bytes: a length byte and a type byte, plus the 16-byte UUID.
        byte[] withLong = new byte[record.length + 18];
        System.arraycopy(record, 0, withLong, 0, record.length);
        // complete 128-bit list: ee0c2080-8786-40ba-ab96-99b91ac981d8, little-endian
        withLong[record.length] = 17;
        // Type 0x07 is a complete 128-bit UUID list; the length of 17 covers the type byte and 16
        // UUID bytes.
        withLong[record.length + 1] = 0x07;
        byte[] uuid = {(byte) 0xd8, (byte) 0x81, (byte) 0xc9, 0x1a, (byte) 0xb9, (byte) 0x99, (byte) 0x96, (byte) 0xab,
                (byte) 0xba, 0x40, (byte) 0x86, (byte) 0x87, (byte) 0x80, 0x20, 0x0c, (byte) 0xee};
        System.arraycopy(uuid, 0, withLong, record.length + 2, 16);
        // The raw record is delivered straight to the one LE scan callback the scanner registered.
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(device("00:00:00:00:00:01", "Heart"), -40, withLong);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5500));
        assertEquals(1, stopped);
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        // Both UUIDs are read from the raw record in record order: the 16-bit one expanded to base
        // form, then the 128-bit one.
        assertEquals("[Heart -40 [" + HEART_RATE + ", ee0c2080-8786-40ba-ab96-99b91ac981d8]]", found.toString());
    }
}
