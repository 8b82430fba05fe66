/*
 * Wraps one GATT characteristic and reads its cached value as a drop count.
 */
package com.calrotec.wearable.gattservices;

import android.bluetooth.BluetoothGattCharacteristic;

public class DropService {
	private BluetoothGattCharacteristic mGattCharacteristic;
	
	public DropService(BluetoothGattCharacteristic mGattCharacteristic)
	{
		this.mGattCharacteristic = mGattCharacteristic;
	}
	
	/**
	 * Reads byte 0 unsigned, giving 0 to 255.
	 */
	public int parseDropValue()
	{
		int drops = mGattCharacteristic.getIntValue(
				BluetoothGattCharacteristic.FORMAT_UINT8, 0);
		return drops;
	}	
}
