/*
 * Reads the first byte of a characteristic as an unsigned 8-bit number, logs it, and keeps it in
 * static state for getBatteryLevel, which returns 0 before any prase call.
 */
package com.calrotec.blecommunicator.com.calrotec.parsers;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

public class BatteryLevelParser {
	
	private static int batteryLevel;
	
	public static int getBatteryLevel()
	{
		return batteryLevel;
	}
	
	public static void prase(BluetoothGattCharacteristic characteristic)
	{		
		int type = BluetoothGattCharacteristic.FORMAT_UINT8;
        final int value = characteristic.getIntValue(type, 0);
         Log.d("TAG", "value "+value);                 
		batteryLevel = value;
	}
}
