/*
 * Runs an Android service that watches incoming SMS and phone state broadcasts, counts new SMS and
 * missed calls, and reads unread counts from the SMS inbox and call log. It pushes those counts to
 * connected BLE devices through AlertNotificationService and mirrors each update to the app UI as
 * a local broadcast. All counters and the instance used as Context are static, so the static
 * helpers depend on onCreate having run first. As a GATT server listener, it answers read requests
 * with fixed bytes. On a notify request it reloads its settings and, the first time only, pushes
 * every count.
 */
package com.microchip.services;

import android.Manifest;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.CallLog;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calrotec.blecommunicator.com.calrotec.Attributes.UUIDDatabase;
import com.calrotec.blecommunicator.com.calrotec.Connection.BLEConnection;
import com.calrotec.blecommunicator.com.calrotec.Services.AlertNotificationService;
import com.calrotec.blecommunicator.com.calrotec.Utils.Utils;
import com.microchip.communicators.BLEDataReceiver;
import com.microchip.utils.AppUtils;

public class AnsService extends Service implements BLEDataReceiver.GattServerProfiles  {

	/**
	 * Cleared by onLeNotifyRequest after its first full push, so later notify requests only reload
	 * settings.
	 */
	public static boolean mFirstTimeActivity = true;
	// Local Instance for service
	private static AnsService instance;
	/**
	 * Running counts of SMS and missed calls seen since onCreate, which resets them to zero.
	 */
	private static int mNewSms;
	private static int mUnreadSmsCountValue;
	private static int mNewMissedCall;
	private static int mUnreadMissedCallCount ;
	/**
	 * Gates pushes of unread counts to devices. It is loaded from preferences in onCreate and in
	 * setNotificationDetails.
	 */
	private static boolean mUnReadNotificationStatus;
	private static AlertNotificationService mAlertNotificationService;
	private static String msgBody;
	private static String callerPhoneNumber;
	private boolean mRing = false;
	private boolean mCallReceived = false;
	private boolean mReadNotificationStatus = false;

	/**
	 * Sleeps one second on the calling thread, then counts unread inbox messages and compares them
	 * with the stored count. For example, with a stored 2 and a fresh 3, the new count 3 is pushed
	 * under category 0 and the UI is told. An unchanged count, or unread notifications turned off,
	 * sends nothing, but the stored count is updated either way.
	 */
	private static void notifyUnReadSms() {
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		int tempSmsCount = AppUtils.getIntSharedPreference(instance, "ANS_SMS_UNREAD_COUNT");

		final Uri inboxUri;
		inboxUri = Uri.parse("content://sms/inbox");
		if (permissionCheck()) {
			Cursor c = instance.getContentResolver().query(inboxUri
					, null, "read = 0", null, null);

			mUnreadSmsCountValue = c.getCount();
			c.close();
			AppUtils.setIntSharedPreference(instance, "ANS_SMS_UNREAD_COUNT", mUnreadSmsCountValue);
			if (mUnReadNotificationStatus && (tempSmsCount != mUnreadSmsCountValue)) {
				mAlertNotificationService.unreadAlertNotifyConnectedDevices(UUIDDatabase.UUID_ANS_UNREAD_ALERT_STATUS
						, 0, mUnreadSmsCountValue);
				sendMessageToUi("ANS_UNREAD_SMS_UPDATE");
			}

		}
	}

	/**
	 * Checks only READ_SMS, unlike checkPermission, which also needs READ_CALL_LOG.
	 */
	private static boolean permissionCheck() {

		return !(ContextCompat.checkSelfPermission(instance.getBaseContext()
				, Manifest.permission.READ_SMS) != PackageManager
				.PERMISSION_GRANTED);
	}

	/**
	 * Same change-only rule as notifyUnReadSms. Type 3 is CallLog.Calls.MISSED_TYPE, and new=1
	 * limits the count to missed calls that have not been acknowledged. Without call log access
	 * nothing is counted or sent.
	 */
	private static void notifyUnreadMissedCall() {
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		if (ContextCompat.checkSelfPermission(instance, Manifest.permission.READ_CALL_LOG)
				!= PackageManager.PERMISSION_GRANTED) {
			return;
		}
		int tempMissdCallCount = AppUtils.getIntSharedPreference(instance
				, "ANS_MISSEDCALL_UNREAD_COUNT");
		String[] projection = new String[]{CallLog.Calls.CACHED_NAME
				, CallLog.Calls.CACHED_NUMBER_LABEL, CallLog.Calls.TYPE};
		Cursor c_missd_call = instance.getContentResolver().query(CallLog
						.Calls.CONTENT_URI, projection, "type=3 AND new=1"
				, null, null);


		mUnreadMissedCallCount = c_missd_call.getCount();
		c_missd_call.close();
		Log.d("sendMessageToUi", "notifyUnreadMissedCall" + mUnreadMissedCallCount);
		Log.d("sendMessageToUi", "notifyUnreadMissedCall prev" + tempMissdCallCount);
		// The count is stored after the push here, while notifyUnReadSms stores it before. Either
		// way, the next call compares against this count.
		if (mUnReadNotificationStatus && (tempMissdCallCount != mUnreadMissedCallCount)) {
			mAlertNotificationService.unreadAlertNotifyConnectedDevices(UUIDDatabase.UUID_ANS_UNREAD_ALERT_STATUS
					, 1, mUnreadMissedCallCount);
			sendMessageToUi("ANS_UNREAD_MISSED_CALL_UPDATE");
		}
		AppUtils.setIntSharedPreference(instance
				, "ANS_MISSEDCALL_UNREAD_COUNT", mUnreadMissedCallCount);
	}

