/*
 * Wraps one GATT characteristic and reads its cached value as a battery figure.
 */
package com.calrotec.wearable.gattservices;

import android.bluetooth.BluetoothGattCharacteristic;

public class BatteryService {

		private BluetoothGattCharacteristic mGattCharacteristic;

		public BatteryService(BluetoothGattCharacteristic mGattCharacteristic) {
			this.mGattCharacteristic = mGattCharacteristic;
		}

		/**
		 * Reads byte 0 unsigned, so 0xFF gives 255 rather than -1.
		 */
		public int parseBatteryValue() {
			return mGattCharacteristic.getIntValue(
					BluetoothGattCharacteristic.FORMAT_UINT8, 0);
		}
	}
