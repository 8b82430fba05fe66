package com.microchip.mchpblelib;

@SuppressWarnings("unused")
public class OTADevice {
	private String mName;        //Device Name
    private String mAddress;     //Device Mac Address
	private int mProductType;    //Device Product Type
	private int mRssi;           //RSSI for device signal strength

    
	public OTADevice(String aName,String aAddr,int aProductType,int aRssi) {
		mName = aName;
		mProductType = aProductType;
		mRssi = aRssi;
		mAddress = aAddr;
	}
	
	public String GetAddress() { return mAddress; }

	public String GetDeviceName() { return mName; }
	
	public int GetProductType() { return mProductType; }
	
	public int GetRSSI() { return mRssi; }
	

}
