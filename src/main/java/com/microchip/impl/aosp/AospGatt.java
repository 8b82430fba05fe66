/*
 * Adapts a platform BluetoothGatt to the library's Gatt interface. Each call forwards to the
 * wrapped connection: wrapper arguments are unwrapped through getImpl, and platform services are
 * wrapped in AospGattService. The connection is attached after construction through setImpl. That
 * happens either when connectGatt gets it back or from the first platform callback, whichever
 * comes first.
 */
package com.microchip.impl.aosp;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.microchip.gatt.Gatt;
import com.microchip.gatt.GattCharacteristic;
import com.microchip.gatt.GattDescriptor;
import com.microchip.gatt.GattService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Gatt over a BluetoothGatt. */
public class AospGatt implements Gatt {
	private final BluetoothDevice mDevice;
	/**
	 * Null until setImpl runs. Every forwarding method below dereferences it, so none may be
	 * called before then.
	 */
	private BluetoothGatt mGatt;

	AospGatt(BluetoothDevice device) {
		mDevice = device;
	}

	void setImpl(BluetoothGatt gatt) {
		mGatt = gatt;
	}

	@Override
	public Object getImpl() {
		return mGatt;
	}

	@Override
	public BluetoothDevice getDevice() {
		return mDevice;
	}

	@Override
	public boolean connect() {
		return mGatt.connect();
	}

	@Override
	public void disconnect() {
		mGatt.disconnect();
	}

	@Override
	public void close() {
		mGatt.close();
	}

	@Override
	public boolean requestMtu(int mtu) {
		return mGatt.requestMtu(mtu);
	}

	@Override
	public boolean discoverServices() {
		return mGatt.discoverServices();
	}

	@Override
	public GattService getService(UUID uuid) {
		// Always returns a wrapper, even when the device lacks the service. Absence shows as
		// getImpl() returning null and getCharacteristic returning null.
		return new AospGattService(mGatt.getService(uuid));
	}

	@Override
	public List<GattService> getServices() {
		List<GattService> list = new ArrayList<>();
		for (BluetoothGattService s : mGatt.getServices()) {
			list.add(new AospGattService(s));
		}
		return list;
	}

	@Override
	public boolean readCharacteristic(GattCharacteristic characteristic) {
		// The cast requires a characteristic from the Aosp wrappers, whose getImpl is the platform
		// BluetoothGattCharacteristic. The same holds for the descriptor casts below.
		return mGatt.readCharacteristic((BluetoothGattCharacteristic) characteristic.getImpl());
	}

	@Override
	public boolean writeCharacteristic(GattCharacteristic characteristic) {
		return mGatt.writeCharacteristic((BluetoothGattCharacteristic) characteristic.getImpl());
	}

	@Override
	public boolean readDescriptor(GattDescriptor descriptor) {
		return mGatt.readDescriptor((BluetoothGattDescriptor) descriptor.getImpl());
	}

	@Override
	public boolean writeDescriptor(GattDescriptor descriptor) {
		return mGatt.writeDescriptor((BluetoothGattDescriptor) descriptor.getImpl());
	}

	@Override
	public boolean setCharacteristicNotification(GattCharacteristic characteristic, boolean enable) {
		return mGatt.setCharacteristicNotification((BluetoothGattCharacteristic) characteristic.getImpl(), enable);
	}
}
