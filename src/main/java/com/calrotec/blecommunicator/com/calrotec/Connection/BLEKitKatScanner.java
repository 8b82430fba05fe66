/*
 * Scans for BLE devices with the pre-API 21 callback scan, hands each hit to the shared listener
 * together with the service UUIDs parsed from the raw advertising bytes, and ends the scan after a
 * set period. A start first stops any running scan and cancels the pending timed stop, so repeated
 * starts restart the period instead of stacking timers. Both the timed stop and a direct
 * stopLEScan clear the scanning flag and report leScanStopped to the listener.
 */
package com.calrotec.blecommunicator.com.calrotec.Connection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import com.calrotec.wearable.interfaces.BLEDetector;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * BLE scan through BluetoothAdapter.startLeScan (before API 21). Same results as
 * BLELollipopScanner; the advertised service UUIDs are read from the raw scan record.
 */
public class BLEKitKatScanner {

    /**
     * Cached instance, rebuilt by getInstance whenever the application context differs from the
     * one it was built with.
     */
    private static BLEKitKatScanner mInstance;
    /**
     * Static, so one listener serves every instance; it is read into a local before use so the
     * null check and the call see the same object.
     */
    private static BLEDetector mScanListener;

    private final Context mContext;
    private final BluetoothAdapter mBluetoothAdapter;
    /**
     * Bound to the main looper, so the timed stop always runs on the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * True between a start and the next stop; it decides whether a restart or stop must call
     * stopLeScan first.
     */
    private boolean mScanning = false;

    private final Runnable mStopRunnable = new Runnable() {
        @Override
        public void run() {
            stopLEScan();
        }
    };

    /**
     * The same callback object is passed to startLeScan and stopLeScan, since the adapter
     * identifies the scan to stop by this instance.
     */
    private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            BLEDetector listener = mScanListener;
            if (listener != null) {
                listener.leDeviceDetected(device, rssi, parseServiceUuids(scanRecord));
            }
        }
    };

    private BLEKitKatScanner(Context context) {
        mContext = context.getApplicationContext();
        // Bluetooth services reach BluetoothAdapter through BluetoothManager; getAdapter can
        // return null on hardware without Bluetooth, which getBluetoothStatus checks.
        mBluetoothAdapter = ((BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    public static BLEKitKatScanner getInstance(Context context) {
        // The context goes to BLEConnection.init on every call, including calls that return the
        // cached instance.
        BLEConnection.init(context);
        // Contexts are compared by reference.
        if (mInstance == null || mInstance.mContext != context.getApplicationContext()) {
            mInstance = new BLEKitKatScanner(context);
        }
        return mInstance;
    }

    public static void setScanListner(BLEDetector listener) {
        mScanListener = listener;
    }

    public boolean getBluetoothStatus() {
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
    }

    public boolean checkBLESupport() {
        return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public void startLEScan(long scanPeriod) {
        startLEScanWithFilter(scanPeriod, null);
    }

    /**
     * Scans for devices that advertise the given service UUIDs (all devices when null).
     */
    public void startLEScanWithFilter(long scanPeriod, String[] serviceUuids) {
        // With no adapter or Bluetooth off nothing starts, no stop is scheduled and the listener
        // hears nothing.
        if (!getBluetoothStatus()) {
            return;
        }
        if (mScanning) {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
        // Removing the earlier timed stop keeps it from ending this new scan early.
        mHandler.removeCallbacks(mStopRunnable);
        mScanning = true;
        if (serviceUuids != null) {
            UUID[] uuids = new UUID[serviceUuids.length];
            for (int i = 0; i < serviceUuids.length; i++) {
                // Each string must be in UUID form; UUID.fromString throws
                // IllegalArgumentException otherwise.
                uuids[i] = UUID.fromString(serviceUuids[i]);
            }
            // With this overload the adapter reports only devices that advertise all of the given
            // UUIDs.
            mBluetoothAdapter.startLeScan(uuids, mLeScanCallback);
        } else {
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        }
        // scanPeriod is in milliseconds.
        mHandler.postDelayed(mStopRunnable, scanPeriod);
    }

    public void stopLEScan() {
        // Cancelling here stops a manual stop from being followed by a second, timed
        // leScanStopped.
        mHandler.removeCallbacks(mStopRunnable);
        if (mScanning && getBluetoothStatus()) {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
        mScanning = false;
        BLEDetector listener = mScanListener;
        if (listener != null) {
            // The listener is told even when no scan was running.
            listener.leScanStopped();
        }
    }

    /**
     * Service UUIDs of the advertising data structures (length, type, data): types 0x02/0x03
     * hold 16-bit, 0x04/0x05 32-bit and 0x06/0x07 128-bit UUIDs, little-endian.
     */
    private static List<ParcelUuid> parseServiceUuids(byte[] scanRecord) {
        // Walks the structures (one length byte, then type plus data): for bytes 03 03 0F 18,
        // length 3 and type 3 give size 2, end = min(0+1+3, len) = 4, one UUID is read from bytes
        // 2..3 and index moves to 4.
        List<ParcelUuid> uuids = new ArrayList<>();
        int index = 0;
        // Stopping one short of the end guarantees the type byte at index + 1 exists.
        while (scanRecord != null && index < scanRecord.length - 1) {
            int length = scanRecord[index] & 0xFF;
            // A zero length marks the padding after the last structure.
            if (length == 0) {
                break;
            }
            int type = scanRecord[index + 1] & 0xFF;
            int size = 0;
            // Any other type leaves size 0, so the inner loop skips it and only index advances.
            if (type == 0x02 || type == 0x03) size = 2;
            else if (type == 0x04 || type == 0x05) size = 4;
            else if (type == 0x06 || type == 0x07) size = 16;
            // Clamping to the array length keeps a truncated record from being read past its end.
            int end = Math.min(index + 1 + length, scanRecord.length);
            // Only whole UUIDs are read; trailing bytes shorter than one UUID are skipped.
            for (int pos = index + 2; size > 0 && pos + size <= end; pos += size) {
                StringBuilder hex = new StringBuilder();
                // Bytes are read back to front because UUIDs are stored little-endian, so 0F 18
                // becomes "180f".
                for (int i = pos + size - 1; i >= pos; i--) {
                    hex.append(String.format(Locale.US, "%02x", scanRecord[i]));
                }
                // 128-bit values are split 8-4-4-4-12; shorter ones are zero-padded to eight
                // digits and joined to the Bluetooth base UUID, so "180f" gives
                // 0000180f-0000-1000-8000-00805f9b34fb.
                String uuid = size == 16
                        ? hex.substring(0, 8) + "-" + hex.substring(8, 12) + "-" + hex.substring(12, 16) + "-" + hex.substring(16, 20) + "-" + hex.substring(20)
                        : String.format(Locale.US, "%8s", hex).replace(' ', '0') + "-0000-1000-8000-00805f9b34fb";
                uuids.add(ParcelUuid.fromString(uuid));
            }
            index += length + 1;
        }
        return uuids;
    }
}
