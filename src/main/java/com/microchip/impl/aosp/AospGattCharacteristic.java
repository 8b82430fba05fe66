/*
 * Wraps a platform BluetoothGattCharacteristic for the library. Value, UUID and write type go
 * straight to the platform object, so every wrapper over the same characteristic sees the same
 * value.
 */
package com.microchip.impl.aosp;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.microchip.gatt.GattCharacteristic;
import com.microchip.gatt.GattDescriptor;

import java.util.UUID;

/** GattCharacteristic over a BluetoothGattCharacteristic; the value lives on the platform object. */
public class AospGattCharacteristic implements GattCharacteristic {
	private final BluetoothGattCharacteristic mChr;

	AospGattCharacteristic(BluetoothGattCharacteristic chr) {
		mChr = chr;
	}

	@Override
	public Object getImpl() {
		return mChr;
	}

	@Override
	public UUID getUuid() {
		return mChr.getUuid();
	}

	@Override
	public byte[] getValue() {
		return mChr.getValue();
	}

	@Override
	public boolean setValue(byte[] value) {
		return mChr.setValue(value);
	}

	@Override
	public void setWriteType(int writeType) {
		mChr.setWriteType(writeType);
	}

	@Override
	public GattDescriptor getDescriptor(UUID uuid) {
		BluetoothGattDescriptor d = mChr.getDescriptor(uuid);
		// A missing descriptor gives null rather than a wrapper over null.
		return d != null ? new AospGattDescriptor(d) : null;
	}
}
