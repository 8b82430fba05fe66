/*
 * Opens the phone's GATT server through BLEConnection and reads its private static server back by
 * reflection, so the test can drive the shadow's server callback. Three services are added, each
 * confirmed with a successful onServiceAdded. The peer then connects and writes each
 * characteristic configuration descriptor. The test checks the stored preference switches and
 * notify requests, has each service push a value, and checks the bytes left on the server's
 * characteristics. It ends with a write to the ringer control point.
 */
package com.calrotec.blecommunicator.com.calrotec.Connection;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;

import com.calrotec.blecommunicator.com.calrotec.Attributes.UUIDDatabase;
import com.calrotec.blecommunicator.com.calrotec.Services.AlertNotificationService;
import com.calrotec.blecommunicator.com.calrotec.Services.CurrentTimeService;
import com.calrotec.blecommunicator.com.calrotec.Services.PhoneAlertService;
import com.microchip.utils.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The GATT server side: the services the phone hosts, added to its server as the scan screen
 * adds them, answering the peer's reads and notifying it.
 */
@RunWith(RobolectricTestRunner.class)
public class GattServerTest {

    private Board board;
    private BluetoothDevice peer;
    private BluetoothGattServer server;
    private BluetoothGattServerCallback callback;

    @Before
    public void setUp() {
        board = new Board();
        peer = board.device();
        // The Board constructor closed the server, so it is opened again here before being read
        // back.
        BLEConnection.openGattServer();
        server = serverOfConnection();
        callback = shadowOf(server).getGattServerCallback();
    }

