/*
 * Implements scanning and connecting for the library on top of the platform BluetoothManager.
 * connectGatt creates an AospGatt and starts an LE connection whose platform callback is a
 * Callback. That Callback wraps each event in the library types and hands it to a Gatt.Listener.
 * Scanning keeps a map from each library LeScanCallback to the platform ScanCallback made for it,
 * so stopLeScan can stop that same platform scan. The map is only touched while synchronized on
 * itself.
 */
package com.microchip.impl.aosp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import com.microchip.gatt.Gatt;
import com.microchip.gatt.GattAdapter;
import com.microchip.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * GattAdapter over the platform's BluetoothManager / BluetoothAdapter.
 */
public class AospGattAdapter implements GattAdapter {
	private final Context mContext;
	private final BluetoothManager mManager;
	/** The listener given at creation; connectGatt may name another one. */
	private final Gatt.Listener mListener;
	/**
	 * Keyed by the caller's callback; an entry exists only between startLeScan and stopLeScan for
	 * that callback.
	 */
	private final Map<LeScanCallback, ScanCallback> mScanCallbacks = new HashMap<>();

	public AospGattAdapter(Context context, Gatt.Listener listener) {
		mContext = context;
		mListener = listener;
		mManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
	}

	@Override
	public Gatt connectGatt(Context context, boolean autoConnect, Gatt.Listener listener, BluetoothDevice device) {
		final AospGatt gatt = new AospGatt(device);
		// A null context or listener falls back to the one given at construction. TRANSPORT_LE
		// makes the platform connect over LE even to a dual-mode device.
		BluetoothGatt impl = device.connectGatt(context != null ? context : mContext, autoConnect,
				new Callback(gatt, listener != null ? listener : mListener), BluetoothDevice.TRANSPORT_LE);
		// The platform returns null when it cannot start the connection, and the caller then gets
		// null instead of a Gatt.
		if (impl == null) {
			Log.d("connectGatt failed");
			return null;
		}
		gatt.setImpl(impl);
		return gatt;
	}

	@Override
	public boolean startLeScan(final LeScanCallback callback) {
		BluetoothLeScanner scanner = scanner();
		// No scanner means Bluetooth is off or unavailable; scanner() returns null in both cases
		// and nothing is registered.
		if (scanner == null) return false;
		// Only onScanResult is overridden, so batch results and scan failures are not passed on to
		// the library callback.
		ScanCallback cb = new ScanCallback() {
			@Override
			public void onScanResult(int callbackType, ScanResult result) {
				// A result without a scan record reaches the callback with a null scanRecord.
				callback.onLeScan(result.getDevice(), result.getRssi(),
						result.getScanRecord() != null ? result.getScanRecord().getBytes() : null);
			}
		};
		synchronized (mScanCallbacks) {
			mScanCallbacks.put(callback, cb);
		}
		scanner.startScan(cb);
		return true;
	}

	@Override
	public void stopLeScan(LeScanCallback callback) {
		ScanCallback cb;
		synchronized (mScanCallbacks) {
			cb = mScanCallbacks.remove(callback);
		}
		BluetoothLeScanner scanner = scanner();
		// A callback that was never started, or was already stopped, finds no entry, and no
		// platform scan is stopped.
		if (cb != null && scanner != null) scanner.stopScan(cb);
	}

	@Override
	public List<BluetoothDevice> getConnectedDevices() {
		return mManager.getConnectedDevices(BluetoothProfile.GATT);
	}

	@Override
	public int getConnectionState(BluetoothDevice device) {
		return mManager.getConnectionState(device, BluetoothProfile.GATT);
	}

	private BluetoothLeScanner scanner() {
		BluetoothAdapter adapter = mManager != null ? mManager.getAdapter() : null;
		return adapter != null ? adapter.getBluetoothLeScanner() : null;
	}

	/** Forwards the platform callbacks to a Gatt.Listener, with the wrapper types. */
	private static class Callback extends BluetoothGattCallback {
		private final AospGatt mGatt;
		private final Gatt.Listener mListener;

		Callback(AospGatt gatt, Gatt.Listener listener) {
			mGatt = gatt;
			mListener = listener;
		}

		/**
		 * Returns the one AospGatt this Callback was made for. The platform argument is only used
		 * to fill in the connection when an event arrives before connectGatt has called setImpl.
		 */
		private AospGatt gatt(BluetoothGatt impl) {
			// callbacks can come before connectGatt has returned
			if (mGatt.getImpl() == null) mGatt.setImpl(impl);
			return mGatt;
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
			mListener.onConnectionStateChange(gatt(g), status, newState);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status) {
			mListener.onServicesDiscovered(gatt(g), status);
		}

		@Override
		public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
			mListener.onMtuChanged(gatt(g), mtu, status);
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
			mListener.onReadRemoteRssi(gatt(g), rssi, status);
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
			// A fresh wrapper is built per event; its getImpl is the platform characteristic, so
			// characteristics are matched by getImpl or UUID, not by wrapper identity.
			mListener.onCharacteristicRead(gatt(g), new AospGattCharacteristic(c), status);
		}

		// API 33+ hands the value separately; it is put on the characteristic, where getValue() reads it.
		@Override
		public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
			// Storing the value first lets the legacy overload and the listener read it through
			// getValue(), just as on older platforms where the value is already there.
			c.setValue(value);
			onCharacteristicRead(g, c, status);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
			mListener.onCharacteristicWrite(gatt(g), new AospGattCharacteristic(c), status);
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
			mListener.onCharacteristicChanged(gatt(g), new AospGattCharacteristic(c));
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
			// Same pattern as reads: the notified value goes onto the characteristic before the
			// legacy overload forwards the event.
			c.setValue(value);
			onCharacteristicChanged(g, c);
		}

		@Override
		public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
			mListener.onDescriptorRead(gatt(g), new AospGattDescriptor(d), status);
		}

		@Override
		public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int status, byte[] value) {
			d.setValue(value);
			onDescriptorRead(g, d, status);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
			mListener.onDescriptorWrite(gatt(g), new AospGattDescriptor(d), status);
		}
	}
}
