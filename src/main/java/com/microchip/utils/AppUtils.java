package com.microchip.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;

import androidx.fragment.app.Fragment;

import com.calrotec.blecommunicator.com.calrotec.Utils.Utils;

/**
 * Screen and preference helpers of the app. The preferences live in the same file as the
 * connection library's, so values set on either side are read on the other.
 */
public class AppUtils {

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(Utils.PREFERENCE_FILE, Context.MODE_PRIVATE);
    }

    /**
     * True on large and extra-large screens.
     */
    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * The tag a fragment is added under: its class name.
     */
    public static String getTagName(Fragment fragment) {
        return fragment.getClass().getName();
    }

    public static boolean getBooleanSharedPreference(Context context, String key) {
        return preferences(context).getBoolean(key, false);
    }

    public static void setBooleanSharedPreference(Context context, String key, boolean value) {
        preferences(context).edit().putBoolean(key, value).apply();
    }

    public static int getIntSharedPreference(Context context, String key) {
        return preferences(context).getInt(key, 0);
    }

    public static void setIntSharedPreference(Context context, String key, int value) {
        preferences(context).edit().putInt(key, value).apply();
    }

    /**
     * Never null: a missing value reads as "".
     */
    public static String getStringSharedPreference(Context context, String key) {
        String value = preferences(context).getString(key, "");
        return value == null ? "" : value;
    }

    public static void setStringSharedPreference(Context context, String key, String value) {
        preferences(context).edit().putString(key, value).apply();
    }

    /**
     * Reads a switch of the settings screen (the default preferences).
     */
    public static boolean getDefaultSharedPreference(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, false);
    }
}
