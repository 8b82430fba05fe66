package com.calrotec.blecommunicator.com.calrotec.parsers;

import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;

import com.calrotec.blecommunicator.R;
import com.calrotec.blecommunicator.com.calrotec.Attributes.GattAttributes;
import com.calrotec.blecommunicator.com.calrotec.Utils.ReportAttributes;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * This class holds all API's to parse descriptors of their respective characteristics and services 
 */
public class DescriptorParser {
	
	/**
	 * Characteristic Presentation Format- Bit field for Bit0 KEY
	 */	
	public static final String FIRST_BIT_KEY_VALUE="FIRST BIT VALUE KEY";
	
	/**
	 * Characteristic Presentation Format- Bit field for Bit1 KEY
	 */	
	public static final String SECOND_BIT_KEY_VALUE="SECOND BIT VALUE KEY";	
	
	/**
	 * Notification and indication disabled
	 */	
	private static final int CASE_NOTIFY_DISABLED_IND_DISABLED=0;
	
	/**
	 * Notification enabled, indication disabled
	 */	
	private static final int CASE_NOTIFY_ENABLED_IND_DISABLED=1;
	
	/**
	 * Indication enabled, notification disabled
	 */	
	private static final int CASE_IND_ENABLED_NOTIFY_DISABLED=2;
	
	/**
	 * Indication and notification enabled
	 */	
	private static final int CASE_IND_ENABLED_NOTIFY_ENABLED=3;	
	
	/**
	 * Characteristic Descriptor Value="0x2902"
	 * @param bleDescriptor
	 */
	public static String getClientCharacteristicConfiguration (BluetoothGattDescriptor bleDescriptor,Context mcontex)
	{
		// Returns an empty string when the first byte is not 0 to 3. Bit 0 is notification and bit
		// 1 is indication. A null or empty value throws.
		String mStatus="";
		switch (bleDescriptor.getValue()[0])
		{
		
		case CASE_NOTIFY_DISABLED_IND_DISABLED:
			// Display both indication and notification disabled
			mStatus=mcontex.getResources().getString(R.string.descriptor_notification_disabled)
			+ "\n" 
			+ mcontex.getResources().getString(R.string.descriptor_indication_disabled);
			break;
		case CASE_NOTIFY_ENABLED_IND_DISABLED:
			// Display notification enabled and indication disabled
			mStatus=mcontex.getResources().getString(R.string.descriptor_notification_enabled)
			  + "\n" 
			  + mcontex.getResources().getString(R.string.descriptor_indication_disabled);
			break;
		case CASE_IND_ENABLED_NOTIFY_DISABLED:
			// Display indication enabled and notification disabled
			mStatus=mcontex.getResources().getString(R.string.descriptor_indication_enabled)
					+ "\n" 
					+ mcontex.getResources().getString(R.string.descriptor_notification_disabled);
			break;
		case CASE_IND_ENABLED_NOTIFY_ENABLED:
			// Display both indication and notification enabled
			mStatus=mcontex.getResources().getString(R.string.descriptor_indication_enabled) 
					+ "\n" 
					+ mcontex.getResources().getString(R.string.descriptor_notification_enabled);
			break;
		}
	return mStatus;	
	}
	
	/**
	 * Characteristic Descriptor Value="0x2900"
	 * @param bleDescriptor
	 */
	public static HashMap<String,String> getCharacteristicExtendedProperties (BluetoothGattDescriptor bleDescriptor,Context mcontex)
	{
		// The value must hold at least two bytes. Only bit 0 of byte 0 and bit 0 of byte 1 are
		// examined, and the results are stored under FIRST_BIT_KEY_VALUE and SECOND_BIT_KEY_VALUE.
		HashMap<String,String> map=new HashMap<String, String>();
		
		// First descriptor value is found
		byte value0=bleDescriptor.getValue()[0];
		//second descriptor value is found
		byte value1=bleDescriptor.getValue()[1];
		
		/** The Bit0 value of 0th index descriptor for CharacteristicExtended Properties*/
		String value0Bit0=((value0 & 0x01)!=0)?
			mcontex.getResources().getString(R.string.descriptor_reliablewrite_enabled):
			mcontex.getResources().getString(R.string.descriptor_reliablewrite_disabled);
		
		/** The Bit0 value of 1st index byte of descriptor for CharacteristicExtended Properties*/
		String value1Bit0=((value1 & 0x01) !=0 )?
			mcontex.getResources().getString(R.string.descriptor_writableauxillary_enabled):
			mcontex.getResources().getString(R.string.descriptor_writableauxillary_disabled);
		
		map.put(FIRST_BIT_KEY_VALUE, value0Bit0);
		map.put(SECOND_BIT_KEY_VALUE, value1Bit0);

		return map;
	}
	/**
	 * Characteristic Descriptor UUID:0x2901 Characteristic user Descriptor 
	 * @param bleDescriptor
	 */
	
	public static String getCharacteristicUserDescription (BluetoothGattDescriptor bleDescriptor)
	{
		String userDescription="";
		
		// All bytes are decoded as UTF-8. Malformed sequences become replacement characters
		// instead of throwing, and an empty value gives "".
		Charset charSet=Charset.forName("UTF-8");
		byte[] value=bleDescriptor.getValue();
		
		userDescription=new String(value,charSet);
		
		return userDescription;		
	}
	
	
	/**
	 * Characteristic Descriptor UUID:0x2903 Server Characteristic 
	 * @param bleDescriptor
	 */
	
