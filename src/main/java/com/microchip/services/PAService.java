/*
 * Keeps the phone's ringer mode and a connected BLE device in step for the phone alert GATT server
 * profile. onCreate registers this service as the GATT server listener, reads the current ringer
 * mode and registers a SettingsContentObserver, so later mode changes update the static status
 * fields, the silent/vibrate/normal flags and local UI broadcasts. When the "Phone Alert
 * Notification" preference is on, they also push notifications through PhoneAlertService. Remote
 * reads are answered from those flags, and remote writes to the ringer control point change the
 * AudioManager mode. The static instance must be set before any broadcast is sent.
 */
package com.microchip.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calrotec.blecommunicator.com.calrotec.Services.PhoneAlertService;
import com.microchip.communicators.BLEDataReceiver;
import com.microchip.utils.AppUtils;

/**
 * Manage Alert Service Profile data.
 */
public class PAService extends Service implements BLEDataReceiver.GattServerProfiles {

    private PhoneAlertService mAlertService;
    /**
     * Holds the last status code (isRing 1, isVibrate 2 or isSilent 3), and mRingerStatus holds
     * the matching text; both are static so other code can read the last state.
     */
    public static int mAlertStatus;
    public static String mRingerStatus;
    /**
     * Text of the last control point action applied from a remote write; onCreate resets it to an
     * empty string.
     */
    public static String controlPoint;
    AudioManager mAudioManager;
    /**
     * Status codes sent to the UI as "Alert Status" and also matched against the first byte of a
     * control point write.
     */
    final int isRing = 1;
    final int isVibrate = 2;
    final int isSilent = 3;
    /**
     * Hex-style text turned into bytes by getByteArray and ringerValue: the part after "x" is
     * parsed, so "0x01" gives 1 and "0x00" gives 0.
     */
    String RINGER_MODE_SILENT = "0x00";
    String RINGER_MODE_VIBRATE = "0x00";
    String RINGER_MODE_NORMAL = "0x01";

    String RINGER_SILENT = "Ringer Silent";
    String RINGER_VIBRATION = "Ringer Vibration";
    String RINGER_NORMAL = "Ringer Normal";
    /**
     * One-bit flags packed into the alert status byte; display is never reassigned, so bit 2 of
     * that byte is always set.
     */
    int silent = 0;
    int vibrate = 0;
    int normal = 0;
    int display = 1;
    private SettingsContentObserver mSettingsContentObserver;
    boolean mNotificationEnable = true;
    /**
     * Gates the observer's normal-mode branch so it runs once per change into normal mode instead
     * of on every settings change.
     */
    private boolean isRinging = false;
    private int alertStatuscout = 0;
    private boolean selfSettingsChange = false;
    private static PAService instance;

    /**
     * Broadcasts the state to local receivers; a "Control Point" action carries three extras,
     * "Normal Action" two, and any other action is sent with no extras.
     */
    private static synchronized void sendMessageToUi(int astatus, String status, String action, String ctrlStatus) {

        final Intent intent = new Intent();
        intent.setAction(action);

        switch (action) {
            case "Control Point":
                intent.putExtra("Alert Status", astatus);
                intent.putExtra("Ringer Status", status);
                intent.putExtra("Control Point", ctrlStatus);
                break;
            case "Normal Action":
                intent.putExtra("Alert Status", astatus);
                intent.putExtra("Ringer Status", status);
                break;
        }
        // Depends on the static instance, so it works only after onCreate has assigned it.
        LocalBroadcastManager.getInstance(instance).sendBroadcast(intent);
    }

