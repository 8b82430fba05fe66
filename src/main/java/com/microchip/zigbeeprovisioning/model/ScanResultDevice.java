package com.microchip.zigbeeprovisioning.model;

import android.bluetooth.BluetoothDevice;

/**
 * One device of the Zigbee scan list: the device, the name it advertises and its last RSSI. A
 * device seen again keeps its row and gets the new name and RSSI.
 */
public class ScanResultDevice {

    private final BluetoothDevice device;
    private String deviceName;
    private int rssi;

    public ScanResultDevice(BluetoothDevice device, String deviceName, int rssi) {
        this.device = device;
        this.deviceName = deviceName;
        this.rssi = rssi;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }
}
