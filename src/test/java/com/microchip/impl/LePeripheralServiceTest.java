package com.microchip.impl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGattServer;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** LePeripheralService as the advertising and peripheral screens use it, with a central connected to it. */
@RunWith(RobolectricTestRunner.class)
public class LePeripheralServiceTest {
	private LePeripheralService service;
	private BluetoothDevice central;
	private ShadowBluetoothGattServer server;
	private BluetoothGattServerCallback stack;
	private Central peer;
	private final List<String> screen = new ArrayList<>();
	private BluetoothGattService uart;

	@Before
	public void advertiseAndConnect() {
		central = Board.device();
		LePeripheralService created = Robolectric.setupService(LePeripheralService.class);
		service = ((LePeripheralService.LocalBinder) created.onBind(new Intent())).getService();
		service.addListener(new GattServer.ListenerHelper("screen") {
			@Override
			public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
				screen.add("state " + status + "/" + newState);
			}

			@Override
			public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic c,
					boolean prepared, boolean responseNeeded, int offset, byte[] value) {
				screen.add("write " + new String(value));
			}

			@Override
			public void onNotificationSent(BluetoothDevice device, int status) {
				screen.add("sent");
			}
		});
		Context app = RuntimeEnvironment.getApplication();
		service.CreateGattServiceTable((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE), app, false);
		BluetoothGattServer gattServer = ReflectionHelpers.getField(service, "mBluetoothGattServer");
		server = shadowOf(gattServer);
		stack = server.getGattServerCallback();
		uart = gattServer.getService(LePeripheralService.MCHP_BLE_UART_SERVICE);
		peer = new Central(gattServer);
		server.notifyConnection(central);
		service.Connect(central);
	}

	private void write(BluetoothGattCharacteristic c, boolean responseNeeded, byte... value) {
		stack.onCharacteristicWriteRequest(central, 7, c, false, responseNeeded, 0, value);
	}

	@Test
	public void buildsTheUartTableAndAnswersTheCentral() {
		BluetoothGattCharacteristic tx = uart.getCharacteristic(LePeripheralService.MCHP_BLE_UART_TX);
		BluetoothGattCharacteristic rx = uart.getCharacteristic(LePeripheralService.MCHP_BLE_UART_RX);
		BluetoothGattCharacteristic ctrl = uart.getCharacteristic(LePeripheralService.MCHP_BLE_UART_CONTROL);
		assertEquals(BluetoothGattCharacteristic.PROPERTY_NOTIFY, tx.getProperties());
		assertNotNull(tx.getDescriptor(LePeripheralService.CLIENT_CONFIG));
		assertEquals(BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, rx.getProperties());
		assertEquals(BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE, ctrl.getProperties());
		assertNotNull(ctrl.getDescriptor(LePeripheralService.CLIENT_CONFIG));
		assertTrue(server.isConnectedToDevice(central));
		assertEquals(Arrays.asList("state 0/" + BluetoothProfile.STATE_CONNECTED), screen);

		// a write that wants a response is answered; the screen sees every write
		write(ctrl, true, "800401".getBytes());
		write(rx, false, "hi".getBytes());
		BluetoothGattDescriptor cccd = tx.getDescriptor(LePeripheralService.CLIENT_CONFIG);
		stack.onDescriptorWriteRequest(central, 8, cccd, false, true, 0, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		stack.onDescriptorReadRequest(central, 9, 0, cccd);
		assertEquals(Arrays.asList("state 0/2", "write 800401", "write hi"), screen);
		assertEquals(3, server.getResponses().size());
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, server.getResponses().get(1));

		// the central goes away: the server is closed
		server.notifyDisconnection(central);
		assertTrue(server.isClosed());
	}

	@Test
	public void securedTableAsksForEncryptedWrites() {
		Context app = RuntimeEnvironment.getApplication();
		service.CreateGattServiceTable((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE), app, true);
		BluetoothGattServer gattServer = ReflectionHelpers.getField(service, "mBluetoothGattServer");
		BluetoothGattService secured = gattServer.getService(LePeripheralService.MCHP_BLE_UART_SERVICE);
		BluetoothGattCharacteristic ctrl = secured.getCharacteristic(LePeripheralService.MCHP_BLE_UART_CONTROL);
		assertTrue((ctrl.getPermissions() & BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED) != 0);
		assertTrue((ctrl.getDescriptor(LePeripheralService.CLIENT_CONFIG).getPermissions()
				& BluetoothGattDescriptor.PERMISSION_WRITE_ENCRYPTED) != 0);
	}

	@Test
	public void downlinkCreditsAreGrantedAndRefilledAfterThirteenWrites() {
		BluetoothGattCharacteristic rx = uart.getCharacteristic(LePeripheralService.MCHP_BLE_UART_RX);
		BluetoothGattCharacteristic ctrl = uart.getCharacteristic(LePeripheralService.MCHP_BLE_UART_CONTROL);
		write(ctrl, true, (byte) 0x14);
		assertEquals(Arrays.asList("CTRL:001400F710"), peer.notifications);

		for (int i = 0; i < 12; i++) write(rx, false, (byte) 'a');
		assertTrue(service.CheckDownLinkCredit());
		write(rx, false, (byte) 'a');
		assertFalse(service.CheckDownLinkCredit());

		service.SendDownlinkCredit();
		assertEquals("CTRL:001400F70D", peer.notifications.get(1));
		assertFalse(service.CreditNotificationComplete());
		assertEquals(0, service.rx_count);
		assertTrue(service.CheckDownLinkCredit());
		stack.onNotificationSent(central, BluetoothGatt.GATT_SUCCESS);
		assertTrue(service.CreditNotificationComplete());
	}

	@Test
	public void uplinkDataGoesOutWithinTheCentralsCredit() {
		BluetoothGattCharacteristic ctrl = uart.getCharacteristic(LePeripheralService.MCHP_BLE_UART_CONTROL);
		// without an uplink credit the peripheral sends freely
		assertTrue(service.CanSendData());
		write(ctrl, true, (byte) 0x15, (byte) 2);
		assertTrue(service.ReceiveUplinkCredit(new byte[] {0x15, 2}));

		int sent = 0;
		for (int i = 0; i < 5; i++) {
			if (service.CanSendData()) {
				service.TransmitData(central, ("d" + i).getBytes());
				sent++;
			}
		}
		// the first call after a credit update is refused, then two notifications fit the credit of 2
		assertEquals(2, sent);
		assertEquals(Arrays.asList("TX:6431", "TX:6432"), peer.notifications);
		assertFalse(service.DataNotificationComplete());
		stack.onNotificationSent(central, BluetoothGatt.GATT_SUCCESS);
		assertTrue(service.DataNotificationComplete());
		assertEquals(Arrays.asList("state 0/2", "write \u0015\u0002", "sent"), screen);

		// a new credit from the central opens the window again, after one refusal
		write(ctrl, true, (byte) 0x15, (byte) 1);
		assertFalse(service.CanSendData());
		assertTrue(service.CanSendData());
		service.TransmitData(central, new byte[] {1});
		assertFalse(service.CanSendData());
	}

	@Test
	public void modeChainStepsOnEachSentNotification() {
		service.BleUartSetMode(LeService.Modes.checksum, 70000, true);
		for (int i = 0; i < 4; i++) stack.onNotificationSent(central, BluetoothGatt.GATT_SUCCESS);
		service.BleUartSetMode(LeService.Modes.fixed_pattern, 0, true);
		for (int i = 0; i < 3; i++) stack.onNotificationSent(central, BluetoothGatt.GATT_SUCCESS);
		service.BleUartSetMode(LeService.Modes.UART, 0, true);
		for (int i = 0; i < 2; i++) stack.onNotificationSent(central, BluetoothGatt.GATT_SUCCESS);
		service.BleUartSetMode(LeService.Modes.loopback, 0, true);
		stack.onNotificationSent(central, BluetoothGatt.GATT_SUCCESS);
		// a chain's own notifications are not passed on to the screens
		assertEquals(Arrays.asList("state 0/2"), screen);
		stack.onNotificationSent(central, BluetoothGatt.GATT_SUCCESS);
		assertEquals(Arrays.asList("state 0/2", "sent"), screen);

		service.BleUartSetMode(LeService.Modes.UART, 0, false);
		service.DataTransmissionEnd();
		assertEquals(Arrays.asList("CTRL:800101", "CTRL:80050200011170", "CTRL:80050401", "CTRL:800501",
				"CTRL:800301", "CTRL:80050401", "CTRL:800501",
				"CTRL:800401", "CTRL:80050401",
				"CTRL:800801",
				"CTRL:800400", "CTRL:800500"), peer.notifications);
	}

	@Test
	public void bluetoothOffDisconnectsTheScreensAndStopsSending() {
		service.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
				.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		assertEquals(Arrays.asList("state 0/2", "state 10/10"), screen);
		service.TransmitData(central, new byte[] {1});
		service.DataTransmissionEnd();
		assertEquals(0, peer.notifications.size());
	}
}
