/*
 * Decodes a characteristic's bytes as UTF-8 text and keeps the latest result for getMessage, which
 * returns "" before the first parse.
 */
package com.calrotec.blecommunicator.com.calrotec.parsers;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import java.io.IOException;

/**
 * Parser to parse serial port data.
 */
public class SerialPortParser {
	
	static String receivedMessage="";
	private static String parse;

	public static String getMessage()
{
		return receivedMessage;
}
public static void parse(BluetoothGattCharacteristic characteristic)
{
 receivedMessage = getParse(characteristic.getValue());
	
}

public static String getParse(byte[] mValue){

	// Stays empty if decoding throws. A null array still fails at mValue.length.
	String data="";
	try {
		Log.e("mValue length", mValue.length+"");
		 data=new String(mValue,"UTF-8");
		 
	} catch (IOException e) {
		 
	}
	
	return data;
	
}
}
