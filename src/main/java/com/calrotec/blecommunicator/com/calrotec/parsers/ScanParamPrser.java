package com.calrotec.blecommunicator.com.calrotec.parsers;

import android.bluetooth.BluetoothGattCharacteristic;

public class ScanParamPrser {

	/**
	 * Returns 0 for any characteristic, without reading the argument.
	 */
	public static int getvalue(BluetoothGattCharacteristic charactesitic)
	{
		int val=0;
		return val;
	}
}
