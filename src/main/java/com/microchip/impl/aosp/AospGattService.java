/*
 * Wraps a platform BluetoothGattService that may be null. Looking up an absent service therefore
 * still gives an object, and its queries answer with null or an empty list instead of failing.
 */
package com.microchip.impl.aosp;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.microchip.gatt.GattCharacteristic;
import com.microchip.gatt.GattService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** GattService over a BluetoothGattService, which may be null (service absent). */
public class AospGattService implements GattService {
	private final BluetoothGattService mService;

	AospGattService(BluetoothGattService service) {
		mService = service;
	}

	@Override
	public Object getImpl() {
		return mService;
	}

	@Override
	public GattCharacteristic getCharacteristic(UUID uuid) {
		BluetoothGattCharacteristic c = mService != null ? mService.getCharacteristic(uuid) : null;
		return c != null ? new AospGattCharacteristic(c) : null;
	}

	@Override
	public List<GattCharacteristic> getCharacteristics() {
		// A new list on each call, filled with fresh wrappers; it stays empty when the service is
		// absent.
		List<GattCharacteristic> list = new ArrayList<>();
		if (mService != null) {
			for (BluetoothGattCharacteristic c : mService.getCharacteristics()) {
				list.add(new AospGattCharacteristic(c));
			}
		}
		return list;
	}
}
