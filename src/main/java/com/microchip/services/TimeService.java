/*
 * Answers Bluetooth LE GATT read requests for time characteristics with bytes built from the
 * device clock, zone and settings. As an Android Service it registers itself with BLEDataReceiver
 * when created and unregisters when destroyed, so reads reach onLeReadRequest only while it runs.
 * Each read builds a fresh byte array from Calendar or Settings and hands it, with the request id,
 * to the CurrentTimeService or NextDstChangeService singleton to send. Local time needs the zone
 * turned into quarter-hour steps, done by timeZone() and then convertUtcToValue(). Write and
 * notify callbacks do nothing.
 */
package com.microchip.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.provider.Settings;
import android.widget.TextView;

import com.calrotec.blecommunicator.com.calrotec.Services.CurrentTimeService;
import com.calrotec.blecommunicator.com.calrotec.Services.NextDstChangeService;
import com.calrotec.blecommunicator.com.calrotec.Utils.Utils;
import com.microchip.bleanalyser.AppConstants;
import com.microchip.communicators.BLEDataReceiver;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class TimeService extends Service implements BLEDataReceiver.GattServerProfiles {


	private static final int STD_TIME = 0;

	private static final int TIME_UPDATE_RESULT = 0;
	private static final int TIME_UPDATE_CURRENTSTATE = 255;

	private static final int ACCURACY_UNKNOWN = 255;
	private static final int HOURS_SINCE_UPDATE = 255;
	private static final int DAYS_SINCE_UPDATE = 255;

	private static final int DAYS_IN_LEAP_YEAR = 256;

	private static final String UUID_CURRENT_TIME = "00002a2b-0000-1000-8000-00805f9b34fb";
	private static final String UUID_LOCAL_TIME = "00002a0f-0000-1000-8000-00805f9b34fb";
	private static final String UUID_REFERENCE_TIME = "00002a14-0000-1000-8000-00805f9b34fb";
	private static final String UUID_DST_TIME = "00002a11-0000-1000-8000-00805f9b34fb";

	private static final String UUID_TIME_UPDATE_CONTROL_POINT = "00002a16-0000-1000-8000-00805f9b34fb";
	private static final String UUID_TIME_UPDATE_STATE = "00002a17-0000-1000-8000-00805f9b34fb";


	private CurrentTimeService mCurrentTimeService;
	private NextDstChangeService mNextDstChangeService;
	private int mDstValue = 0;

	private TextView mTimeValue = null;
	private TextView mDateValue = null;
	private TextView mAmPmValue = null;
	private static final int DOUBLE_DAYLIGHT_TIME = 7200000;
	private static final int HALF_DAYLIGHT_TIME = 1800000;
	private static final int DAYLIGHT_TIME = 3600000;
	/**
	 * Static handle to the running service; set in onCreate and cleared in onDestroy only if it
	 * still points at this object, so a newer instance is not wiped out.
	 */
	private static TimeService instance = null;

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind; the service is used only as a started service.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		// The singletons are fetched before registering the listener, because read callbacks use
		// them right away.
		mCurrentTimeService = CurrentTimeService.getInstance();
		mNextDstChangeService = NextDstChangeService.getInstance();
		BLEDataReceiver.setGattServerListener(this);
	}

	@Override
	public void onDestroy() {
		// Unregistering first stops reads from arriving while the service is being torn down.
		BLEDataReceiver.setGattServerListener(null);
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	/**
	 * Answers GATT read requests for the time characteristics
	 */

	@Override
	public void onLeReadRequest(String uuid, int requestId, int offset) {
		// A UUID that matches no case is ignored and no response is written here.
		switch (uuid) {
			case UUID_CURRENT_TIME:
				Calendar c = Calendar.getInstance();
				int year = c.get(Calendar.YEAR);
				int month = c.get(Calendar.MONTH);
				int date = c.get(Calendar.DAY_OF_MONTH);
				// Hours go out on the 24-hour clock, so 3 PM is sent as 15.
				int hour = c.get(Calendar.HOUR_OF_DAY);
				int min = c.get(Calendar.MINUTE);
				int sec = c.get(Calendar.SECOND);
				int dow = c.get(Calendar.DAY_OF_WEEK);
				byte[] writeTimeStamp = new byte[10];
				// The year goes out low byte first: 2024 gives 232 then 7.
				writeTimeStamp[0] = (byte) (year % 256);
				writeTimeStamp[1] = (byte) (year / 256);
				// Calendar.MONTH counts from 0, so January is sent as 1.
				writeTimeStamp[2] = (byte) (month + 1);
				writeTimeStamp[3] = (byte) date;
				writeTimeStamp[4] = (byte) hour;
				writeTimeStamp[5] = (byte) min;
				writeTimeStamp[6] = (byte) sec;
				// Calendar counts Sunday as 1; the day of week goes out as Monday 1 to Sunday 7.
				writeTimeStamp[7] = (byte) ((dow + 5) % 7 + 1);
				// The last two bytes are always sent as zero.
				writeTimeStamp[8] = (byte) 0;
				writeTimeStamp[9] = (byte) 0;
				mCurrentTimeService.writeCurrentTime(requestId, offset, writeTimeStamp);
				break;

			case UUID_LOCAL_TIME:
				byte[] time = new byte[2];
				// The zone string is turned into a count of 15-minute steps, e.g. "UTC+05:30"
				// gives 22. The DST part is taken out of byte 0 and sent in byte 1.
				int dst = Calendar.getInstance().get(Calendar.DST_OFFSET) / (15 * 60 * 1000);
				// Worked case: a UTC+01:00 zone in summer formats as "+02:00", mapped to 8;
				// DST_OFFSET of 3600000 ms gives 4, so byte 0 is 4 and byte 1 is 4.
				time[0] = (byte) (convertUtcToValue("UTC" + timeZone()) - dst);
				time[1] = (byte) dst;
				mCurrentTimeService.writeLocalTime(requestId, STD_TIME, time);
				break;
			case UUID_DST_TIME:
				// Same field layout as the current-time case but without the day-of-week byte, 8
				// bytes in all.
				Calendar cal = Calendar.getInstance();
				int year_ = cal.get(Calendar.YEAR);
				int month_ = cal.get(Calendar.MONTH);
				int date_ = cal.get(Calendar.DAY_OF_MONTH);
				int hour_ = cal.get(Calendar.HOUR_OF_DAY);
				int min_ = cal.get(Calendar.MINUTE);
				int sec_ = cal.get(Calendar.SECOND);
				byte[] localTimeStamp = new byte[8];
				localTimeStamp[0] = (byte) (year_ % 256);
				localTimeStamp[1] = (byte) (year_ / 256);
				localTimeStamp[2] = (byte) (month_ + 1);
				localTimeStamp[3] = (byte) date_;
				localTimeStamp[4] = (byte) hour_;
				localTimeStamp[5] = (byte) min_;
				localTimeStamp[6] = (byte) sec_;
				byte[] dstOffset = Utils.bytesFromInt(0);
				localTimeStamp[7] = (byte) mDstValue;
				// The timestamp answers the read.
				mNextDstChangeService.writeLocalTime(requestId, 0, localTimeStamp);
				// A second write for the same request id follows, this time with the caller's
				// offset and the bytes from Utils.bytesFromInt(0).
				mNextDstChangeService.writeLocalTime(requestId, offset, dstOffset);
				break;
			case UUID_REFERENCE_TIME:
				byte[] timeValue = new byte[4];
				try {
					// Settings.Global.getInt throws when the setting is absent; the catch then
					// leaves byte 0 at 0.
					int autoTime = Settings.Global.getInt(getContentResolver(), android.provider.Settings.Global.AUTO_TIME);
					// A value of 1 means automatic time is on, reported as the cellular-network
					// source; any other value is reported as manual.
					if (autoTime == 1) {
						timeValue[0] = (byte) AppConstants.TIME_SOURCE_CELLULAR_NETWORK;
					} else {
						timeValue[0] = (byte) AppConstants.TIME_SOURCE_MANUAL;
					}
				} catch (Exception exc) {
					exc.printStackTrace();
				}
				timeValue[1] = (byte) ACCURACY_UNKNOWN;
				timeValue[2] = (byte) HOURS_SINCE_UPDATE;
				timeValue[3] = (byte) DAYS_SINCE_UPDATE;
				// Unlike the other cases, the offset argument here is TIME_UPDATE_RESULT, which is
				// 0.
				mCurrentTimeService.writeLocalTime(requestId, TIME_UPDATE_RESULT, timeValue);
				break;
			case UUID_TIME_UPDATE_STATE:
				byte[] state = new byte[2];
				// Two bytes: 255 from TIME_UPDATE_CURRENTSTATE, then 0 from TIME_UPDATE_RESULT.
				state[0] = (byte) TIME_UPDATE_CURRENTSTATE;
				state[1] = (byte) TIME_UPDATE_RESULT;
				mCurrentTimeService.writeLocalTime(requestId, offset, state);
				break;
		}
	}


	/**
	 * Writes to any characteristic are accepted with no action; nothing is stored or sent back
	 * here.
	 */
	@Override
	public void onLeWriteRequest(String characteristicUuid, int requestId, int offset, byte[] value) {

	}

	private String timeZone() {
		TimeZone tz = TimeZone.getTimeZone("UTC");
		// Only c.getTime() is used, and a Date is an instant with no zone, so the UTC zone set on
		// the calendar has no effect on the output.
		Calendar c = Calendar.getInstance(tz, Locale.getDefault());
		// The formatter uses the device's default zone, so pattern Z yields the device offset at
		// this moment, DST included, such as "+0530".
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("Z");
		String myTimeZone = simpleDateFormat.format(c.getTime());
		// Inserts a colon so "+0530" becomes "+05:30", the shape convertUtcToValue expects after
		// the "UTC" prefix.
		myTimeZone = myTimeZone.substring(0, 3) + ":" + myTimeZone.substring(3, 5);
		return myTimeZone;
	}

	/**
	 * Maps a "UTC±HH:MM" string to quarter-hour steps, hours times 4 plus minutes over 15:
	 * "UTC+05:45" gives 20 + 3 = 23. A string not listed falls through and returns 0, the same as
	 * UTC+00:00.
	 */
	private int convertUtcToValue(String utcTime) {
		int timeValue = 0;
		switch (utcTime) {
			case "UTC-12:00":
				timeValue = -48;
				break;
			case "UTC-11:00":
				timeValue = -44;
				break;
			case "UTC-10:00":
				timeValue = -40;
				break;
			case "UTC-09:00":
				timeValue = -36;
				break;
			case "UTC-09:30":
				timeValue = -38;
				break;
			case "UTC-08:00":
				timeValue = -32;
				break;
			case "UTC-07:00":
				timeValue = -28;
				break;
			case "UTC-06:00":
				timeValue = -24;
				break;
			case "UTC-05:00":
				timeValue = -20;
				break;
			case "UTC-04:30":
				timeValue = -18;
				break;
			case "UTC-04:00":
				timeValue = -16;
				break;
			case "UTC-03:30":
				timeValue = -14;
				break;
			case "UTC-03:00":
				timeValue = -12;
				break;
			case "UTC-02:00":
				timeValue = -8;
				break;
			case "UTC-01:00":
				timeValue = -4;
				break;
			case "UTC+00:00":
				timeValue = 0;
				break;
			case "UTC+01:00":
				timeValue = 4;
				break;
			case "UTC+02:00":
				timeValue = 8;
				break;
			case "UTC+03:00":
				timeValue = 12;
				break;
			case "UTC+03:30":
				timeValue = 14;
				break;
			case "UTC+04:00":
				timeValue = 16;
				break;
			case "UTC+04:30":
				timeValue = 18;
				break;
			case "UTC+05:00":
				timeValue = 20;
				break;
			case "UTC+05:30":
				timeValue = 22;
				break;
			case "UTC+05:45":
				timeValue = 23;
				break;
			case "UTC+06:00":
				timeValue = 24;
				break;
			case "UTC+06:30":
				timeValue = 26;
				break;
			case "UTC+07:00":
				timeValue = 28;
				break;
			case "UTC+08:00":
				timeValue = 32;
				break;
			case "UTC+08:45":
				timeValue = 35;
				break;
			case "UTC+09:00":
				timeValue = 36;
				break;
			case "UTC+09:30":
				timeValue = 38;
				break;
			case "UTC+10:00":
				timeValue = 40;
				break;
			case "UTC+10:30":
				timeValue = 42;
				break;
			case "UTC+11:00":
				timeValue = 44;
				break;
			case "UTC+11:30":
				timeValue = 46;
				break;
			case "UTC+12:00":
				timeValue = 48;
				break;
			case "UTC+12:45":
				timeValue = 51;
				break;
			case "UTC+13:00":
				timeValue = 52;
				break;
			case "UTC+14:00":
				timeValue = 56;
				break;
		}
		return timeValue;
	}

	/**
	 * Notify requests are ignored.
	 */
	@Override
	public void onLeNotifyRequest() {

	}

	/**
	 * The overload without a value is also ignored.
	 */
	@Override
	public void onLeWriteRequest(String characteristicUuid, int requestId, int offset) {

	}

}
