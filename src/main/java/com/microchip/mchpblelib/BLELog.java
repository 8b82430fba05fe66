/*
 * Wraps android.util.Log at five levels. Each method passes the tag and message straight through,
 * but only while the compile-time LOG flag is true.
 */
package com.microchip.mchpblelib;

import android.util.Log;

class BLELog {

    /**
     * Setting this to false turns every logging method here into a no-op.
     */
    static final boolean LOG = true;
    static final boolean IS_CRASH_RPT = false;

    // Information
    static void i(String TAG, String pString){
        if (LOG) {
            Log.i(TAG, pString);
        }
    }

    // Errors
    static void e(String TAG, String pString){
        if (LOG) {
            Log.e(TAG, pString);
        }
    }

    // Debug Log
    static void d(String TAG, String pString){
        if (LOG) {
            Log.d(TAG, pString);
        }
    }

    // Verbose Logs
    static void v(String TAG, String pString){
        if (LOG) {
            Log.v(TAG, pString);
        }
    }

    // Warnings
    static void w(String TAG, String pString){
        if (LOG) {
            Log.w(TAG, pString);
        }
    }
}
