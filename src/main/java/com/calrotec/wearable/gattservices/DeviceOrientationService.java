/*
 * Decodes one wrapped GATT characteristic's cached value, with each getter reading its own offset
 * on every call: four signed 16-bit values and two unsigned bytes.
 */
package com.calrotec.wearable.gattservices;

import android.bluetooth.BluetoothGattCharacteristic;

public class DeviceOrientationService {
	
	private BluetoothGattCharacteristic mGattCharacteristic;
	
	public DeviceOrientationService(BluetoothGattCharacteristic mGattCharacteristic)
	{
		this.mGattCharacteristic = mGattCharacteristic;
	}

	/**
	 * Reads bytes 0 and 1 as a little-endian signed 16-bit value, so 0x10 0xFF gives -240. Y, Z
	 * and W read offsets 2, 4 and 6, so the value needs 8 bytes.
	 */
	public double getXPos(){
		
		double x = mGattCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, 0);
		return x;
	}
	
	public double getYPos(){
		
		double y = mGattCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, 2);
		return y;
	}
	
	public double getZPos(){
		
		double z = mGattCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, 4);
		return z;
	}
	
	public double getWPos(){
		
		double w = mGattCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, 6);
		return w;
	}
	
	/**
	 * Reads byte 0 unsigned. getDropValue reads the same byte, and it is also the low byte of
	 * getXPos.
	 */
	public Integer getStepCount()
	{
		int steps = mGattCharacteristic.getIntValue(
				BluetoothGattCharacteristic.FORMAT_UINT8, 0);
		return steps;
	}
	
	public Integer getDropValue()
	{
		int drops = mGattCharacteristic.getIntValue(
				BluetoothGattCharacteristic.FORMAT_UINT8, 0);
		return drops;
	}
	
	int offset=0;
}
