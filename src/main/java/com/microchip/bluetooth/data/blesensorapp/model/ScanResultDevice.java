package com.microchip.bluetooth.data.blesensorapp.model;

import android.bluetooth.BluetoothDevice;

/**
 * One sensor board of the scan list, as BleSensorManager reports it: the name it is keyed by, the
 * RSSI, the LED state (1 = on), the temperature in degrees Celsius and whether it advertises as a
 * multirole/multilink board (type 0x04).
 */
public class ScanResultDevice {

    private final BluetoothDevice device;
    private final String deviceName;
    private final int rssi;
    private final int lightStatus;
    private final double temperature;
    private final boolean multirole;

    public ScanResultDevice(BluetoothDevice device, String deviceName, int rssi, int lightStatus,
                            double temperature, boolean multirole) {
        this.device = device;
        this.deviceName = deviceName;
        this.rssi = rssi;
        this.lightStatus = lightStatus;
        this.temperature = temperature;
        this.multirole = multirole;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public int getRssi() {
        return rssi;
    }

    public int getLightStatus() {
        return lightStatus;
    }

    public double getTemperature() {
        return temperature;
    }

    public boolean isMultirole() {
        return multirole;
    }
}
