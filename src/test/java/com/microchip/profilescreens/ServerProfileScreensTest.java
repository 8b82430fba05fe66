/*
 * Robolectric tests that host each of the phone's GATT services (current time, phone alert, alert
 * notification, serial port), open the matching profile screen by its service UUID, and check both
 * what the screen shows and what the phone writes back to the device. Each test builds a fresh
 * Device, hosts or connects the service, creates any background service before opening the screen,
 * and idles the main looper after each simulated event. Static state is set by hand before each
 * service is built: Inbox counts, AnsService.mFirstTimeActivity and SPPService.mMessageList. The
 * default time zone is restored after every test.
 */
package com.microchip.profilescreens;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calrotec.bleanalyser.R;
import com.calrotec.blecommunicator.com.calrotec.Attributes.UUIDDatabase;
import com.calrotec.blecommunicator.com.calrotec.Services.AlertNotificationService;
import com.calrotec.blecommunicator.com.calrotec.Services.CurrentTimeService;
import com.calrotec.blecommunicator.com.calrotec.Services.PhoneAlertService;
import com.calrotec.blecommunicator.com.calrotec.Services.SerialPortService;
import com.microchip.bleanalyser.AppConstants;
import com.microchip.services.AnsService;
import com.microchip.services.PAService;
import com.microchip.services.SPPService;
import com.microchip.utils.AppUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The profile screens of devices for which the phone hosts the GATT services (time, phone alert,
 * alert notification, serial port), each opened from the service list.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerProfileScreensTest {

    /**
     * JUnit builds a new instance for each test, so this holds the zone in force before that test
     * changes it.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        // Without this the Lord Howe zone set below would stay the default for later tests in the
        // same JVM.
        TimeZone.setDefault(zone);
    }

    /**
     * Formats a time on a 12-hour clock. For example, 00:05 has HOUR 0 and becomes "12:05 AM", and
     * 13:07 becomes "1:07 PM".
     */
    private static String clock(Calendar now) {
        int hour = now.get(Calendar.HOUR) == 0 ? 12 : now.get(Calendar.HOUR);
        return hour + ":" + String.format("%02d", now.get(Calendar.MINUTE)) + (now.get(Calendar.AM_PM) == Calendar.AM ? " AM" : " PM");
    }

    @Test
    public void currentTimeShowsThePhonesTimeAndNotifiesTheDevice() {
        // a zone whose daylight saving is half an hour
        TimeZone.setDefault(TimeZone.getTimeZone("Australia/Lord_Howe"));
        Device device = new Device();
        Settings.Global.putInt(device.app.getContentResolver(), Settings.Global.AUTO_TIME, 1);
        BluetoothGattService time = CurrentTimeService.getInstance().initialize();
        device.host(AppConstants.ADV_CATEGORY.TIME, time);
        BluetoothGattCharacteristic currentTime = time.getCharacteristic(UUIDDatabase.UUID_CURRENT_TIME);
        device.subscribes(currentTime);
        // The time is read both before and after the screen opens, so a minute that rolls over in
        // between still matches one of them.
        String before = clock(Calendar.getInstance());
        CurrentTime screen = device.open("1805", CurrentTime.class).get();
        String after = clock(Calendar.getInstance());

        String shown = Device.text(screen, R.id.timeValue) + " " + Device.text(screen, R.id.amPmValue);
        assertTrue(shown, shown.equals(before) || shown.equals(after));
        // With "EEEE" the full weekday name is formatted in the default locale and compared with
        // the first word of the date text.
        assertEquals(new SimpleDateFormat("EEEE").format(Calendar.getInstance().getTime()), Device.text(screen, R.id.dateValue).split(" ")[0]);
        assertEquals(TimeZone.getDefault().getDisplayName(), Device.text(screen, R.id.timezoneValue));
        // the offset in effect today: half an hour in the zone's summer, none in its winter
        assertEquals(TimeZone.getDefault().inDaylightTime(new Date()) ? "Half an hour Daylight Time (+0.5 h)" : "Standard Time",
                Device.text(screen, R.id.daylighttimeValue));
        assertEquals("Cellular network", Device.text(screen, R.id.timesourceValue));
        assertEquals("Notifications enabled by the device", Device.text(screen, R.id.notification));

        // each second the phone's time goes to the device: year, month, day, 24-hour clock
        currentTime.setValue(new byte[0]);
        Device.idleFor(1000);
        byte[] sent = currentTime.getValue();
        Calendar now = Calendar.getInstance();
        assertEquals(10, sent.length);
        // The year is little-endian and the bytes are signed, hence the masks. For example, 2024 =
        // 0x07E8 is sent as sent[0] = 0xE8 (-24 unmasked) and sent[1] = 0x07.
        assertEquals(now.get(Calendar.YEAR), (sent[0] & 0xFF) | (sent[1] & 0xFF) << 8);
        // Calendar.MONTH counts from 0, so January is 0 here and 1 on the wire.
        assertEquals(now.get(Calendar.MONTH) + 1, sent[2]);
        // If the minute is 0 now, the hour may have changed after the bytes were sent, so that
        // case is let through.
        assertTrue(sent[4] == now.get(Calendar.HOUR_OF_DAY) || now.get(Calendar.MINUTE) == 0);
    }

    @Test
    public void phoneAlertShowsTheRingerStatesAndTheControlPoint() {
        Device device = new Device();
        device.host(AppConstants.ADV_CATEGORY.PHONE_ALERT, PhoneAlertService.getInstance().getBlueToothGattService());
        // The background service must exist before the screen opens so that the screen finds it
        // running.
        Robolectric.buildService(PAService.class).create();
        PhoneAlert screen = device.open("180e", PhoneAlert.class).get();
        assertEquals("Ringer: active Vibrate: inactive Silent: inactive Ringer Normal", states(screen));

        // the device writes "vibrate" (1) to the ringer control point
        BluetoothGattCharacteristic controlPoint = Device.server().getService(UUIDDatabase.UUID_PHONE_ALERT_STATUS_SERVICE)
                .getCharacteristic(UUIDDatabase.UUID_RINGER_CONTROL_POINT);
        // The write is fed straight into the server callback the shadow holds, with request id 3,
        // no prepared write, no response needed and offset 0.
        shadowOf(Device.server()).getGattServerCallback().onCharacteristicWriteRequest(device.device(), 3, controlPoint,
                false, false, 0, new byte[]{1});
        Device.idle();
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, ((AudioManager) device.app.getSystemService(AudioManager.class)).getRingerMode());
        // Once vibrate mode is set, both the vibrate and the silent states show as active.
        assertEquals("Ringer: inactive Vibrate: active Silent: active Ringer Silent", states(screen));
        assertEquals("Ringer Vibration", Device.text(screen, R.id.ringerControl));
    }

    /**
     * Joins the four state views with spaces so that one assertion compares them all.
     */
    private static String states(PhoneAlert screen) {
        return Device.text(screen, R.id.ringer_state) + " " + Device.text(screen, R.id.vibrator_state) + " "
                + Device.text(screen, R.id.silent_state) + " " + Device.text(screen, R.id.ringerSettingStatus);
    }

    @Test
    public void alertNotificationShowsNewAndUnreadMessagesAndMissedCalls() {
        // Both counts are static and read through the providers, so they must be set before the
        // screens query them.
        Inbox.unreadSms = 2;
        Inbox.missedCalls = 1;
        Robolectric.buildContentProvider(Inbox.class).create("sms");
        Robolectric.buildContentProvider(Inbox.class).create("call_log");
        Device device = new Device();
        shadowOf(device.app).grantPermissions("android.permission.BROADCAST_SMS");
        // the scan screen's reset for a new alert notification device
        AppUtils.setIntSharedPreference(device.app, "ANS_SMS_UNREAD_COUNT", -1);
        AppUtils.setIntSharedPreference(device.app, "ANS_MISSEDCALL_UNREAD_COUNT", -1);
        // This is a static flag and must be set before the service below is created.
        AnsService.mFirstTimeActivity = true;
        BluetoothGattService ans = AlertNotificationService.getInstance().initialize();
        Robolectric.buildService(AnsService.class).create();
        device.host(AppConstants.ADV_CATEGORY.ANS, ans);
        AlertNotification screen = device.open("1811", AlertNotification.class).get();
        // The order is new SMS, new missed calls, unread SMS, unread missed calls, new-alert
        // status and unread-status. The missed-call count is "--" until the threaded check and the
        // subscriptions below have run.
        assertEquals("0 0 2 -- Disabled Disabled", counts(screen));
        // the service list's check of the unread counts runs on a thread of its own (2 s)
        sleep(3000);

        // the device asks for unread and new alerts
        device.subscribes(ans.getCharacteristic(UUIDDatabase.UUID_ANS_UNREAD_ALERT_STATUS));
        device.subscribes(ans.getCharacteristic(UUIDDatabase.UUID_ANS_NEW_ALERT));
        // After both subscriptions the missed-call count has become 1, the value of
        // Inbox.missedCalls.
        assertEquals("0 0 2 1 Enabled Enabled", counts(screen));

        // an SMS arrives
        Inbox.unreadSms = 3;
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
        Bundle pdus = new Bundle();
        // SMS_RECEIVED carries its messages as an Object[] of raw PDU byte arrays under "pdus".
        pdus.putSerializable("pdus", new Object[]{hex("07911326040000F0040B911346610089F60000208062917314080CC8F71D14969741F977FD07")});
        sms.putExtras(pdus);
        device.app.sendBroadcast(sms);
        Device.idle();
        // Receiving the SMS makes the new-SMS count 1, and the unread count now shows 3.
        assertEquals("1 0 3 1 Enabled Enabled", counts(screen));
        assertEquals("How are you?", Device.text(screen, R.id.newSmsText));

        // a call rings and stops without being taken
        Inbox.missedCalls = 2;
        // Ringing followed by idle, with no off-hook state in between, is the sequence the screen
        // counts as a missed call.
        device.app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING).putExtra("incoming_number", "+15550100"));
        device.app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        Device.idle();
        assertEquals("1 1 3 2 Enabled Enabled", counts(screen));
        assertEquals("+15550100", Device.text(screen, R.id.newMissedCallText));
    }

    /**
     * A real sleep is used because the work runs on another thread, not on the looper that idling
     * drives. An interrupt fails the test instead of cutting the wait short without notice.
     */
    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private static String counts(AlertNotification screen) {
        return Device.text(screen, R.id.newSmsCount) + " " + Device.text(screen, R.id.newMissedCallCount) + " "
                + Device.text(screen, R.id.unreadSmsCount) + " " + Device.text(screen, R.id.unreadMissedCallCount) + " "
                + Device.text(screen, R.id.newAlertNotifyStatus) + " " + Device.text(screen, R.id.unreadAlertNotifyStatus);
    }

    /**
     * Each two hex characters give one byte. For example, "F0" parses to 240 and casts to -16, and
     * an odd trailing character is dropped.
     */
    private static byte[] hex(String text) {
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    @Test
    public void serialPortChatSendsAndReceivesThroughTheSerialPortService() {
        // The message list is static, so clearing it keeps messages from an earlier test out of
        // this chat.
        SPPService.mMessageList = null;
        Device device = new Device();
        BluetoothGattService hosted = SerialPortService.getInstance().initialize();
        // The remote board exposes a service with one characteristic, built from these two UUID
        // strings. It is separate from the service the phone hosts.
        BluetoothGattService board = Device.service("fd5abba0-3935-11e5-85a6-0002a5d5c51b", "fd5abba1-3935-11e5-85a6-0002a5d5c51b");
        device.app.addAdvertisingService(hosted);
        Robolectric.buildService(SPPService.class).create();
        device.connect(AppConstants.ADV_CATEGORY.SERIAL_PORT, board);
        SerialPort screen = device.open("fd5abba0-3935-11e5-85a6-0002a5d5c51b", SerialPort.class).get();

        device.notify(board.getCharacteristic(Device.uuid("fd5abba1-3935-11e5-85a6-0002a5d5c51b")), 'h', 'e', 'l', 'l', 'o');
        // longer than a notification's 150 chars: sent as 150, then the rest
        String typed = "hi board " + "x".repeat(150);
        ((EditText) screen.findViewById(R.id.messageEditText)).setText(typed);
        screen.findViewById(R.id.sendButton).performClick();
        Device.idle();

        // The typed text is 9 + 150 = 159 characters. Its first 150 go in one write, so the hosted
        // value left at the end is the last 9 characters.
        assertEquals(typed.substring(150), new String(hosted.getCharacteristic(UUIDDatabase.UUID_SERIAL_PORT_CHARACTERISTIC).getValue(),
                StandardCharsets.UTF_8));
        ListView chat = screen.findViewById(R.id.chatList);
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < chat.getAdapter().getCount(); i++) {
            lines.add(((TextView) chat.getAdapter().getView(i, null, chat).findViewById(R.id.chatMessage)).getText().toString());
        }
        // The chat lists the board's message first and then the typed text as a single entry, even
        // though it was sent in two parts.
        assertEquals(List.of("hello", typed), lines);
    }
}