    /** the phone's server, as BLEConnection opened it */
    private BluetoothGattServer serverOfConnection() {
        try {
            // The name must match the static field exactly; get(null) works because the field is
            // static, and any reflection failure becomes an AssertionError.
            java.lang.reflect.Field field = BLEConnection.class.getDeclaredField("mGattServer");
            field.setAccessible(true);
            return (BluetoothGattServer) field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private void add(BluetoothGattService service) {
        assertTrue(BLEConnection.addService(service));
        // Success is reported through the callback by hand, then the looper is idled so anything
        // the connection posts in response runs before the next service is added.
        callback.onServiceAdded(BluetoothGatt.GATT_SUCCESS, service);
        Board.idle();
    }

    @Test
    public void subscriptionsSetTheNotificationSwitchesAndNotify() {
        add(CurrentTimeService.getInstance().initialize());
        add(PhoneAlertService.getInstance().getBlueToothGattService());
        add(AlertNotificationService.getInstance().initialize());
        BLEConnection.connectGattServer(Board.ADDRESS, "Watch", board.app);
        // notifyConnection reports the peer as connected to the server callback; the descriptor
        // writes below come from this peer.
        shadowOf(server).notifyConnection(peer);
        Board.idle();

        subscribe(UUIDDatabase.UUID_CURRENT_TIME_SERVICE, UUIDDatabase.UUID_CURRENT_TIME, true);
        subscribe(UUIDDatabase.UUID_PHONE_ALERT_STATUS_SERVICE, UUIDDatabase.UUID_ALERT_STATUS, true);
        subscribe(UUIDDatabase.UUID_ALERT_NOTIFICATION_SERVICE, UUIDDatabase.UUID_ANS_NEW_ALERT, true);
        // {1, 0} is the little-endian value 0x0001 that enables notifications; {0, 0} disables
        // them, which leaves the unread-status switch false below.
        subscribe(UUIDDatabase.UUID_ALERT_NOTIFICATION_SERVICE, UUIDDatabase.UUID_ANS_UNREAD_ALERT_STATUS, false);
        assertTrue(AppUtils.getBooleanSharedPreference(board.app, "CURRENT_TIME_NOTIFICATION ENABLE DISABLE INFO"));
        assertTrue(AppUtils.getBooleanSharedPreference(board.app, "Phone Alert Notification"));
        assertTrue(AppUtils.getBooleanSharedPreference(board.app, "ANS_READ_NOTIFICATION_STATUS"));
        assertFalse(AppUtils.getBooleanSharedPreference(board.app, "ANS_UNREAD_NOTIFICATION_STATUS"));
        // Four descriptor writes, the disabling one included, give four "notify request" events.
        assertEquals(4, board.events.stream().filter("notify request"::equals).count());

        AlertNotificationService ans = AlertNotificationService.getInstance();
        // The two numbers become the first two bytes and the text follows as bytes, giving {0, 2,
        // 'H', 'i'} on the characteristic.
        ans.newAlertNotifyConnectedDevices(UUIDDatabase.UUID_ANS_NEW_ALERT, 0, 2, "Hi");
        assertArrayEquals(new byte[]{0, 2, 'H', 'i'}, value(UUIDDatabase.UUID_ALERT_NOTIFICATION_SERVICE, UUIDDatabase.UUID_ANS_NEW_ALERT));
        ans.unreadAlertNotifyConnectedDevices(UUIDDatabase.UUID_ANS_UNREAD_ALERT_STATUS, 1, 3);
        assertArrayEquals(new byte[]{1, 3}, value(UUIDDatabase.UUID_ALERT_NOTIFICATION_SERVICE, UUIDDatabase.UUID_ANS_UNREAD_ALERT_STATUS));
        PhoneAlertService.getInstance().notifyAlertStatus(new byte[]{5});
        assertArrayEquals(new byte[]{5}, value(UUIDDatabase.UUID_PHONE_ALERT_STATUS_SERVICE, UUIDDatabase.UUID_ALERT_STATUS));
        CurrentTimeService.getInstance().notifyConnectedDevices();
        byte[] time = value(UUIDDatabase.UUID_CURRENT_TIME_SERVICE, UUIDDatabase.UUID_CURRENT_TIME);
        // The current time value is 10 bytes long.
        assertEquals(10, time.length);
        // The year is read little-endian from the first two bytes, masked with 0xFF so sign
        // extension does not matter; bytes 0x34 and 0x12 would give 0x1234.
        assertEquals(java.util.Calendar.getInstance().get(java.util.Calendar.YEAR), (time[0] & 0xFF) | (time[1] & 0xFF) << 8);

        // the peer writes the ringer control point: answered and handed on with its value
        BluetoothGattCharacteristic control = server.getService(UUIDDatabase.UUID_PHONE_ALERT_STATUS_SERVICE)
                .getCharacteristic(UUIDDatabase.UUID_RINGER_CONTROL_POINT);
        // Request id 9, no prepared write, a response needed, offset 0, value {2}.
        callback.onCharacteristicWriteRequest(peer, 9, control, false, true, 0, new byte[]{2});
        Board.idle();
        assertEquals("write request 2a40 02", board.events.get(board.events.size() - 1));
        List<byte[]> responses = shadowOf(server).getResponses();
        // The last response the server sent carries the written value {2} back to the peer.
        assertArrayEquals(new byte[]{2}, responses.get(responses.size() - 1));
    }

    private void subscribe(java.util.UUID service, java.util.UUID characteristic, boolean on) {
        BluetoothGattCharacteristic c = server.getService(service).getCharacteristic(characteristic);
        // Every subscription uses request id 1 with offset 0 and needs a response.
        callback.onDescriptorWriteRequest(peer, 1, c.getDescriptor(UUIDDatabase.UUID_CLIENT_CHARACTERISTIC_CONFIGURATION),
                false, true, 0, on ? new byte[]{1, 0} : new byte[]{0, 0});
        Board.idle();
    }

    private byte[] value(java.util.UUID service, java.util.UUID characteristic) {
        // Returns the bytes stored on the server's own characteristic object, which is where the
        // notify calls left their values.
        return server.getService(service).getCharacteristic(characteristic).getValue();
    }
}