	public static String getServerCharacteristicConfiguration (BluetoothGattDescriptor bleDescriptor,Context mContex)
	{
		// Only bit 0 of the first byte, broadcast, is examined. Any other bits are ignored.
		String serverConfiguration="";
		
		// Server Characteristic Configuration descriptor value
		byte value0=bleDescriptor.getValue()[0];
		/** Bit0 value of server Characteristic configuration descriptor*/
		serverConfiguration=((value0 & 0x01) != 0)?
				mContex.getResources().getString(R.string.descriptor_broadcast_enabled):
				mContex.getResources().getString(R.string.descriptor_broadcast_disabled);
				
		return serverConfiguration;	
	}
	
	
	/**
	 * Report Reference (0X2908) Characteristic descriptor
	 * @param bleDescriptor
	 */
	public static ArrayList<String> getReportReference (BluetoothGattDescriptor bleDescriptor)
	{
		// create array of size 2
		ArrayList<String> list=new ArrayList<String>(2);
		
		//get the descriptor bytes
		byte bref[] = bleDescriptor.getValue();
		
		String value0="";
		String value1="";

		// bref[0]+"" gives the signed byte in decimal, so bytes 0x80 and above are looked up as
		// negative strings such as "-128". A null value, or any length other than 1 or 2, yields
		// an empty list.
		if((bref != null) && (bref.length == 2))
		{	
			// Resolve first byte
			value0=ReportAttributes.lookupReportReferenceID(bref[0]+"");
			//Resolve Second byte
			value1=ReportAttributes.lookupReportReferenceType(bref[1]+"");
			list.add(value0);
			list.add(value1);
		}
		else if((bref!= null) && (bref.length == 1))
		{
			value0=ReportAttributes.lookupReportReferenceID(bref[0]+"");
			// The one-byte form carries no type, so ReportAttributes.REPORT_TYPE is used instead.
			value1=ReportAttributes.REPORT_TYPE;
			list.add(value0);
			list.add(value1);
		}
		
		return list;
	}
		
	/**
	 * The value needs at least six bytes, and reading stops at byte 5.
	 */
	public static String getCharacteristicPresentationFormat (BluetoothGattDescriptor bleDescriptor,Context mContext)
	{
		String presentationFormat="";		
		String unit="";
		String exponent="";
		String namespace="";
		String description="";
		String format;
		String value0;
	 
		//get Format value
		value0 =	String.valueOf(bleDescriptor.getValue()[0]);
		format = GattAttributes.lookCharacteristicPresentationFormat(value0);
			
		//get exponent value
		value0	 =	String.valueOf(bleDescriptor.getValue()[1]);
		// The exponent is shown as the signed byte in decimal, e.g. 0xFE becomes -2.
		exponent =  value0;
			
		
		// The unit is little-endian. The low byte is masked so it does not sign-extend, so bytes
		// 0x27 0x01 give 0x0127 = 295.
		int lowbyte  =  bleDescriptor.getValue()[2] & 0xFF;
		int highbyte =  bleDescriptor.getValue()[3];
		unit        =  String.valueOf(lowbyte | ( highbyte << 8));
		
		//get namespace 
		value0 =	String.valueOf(bleDescriptor.getValue()[4]);
		namespace =(value0.equalsIgnoreCase("1"))?
						mContext.getResources().getString(R.string.descriptor_bluetoothSIGAssignedNo):
						mContext.getResources().getString(R.string.descriptor_reservedforFutureUse);
	 
		//Store description;
		value0      =  String.valueOf(bleDescriptor.getValue()[5]);
		// Only byte 5 is shown, as a signed decimal.
		description= value0;

		presentationFormat=mContext.getResources().getString(R.string.descriptor_format)+format+"\n"+
					   mContext.getResources().getString(R.string.exponent)+exponent+"\n"+
					   mContext.getResources().getString(R.string.unit)+unit+ "\n"+
					   mContext.getResources().getString(R.string.namespace)+namespace+"\n"+
					   mContext.getResources().getString(R.string.description)+description;					   				
		return presentationFormat;		
	}
	
	/**
	 * Characteristic Descriptor UUID:0x2906 Valid Range
	 * @param bleDescriptor
	 */
	
	public static String getValidRange (BluetoothGattDescriptor bleDescriptor,Context mContext)
	{
		String validrange="";
		
		/**The lower inclusive value of the valid range.*/		
		String lower_inclusive0 =String.format("%02x", bleDescriptor.getValue()[0]).toUpperCase();
		String lower_inclusive1 =String.format("%02x", bleDescriptor.getValue()[1]).toUpperCase();
				
		/**the upper inclusive value of the valid range.*/
		String upper_inclusive2  = String.format("%02x", bleDescriptor.getValue()[2]).toUpperCase();
		String upper_inclusive3  = String.format("%02x", bleDescriptor.getValue()[3]).toUpperCase();
		
			
		// Each byte prints as two uppercase hex digits, high byte first, so 0x10 0x00 0xFF 0x00
		// shows a lower value of 0x0010 and an upper value of 0x00FF. With %02x a negative byte
		// still prints unsigned. The value needs at least four bytes.
		validrange=   mContext.getResources().getString(R.string.lower_inclusive_value)+": "+"0x"+
						lower_inclusive1 +lower_inclusive0	 +"\n"+
					  mContext.getResources().getString(R.string.upper_inclusive_value)+": "+"0x" +
					  upper_inclusive3+upper_inclusive2;
			 		
		return validrange;		
	}
}
