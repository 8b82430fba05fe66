package com.calrotec.blecommunicator.com.calrotec.Connection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;

import com.calrotec.blecommunicator.com.calrotec.Attributes.UUIDDatabase;
import com.calrotec.blecommunicator.com.calrotec.Characteristics.ScanRefreshCharacteristics;
import com.calrotec.blecommunicator.com.calrotec.Services.DeviceInformationService;
import com.calrotec.blecommunicator.com.calrotec.Services.ImmediateAlertService;
import com.calrotec.blecommunicator.com.calrotec.Services.ScanParameterService;
import com.calrotec.blecommunicator.com.calrotec.Services.SerialPortService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The GATT client side of BLEConnection, called as the scan, service list and profile screens
 * call it, with the events arriving at a BLEDataReceiver listener.
 */
@RunWith(RobolectricTestRunner.class)
public class BLEConnectionTest {

    private Board board;

    @Before
    public void setUp() {
        board = new Board();
    }

    @Test
    public void connectDiscoverDisconnectAndReconnect() {
        BluetoothGattService information = Board.service(UUIDDatabase.UUID_DEVICE_INFORMATION_SERVICE,
                Board.characteristic(UUIDDatabase.UUID_MANUFACTURER_NAME, PROPERTY_READ));
        board.connect(information);
        assertEquals(Arrays.asList("connected Board"), board.events);
        assertEquals(BluetoothProfile.STATE_CONNECTED, BLEConnection.getmConnectionState());
        assertTrue(BLEConnection.mReconnectionEnabled);
        assertTrue(BLEConnection.needServiceDiscover);

        BLEConnection.discoverServices();
        Board.idle();
        assertEquals("discovered true", board.events.get(1));
        assertEquals(UUIDDatabase.UUID_DEVICE_INFORMATION_SERVICE, BLEConnection.getSupportedGattServices().get(0).getUuid());

        // the board drops the link; the service list asks for a reconnection
        board.callback().onConnectionStateChange(board.gatt, BluetoothGatt.GATT_SUCCESS, BluetoothGatt.STATE_DISCONNECTED);
        Board.idle();
        assertEquals("disconnected", board.events.get(2));
        assertEquals(BluetoothProfile.STATE_DISCONNECTED, BLEConnection.getmConnectionState());
        BLEConnection.mReconnectionEnabled = false;
        BLEConnection.autoConnect(board.app);
        BluetoothGatt again = shadowOf(board.device()).getBluetoothGatts().get(1);
        shadowOf(again).getGattCallback().onConnectionStateChange(again, BluetoothGatt.GATT_SUCCESS, BluetoothGatt.STATE_CONNECTED);
        Board.idle();
        assertEquals("connected Board", board.events.get(3));
        assertTrue(BLEConnection.mReconnectionEnabled);

        // a link that never came up is dropped at once (the scan screen's 10 s timeout)
        BLEConnection.connect("00:11:22:33:44:66", "Other", board.app);
        BLEConnection.disconnect();
        assertEquals(BluetoothProfile.STATE_DISCONNECTED, BLEConnection.getmConnectionState());
    }

    @Test
    public void deviceInformationIsReadInTurnWithItsCodes() {
        BluetoothGattService information = Board.service(UUIDDatabase.UUID_DEVICE_INFORMATION_SERVICE,
                Board.characteristic(UUIDDatabase.UUID_MANUFACTURER_NAME, PROPERTY_READ, "Acme".getBytes(StandardCharsets.UTF_8)),
                Board.characteristic(UUIDDatabase.UUID_SOFTWARE_REVISION, PROPERTY_READ, "2.1".getBytes(StandardCharsets.UTF_8)),
                Board.characteristic(UUIDDatabase.UUID_SYSTEM_ID, PROPERTY_READ, new byte[]{1, 2, 3, 4, 5, 0x0A, 0x0B, (byte) 0xFC}),
                Board.characteristic(UUIDDatabase.UUID_REGULATORY_CERTIFICATION_DATA_LIST, PROPERTY_READ, new byte[]{(byte) 0xFE, 0x00}),
                Board.characteristic(UUIDDatabase.UUID_PNP_ID, PROPERTY_READ, new byte[]{1, 0x0D, 0, 0x34, 0x12, 1, 0}));
        board.connect(information);
        DeviceInformationService dis = DeviceInformationService.getInstance();
        dis.setGattService(information);
        for (BluetoothGattCharacteristic characteristic : information.getCharacteristics()) {
            dis.readData(characteristic);
        }
        Board.idle();
        assertEquals(Arrays.asList("connected Board", "read 1 Acme", "read 6 2.1", "read 7 01 02 03 04 05 0A 0B FC ",
                "read 8 FE00", "read 9 01 0D 00 34 12 01 00 "), board.events);
    }

