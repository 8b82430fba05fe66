package com.calrotec.blecommunicator.com.calrotec.parsers;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * This class helps to parse data received from the characteristic of health thermometer service
 *
 */
public class HTMParser {

	private static final String TAG = "HTMParser";
	
	private static float mTemperatureValue;	
	private static String mTemperatureUnit;
	private static String mTemperatureType; 
	
	/**
	 * Bit field for Units of Characteristic value(Celsius/Fahrenheit)
	 */
	private static final byte TEMPERATURE_UNIT_FLAG = 0x1;
	
	/**
	 * Bit field for Time stamp in Characteristic
	 */
	private static final byte TIMESTAMP_FLAG = 0x2;
	
	/**
	 * Bit field for Temperature type(Location on the body)
	 */
	private static final byte TEMPERATURE_TYPE_FLAG = 0x4;
	
	
	/**
	 * Parse the data in order to read the temperature value 
	 * @param characteristic
	 */
	public static void parse(BluetoothGattCharacteristic characteristic)
	{
		int offset = 0;
		
		int flags = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offset);
		
		boolean isFahrenheit =  (flags & TEMPERATURE_UNIT_FLAG) > 0; 
		
		boolean isTimeStampPresent =  (flags & TIMESTAMP_FLAG) > 0 ; 
		
		boolean isTemperatureTypePresent = (flags & TEMPERATURE_TYPE_FLAG) > 0;
		
		offset += 1;
		
		// The temperature is a 4-byte IEEE-11073 FLOAT that follows the flags byte directly.
		mTemperatureValue = characteristic.getFloatValue(BluetoothGattCharacteristic.FORMAT_FLOAT, offset);
		
		offset += 4;
		
		if(isTimeStampPresent){
			// The 7-byte time stamp is only skipped, so the type byte sits at offset 5 or 12.
			offset += 7;
		}
		
		if(isTemperatureTypePresent){
			// If this bit is clear, mTemperatureType keeps its earlier value, which is null before
			// any.
			mTemperatureType = TemperatureTypeParser.parse(characteristic, offset);
			offset++;
		}
		if(isFahrenheit){
			mTemperatureUnit = "\u00b0F";
		}
		else{
			mTemperatureUnit = "\u00b0C";
		}
	}

	// Temperature Value
	public static float getTemperature(){
		return mTemperatureValue;                                    
	}
	
	//Temperature Unit
	public static String getTemperatureUnit(){
		return mTemperatureUnit;
	}
	
	//Temperature Type
	public static String getTemperatureType(){
		return mTemperatureType;
	}	
}
