/*
 * Robolectric tests of what the phone's own GATT server answers when a board reads or writes it.
 * Before each test a BLEConnection service is started with a BLEDataReceiver on the main looper,
 * the GATT server is closed and reopened for one board address, and Peer, installed through the
 * Peer.Server shadow, connects to it. Each test adds one service, creates the Android service that
 * keeps its values (PAService or AnsService), and then reads or writes characteristics through
 * Peer. The results are compared against the phone's AudioManager ringer mode and shared
 * preferences.
 */
package com.microchip.services;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import com.calrotec.blecommunicator.com.calrotec.Attributes.Constants;
import com.calrotec.blecommunicator.com.calrotec.Attributes.UUIDDatabase;
import com.calrotec.blecommunicator.com.calrotec.Connection.BLEConnection;
import com.calrotec.blecommunicator.com.calrotec.Services.AlertNotificationService;
import com.calrotec.blecommunicator.com.calrotec.Services.PhoneAlertService;
import com.microchip.communicators.BLEDataReceiver;
import com.microchip.utils.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;

import static org.junit.Assert.assertEquals;

/**
 * What the services the phone hosts answer a board that reads or writes them: the phone's ringer
 * and the alert notification read.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Peer.Server.class)
public class ServerAnswersTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void boardLinkedToThePhonesServer() {
        // The GATT server is only opened after the adapter is enabled in the shadow, and after the
        // connection service has been started with its result receiver.
        org.robolectric.Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Intent intent = new Intent(app, BLEConnection.class)
                .putExtra(Constants.RESULT_RECEIVER_KEY, new BLEDataReceiver(new Handler(Looper.getMainLooper())));
        Robolectric.buildService(BLEConnection.class, intent).create().startCommand(0, 1);
        // Closes any server left from before, then opens one for this board address, so each test
        // starts with only the services it adds itself.
        BLEConnection.closeGattServer();
        BLEConnection.connectGattServer("00:11:22:33:44:09", "Board", app);
        Peer.connects();
        // Clears notifications sent while connecting, so the empty-list check at the end counts
        // only what the control point writes cause.
        Peer.notified.clear();
    }

    /**
     * Joins the first value read from alert status and ringer setting with a slash; in normal mode
     * this gives "05/01".
     */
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

        // Command n selects modes[n-1] and answers[n-1]: 1 gives vibrate and "06/00", 2 gives
        // silent and "04/00", and 3 gives normal and "05/01" again.
        int[] modes = {AudioManager.RINGER_MODE_VIBRATE, AudioManager.RINGER_MODE_SILENT, AudioManager.RINGER_MODE_NORMAL};
        String[] answers = {"06/00", "04/00", "05/01"};
        for (int command = 1; command <= 3; command++) {
            Peer.writes(UUIDDatabase.UUID_PHONE_ALERT_STATUS_SERVICE, UUIDDatabase.UUID_RINGER_CONTROL_POINT, (byte) command);
            assertEquals(modes[command - 1], audio.getRingerMode());
            // The last command byte is also kept in shared preferences under this key.
            assertEquals(command, AppUtils.getIntSharedPreference(app, "Phone Alert Ringer Control Value"));
            assertEquals(answers[command - 1], ringer());
        }
        // an empty write is ignored
        Peer.writes(UUIDDatabase.UUID_PHONE_ALERT_STATUS_SERVICE, UUIDDatabase.UUID_RINGER_CONTROL_POINT);
        // The mode is still normal from command 3, which shows the zero-length write changed
        // nothing.
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        assertEquals(Collections.emptyList(), Peer.notified);
    }

    @Test
    public void alertNotificationServerAnswersReadsWithItsCategoryByte() {
        BLEConnection.addService(AlertNotificationService.getInstance().initialize());
        Robolectric.buildService(AnsService.class).create();
        // A read of the supported new alert category returns exactly one value, "30".
        assertEquals(Collections.singletonList("30"),
                Peer.reads(UUIDDatabase.UUID_ALERT_NOTIFICATION_SERVICE, UUIDDatabase.UUID_ANS_SUPPORTED_NEW_ALERT_CATEGORY));
    }

}