    /**
     * method perform initial operation for Phone Alert Status service.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("PASservice", "service started");
        // Must be set before updateMode below, because that broadcasts through
        // LocalBroadcastManager.getInstance(instance).
        instance = this;
        controlPoint = "";
        // From here on BLEDataReceiver forwards GATT server read and write requests to this
        // service.
        BLEDataReceiver.setGattServerListener(this);

        mNotificationEnable = AppUtils.getBooleanSharedPreference(this, "Phone Alert Notification");

        mAlertService = PhoneAlertService.getInstance();

        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // Sets the flags from the current mode but sends no alert status; that is done once below
        // if notifications are enabled.
        updateMode(mAudioManager.getRingerMode());
        // Listens to all of Settings.System and its descendants, so it fires for any system
        // setting change, not only ringer changes; the Handler delivers onChange on the thread
        // that created the service.
        mSettingsContentObserver = new SettingsContentObserver(this, new Handler());
        getApplicationContext().getContentResolver().registerContentObserver(
                Settings.System.CONTENT_URI, true, mSettingsContentObserver);

        if (mNotificationEnable) {
            // Example: in normal mode normal=1, vibrate=0, display=1, giving the byte 1 | 0<<1 |
            // 1<<2 = 5.
            SendAlertSettings(normal, vibrate, display);
        }
    }

    @Override
    public void onLeNotifyRequest() {

    }

    @Override
    public void onLeReadRequest(String characteristicUuid, int requestId, int offset) {
        Log.d("PASservice", "onLeReadRequest");

        byte[] value;
        switch (characteristicUuid) {
            // Standard Alert Status characteristic (0x2A3F): answered with the packed byte built
            // from the current flags.
            case "00002a3f-0000-1000-8000-00805f9b34fb":
                writeAlertStatus(normal, vibrate, display, requestId, offset);
                break;
            // Standard Ringer Setting characteristic (0x2A41): vibrate and silent modes both set
            // silent to 1 and answer 0, and normal mode answers 1.
            case "00002a41-0000-1000-8000-00805f9b34fb":
                if (silent == 1) {
                    value = getByteArray(RINGER_MODE_SILENT);
                    mAlertService.writePhoneAlert(requestId, offset, value);
                } else {
                    value = getByteArray(RINGER_MODE_NORMAL);
                    mAlertService.writePhoneAlert(requestId, offset, value);
                }
                break;
        }
    }

    @Override
    public void onLeWriteRequest(String characteristicUuid, int requestId, int offset) {

    }

    @Override
    public void onLeWriteRequest(String characteristicUuid, int requestId, int offset, byte[] value) {
        Log.d("PASservice", "onLeWriteRequest value");

        // Only the first byte is used, and an empty array is ignored. The raw value is saved
        // before it is applied.
        if (value.length == 0) {
            return;
        }
        // The byte is signed, so values of 0x80 and above become negative and match no case in
        // ringerSettingPoint; only the stored preference changes then.
        int ringer = (int) value[0];
        AppUtils.setIntSharedPreference(this, "Phone Alert Ringer Control Value", ringer);
        ringerSettingPoint(ringer);
    }

    /**
     * Applies a ringer control point value written by the remote device.
     */
    private void ringerSettingPoint(int ringer) {

        // Re-read on each write because the user can toggle the preference while the service runs.
        mNotificationEnable = AppUtils.getBooleanSharedPreference(this, "Phone Alert Notification");
        // Written value 1 switches the phone to vibrate (status 2), 2 to silent (status 3), and 3
        // to normal (status 1); any other value changes nothing.
        switch (ringer) {
            case isRing:
                mAudioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);

                // Broadcasts before the static fields below are updated, so a receiver that reads
                // mAlertStatus or controlPoint directly may still see the previous values.
                sendMessageToUi(isVibrate, RINGER_SILENT, "Control Point", RINGER_VIBRATION);
                if (mNotificationEnable) {
                    ringerValue(RINGER_MODE_SILENT);
                }
                mAlertStatus = isVibrate;
                mRingerStatus = RINGER_SILENT;
                controlPoint = RINGER_VIBRATION;
                silent = 1;
                vibrate = 1;
                normal = 0;
                break;
            case isVibrate:
                mAudioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);

                sendMessageToUi(isSilent, RINGER_SILENT, "Control Point", RINGER_SILENT);

