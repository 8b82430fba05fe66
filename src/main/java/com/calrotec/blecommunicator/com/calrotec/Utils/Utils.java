package com.calrotec.blecommunicator.com.calrotec.Utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.ByteBuffer;

/**
 * Preferences and byte helpers. The preferences file is the one the app's AppUtils uses too.
 */
public class Utils {

    public static final String PREFERENCE_FILE = "BLE_PREFERENCES";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
    }

    public static boolean getBooleanSharedPreference(Context context, String key) {
        return preferences(context).getBoolean(key, false);
    }

    public static void setBooleanSharedPreference(Context context, String key, boolean value) {
        preferences(context).edit().putBoolean(key, value).apply();
    }

    /**
     * "30" gives {0x30}; the string needs an even number of hex digits.
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * The four bytes of the int, most significant first.
     */
    public static byte[] bytesFromInt(int value) {
        return ByteBuffer.allocate(4).putInt(value).array();
    }
}
