package com.calrotec.blecommunicator.com.calrotec.parsers;

import android.bluetooth.BluetoothGattCharacteristic;

import com.calrotec.blecommunicator.com.calrotec.Attributes.UUIDDatabase;

import java.util.Calendar;

/**
 * This class holds all api's related to Blood Pressure Measurement
 *
 */
public class BloodPressureParser
{  
	
	/**
	 * Bit field for selecting BloodPressureUnit Flag i.e Bit0
	 */
	public static final int BLOOD_PRESSURE_UNIT_FLAG = 0x01;
	
	/**
	 * Bit field for selecting Time Stamp Flag i.e Bit1
	 */
	public static final int TIME_STAMP_FLAG = 0x02;
	
	/**
	 * Bit field for selecting Pulse Rate Flag i.e Bit2
	 */
	public static final int PULSE_RATE_FLAG = 0x04;	
	
	/**
	 * Bit field for Bit0 field for BP feature
	 */	
	public static final int FIRST_BIT_MASK = 0x01;
	
	/**
	 * Bit field for Bit1 field for BP feature
	 */	
	public static final int SECOND_BIT_MASK = 0x02; 
	
	/**
	 * Bit field for Bit2 field for BP feature
	 */	
	public static final int THIRD_BIT_MASK = 0x04;
	
	/**
	 * Bit field for Bit3 field for BP feature
	 */	
	public static final int FOURTH_BIT_MASK = 0x08;
	
	/**
	 * Bit field for Bit4 field for BP feature
	 */	
	public static final int FIFTH_BIT_MASK = 0x10;
	
	/**
	 * Bit field for Bit5 field for BP feature
	 */	
	public static final int SIXTH_BIT_MASK = 0x20; 
	
	/**
	 * Blood pressure unit kPa or mmHg
	 */
	public static String mPressureUnit;
	
	/**
	 * Systolic Blood Pressure value 
	 */
	public static String mSysPressure;
	
	/**
	 * boolean flag to check whether current Blood Pressure reading is intermediate cuff pressure
	 */
	public static boolean mIsIntermediateCuff = true;

	/**
	 * Diastolic Blood Pressure value 
	 */
	public static String mDiaPressure;

	/**	
	 * Pulse Rate 
	 */
	public static Float mPulseRate;
	
	/**	 
	 * Body Movement Status - Flag 
	 */
	public static Boolean mBodyMovementStatus = false;

	/**	 
	 * Cuff Fit Status - Flag 
	 */
	public static Boolean mCuffFitStatus = false;

	/**	 
	 * Irregular Pulse Status - Flag 
	 */
	public static Boolean mIrregularPulseStatus = false;

	/**	
	 * Pulse Rate Status - Flag 
	 */
	public static Boolean mPulsRateStatus = false;

	/**	
	 * Measurement Position Status - Flag 
	 */
	public static Boolean mMeasurementPositionStatus = false;

	/**	 
	 * Multiple Bond Status - Flag 
	 */
	public static Boolean mMultipleBondStatus = false;

	/**
	 * To check which type of BloodPressure Measuremet i.e. Intermediate Cuff Pressure or normal
	 * @return boolean
	 */
	public static boolean ismIsIntermediateCuff() {
		// True until parse is first called.
		return mIsIntermediateCuff;
	}
	
	/**
	 * Parse BloodPressureMeasurement value to get Systolic and Diastolic value 
	 * @param characteristic
	 * Characteristic for which data is received upon notification
	 * @param isIntermediate to parse Intermediate Cuff Pressure
	 */
	public static void parse(BluetoothGattCharacteristic characteristic, boolean isIntermediate)
	{  
		   /**
		    * flags indicates presence absence of other fields like TimesStamp,PulserRate in the Characteristic	
		    */		
			final int flags = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);	
			// This flag comes from the caller, not from the characteristic UUID, so the caller
			// must pass the value that matches the characteristic.
			mIsIntermediateCuff = isIntermediate;
			
			//Systolic Blood pressure
		 	mSysPressure = String.format("%3.1f", (float) characteristic.getFloatValue(BluetoothGattCharacteristic.FORMAT_SFLOAT,1));			 	
			
		 	//Diastolic Blood pressure
			if (characteristic.getUuid().equals(UUIDDatabase.UUID_BLOOD_PRESSURE_MEASUREMENT)) {
				// Only the full measurement characteristic supplies a diastolic value at offset 3.
				// For any other UUID, mDiaPressure keeps the previous reading. "%3.1f" uses the
				// default locale, so the decimal separator may be a comma.
				float diastolic = characteristic.getFloatValue(BluetoothGattCharacteristic.FORMAT_SFLOAT,3); 	
				mDiaPressure = String.format("%3.1f", diastolic);
			}
							
			//Check the bit0 of flags value to know units of Blood Pressure			
			boolean unitFlag = (flags & BLOOD_PRESSURE_UNIT_FLAG) > 0;		