    @Test
    public void writeAlertLevelAndReadRssi() {
        BluetoothGattService alert = Board.service(UUIDDatabase.UUID_IMMEDIATE_ALERT_SERVICE,
                Board.characteristic(UUIDDatabase.UUID_ALERT_LEVEL, PROPERTY_WRITE_NO_RESPONSE));
        board.connect(alert);
        ImmediateAlertService.getInstance().setImmediateAlertService(alert);
        ImmediateAlertService.getInstance().writeAlertLevelCharacteristic(new byte[]{2});
        assertArrayEquals(new byte[]{2}, shadowOf(board.gatt).getLatestWrittenBytes());
        assertEquals(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, alert.getCharacteristic(UUIDDatabase.UUID_ALERT_LEVEL).getWriteType());

        shadowOf(board.gatt).setRssi(-65);
        BLEConnection.readRemoteRssi();
        Board.idle();
        assertEquals(Arrays.asList("connected Board", "written true", "rssi -65"), board.events);
    }

    @Test
    public void scanParametersNotifyAndWriteBack() {
        BluetoothGattCharacteristic refresh = Board.characteristic(UUIDDatabase.UUID_SCAN_REFRESH, PROPERTY_NOTIFY);
        BluetoothGattService scan = Board.service(UUIDDatabase.UUID_SCAN_PARAMETERS_SERVICE,
                Board.characteristic(UUIDDatabase.UUID_SCAN_INTERVAL_WINDOW, PROPERTY_WRITE_NO_RESPONSE), refresh);
        board.connect(scan);
        ScanParameterService service = ScanParameterService.getInstance();
        service.setScanParameterService(scan);
        service.getScanRefreshCharacteristics();
        service.startNotify(true);
        Board.idle();
        assertArrayEquals(new byte[]{1, 0}, refresh.getDescriptor(UUIDDatabase.UUID_CLIENT_CHARACTERISTIC_CONFIGURATION).getValue());

        board.notify(refresh, (byte) 0);
        assertEquals(0, ScanRefreshCharacteristics.getInstance().getRefreshValue());
        service.writeScanIntervalWindowCharacteristic(new byte[]{(byte) 0xA0, 0x0F, 0x10, 0x00});
        assertArrayEquals(new byte[]{(byte) 0xA0, 0x0F, 0x10, 0x00}, shadowOf(board.gatt).getLatestWrittenBytes());
        assertEquals(Arrays.asList("connected Board", "descriptor written true", "changed true", "written true"), board.events);
    }

    @Test
    public void serialPortTextArrivesAsNotification() {
        BluetoothGattCharacteristic port = Board.characteristic(UUIDDatabase.UUID_SERIAL_PORT_CHARACTERISTIC, PROPERTY_NOTIFY | PROPERTY_WRITE);
        BluetoothGattService spp = Board.service(UUIDDatabase.UUID_SERIAL_PORT_SERVICE, port);
        board.connect(spp);
        SerialPortService serial = SerialPortService.getInstance();
        serial.setmSerialPortService(spp);
        serial.getCharacteristic();
        serial.startNotifyCharacteristic();
        board.notify(port, "héllo".getBytes(StandardCharsets.UTF_8));
        assertEquals("héllo", serial.mRecevicedMessage);
        assertEquals("changed true", board.events.get(board.events.size() - 1));
    }

    @Test
    public void pairingAndBluetoothEvents() {
        board.connect();
        BluetoothDevice device = board.device();
        board.app.sendBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        bond(device, BluetoothDevice.BOND_BONDING);
        bond(device, BluetoothDevice.BOND_BONDED);
        bond(device, BluetoothDevice.BOND_BONDING);
        bond(device, BluetoothDevice.BOND_NONE);
        // another device's bonding is not this connection's
        bond(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:99"), BluetoothDevice.BOND_BONDED);
        board.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        Board.idle();
        assertEquals(Arrays.asList("connected Board", "pairing request", "pairing", "paired", "pairing", "pairing failed",
                "bluetooth changed"), board.events);
        assertEquals(BluetoothProfile.STATE_DISCONNECTED, BLEConnection.getmConnectionState());

        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDING);
        assertTrue(BLEConnection.isBonding());
        assertFalse(BLEConnection.isBonded());
        assertEquals(BluetoothDevice.BOND_BONDING, BLEConnection.getmBondstate());
    }

    private void bond(BluetoothDevice device, int state) {
        board.app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothDevice.EXTRA_BOND_STATE, state));
        Board.idle();
    }
}
