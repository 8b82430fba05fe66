/*
 * Robolectric tests that drive the scan screen through the Phone helper. Each test picks a board
 * advertising one hosted service UUID and has Peer report the services as added. It then creates
 * the background service the screen started, connects the board and reads the service list. After
 * that, Peer reads, writes and subscribes on the phone's GATT server, and the Peer.Server shadow
 * set in @Config records every notification in the static Peer.notified list. Messages.unread is
 * static and feeds the fake sms and call_log providers, and local broadcasts are collected per
 * test in broadcasts.
 */
package com.microchip.services;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calrotec.bleanalyser.R;
import com.calrotec.blecommunicator.com.calrotec.Attributes.UUIDDatabase;
import com.microchip.bleanalyser.Phone;
import com.microchip.bleanalyser.ServiceListActivity;
import com.microchip.utils.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Boards that use the phone's own GATT services, picked on the scan screen: the phone adds the
 * services to its server, lists them, and answers and notifies the board from its own state (time,
 * ringer, messages and calls).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Peer.Server.class)
public class HostedServicesTest {

    Phone phone;
    /**
     * Each entry is the action, a space, and the number of extra keys. The number is empty if the
     * intent has no extras.
     */
    final List<String> broadcasts = new ArrayList<>();

    @Before
    public void open() {
        phone = new Phone();
        phone.tap(R.id.startStopView);
        // Peer.notified is static, so it is cleared here so that one test's notifications do not
        // reach the next.
        Peer.notified.clear();
    }

    private void pick(String name, String service) {
        phone.advertise(name, "00:11:22:33:44:07", -60, service);
        // Taps row 0, the one board just advertised with a fixed address and an RSSI of -60.
        Phone.tapRow(phone.list(), 0);
    }

    /** the background service the scan screen started last, created as Android creates it */
    private void started(Class<? extends android.app.Service> type) {
        Intent intent;
        do {
            // Started services come out in order. Other services the screen started are skipped
            // until the wanted class is found.
            intent = shadowOf(phone.app).getNextStartedService();
        } while (!intent.getComponent().getClassName().equals(type.getName()));
        // Robolectric only records started services, so the service is built and created here with
        // the recorded intent.
        Robolectric.buildService(type, intent).create();
    }

    /**
     * Kept as a field so that the alert notification test can pause and resume the list later.
     */
    private ActivityController<ServiceListActivity> list;

