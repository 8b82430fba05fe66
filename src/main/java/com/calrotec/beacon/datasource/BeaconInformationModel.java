package com.calrotec.beacon.datasource;

/**
 * One saved beacon as stored by BeaconListDbHandler. Major and minor are kept as the text the user
 * typed; mType is 0 for iBeacon and 2 for AltBeacon.
 */
public class BeaconInformationModel {
    public int mBeaconId;
    public String mName;
    public String mUuid;
    public String mMajor;
    public String mMinor;
    public String mUrl;
    public int mType;
    public boolean mDefault;
}
