package com.microchip.gatt;

import android.bluetooth.BluetoothDevice;

import java.util.List;
import java.util.UUID;

/**
 * A GATT client connection to one remote device.
 */
public interface Gatt {
	/** The platform object behind this Gatt (a BluetoothGatt for the AOSP adapter). */
	Object getImpl();

	BluetoothDevice getDevice();

	boolean connect();

	void disconnect();

	void close();

	boolean requestMtu(int mtu);

	boolean discoverServices();

	/** Never null: for a service the device does not have, the returned service's getImpl() is null. */
	GattService getService(UUID uuid);

	List<GattService> getServices();

	boolean readCharacteristic(GattCharacteristic characteristic);

	boolean writeCharacteristic(GattCharacteristic characteristic);

	boolean readDescriptor(GattDescriptor descriptor);

	boolean writeDescriptor(GattDescriptor descriptor);

	boolean setCharacteristicNotification(GattCharacteristic characteristic, boolean enable);

	/** Events of a Gatt. The gatt argument may be null for data that did not come over GATT. */
	interface Listener {
		void onMtuChanged(Gatt gatt, int mtu, int status);

		void onCharacteristicChanged(Gatt gatt, GattCharacteristic characteristic);

		void onCharacteristicRead(Gatt gatt, GattCharacteristic characteristic, int status);

		void onCharacteristicWrite(Gatt gatt, GattCharacteristic characteristic, int status);

		void onConnectionStateChange(Gatt gatt, int status, int newState);

		void onDescriptorRead(Gatt gatt, GattDescriptor descriptor, int status);

		void onDescriptorWrite(Gatt gatt, GattDescriptor descriptor, int status);

		void onReadRemoteRssi(Gatt gatt, int rssi, int status);

		void onServicesDiscovered(Gatt gatt, int status);
	}

	/** A Listener that ignores every event; subclasses override the ones they need. */
	abstract class ListenerHelper implements Listener {
		protected final String mTag;

		public ListenerHelper(String tag) {
			mTag = tag;
		}

		@Override
		public void onMtuChanged(Gatt gatt, int mtu, int status) {
		}

		@Override
		public void onCharacteristicChanged(Gatt gatt, GattCharacteristic characteristic) {
		}

		@Override
		public void onCharacteristicRead(Gatt gatt, GattCharacteristic characteristic, int status) {
		}

		@Override
		public void onCharacteristicWrite(Gatt gatt, GattCharacteristic characteristic, int status) {
		}

		@Override
		public void onConnectionStateChange(Gatt gatt, int status, int newState) {
		}

		@Override
		public void onDescriptorRead(Gatt gatt, GattDescriptor descriptor, int status) {
		}

		@Override
		public void onDescriptorWrite(Gatt gatt, GattDescriptor descriptor, int status) {
		}

		@Override
		public void onReadRemoteRssi(Gatt gatt, int rssi, int status) {
		}

		@Override
		public void onServicesDiscovered(Gatt gatt, int status) {
		}
	}
}
