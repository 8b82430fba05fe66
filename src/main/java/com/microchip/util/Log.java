package com.microchip.util;

/**
 * android.util.Log under the app's tag, with one switch for all logging (like mchpblelib.BLELog).
 */
public class Log {
	public static final String TAG = "BleUart";

	/** When false, every method below skips the android.util.Log call. */
	public static final boolean LOG = true;

	public static void d(String msg) {
		d(TAG, msg);
	}

	public static void d(String tag, String msg) {
		if (LOG) android.util.Log.d(tag, msg);
	}

	public static void i(String msg) {
		i(TAG, msg);
	}

	public static void i(String tag, String msg) {
		if (LOG) android.util.Log.i(tag, msg);
	}

	public static void e(String msg) {
		e(TAG, msg);
	}

	public static void e(String tag, String msg) {
		if (LOG) android.util.Log.e(tag, msg);
	}

	public static void w(String msg) {
		if (LOG) android.util.Log.w(TAG, msg);
	}

	public static void v(String msg) {
		if (LOG) android.util.Log.v(TAG, msg);
	}
}
