/*
 * Receives scan results, adapter status, scanning state and connection changes. ScanResults is
 * overloaded; the longer form adds LED state, temperature and a multirole flag.
 */
package com.microchip.mchpblelib;

import android.bluetooth.BluetoothDevice;

@SuppressWarnings("unused")
public interface DeviceScanCallbacks {

    void ScanResults(BluetoothDevice device, String name, int rssi);

    void ScanResults(BluetoothDevice device, String name, int rssi, int ledState, double temperature, boolean isMultirole);

    void BluetoothAdapterUpdate(String status);

    void ScanningStatus(boolean status);

    void DeviceConnectionUpdate(int status, int newState);

}
