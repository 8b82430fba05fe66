/*
 * Drives LeService the way a UART screen does, through its local binder, against a simulated board
 * whose shadowed GATT object offers a UART service and a device-information service. The @Before
 * step binds the service, registers a recording listener, opens the GATT link and adds the
 * discoverable services; each test must still call connect and discoverServices before it looks
 * services up. Results are checked as the text events and written frames the recorder collects.
 * The shadow's write result and its callback let a test hold the control-frame queue and then
 * release it.
 */
package com.microchip.impl;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;

import com.microchip.BluetoothConfig;
import com.microchip.gatt.Gatt;
import com.microchip.gatt.GattCharacteristic;
import com.microchip.gatt.GattDescriptor;
import com.microchip.gatt.GattService;
import com.microchip.util.HexTool;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** LeService as the UART screens use it: bound, connected to a board, discovering, reading, writing, notified. */
@RunWith(RobolectricTestRunner.class)
public class LeServiceTest {
	private LeService service;
	private BluetoothDevice device;
	/**
	 * Listener registered on the service; its events list holds callbacks as text and its written
	 * list holds the frames the service wrote, both read by the assertions.
	 */
	private Board.Recorder screen;
	private Gatt gatt;
	/**
	 * Shadow of the platform GATT object behind gatt, used to add services, allow notifications,
	 * set write results and fire callbacks as the board would.
	 */
	private ShadowBluetoothGatt board;

	@Before
	public void connect() {
		device = Board.device();
		LeService created = Robolectric.setupService(LeService.class);
		service = ((LeService.LocalBinder) created.onBind(new Intent())).getService();
		screen = new Board.Recorder();
		service.addListener(screen);
		// connectGatt returns the library wrapper; getImpl on it yields the platform object that
		// shadowOf needs.
		gatt = service.connectGatt(RuntimeEnvironment.getApplication(), false, device);
		board = shadowOf((BluetoothGatt) gatt.getImpl());
		// Services must be in place before discoverServices runs, which each test does itself.
		board.addDiscoverableService(Board.uartService());
		board.addDiscoverableService(Board.deviceInfo());
	}

	@Test
	public void connectsNegotiatesMtuAndDiscovers() {
		assertTrue(service.connect(device, false));
		assertTrue(service.requestMtu(device, 247));
		assertTrue(service.discoverServices(device));
		// Events arrive in call order; the 0 in "discovered 0" is the discovery status.
		assertEquals(Arrays.asList("state " + BluetoothProfile.STATE_CONNECTED, "mtu 247", "discovered 0"), screen.events);
		assertEquals(device, gatt.getDevice());

		// Both services added in connect are found after discovery.
		assertEquals(2, service.getServices(device).size());
		GattService uart = service.getService(device, BluetoothConfig.SERVICE_ISSC_PROPRIETARY);
		assertNotNull(uart.getCharacteristic(BluetoothConfig.CHR_ISSC_TRANS_CTRL));
		assertEquals(3, uart.getCharacteristics().size());
		// an absent service is a service without a platform object, never null
		GattService absent = service.getService(device, BluetoothConfig.MCHP_TRCBP_SERVICE);
		assertNull(absent.getImpl());
		assertNull(absent.getCharacteristic(BluetoothConfig.MCHP_TRCBP_CHAR));
	}

	@Test
	public void readsEnablesNotificationsAndReceivesTheBoardsData() {
		service.connect(device, false);
		service.discoverServices(device);
		// Clears the connect and discovery events so only those from the reads and writes below
		// are counted.
		screen.events.clear();

		GattCharacteristic model = service.getService(device, Board.DIS).getCharacteristic(Board.MODEL_NUMBER);
		assertTrue(service.readCharacteristic(model));

		GattCharacteristic tx = service.getService(device, BluetoothConfig.SERVICE_ISSC_PROPRIETARY)
				.getCharacteristic(BluetoothConfig.CHR_ISSC_TRANS_TX);
		// Lets the shadow accept the setCharacteristicNotification call below on this
		// characteristic.
		board.allowCharacteristicNotification((BluetoothGattCharacteristic) tx.getImpl());
		assertTrue(service.setCharacteristicNotification(tx, true));
		GattDescriptor cccd = tx.getDescriptor(BluetoothConfig.DES_CLIENT_CHR_CONFIG);
		// The value comes from the descriptor's own constant table; the recorder later shows this
		// write as "descriptor 0100".
		cccd.setValue(cccd.getConstantBytes(22919));
		assertTrue(service.writeDescriptor(cccd));

		// the board notifies on TX (API 33+ hands the value apart from the characteristic)
		board.getGattCallback().onCharacteristicChanged((BluetoothGatt) gatt.getImpl(),
				(BluetoothGattCharacteristic) tx.getImpl(), "hello".getBytes());

		// Three events in order: the read value, the descriptor write and the TX notification,
		// whose payload arrives apart from the characteristic object.
		assertEquals(Arrays.asList("read PIC32CX-BZ", "descriptor 0100", "changed true hello"), screen.events);
		assertArrayEquals(new byte[] {0, 0}, cccd.getConstantBytes(22920));

		// a removed listener hears nothing more
		assertTrue(service.rmListener(screen));
		service.readCharacteristic(model);
		// The count stays at the three events from before the listener was removed.
		assertEquals(3, screen.events.size());
	}

