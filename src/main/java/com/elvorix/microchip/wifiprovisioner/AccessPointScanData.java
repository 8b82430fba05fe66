/*
 * Parses one scanned access point from a byte record into security code, RSSI and SSID, and
 * carries it between components as a Parcelable. Two static maps translate the security codes 1–4
 * to display names and back. Equality and hashing use only SSID and security, so a fresh reading
 * of the same access point with a new RSSI matches the existing entry.
 */
package com.elvorix.microchip.wifiprovisioner;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.HashMap;

public class AccessPointScanData implements Parcelable {
    private static final String TAG = "AccessPointScanData";

    // AP Object
    private String mSsid;
    private int mRssi;

    // Security constants and their string maps
    public static final int SECURITY_OPEN = 1;
    public static final int SECURITY_WPA = 2;
    public static final int SECURITY_WEP = 3;
    public static final int SECURITY_WPA_ENTERPRISE = 4;
    private static final HashMap<Integer, String> securityMap = new HashMap<>();
    static {
        securityMap.put(SECURITY_OPEN, "open");
        securityMap.put(SECURITY_WPA, "WPA");
        securityMap.put(SECURITY_WEP, "WEP");
        securityMap.put(SECURITY_WPA_ENTERPRISE, "WPA Enterprise");
    }
    private int mSecurity;

    /**
     * Inverse of securityMap; keep the two maps in step when adding a code. Lookups are
     * case-sensitive.
     */
    private static final HashMap<String, Integer> reverseSecMap = new HashMap<>();
    static {
        reverseSecMap.put("open", SECURITY_OPEN);
        reverseSecMap.put("WPA", SECURITY_WPA);
        reverseSecMap.put("WEP", SECURITY_WEP);
        reverseSecMap.put("WPA Enterprise", SECURITY_WPA_ENTERPRISE);
    }

    /**
     * Record layout: byte 0 is security, byte 1 is RSSI, byte 2 is the SSID length and the SSID
     * bytes follow. A record of 0 or 1 bytes sets nothing, which leaves mSsid null and both
     * numbers 0. A 2-byte record gets an empty SSID.
     */
    AccessPointScanData(byte[] scanData) {

        if(scanData.length > 1){
            int valueIndex = 0;
            mSecurity = scanData[valueIndex];
            // Read as a signed byte, so 0xC4 gives -60.
            mRssi = scanData[valueIndex + 1];
            valueIndex = 3;
            if (scanData.length >= valueIndex) {
                // The length byte is made unsigned (0xC8 gives 200) and clamped to the bytes
                // actually present. For example, a 7-byte record whose length byte is 10 yields
                // min(10, 7 - 3) = 4 SSID bytes.
                int ssidLength = Math.min(scanData[valueIndex - 1] & 0xFF,
                        scanData.length - valueIndex);
                byte[] ssidBytes = Arrays.copyOfRange(scanData, valueIndex,
                        valueIndex + ssidLength);
                mSsid = new String(ssidBytes);
            } else {
                mSsid = "";
            }
        }
    }

    @Override
    public String toString(){
        String aString = "";
        aString += "AP Object {" + mSsid + " Security: " + mSecurity + " Rssi:" + mRssi  + "}";
        return aString;
    }

    /**
     * The same access point read again (ProvisioningActivity's list keeps one row per AP): same
     * SSID and security, whatever its RSSI now.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AccessPointScanData)) return false;
        AccessPointScanData other = (AccessPointScanData) o;
        return mSecurity == other.mSecurity && java.util.Objects.equals(mSsid, other.mSsid);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so entries that differ only in RSSI
        // land in the same bucket.
        return java.util.Objects.hash(mSsid, mSecurity);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order (security, RSSI, SSID) must match the read order in the Parcel
        // constructor.
        out.writeInt(mSecurity);
        out.writeInt(mRssi);
        out.writeString(mSsid);
    }

    public static final Parcelable.Creator<AccessPointScanData> CREATOR = new Parcelable.Creator<AccessPointScanData>() {
        public com.elvorix.microchip.wifiprovisioner.AccessPointScanData createFromParcel(Parcel in) {
            return new AccessPointScanData(in);
        }

        public com.elvorix.microchip.wifiprovisioner.AccessPointScanData[] newArray(int size) {
            return new com.elvorix.microchip.wifiprovisioner.AccessPointScanData[size];
        }
    };

    public String getSsid() {
        return mSsid;
    }
    public int getRssi(){
        return mRssi;
    }
    public int getSecurity() {
        return mSecurity;
    }
    public String getSecurityString() {
        // Returns null for any code outside 1–4, including the 0 left by a too-short record.
        return securityMap.get(mSecurity);
    }
    /**
     * Returns null for a name not in the map.
     */
    public static Integer SecurityStringToInteger(String sec) { return reverseSecMap.get(sec); }

    public AccessPointScanData(Parcel in) {

        mSecurity = in.readInt();
        mRssi = in.readInt();
        mSsid = in.readString();
    }
}
