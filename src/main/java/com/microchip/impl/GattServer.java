/*
 * Groups the callback contract of the phone's GATT server. Listener lists the server events.
 * ListenerHelper is a do-nothing base, so a receiver overrides only the events it handles and
 * inherits empty bodies for the rest.
 */
package com.microchip.impl;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

/**
 * The events of the phone's GATT server (LePeripheralService) as its clients receive them.
 */
public final class GattServer {
	/**
	 * Private and empty, so the class is never instantiated and serves only to hold the nested
	 * types.
	 */
	private GattServer() {
	}

	/**
	 * Each method takes the same parameters as the BluetoothGattServerCallback method of the same
	 * name, so a forwarder can pass an event on unchanged.
	 */
	public interface Listener {
		void onConnectionStateChange(BluetoothDevice device, int status, int newState);

		void onServiceAdded(int status, BluetoothGattService service);

		void onMtuChanged(BluetoothDevice device, int mtu);

		void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset,
				BluetoothGattCharacteristic characteristic);

		/**
		 * When responseNeeded is false the client expects no reply to this write. offset is where
		 * value starts within the attribute, and preparedWrite marks one part of a queued long
		 * write.
		 */
		void onCharacteristicWriteRequest(BluetoothDevice device, int requestId,
				BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded,
				int offset, byte[] value);

		void onDescriptorReadRequest(BluetoothDevice device, int requestId, int offset,
				BluetoothGattDescriptor descriptor);

		void onDescriptorWriteRequest(BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor,
				boolean preparedWrite, boolean responseNeeded, int offset, byte[] value);

		/**
		 * Reports, per sent notification or indication, whether it went out; status carries the
		 * platform's result code.
		 */
		void onNotificationSent(BluetoothDevice device, int status);
	}

	/** A Listener that ignores every event; subclasses override the ones they need. */
	public abstract static class ListenerHelper implements Listener {
		/**
		 * Stored for subclasses to tag their logging; none of the empty defaults below reads it.
		 */
		protected final String mTag;

		public ListenerHelper(String tag) {
			mTag = tag;
		}

		/**
		 * Every default here has an empty body, so an event that a subclass does not override is
		 * dropped without effect.
		 */
		@Override
		public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
		}

		@Override
		public void onServiceAdded(int status, BluetoothGattService service) {
		}

		@Override
		public void onMtuChanged(BluetoothDevice device, int mtu) {
		}

		@Override
		public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset,
				BluetoothGattCharacteristic characteristic) {
		}

		@Override
		public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId,
				BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded,
				int offset, byte[] value) {
		}

		@Override
		public void onDescriptorReadRequest(BluetoothDevice device, int requestId, int offset,
				BluetoothGattDescriptor descriptor) {
		}

		@Override
		public void onDescriptorWriteRequest(BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor,
				boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
		}

		@Override
		public void onNotificationSent(BluetoothDevice device, int status) {
		}
	}
}
