/*
 * Wraps a platform BluetoothGattDescriptor, forwarding value access and mapping the library's two
 * constant ids to the platform's notification constant arrays.
 */
package com.microchip.impl.aosp;

import android.bluetooth.BluetoothGattDescriptor;

import com.microchip.gatt.GattCharacteristic;
import com.microchip.gatt.GattDescriptor;

/** GattDescriptor over a BluetoothGattDescriptor. */
public class AospGattDescriptor implements GattDescriptor {
	private final BluetoothGattDescriptor mDesc;

	/**
	 * getImpl returns this same platform object, which AospGatt casts back for descriptor reads
	 * and writes.
	 */
	AospGattDescriptor(BluetoothGattDescriptor desc) {
		mDesc = desc;
	}

	@Override
	public Object getImpl() {
		return mDesc;
	}

	@Override
	public GattCharacteristic getCharacteristic() {
		// Each call builds a new wrapper around the owning platform characteristic.
		return new AospGattCharacteristic(mDesc.getCharacteristic());
	}

	@Override
	public byte[] getConstantBytes(int id) {
		switch (id) {
			case ENABLE_NOTIFICATION_VALUE:
				return BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
			case DISABLE_NOTIFICATION_VALUE:
				return BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
			default:
				// Any id other than the two above yields null.
				return null;
		}
	}

	@Override
	public byte[] getValue() {
		return mDesc.getValue();
	}

	@Override
	public boolean setValue(byte[] value) {
		return mDesc.setValue(value);
	}
}
