/*
 * Listener for Bluetooth LE scans: reports each detected device with its RSSI and service UUIDs,
 * and reports when scanning stops.
 */
package com.calrotec.wearable.interfaces;

import android.bluetooth.BluetoothDevice;
import android.os.ParcelUuid;

import java.util.List;

public interface BLEDetector {
    void leDeviceDetected(BluetoothDevice device, int rssi, List<ParcelUuid> serviceUUIDs);
    public void leScanStopped();

}
