package com.calrotec.blecommunicator.com.calrotec.parsers;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Parses the Temperature Type byte (the location of the measurement on the body).
 */
public class TemperatureTypeParser {

	/**
	 * @param characteristic characteristic holding the type byte
	 * @param offset         position of the type byte
	 * @return the location, "Reserved" for values without one
	 */
	public static String parse(BluetoothGattCharacteristic characteristic, int offset) {
		int type = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offset);
		switch (type) {
			case 1:
				return "Armpit";
			case 2:
				return "Body (general)";
			case 3:
				return "Ear (usually ear lobe)";
			case 4:
				return "Finger";
			case 5:
				return "Gastro-intestinal Tract";
			case 6:
				return "Mouth";
			case 7:
				return "Rectum";
			case 8:
				return "Toe";
			case 9:
				return "Tympanum (ear drum)";
			default:
				return "Reserved";
		}
	}
}