			// Bit 0 set means kPa and clear means mmHg. The unit applies to every pressure value
			// in this notification.
			if (unitFlag) // if unit bit is '1'
				mPressureUnit = "kPa";
			else
				mPressureUnit = "mmHg";
				
		
			// Time Stamp value
			int offset = 7;
			
			// check whether the Bit-1 is set
			boolean timeStampFlag = (flags & TIME_STAMP_FLAG) > 0;
			
			// Without a time stamp the optional fields start at offset 7: one flags byte plus
			// three 2-byte SFLOATs. The one at offset 5 is not read.
			if(timeStampFlag)
			{			
				Calendar ts = Calendar.getInstance();
				ts.set(Calendar.YEAR, characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16,7));
				ts.set(Calendar.MONTH, characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8,9) - 1);
				ts.set(Calendar.DATE, characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8,10));
				ts.set(Calendar.HOUR_OF_DAY,characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8,11));
				ts.set(Calendar.MINUTE, characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8,12));
				ts.set(Calendar.SECOND, characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8,13));											
				// The time stamp takes 7 bytes (a 2-byte year, then month, day, hour, minute and
				// second), so pulse rate moves from 7 to 7 + 7 = 14.
				offset = 14;
			}
			// check whether the Bit-2 is set
			boolean pulseRateFlag = (flags & PULSE_RATE_FLAG) > 0;			
			
			// If this bit is clear, the reading has no pulse rate.
			mPulseRate = pulseRateFlag ? characteristic.getFloatValue(BluetoothGattCharacteristic.FORMAT_SFLOAT,offset) : null;
	}
	
	/**
	 * Systolic Blood Pressure value
	 * @return String
	 */
	public static String getSystolicBloodPressure(){
		// Null until the first parse; after that, a value with one decimal place, e.g. "120.0".
		return mSysPressure;
	}
	
	/**
	 * Diastoic Blood Pressure value
	 * @return String
	 */
	public static String getDiastolicBloodPressure(){
		return mDiaPressure;
	}
	
	/**
	 * Pressure unit in kPa or mmHg
	 * @return - String
	 */
	public static String getBloodPressureUnit(){
		return mPressureUnit;
	}
	
	/**
	 * PulseRate value in bpm
	 * @return - Float
	 */
	public static Float getPulseRate(){
		return mPulseRate;
	}	
	
	/**
	 * To check Blood pressure feature Flags
	 * @param characteristic Blood Pressure Feature characteristic
	 */
	public static void parseBPFeature(BluetoothGattCharacteristic characteristic)
	{
			/**
		    * Blood Pressure Feature is a 16-bit field
		    */		
			final int bpFeatureData = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);						
			
			// Bit0: body movement flag
			boolean flag = (bpFeatureData & FIRST_BIT_MASK) > 0;
			// Each status flag takes its own bit of this feature value.
			mBodyMovementStatus = flag;

			// Bit1: cuff fit flag
			flag = (bpFeatureData & SECOND_BIT_MASK) > 0;
			mCuffFitStatus = flag;

			// Bit2: irregular pulse flag
			flag = (bpFeatureData & THIRD_BIT_MASK) > 0;
			mIrregularPulseStatus = flag;

			// Bit3: pulse rate range flag
			flag = (bpFeatureData & FOURTH_BIT_MASK) > 0;
			mPulsRateStatus = flag;

			// Bit4: measurement position flag
			flag = (bpFeatureData & FIFTH_BIT_MASK) > 0;
			mMeasurementPositionStatus = flag;

			// Bit5: multiple bond flag
			flag = (bpFeatureData & SIXTH_BIT_MASK) > 0;
			mMultipleBondStatus = flag;
	}

	/**
	 * Body movement flag of the BP feature
	 * @return true or false
	 */
	public static Boolean getBodyMovementStatus() {
		return mBodyMovementStatus;
	}

	/**
	 * Cuff fit flag of the BP feature
	 * @return true or false
	 */
	public static Boolean getCuffFitStatus() {
		return mCuffFitStatus;
	}

	/**
	 * Irregular pulse flag of the BP feature
	 * @return true or false
	 */
	public static Boolean getIrregularPulseStatus() {
		return mIrregularPulseStatus;
	}

	/**
	 * Pulse rate range flag of the BP feature
	 * @return true or false
	 */
	public static Boolean getPulsRateStatus() {
		return mPulsRateStatus;
	}

	/**
	 * Measurement position flag of the BP feature
	 * @return true or false
	 */
	public static Boolean getMeasurementPositionStatus() {
		return mMeasurementPositionStatus;
	}

	/**
	 * Multiple bond flag of the BP feature
	 * @return true or false
	 */
	public static Boolean getMultipleBondStatus() {
		return mMultipleBondStatus;
	}

}