    /** the board connects to the phone's server; the service list opens; its services' names */
    private List<String> listed() {
        Peer.connects();
        // The 2000 ms of idle time lets the delayed work after connecting run, so that the service
        // list has been opened.
        Phone.idleFor(2000);
        list = phone.opened(ServiceListActivity.class);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.get().mRecyclerView.getAdapter().getItemCount(); i++) {
            // The first text of each row is the service's name.
            names.add(Phone.row(list.get().mRecyclerView, i).get(0));
        }
        return names;
    }

    private void listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // The receiver is registered on LocalBroadcastManager, so it sees only broadcasts sent
        // through that manager.
        LocalBroadcastManager.getInstance(phone.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction() + " " + (intent.getExtras() == null ? "" : intent.getExtras().keySet().size()));
            }
        }, filter);
    }

    @Test
    public void timeBoardGetsTheThreeTimeServicesAndReadsThePhonesTime() {
        pick("Watch", "1805");
        Peer.added(UUIDDatabase.UUID_CURRENT_TIME_SERVICE);
        started(TimeService.class);
        Peer.added(UUIDDatabase.UUID_NEXT_DST_CHANGE_SERVICE);
        Peer.added(UUIDDatabase.UUID_REFERENCE_TIME_UPDATE_SERVICE);
        // The three names appear in this order after the current time service is added, its
        // background service starts, and the other two services are added.
        assertEquals(Arrays.asList("Current Time Service", "Next DST Change Service", "Reference Time Update Service"), listed());

        TimeZone zone = TimeZone.getDefault();
        try {
            // a zone where it is now 15:xx, so a 12-hour clock would show
            int offset = ((15 - java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC).getHour()) % 24 + 24) % 24;
            TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset > 12 ? offset - 24 : offset)));
            Settings.Global.putInt(phone.app.getContentResolver(), Settings.Global.AUTO_TIME, 1);
            String[] now = Peer.reads(UUIDDatabase.UUID_CURRENT_TIME_SERVICE, UUIDDatabase.UUID_CURRENT_TIME).get(0).split(" ");
            LocalDateTime clock = LocalDateTime.now();
            assertEquals(10, now.length);
            // The year is little-endian, so the high byte is placed first before parsing. For
            // example, "E8" and "07" become "07E8", which is 2024.
            assertEquals(clock.getYear(), Integer.parseInt(now[1] + now[0], 16));
            assertEquals(clock.getMonthValue(), Integer.parseInt(now[2], 16));
            assertEquals(clock.getDayOfMonth(), Integer.parseInt(now[3], 16));
            // Hour 15 is sent as 0x0F, which shows that the 24-hour value is sent and not 3.
            assertEquals("24-hour clock", 15, Integer.parseInt(now[4], 16));
            assertEquals("Monday 1 .. Sunday 7", clock.getDayOfWeek().getValue(), Integer.parseInt(now[7], 16));

            // The time-with-DST value is 8 bytes long and also carries the hour at index 4.
            String[] dst = Peer.reads(UUIDDatabase.UUID_NEXT_DST_CHANGE_SERVICE, UUIDDatabase.UUID_TIME_WITH_DST).get(0).split(" ");
            assertEquals(8, dst.length);
            assertEquals(15, Integer.parseInt(dst[4], 16));
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
            // Kolkata is UTC+5:30, which is 22 quarter hours (0x16), and it has no daylight
            // saving, hence "00".
            assertEquals(Collections.singletonList("16 00"),
                    Peer.reads(UUIDDatabase.UUID_CURRENT_TIME_SERVICE, UUIDDatabase.UUID_LOCAL_TIME_INFORMATION));
            // UTC+1 with an hour of daylight saving in force today: 4 quarter hours without it, then DST 4
            int month = Calendar.getInstance().get(Calendar.MONTH);
            // The zone is one hour ahead of UTC with one hour of DST. DST starts on day 1 of the
            // month before this one and ends on day 1 of the month after, so it is always in force
            // today. For example, in January DST runs from December 1 to February 1.
            TimeZone.setDefault(new SimpleTimeZone(3600000, "Test/Summer", (month + 11) % 12, 1, 0, 0, (month + 1) % 12, 1, 0, 0, 3600000));
            assertEquals(Collections.singletonList("04 04"),
                    Peer.reads(UUIDDatabase.UUID_CURRENT_TIME_SERVICE, UUIDDatabase.UUID_LOCAL_TIME_INFORMATION));
            // With automatic time on, the first byte is 06, and it becomes 04 once AUTO_TIME is 0.
            // The FF bytes stay the same.
            assertEquals(Collections.singletonList("06 FF FF FF"),
                    Peer.reads(UUIDDatabase.UUID_CURRENT_TIME_SERVICE, UUIDDatabase.UUID_REFERENCE_TIME_INFORMATION));
            Settings.Global.putInt(phone.app.getContentResolver(), Settings.Global.AUTO_TIME, 0);
            assertEquals(Collections.singletonList("04 FF FF FF"),
                    Peer.reads(UUIDDatabase.UUID_CURRENT_TIME_SERVICE, UUIDDatabase.UUID_REFERENCE_TIME_INFORMATION));
            assertEquals(Collections.singletonList("FF 00"),
                    Peer.reads(UUIDDatabase.UUID_REFERENCE_TIME_UPDATE_SERVICE, UUIDDatabase.UUID_TIME_UPDATE_STATE));
        } finally {
            // Runs even when an assertion fails, so the changed default zone never outlives this
            // test.
            TimeZone.setDefault(zone);
        }
    }

    /** the phone's inbox and call log: so many unread messages and new missed calls */
    public static class Messages extends ContentProvider {
        /**
         * The count is shared by both authorities the provider is registered under.
         */
        static int unread;

        @Override public boolean onCreate() { return true; }
        /**
         * Returns a cursor with one row per unread item. For example, with unread = 3 it holds 3
         * rows with _id 0, 1 and 2.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            // as on a phone, the call log answers only an app that may read it
            if ("call_log".equals(uri.getAuthority()) && getContext().checkCallingOrSelfPermission(
                    Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
                throw new SecurityException("Permission Denial: reading the call log");
            }
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id"});
            for (int i = 0; i < unread; i++) cursor.addRow(new Object[]{i});
            return cursor;
        }
        /**
         * The write methods do nothing, since the tests only query the provider.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** an SMS from 5551234567 reading "hello", as the radio hands it on */
    private void smsArrives(int unreadAfter) {
        // The count is set before the broadcast, so the service reads the new total when the
        // message arrives.
        Messages.unread = unreadAfter;
        byte[] pdu = {0x00, 0x04, 0x0A, (byte) 0x81, 0x55, 0x15, 0x32, 0x54, 0x76, 0x00, 0x00,
                0x42, 0x11, 0x12, 0x21, 0x43, 0x65, 0x00, 0x05, (byte) 0xE8, 0x32, (byte) 0x9B, (byte) 0xFD, 0x06};
        // The PDU goes in as an Object[] of byte arrays under "pdus", the shape SMS_RECEIVED
        // carries.
        phone.app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[]{pdu}));
        Phone.idle();
    }

    private void phoneState(String state) {
        phone.app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state).putExtra("incoming_number", "12"));
        Phone.idle();
    }

    @Test
    public void alertNotificationBoardIsToldOfNewMessagesAndMissedCallsItAskedFor() throws InterruptedException {
        Messages.unread = 2;
        // One provider class serves both authorities, so both return the same count.
        Robolectric.setupContentProvider(Messages.class, "sms");
        Robolectric.setupContentProvider(Messages.class, "call_log");
        shadowOf(phone.app).grantPermissions(Manifest.permission.BROADCAST_SMS);
        AppUtils.setBooleanSharedPreference(phone.app, "ANS_UNREAD_NOTIFICATION_STATUS", true); // an earlier board's
        listen("ANS_NEW_SMS_RECEIVED", "ANS_NEW_MISSED_CALL");
        pick("Band", "1811");
        Peer.added(UUIDDatabase.UUID_ALERT_NOTIFICATION_SERVICE);
        started(AnsService.class);
        assertEquals(Collections.singletonList("Alert Notification Service"), listed());
        Thread.sleep(2500); // the list's unread check runs in a thread of its own

        Peer.subscribes(UUIDDatabase.UUID_ALERT_NOTIFICATION_SERVICE, UUIDDatabase.UUID_ANS_NEW_ALERT);
        Peer.notified.clear();
        smsArrives(3);
        // Only the new-alert characteristic is subscribed, so only one notification is sent (2a46,
        // a count of 01, then the text). The unread status is not sent yet.
        assertEquals(Collections.singletonList("2a46 00 01 68 65 6C 6C 6F"), Peer.notified);
        Peer.subscribes(UUIDDatabase.UUID_ALERT_NOTIFICATION_SERVICE, UUIDDatabase.UUID_ANS_UNREAD_ALERT_STATUS);
        Peer.notified.clear();
        smsArrives(4);
        // With both characteristics subscribed, the second SMS sends the new alert with a count of
        // 02 and then the unread status with the provider's total, 04.
        assertEquals(Arrays.asList("2a46 00 02 68 65 6C 6C 6F", "2a45 00 04"), Peer.notified);

        Peer.notified.clear();
        phoneState(TelephonyManager.EXTRA_STATE_RINGING);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        // A missed call has 01 where an SMS has 00, followed by the caller's number.
        assertEquals("2a46 01 01 31 32", Peer.notified.get(0));
        // The last three local broadcasts are two SMS events and one missed call, and each carries
        // 2 extras.
        assertEquals(Arrays.asList("ANS_NEW_SMS_RECEIVED 2", "ANS_NEW_SMS_RECEIVED 2", "ANS_NEW_MISSED_CALL 2"),
                broadcasts.subList(broadcasts.size() - 3, broadcasts.size()));

        Messages.unread = 1; // read on the phone meanwhile: the list checks again when it shows
        // Pausing and resuming makes the list run its threaded unread check again, which picks up
        // the lower count of 1.
        list.pause().resume();
        Thread.sleep(2500);
        Phone.idle();
        assertTrue(Peer.notified.contains("2a45 00 01"));

        // without call log access a missed call is still told, with no unread count
        shadowOf(phone.app).denyPermissions(Manifest.permission.READ_CALL_LOG);
        Peer.notified.clear();
        phoneState(TelephonyManager.EXTRA_STATE_RINGING);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        assertEquals(Collections.singletonList("2a46 01 02 31 32"), Peer.notified);
    }

    @Test
    public void phoneAlertBoardIsToldWhenTheRingerChanges() {
        AudioManager audio = (AudioManager) phone.app.getSystemService(Context.AUDIO_SERVICE);
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        listen("Normal Action");
        pick("Pager", "180e");
        Peer.added(UUIDDatabase.UUID_PHONE_ALERT_STATUS_SERVICE);
        started(PAService.class);
        assertEquals(Collections.singletonList("Phone Alert Status Service"), listed());

        Peer.subscribes(UUIDDatabase.UUID_PHONE_ALERT_STATUS_SERVICE, UUIDDatabase.UUID_ALERT_STATUS);
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        // The change is signalled on the system settings URI so that any observer registered there
        // runs. The ringer change is not reported by itself.
        phone.app.getContentResolver().notifyChange(Settings.System.CONTENT_URI, null);
        Phone.idle();
        // The notification on 2a41 comes first, then the one on 2a3f. The last local broadcast
        // carries 2 extras.
        assertEquals(Arrays.asList("2a41 00", "2a3f 06"), Peer.notified);
        assertEquals("Normal Action 2", broadcasts.get(broadcasts.size() - 1));
    }

    @Test
    public void alertNotificationWaitsForTheMessagePermissionsBeforeHostingItsService() {
        shadowOf(phone.app).denyPermissions(Manifest.permission.READ_SMS);
        pick("Band", "1811");
        ShadowActivity.PermissionsRequest asked = shadowOf(phone.screen()).getLastRequestedPermission();
        // Picking the board with READ_SMS denied asks for exactly that one permission, and the
        // server stays empty.
        assertEquals(Collections.singletonList(Manifest.permission.READ_SMS), Arrays.asList(asked.requestedPermissions));
        assertTrue(Peer.server().getServices().isEmpty());

        shadowOf(phone.app).grantPermissions(Manifest.permission.READ_SMS);
        // The grant is delivered the way Android returns it, through the screen's result callback,
        // using the same request code.
        phone.screen().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        Phone.idle();
        // Only after the grant does the alert notification service appear as the server's first
        // service.
        assertEquals(UUIDDatabase.UUID_ALERT_NOTIFICATION_SERVICE, Peer.server().getServices().get(0).getUuid());
    }
}
