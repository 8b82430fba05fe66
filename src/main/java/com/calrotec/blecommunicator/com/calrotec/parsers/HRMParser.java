package com.calrotec.blecommunicator.com.calrotec.parsers;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.ArrayList;

/**
 * This class holds all the api's which are used to parse HeartRateMeasurement characteristic 
 *
 */
public class HRMParser {
	
	/**
	 * Bit field for Bit0 field for Heart Rate feature
	 */	
	private static final int FIRST_BITMASK = 0x01;
	
	/**
	 * Bit field for Bit3 field for Heart Rate feature
	 */	
	private static final int FOURTH_BITMASK = 0x08;
	
	/**
	 * Bit field for Bit4 field for Heart Rate feature
	 */	
	private static final int FIFTH_BITMASK = 0x10;
	
	/**
	 * Both fields hold the last parsed values, and mEEVal stays null until a reading carries
	 * energy expended.
	 */
	public static int mHeartRate;
	public static Integer mEEVal;
	
	/**
	 * Parse HR- Heart Rate Measurement
	 * @param characteristic- BluetoothGattCharacteristic
	 */
	public static void parse(BluetoothGattCharacteristic characteristic)
	{
		// Flags bit 0 chooses a 16-bit heart rate over an 8-bit one. In both cases it starts at
		// offset 1.
		boolean isUint16=isHeartRateInUINT16(characteristic.getValue()[0]);		
		mHeartRate= characteristic.getIntValue(isUint16?BluetoothGattCharacteristic.FORMAT_UINT16 : BluetoothGattCharacteristic.FORMAT_UINT8, 1);	
		if(isEEpresent(characteristic.getValue()[0]))
		{
			// Energy expended follows the heart rate, at 1 + 2 = 3 or 1 + 1 = 2. If its bit is
			// clear, mEEVal keeps its old value until resetEnergyExpended clears it.
			mEEVal=isUint16?
					characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 3) : 
						characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 2) ;
		}
	}
	
	/**
	 * Heart Rate value received 
	 * @return -int    
	 */
	public static int getHeartRate(){
		return mHeartRate;
	}	
	/**
	 * Energy Expended value 
	 * @return -Integer
	 */
	public static Integer getEnergyExpended(){
		return mEEVal;
	}
	
	/**
	 * reset Energy Expended value 
	 */
	public static void resetEnergyExpended(){
		mEEVal=null;
	}
	
	/**
	 * RR interval value 
	 * @param characteristic
	 * @return Arraylist-RR interval value 
	 */
	public static ArrayList<Integer> getRRInterval(BluetoothGattCharacteristic characteristic){
			
		ArrayList<Integer> interval = new ArrayList<Integer>();
		int index  = 0;
		int length = characteristic.getValue().length;
		
		// RR intervals start after the flags byte, the heart rate and the optional energy expended
		// field: 1 + (1 or 2) + (0 or 2), which gives 2, 3, 4 or 5. They are read as 16-bit values
		// up to the end. Without the RR bit the list is empty.
		if(isEEpresent(characteristic.getValue()[0])){
			if(isHeartRateInUINT16(characteristic.getValue()[0])) {
				if(isRRintpresent(characteristic.getValue()[0])){
					index = 5;					
					while(index < length) {
						interval.add(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, index));
						index += 2;
					}
				}	
			} 
			else {
				if(isRRintpresent(characteristic.getValue()[0])){
					index = 4;					
					while(index < length) {
						interval.add(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, index));
						index += 2;
					}
				}
			}
		}
		else { 
			if(isHeartRateInUINT16(characteristic.getValue()[0])) {
				if(isRRintpresent(characteristic.getValue()[0])){
					index = 3;					
					while(index < length) { 
						interval.add(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, index));
						index += 2;
					}
				}
			}
			else {
				if(isRRintpresent(characteristic.getValue()[0])){
					index = 2;					
					while(index < length) { 
						interval.add(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, index));
						index += 2;
					}
				}
			}
		}	
		return interval;
		
	}
	
	/**
	 * Body Sensor location info
	 * @param characteristic
	 * @return String
	 */
	public static String getBodySensorLocation(BluetoothGattCharacteristic characteristic){
		
		String sensorLocation;
		
		// Only 1 to 6 have names, and 0 or any other value gives "Other".
		switch(characteristic.getValue()[0]) {
		case 1:		
			sensorLocation = "Chest";
			break;
		case 2:	
			sensorLocation = "Wrist";
			break;
		case 3:	
			sensorLocation = "Finger";
			break;
		case 4:	
			sensorLocation = "Hand";
			break;
		case 5:	
			sensorLocation = "Ear Lobe";
			break;
		case 6:	
			sensorLocation = "Foot";
			break;
		default:
			sensorLocation = "Other";
		}
		return sensorLocation;
	}
	private static boolean isEEpresent(byte val) {		
		return (val & FOURTH_BITMASK)!=0;		
	}
	
	private static boolean isHeartRateInUINT16(byte flagbyte){
		return (flagbyte & FIRST_BITMASK)!=0;		
	}
	
	private static boolean isRRintpresent(byte flagbyte){
		return (flagbyte & FIFTH_BITMASK)!=0;
	}
}
