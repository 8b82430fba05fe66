package com.microchip.services;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.calrotec.blecommunicator.com.calrotec.Attributes.Constants;
import com.calrotec.blecommunicator.com.calrotec.Attributes.UUIDDatabase;
import com.calrotec.blecommunicator.com.calrotec.Connection.BLEConnection;
import com.calrotec.blecommunicator.com.calrotec.Services.AlertNotificationService;
import com.calrotec.blecommunicator.com.calrotec.Services.CurrentTimeService;
import com.calrotec.blecommunicator.com.calrotec.Services.NextDstChangeService;
import com.calrotec.blecommunicator.com.calrotec.Services.PhoneAlertService;
import com.calrotec.blecommunicator.com.calrotec.Services.ReferenceTimeUpdateService;
import com.calrotec.blecommunicator.com.calrotec.Services.SerialPortService;
import com.microchip.communicators.BLEDataReceiver;
import com.microchip.utils.AppUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Collections;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;

/**
 * What the services the phone hosts answer a board that reads or writes them: the time values,
 * the phone's ringer, the alert notification read, and the serial text split into notifications.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Peer.Server.class)
public class ServerAnswersTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void boardLinkedToThePhonesServer() {
        org.robolectric.Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Intent intent = new Intent(app, BLEConnection.class)
                .putExtra(Constants.RESULT_RECEIVER_KEY, new BLEDataReceiver(new Handler(Looper.getMainLooper())));
        Robolectric.buildService(BLEConnection.class, intent).create().startCommand(0, 1);
        BLEConnection.closeGattServer();
        BLEConnection.connectGattServer("00:11:22:33:44:09", "Board", app);
        Peer.connects();
        Peer.notified.clear();
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void timeServerAnswersEachTimeCharacteristic() {
        BLEConnection.addService(CurrentTimeService.getInstance().initialize());
        BLEConnection.addService(NextDstChangeService.getInstance().initialize());
        BLEConnection.addService(ReferenceTimeUpdateService.getInstance().innitialize());
        Robolectric.buildService(TimeService.class).create();
        // a zone where it is now 15:xx, so a 12-hour clock would show
        int offset = ((15 - java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC).getHour()) % 24 + 24) % 24;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset > 12 ? offset - 24 : offset)));
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME, 1);

        String[] now = Peer.reads(UUIDDatabase.UUID_CURRENT_TIME_SERVICE, UUIDDatabase.UUID_CURRENT_TIME).get(0).split(" ");
        LocalDateTime clock = LocalDateTime.now();
        assertEquals(10, now.length);
        assertEquals(clock.getYear(), Integer.parseInt(now[1] + now[0], 16));
        assertEquals(clock.getMonthValue(), Integer.parseInt(now[2], 16));
        assertEquals(clock.getDayOfMonth(), Integer.parseInt(now[3], 16));
        assertEquals("24-hour clock", 15, Integer.parseInt(now[4], 16));
        assertEquals("Monday 1 .. Sunday 7", clock.getDayOfWeek().getValue(), Integer.parseInt(now[7], 16));

        String[] dst = Peer.reads(UUIDDatabase.UUID_NEXT_DST_CHANGE_SERVICE, UUIDDatabase.UUID_TIME_WITH_DST).get(0).split(" ");
        assertEquals(8, dst.length);
        assertEquals(15, Integer.parseInt(dst[4], 16));
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        assertEquals(Collections.singletonList("16 00"),
                Peer.reads(UUIDDatabase.UUID_CURRENT_TIME_SERVICE, UUIDDatabase.UUID_LOCAL_TIME_INFORMATION));
        assertEquals(Collections.singletonList("06 FF FF FF"),
                Peer.reads(UUIDDatabase.UUID_CURRENT_TIME_SERVICE, UUIDDatabase.UUID_REFERENCE_TIME_INFORMATION));
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME, 0);
        assertEquals(Collections.singletonList("04 FF FF FF"),
                Peer.reads(UUIDDatabase.UUID_CURRENT_TIME_SERVICE, UUIDDatabase.UUID_REFERENCE_TIME_INFORMATION));
        assertEquals(Collections.singletonList("FF 00"),
                Peer.reads(UUIDDatabase.UUID_REFERENCE_TIME_UPDATE_SERVICE, UUIDDatabase.UUID_TIME_UPDATE_STATE));
    }

    private String ringer() {
        return Peer.reads(UUIDDatabase.UUID_PHONE_ALERT_STATUS_SERVICE, UUIDDatabase.UUID_ALERT_STATUS).get(0) + "/"
                + Peer.reads(UUIDDatabase.UUID_PHONE_ALERT_STATUS_SERVICE, UUIDDatabase.UUID_RINGER_SETTING).get(0);
    }

    @Test
    public void phoneAlertServerAnswersTheRingerAndObeysTheControlPoint() {
        BLEConnection.addService(PhoneAlertService.getInstance().getBlueToothGattService());
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        Robolectric.buildService(PAService.class).create();
        assertEquals("ringer | display, ringing", "05/01", ringer());

        int[] modes = {AudioManager.RINGER_MODE_VIBRATE, AudioManager.RINGER_MODE_SILENT, AudioManager.RINGER_MODE_NORMAL};
        String[] answers = {"06/00", "04/00", "05/01"};
        for (int command = 1; command <= 3; command++) {
            Peer.writes(UUIDDatabase.UUID_PHONE_ALERT_STATUS_SERVICE, UUIDDatabase.UUID_RINGER_CONTROL_POINT, (byte) command);
            assertEquals(modes[command - 1], audio.getRingerMode());
            assertEquals(command, AppUtils.getIntSharedPreference(app, "Phone Alert Ringer Control Value"));
            assertEquals(answers[command - 1], ringer());
        }
        assertEquals(Collections.emptyList(), Peer.notified);
    }

    @Test
    public void alertNotificationServerAnswersReadsWithItsCategoryByte() {
        BLEConnection.addService(AlertNotificationService.getInstance().initialize());
        Robolectric.buildService(AnsService.class).create();
        assertEquals(Collections.singletonList("30"),
                Peer.reads(UUIDDatabase.UUID_ALERT_NOTIFICATION_SERVICE, UUIDDatabase.UUID_ANS_SUPPORTED_NEW_ALERT_CATEGORY));
    }

    @Test
    public void serialTextLongerThanAChunkGoesOutInPiecesOf150() {
        BLEConnection.addService(SerialPortService.getInstance().initialize());
        SPPService.initialize(app);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 320; i++) {
            text.append((char) ('a' + i % 26));
        }
        SPPService.sendingMessage(text.toString());
        SPPService.sendingMessage("ok");
        assertEquals(4, Peer.notified.size());
        assertEquals(Arrays.asList(150, 150, 20, 2), Arrays.asList(Peer.notified.get(0).length() / 3 - 1,
                Peer.notified.get(1).length() / 3 - 1, Peer.notified.get(2).length() / 3 - 1, Peer.notified.get(3).length() / 3 - 1));
    }
}
