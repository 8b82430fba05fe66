/*
 * Holds the SSID, key and security code that an access point is to be provisioned with, and packs
 * them into a fixed 98-byte buffer in which each string comes after its length byte.
 */
package com.elvorix.microchip.wifiprovisioner;

import android.util.Log;

public class AccessPointProvData {

    private static final String TAG = AccessPointProvData.class.getSimpleName();

    private String mSsidString;
    private String mKeyString;
    private Integer mSecurity;  // One of the constants from AccessPointScanData

    AccessPointProvData(String ssidString, String keyString, Integer security) {
        Log.i(TAG, "dataset constructed...");
        mSsidString = ssidString;
        mKeyString = keyString;
        mSecurity = security;
    }

    public byte[] serialise() {
        // Layout: byte 0 is security, byte 1 is the SSID length, bytes 2–33 are the SSID, byte 34
        // is the key length and bytes 35 onward are the key. With the key capped at 63, that is 35
        // + 63 = 98 bytes. Bytes beyond each string stay zero.
        byte[] eData = new byte[98];
        byte[] ssidTmpData = mSsidString.getBytes();

        eData[0] = mSecurity.byteValue();
        eData[1] = (byte) Math.min((byte) ssidTmpData.length, 32);
        System.arraycopy(ssidTmpData, 0, eData, 2, eData[1]);
        eData[34] = (byte) Math.min(mKeyString.getBytes().length, 63);
        System.arraycopy(mKeyString.getBytes(), 0, eData, 2 + 1 + 32, eData[34]);

        // Only the size is logged; the buffer holds the network key
        Log.i(TAG, "Serialised: " + eData.length);
        return eData;
    }
}