                if (mNotificationEnable) {
                    ringerValue(RINGER_MODE_SILENT);
                }
                mAlertStatus = isSilent;
                mRingerStatus = RINGER_SILENT;
                controlPoint = RINGER_SILENT;
                silent = 1;
                vibrate = 0;
                normal = 0;
                break;
            case isSilent:
                mAudioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                sendMessageToUi(isRing, RINGER_NORMAL, "Control Point", RINGER_NORMAL);
                if (mNotificationEnable) {
                    ringerValue(RINGER_MODE_NORMAL);
                }
                mAlertStatus = isRing;
                mRingerStatus = RINGER_NORMAL;
                controlPoint = RINGER_NORMAL;
                silent = 0;
                vibrate = 0;
                normal = 1;
                Log.e("controlPoint", "" + controlPoint);
                break;
        }
    }

    /**
     * Updates the alert state from the phone's current ringer mode.
     */
    private void updateMode(int ringer) {

        // Unlike the observer, this path sends ringer setting notifications but never an alert
        // status notification.
        mNotificationEnable = AppUtils.getBooleanSharedPreference(this, "Phone Alert Notification");

        switch (ringer) {
            case AudioManager.RINGER_MODE_NORMAL:
                sendMessageToUi(isRing, RINGER_NORMAL, "Normal Action", "");
                mAlertStatus = isRing;
                mRingerStatus = RINGER_NORMAL;
                silent = 0;
                vibrate = 0;
                normal = 1;
                if (mNotificationEnable) {
                    ringerValue(RINGER_MODE_NORMAL);
                }
                break;

            case AudioManager.RINGER_MODE_VIBRATE:
                if (mNotificationEnable) {
                    ringerValue(RINGER_MODE_SILENT);
                }
                sendMessageToUi(isVibrate, RINGER_SILENT, "Normal Action", "");
                mAlertStatus = isVibrate;
                mRingerStatus = RINGER_SILENT;
                silent = 1;
                vibrate = 1;
                normal = 0;

                break;

            case AudioManager.RINGER_MODE_SILENT:
                if (mNotificationEnable) {
                    // The silent case passes RINGER_MODE_VIBRATE, which holds the same "0x00"
                    // text, so the device is sent 0 as in the vibrate case.
                    ringerValue(RINGER_MODE_VIBRATE);
                }
                sendMessageToUi(isSilent, RINGER_SILENT, "Normal Action", "");
                mAlertStatus = isSilent;
                mRingerStatus = RINGER_SILENT;
                silent = 1;
                vibrate = 0;
                normal = 0;
                break;
        }
    }

    /**
     * method to update alert status values for notification.
     */
    private void SendAlertSettings(int ringer, int vibrate, int display) {

        // Bit 0 is the ringer flag, bit 1 vibrate and bit 2 display; for example, vibrate mode
        // gives 0 | 1<<1 | 1<<2 = 6.
        byte alertByte = (byte) ((byte) (ringer)
                | (byte) (vibrate << 1)
                | (byte) (display << 2));

        byte[] characteristicValue = new byte[1];
        characteristicValue[0] = alertByte;
        mAlertService.notifyAlertStatus(characteristicValue);
        Log.e("SendAlertSettings", "" + characteristicValue[0]);
    }

    /**
     * @param ringer ringer status value.
     */
    private void ringerValue(String ringer) {
        String data;

        data = ringer;

        // Splitting on whitespace means text like "0x00 0x01" would become two bytes; any part of
        // two characters or fewer stays 0 in the array.
        String[] value = data.split("\\s+");
        byte[] ringerByte = new byte[value.length];
        for (int j = 0; j < value.length; j++) {
            if (value[j].length() > 2) {
                ringerByte[j] = (byte) convertStringtoByte(value[j].split("x")[1]);
            }
        }
        mAlertService.notifyRingerSettings(ringerByte);

    }

    private int convertStringtoByte(String val) {
        // Parses the digits in radix 8; for the "00" and "01" used here this gives 0 and 1.
        return Integer.parseInt(val, 8);
    }

    /**
     * method to update alert status values for read request.
     */
    private void writeAlertStatus(int ringer, int vibrate, int display, int requestId, int offset) {

        byte alertByte = (byte) ((byte) (ringer)
                | (byte) (vibrate << 1)
                | (byte) (display << 2));
        byte[] value = new byte[1];
        value[0] = alertByte;

        // Sends the byte as the response to the pending read identified by requestId and offset.
        mAlertService.writAlertStatus(requestId, offset, value);

    }

    private byte[] getByteArray(String ringerStatus) {
        // Same conversion as ringerValue, but it returns the bytes for a read response instead of
        // notifying them.
        String[] value = ringerStatus.split("\\s+");
        byte[] byteValue = new byte[value.length];
        for (int j = 0; j < value.length; j++) {
            if (value[j].length() > 2) {
                byteValue[j] = (byte) convertStringtoByte(value[j].split("x")[1]);
            }
        }
        return byteValue;
    }

    /**
     * Recomputes the ringer state whenever a system setting changes and pushes it to the UI and,
     * if enabled, to the remote device.
     */
    public class SettingsContentObserver extends ContentObserver {

        Context context;
        /**
         * Captured at construction from the music stream volume and not read again in this class.
         */
        int previousVolume;

        public SettingsContentObserver(Context c, Handler handler) {
            super(handler);
            context = c;

            AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            previousVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            Log.d("SettingsContentObserver", "onChange");
            // Reads the preference again on every change so toggling it takes effect without
            // restarting the service.
            mNotificationEnable = AppUtils.getBooleanSharedPreference(PAService.this, "Phone Alert Notification");
            AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            switch (mAudioManager.getRingerMode()) {

                case AudioManager.RINGER_MODE_NORMAL:

                    // The first change into normal mode sets isRinging and notifies; later
                    // settings changes, such as volume moves, are skipped until the mode leaves
                    // normal.
                    if (!isRinging) {
                        isRinging = true;

                        sendMessageToUi(isRing, RINGER_NORMAL, "Normal Action", "");
                        if (mNotificationEnable) {
                            ringerValue(RINGER_MODE_NORMAL);
                        }
                        silent = 0;
                        vibrate = 0;
                        normal = 1;
                        mAlertStatus = isRing;
                        mRingerStatus = RINGER_NORMAL;
                        if (mNotificationEnable) {
                            SendAlertSettings(normal, vibrate, display);
                        }
                    }
                    break;

                case AudioManager.RINGER_MODE_VIBRATE:

                    // Clearing the gate lets the next switch back to normal mode notify again;
                    // this branch has no gate, so it repeats on every settings change while
                    // vibrating.
                    isRinging = false;

                    sendMessageToUi(isVibrate, RINGER_SILENT, "Normal Action", "");

                    if (mNotificationEnable) {
                        ringerValue(RINGER_MODE_VIBRATE);
                    }
                    silent = 1;
                    vibrate = 1;
                    normal = 0;

                    mAlertStatus = isVibrate;
                    mRingerStatus = RINGER_SILENT;

                    if (mNotificationEnable) {
                        SendAlertSettings(normal, vibrate, display);
                    }
                    break;

                case AudioManager.RINGER_MODE_SILENT:
                    isRinging = false;
                    sendMessageToUi(isSilent, RINGER_SILENT, "Normal Action", "");
                    if (mNotificationEnable) {
                        ringerValue(RINGER_MODE_SILENT);
                    }
                    silent = 1;
                    vibrate = 0;
                    normal = 0;

                    mAlertStatus = isSilent;
                    mRingerStatus = RINGER_SILENT;

                    if (mNotificationEnable) {
                        // Example: silent mode gives normal=0, vibrate=0, display=1, so the alert
                        // status byte is 4.
                        SendAlertSettings(normal, vibrate, display);
                    }
                    break;
            }
        }
    }

    @Override
    public void onDestroy() {
        Log.d("onDestroy", "unregister");
        try {
            // The observer was registered through the application context's resolver in onCreate;
            // any exception is only logged, so super.onDestroy still runs.
            getContentResolver().unregisterContentObserver(mSettingsContentObserver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is meant to be started.
        return null;
    }
}
