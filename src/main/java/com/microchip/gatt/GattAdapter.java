package com.microchip.gatt;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.util.List;

/**
 * The phone's Bluetooth LE radio: scanning, connecting and connection states.
 */
public interface GattAdapter {
	interface LeScanCallback {
		void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord);
	}

	/** Connects to the device; the returned Gatt reports its events to the listener. */
	Gatt connectGatt(Context context, boolean autoConnect, Gatt.Listener listener, BluetoothDevice device);

	boolean startLeScan(LeScanCallback callback);

	void stopLeScan(LeScanCallback callback);

	List<BluetoothDevice> getConnectedDevices();

	int getConnectionState(BluetoothDevice device);
}
