package com.microchip.mchpblelib;

import android.bluetooth.BluetoothDevice;

@SuppressWarnings("unused")
public interface DeviceScanCallbacks {

    void ScanResults(BluetoothDevice results, String serviceData, int rssi);

    /**
     * This second overload also carries state and temperature. Implementers must supply both
     * methods.
     */
    void ScanResults(BluetoothDevice result, String serviceData, int rssi, int state, double temperature, boolean extTemperature);

    void BluetoothAdapterUpdate(String status);

    void ScanningStatus(boolean status);

    void DeviceConnectionUpdate(int status, int newState);

}