	/**
	 * The action is the notify type itself, and counts travel as strings. Types without a case,
	 * such as NOTIFICATION_CHANGE_REQUEST, are broadcast with no extras. The method is
	 * synchronized on the class, so concurrent callers send one at a time.
	 */
	private static synchronized void sendMessageToUi(String mNotifyType) {
		Intent mIntent = new Intent();
		mIntent.setAction(mNotifyType);
		switch (mNotifyType) {

			case "ANS_NEW_SMS_RECEIVED":
				mIntent.putExtra("ANS_NEW_SMS_RECEIVED_COUNT", String.valueOf(mNewSms));
				mIntent.putExtra("ANS_NEW_SMS_TEXT", msgBody);
				break;
			case "ANS_UNREAD_SMS_UPDATE":
				mIntent.putExtra("ANS_UNREAD_SMS_COUNT"
						, String.valueOf(mUnreadSmsCountValue));
				break;
			case "ANS_NEW_MISSED_CALL":

				mIntent.putExtra("ANS_NEW_MISSED_CALL_COUNT"
						, String.valueOf(mNewMissedCall));
				mIntent.putExtra("ANS_NEW_MISSED_CALL_TEXT"
						, callerPhoneNumber);
				break;
			case "ANS_UNREAD_MISSED_CALL_UPDATE":
				Log.d("sendMessageToUi", "AppConstants.ANS_UNREAD_MISSED_CALL_UPDATE");
				Log.d("sendMessageToUi", "mUnreadMissedCallCount" + mUnreadMissedCallCount);
				mIntent.putExtra("ANS_UNREAD_MISSED_CALL_COUNT"
						, String.valueOf(mUnreadMissedCallCount));
				break;
		}
		LocalBroadcastManager.getInstance(instance).sendBroadcast(mIntent);
	}

