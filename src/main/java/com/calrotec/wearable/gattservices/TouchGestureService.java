/*
 * Wraps one GATT characteristic and reads a gesture code from its cached value on each call to
 * getGesture.
 */
package com.calrotec.wearable.gattservices;

import android.bluetooth.BluetoothGattCharacteristic;

public class TouchGestureService {
	
	private BluetoothGattCharacteristic mGattCharacteristic;
	
	public TouchGestureService(BluetoothGattCharacteristic mGattCharacteristic)
	{
		this.mGattCharacteristic = mGattCharacteristic;
	}

	/**
	 * Reads byte 0 unsigned, so codes run from 0 to 255.
	 */
	public Integer getGesture() {
		int gesture = mGattCharacteristic.getIntValue(
				BluetoothGattCharacteristic.FORMAT_UINT8, 0);
		return gesture;
	}
		
	int offset=0;
}