	@Test
	public void controlFramesGoOutOneAtATimeInOrder() {
		service.connect(device, false);
		service.discoverServices(device);
		GattCharacteristic ctrl = service.getService(device, BluetoothConfig.SERVICE_ISSC_PROPRIETARY)
				.getCharacteristic(BluetoothConfig.CHR_ISSC_TRANS_CTRL);
		BluetoothGattCharacteristic nativeCtrl = (BluetoothGattCharacteristic) ctrl.getImpl();

		// the board does not answer the first write yet: every later frame waits behind it
		board.setWriteCharacteristicResult(1);
		service.Enable_checksum_function(ctrl);
		service.Transmission_Data_Size(ctrl, 300);
		service.BLE_UART_SetDataPath(ctrl, LeService.GATT_DATA_PATH);
		service.BLE_Data_Transmission_Start(ctrl);
		service.BLE_Data_Transmission_Checksum(ctrl, (byte) 0xA5);
		service.Disable_checksum_function(ctrl);
		service.Enable_Loopback_Mode(ctrl);
		service.Disable_Loopback_Mode(ctrl);
		service.Enable_FixedPattern_Mode(ctrl);
		service.BLE_Data_Transmission_CounterData(ctrl, new byte[] {0x12, 0x34});
		service.Disable_FixedPattern_Mode(ctrl);
		service.Enable_Go_through_UART_Mode(ctrl);
		service.Disable_Go_through_UART_Mode(ctrl);
		service.BLE_UART_SetDataPath(ctrl, LeService.L2CAP_DATA_PATH);
		service.BLE_Data_Transmission_Stop(ctrl);
		service.BLE_Connection_Parameter_Update(ctrl, HexTool.hexStringToByteArray("0006000C000001F4"));
		service.enableRemoteControlMode(ctrl, "1234".getBytes());
		service.disableRemoteControlMode(ctrl);
		assertEquals(0, screen.written.size());
		// Control frames go out as writes that expect a response, which the acknowledgement below
		// depends on.
		assertEquals(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, nativeCtrl.getWriteType());

		// the board acknowledges the first frame; from then on it answers each write at once
		board.setWriteCharacteristicResult(0);
		// Acknowledging the first frame releases the queue; with the result now 0 each queued
		// write completes at once, so all 18 frames follow.
		board.getGattCallback().onCharacteristicWrite((BluetoothGatt) gatt.getImpl(), nativeCtrl, 0);

		List<String> frames = new ArrayList<>();
		for (byte[] f : screen.written) frames.add(HexTool.byteArrayToHexString(f));
		// One frame per call, in call order. For example, Transmission_Data_Size with 300 ends its
		// frame in 012C, and the "1234" remote-control key appears as its ASCII bytes 31323334
		// after 59.
		assertEquals(Arrays.asList("800101", "8005020000012C", "80050401", "800501", "800102A5", "800100",
				"800201", "800200", "800301", "80030212" + "34", "800300", "800401", "800400", "80050402", "800500",
				"800601" + "0006000C000001F4", "5931323334", "46"), frames);
		// After the last disable the mode is back to NONE, and the later SetDataPath call leaves
		// the L2CAP path selected.
		assertEquals(LeService.Modes.NONE, service.modeTransfer);
		assertEquals(LeService.L2CAP_DATA_PATH, service.dataType);
	}

	@Test
	public void releaseGattDisconnectsAndCloses() {
		// releaseGatt closes the shadowed link, drops the service's GATT object and reports a
		// disconnect as the last event.
		service.connect(device, false);
		service.releaseGatt();
		assertTrue(board.isClosed());
		assertNull(service.getGatt());
		assertEquals("state " + BluetoothProfile.STATE_DISCONNECTED, screen.events.get(screen.events.size() - 1));
	}
}