	/**
	 * Runs both unread checks in turn, blocking the caller for at least two seconds because of
	 * their sleeps.
	 */
	public static void checkUnreadSmsMissedCall() {
		notifyUnReadSms();
		notifyUnreadMissedCall();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.v("ANS", "Service  ANS created again");
		// instance must be set before the static helpers are called from here or from the
		// receiver.
		instance = this;
		mNewSms = 0;
		mNewMissedCall = 0;
		BLEDataReceiver.setGattServerListener(this);
		mReadNotificationStatus =
				AppUtils.getBooleanSharedPreference(this, "ANS_READ_NOTIFICATION_STATUS");
		mUnReadNotificationStatus =
				AppUtils.getBooleanSharedPreference(this, "ANS_UNREAD_NOTIFICATION_STATUS");
		mAlertNotificationService = AlertNotificationService.getInstance();

		IntentFilter intentFilter = new IntentFilter();

		intentFilter.addAction("android.provider.Telephony.SMS_RECEIVED");
		intentFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		try {
			// Only senders holding BROADCAST_SMS can deliver to this receiver. If registration
			// fails, the error is printed and the service keeps running without SMS or call
			// tracking.
			this.registerReceiver(mMessageReceiver, intentFilter
					, Manifest.permission.BROADCAST_SMS, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		final Uri inboxUri;
		inboxUri = Uri.parse("content://sms/inbox");
		// Seeds the baseline counts, and needs both READ_SMS and READ_CALL_LOG. The SMS count goes
		// to preferences so the first notifyUnReadSms pushes only on a change. The missed call
		// count is kept in the field only.
		if (checkPermission(this)) {

			Cursor c = this.getContentResolver().query(inboxUri
					, null, "read = 0", null, null);
			mUnreadSmsCountValue = c.getCount();
			c.close();
			AppUtils.setIntSharedPreference(instance, "ANS_SMS_UNREAD_COUNT", mUnreadSmsCountValue);
			String[] projection = new String[]{CallLog.Calls.CACHED_NAME
					, CallLog.Calls.CACHED_NUMBER_LABEL, CallLog.Calls.TYPE};
			Cursor c_missd_call = this.getContentResolver().query(CallLog
							.Calls.CONTENT_URI, projection, "type=3 AND new=1"
					, null, null);

			mUnreadMissedCallCount = c_missd_call.getCount();

			c_missd_call.close();
		}
	}

	/**
	 * Category 0 marks SMS and 1 marks missed calls, in both new and unread pushes. The device
	 * push depends on the read-notification setting, but the UI broadcast is always sent.
	 */
	private void notifyNewSms() {
		if (mReadNotificationStatus) {

			mAlertNotificationService.newAlertNotifyConnectedDevices(UUIDDatabase.UUID_ANS_NEW_ALERT
					, 0, mNewSms, msgBody);
		}

		sendMessageToUi("ANS_NEW_SMS_RECEIVED");
	}

	private void notifyNewMissedCall() {
		if (mReadNotificationStatus) {
			mAlertNotificationService.newAlertNotifyConnectedDevices(UUIDDatabase.UUID_ANS_NEW_ALERT
					, 1, mNewMissedCall, callerPhoneNumber);
		}
		sendMessageToUi("ANS_NEW_MISSED_CALL");
	}

	private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Get extra data included in the Intent
			String message = intent.getStringExtra("message");
			Log.d("receiver", "Got message: " + message);
			final String smsIsReceived = "android.provider.Telephony.SMS_RECEIVED";
			if (smsIsReceived.equals(intent.getAction())) {
				Bundle bundle = intent.getExtras();
				SmsMessage[] messages;
				// The counter is bumped even when the intent has no extras, in which case nothing
				// is stored or sent for this SMS.
				msgBody = null;
				mNewSms += 1;
				if (bundle != null) {
					try {

						Object[] pdus = (Object[]) bundle.get("pdus");
						messages = new SmsMessage[pdus.length];
						// Only the body of the last PDU is kept, so for a message split across
						// several PDUs, msgBody holds only its last part.
						for (int i = 0; i < messages.length; i++) {
							messages[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
							messages[i].getOriginatingAddress();
							msgBody = messages[i].getMessageBody();
						}

						AppUtils.setIntSharedPreference(instance
								, "ANS_SMS_NEW_COUNT", mNewSms);
						AppUtils.setStringSharedPreference(instance
								, "ANS_SMS_NEW_TEXT", msgBody);

						notifyNewSms();

						notifyUnReadSms();

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}//if Sms end

			final String missedCall = TelephonyManager.ACTION_PHONE_STATE_CHANGED;
			if (missedCall.equalsIgnoreCase(intent.getAction())) {

				String phoneState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
				if (phoneState == null) {
					return;
				}
				// RINGING then IDLE counts as a missed call, while RINGING, OFFHOOK, IDLE does
				// not. An outgoing call goes OFFHOOK then IDLE without a ring and is not counted.
				if (phoneState.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
					callerPhoneNumber = null;
					mRing = true;
					callerPhoneNumber = intent.getExtras().getString("incoming_number");
				}
				if (phoneState.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
					mCallReceived = true;
				}
				if (phoneState.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
					// A ring that was never picked up counts as a missed call
					if (mRing && !mCallReceived) {
						mNewMissedCall += 1;
						AppUtils.setIntSharedPreference(instance
								, "ANS_MISSEDCALL_NEW_COUNT", mNewMissedCall);
						notifyNewMissedCall();
						notifyUnreadMissedCall();
					}
					// Both flags are cleared on every IDLE, so the next call starts fresh.
					mRing = false;
					mCallReceived = false;
				}
			}
		}
	};


	@Override
	public void onLeWriteRequest(String characteristicUuid, int requestId, int offset) {

	}

	@Override
	public void onLeWriteRequest(String characteristicUuid, int requestId, int offset, byte[] value) {

	}


	@Override
	public void onLeReadRequest(String characteristicUuid, int requestId, int offset) {
		byte[] mValue = null;
		// Offset 0 gets the bytes of a fixed hex string, and any other offset is answered with a
		// null value.
		if (offset == 0) {
			String mStringPropertiesValue = "30";
			mValue = Utils.hexStringToByteArray(mStringPropertiesValue);

		}

		BLEConnection.GattServerSendResponse(requestId, offset, mValue);

	}

	@Override
	public void onLeNotifyRequest() {
		// Settings are reloaded on every notify request. The full push of unread and new counts
		// happens only while mFirstTimeActivity is true.
		setNotificationDetails();
		if (mFirstTimeActivity) {
			notifyUnReadSms();
			notifyUnreadMissedCall();
			notifyNewMissedCall();
			notifyNewSms();

			mFirstTimeActivity = false;
		}
	}

	private void setNotificationDetails() {

		mReadNotificationStatus =
				AppUtils.getBooleanSharedPreference(this, "ANS_READ_NOTIFICATION_STATUS");
		mUnReadNotificationStatus =
				AppUtils.getBooleanSharedPreference(this, "ANS_UNREAD_NOTIFICATION_STATUS");

		// Tells the UI the settings were reloaded. This action carries no extras.
		sendMessageToUi("NOTIFICATION_CHANGE_REQUEST");

	}

	private boolean checkPermission(Context context) {

		// Returns true only when both READ_SMS and READ_CALL_LOG are granted.
		return !(ActivityCompat.checkSelfPermission(context, android.Manifest.permission.
				READ_SMS) != PackageManager.PERMISSION_GRANTED ||
				ActivityCompat.checkSelfPermission(context, android.Manifest.permission.
						READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED);
	}

}
