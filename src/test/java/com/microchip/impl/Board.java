/*
 * Fixture for a board that the Gatt tests talk to. device() readies the shadow adapter and returns
 * the remote device at ADDRESS, uartService() and deviceInfo() build the GATT services to offer,
 * and Recorder turns listener callbacks into strings for assertions. withCccd gives the notifying
 * characteristics their client configuration descriptor.
 */
package com.microchip.impl;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.microchip.BluetoothConfig;
import com.microchip.gatt.Gatt;
import com.microchip.gatt.GattCharacteristic;
import com.microchip.gatt.GattDescriptor;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/** A board as the tests see it: its address, its GATT table, and a Gatt.Listener that records what reaches the app. */
class Board {
	/**
	 * Address of the remote device that device() returns.
	 */
	static final String ADDRESS = "00:1E:C0:11:22:33";
	static final UUID DIS = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
	static final UUID MODEL_NUMBER = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");

	/** Bluetooth on, the app's Bluetooth permissions granted; returns the board as a remote device. */
	static BluetoothDevice device() {
		// Connect, scan and advertise permissions are granted before the adapter is enabled and
		// used.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
				Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		return adapter.getRemoteDevice(ADDRESS);
	}

	/** The transparent UART service: TX notify + CCCD, RX write, control point write + notify + CCCD. */
	static BluetoothGattService uartService() {
		BluetoothGattService s = new BluetoothGattService(BluetoothConfig.SERVICE_ISSC_PROPRIETARY,
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		// TX and the control point can notify, so each gets a CCCD through which a client turns
		// notifications on; RX has none.
		s.addCharacteristic(withCccd(new BluetoothGattCharacteristic(BluetoothConfig.CHR_ISSC_TRANS_TX,
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ)));
		s.addCharacteristic(new BluetoothGattCharacteristic(BluetoothConfig.CHR_ISSC_TRANS_RX,
				BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
				BluetoothGattCharacteristic.PERMISSION_WRITE));
		s.addCharacteristic(withCccd(new BluetoothGattCharacteristic(BluetoothConfig.CHR_ISSC_TRANS_CTRL,
				BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
				BluetoothGattCharacteristic.PERMISSION_WRITE)));
		return s;
	}

	/** Device information with the model number "PIC32CX-BZ". */
	static BluetoothGattService deviceInfo() {
		BluetoothGattService s = new BluetoothGattService(DIS, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic model = new BluetoothGattCharacteristic(MODEL_NUMBER,
				BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
		// The value is set here, so a read of this characteristic gives these ASCII bytes.
		model.setValue("PIC32CX-BZ".getBytes());
		s.addCharacteristic(model);
		return s;
	}

	private static BluetoothGattCharacteristic withCccd(BluetoothGattCharacteristic c) {
		// The descriptor is readable and writable, so a client can write its enable value into it.
		c.addDescriptor(new BluetoothGattDescriptor(BluetoothConfig.DES_CLIENT_CHR_CONFIG,
				BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
		return c;
	}

	/** Records the events a screen's listener receives, as text lines. */
	static class Recorder extends Gatt.ListenerHelper {
		/**
		 * Callback lines in arrival order, such as "state 2" or "discovered 0".
		 */
		final List<String> events = new ArrayList<>();
		/**
		 * Values from write callbacks, kept apart from events.
		 */
		final List<byte[]> written = new ArrayList<>();

		Recorder() {
			super("Board");
		}

		@Override
		public void onConnectionStateChange(Gatt gatt, int status, int newState) {
			events.add("state " + newState);
		}

		@Override
		public void onMtuChanged(Gatt gatt, int mtu, int status) {
			events.add("mtu " + mtu);
		}

		@Override
		public void onServicesDiscovered(Gatt gatt, int status) {
			events.add("discovered " + status);
		}

		@Override
		public void onCharacteristicRead(Gatt gatt, GattCharacteristic c, int status) {
			// The value is decoded with the platform's default charset.
			events.add("read " + new String(c.getValue()));
		}

		@Override
		public void onCharacteristicWrite(Gatt gatt, GattCharacteristic c, int status) {
			written.add(c.getValue());
		}

		@Override
		public void onCharacteristicChanged(Gatt gatt, GattCharacteristic c) {
			// true when the change came on the TX characteristic, false for any other, such as the
			// control point.
			events.add("changed " + c.getUuid().equals(BluetoothConfig.CHR_ISSC_TRANS_TX) + " " + new String(c.getValue()));
		}

		@Override
		public void onDescriptorWrite(Gatt gatt, GattDescriptor d, int status) {
			// The descriptor's value, as hex text.
			events.add("descriptor " + com.microchip.util.HexTool.byteArrayToHexString(d.getValue()));
		}
	}
}
