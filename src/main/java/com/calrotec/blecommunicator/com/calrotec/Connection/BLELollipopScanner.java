package com.calrotec.blecommunicator.com.calrotec.Connection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import com.calrotec.wearable.interfaces.BLEDetector;

import java.util.ArrayList;
import java.util.List;

/**
 * BLE scan through BluetoothLeScanner (API 21 and above). Each result goes to the listener with
 * the device, its RSSI and the service UUIDs it advertises; leScanStopped follows when the scan
 * period ends or the scan is stopped.
 */
public class BLELollipopScanner {

    private static BLELollipopScanner mInstance;
    private static BLEDetector mScanListener;

    private final Context mContext;
    private final BluetoothAdapter mBluetoothAdapter;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mScanning = false;

    private final Runnable mStopRunnable = new Runnable() {
        @Override
        public void run() {
            stopLEScan();
        }
    };

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            List<ParcelUuid> uuids = result.getScanRecord() != null ? result.getScanRecord().getServiceUuids() : null;
            BLEDetector listener = mScanListener;
            if (listener != null) {
                listener.leDeviceDetected(result.getDevice(), result.getRssi(), uuids);
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) {
                onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    };

    private BLELollipopScanner(Context context) {
        mContext = context.getApplicationContext();
        mBluetoothAdapter = ((BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    public static BLELollipopScanner getInstance(Context context) {
        BLEConnection.init(context);
        if (mInstance == null || mInstance.mContext != context.getApplicationContext()) {
            mInstance = new BLELollipopScanner(context);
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
        startLEScanWithFilters(scanPeriod, null);
    }

    /**
     * Scans for devices that advertise any of the given service UUIDs (all devices when null).
     */
    public void startLEScanWithFilters(long scanPeriod, String[] serviceUuids) {
        if (!getBluetoothStatus()) {
            return;
        }
        BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();
        if (mScanning) {
            scanner.stopScan(mScanCallback);
        }
        mHandler.removeCallbacks(mStopRunnable);
        List<ScanFilter> filters = new ArrayList<>();
        if (serviceUuids != null) {
            for (String uuid : serviceUuids) {
                filters.add(new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(uuid)).build());
            }
        }
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        mScanning = true;
        scanner.startScan(filters, settings, mScanCallback);
        mHandler.postDelayed(mStopRunnable, scanPeriod);
    }

    public void stopLEScan() {
        mHandler.removeCallbacks(mStopRunnable);
        if (mScanning && getBluetoothStatus()) {
            mBluetoothAdapter.getBluetoothLeScanner().stopScan(mScanCallback);
        }
        mScanning = false;
        BLEDetector listener = mScanListener;
        if (listener != null) {
            listener.leScanStopped();
        }
    }
}
