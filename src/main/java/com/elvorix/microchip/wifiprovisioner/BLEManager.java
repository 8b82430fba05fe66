package com.elvorix.microchip.wifiprovisioner;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

/**
 * The bound service that holds the GATT link to one Wi-Fi module. It runs the GATT operations one
 * at a time (the stack takes one request at a time) and reports what the module does as
 * broadcasts to this app ("com.calrotec.bleprov.ACTION_..."), which ProvisioningActivity receives:
 * <ul>
 * <li>GATT_CONNECTED, GATT_DISCONNECTED (int extra "status", the GATT status), GATT_SERV_DISC;</li>
 * <li>GATT_DATA_READY after a read: the AP count (fb8c0003) as byte extra AP_COUNT, or one AP
 * record (fb8c0100: security, RSSI, SSID length, SSID) as AccessPointScanData extra AP_DATA;</li>
 * <li>from the AP scan state (fb8c0002 notifications): 1 scanning -> SCANLIST_SCANNING, 2 scan
 * list ready -> SCANLIST_UPDATED;</li>
 * <li>from the provisioning state (77880002 notifications): 1 credentials taken ->
 * PROVISIONING_DONE, 2 connecting to the access point -> WIFI_CONNECT_INPROGRESS, 3 connected ->
 * WIFI_CONNECT_SUCCESS, 4 failed -> WIFI_CONNECT_FAIL.</li>
 * </ul>
 */
public class BLEManager extends Service {
	private final static String TAG = BLEManager.class.getSimpleName();

	static final String ACTION_PREFIX = "com.calrotec.bleprov.";
	static final UUID UUID_SCAN_STATE = UUID.fromString("fb8c0002-d224-11e4-85a1-0002a5d5c51b");
	static final UUID UUID_AP_COUNT = UUID.fromString("fb8c0003-d224-11e4-85a1-0002a5d5c51b");
	static final UUID UUID_AP_DATA = UUID.fromString("fb8c0100-d224-11e4-85a1-0002a5d5c51b");
	static final UUID UUID_PROV_STATE = UUID.fromString("77880002-d229-11e4-8689-0002a5d5c51b");
	private static final UUID UUID_CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	static final byte SCAN_STATE_SCANNING = 1;
	static final byte SCAN_STATE_UPDATED = 2;
	static final byte PROV_STATE_DONE = 1;
	static final byte PROV_STATE_CONNECTING = 2;
	static final byte PROV_STATE_CONNECTED = 3;
	static final byte PROV_STATE_FAILED = 4;

	public class LocalBinder extends Binder {
		BLEManager getService() {
			return BLEManager.this;
		}
	}

	private final IBinder mBinder = new LocalBinder();
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothGatt mBluetoothGatt;
	private String mBluetoothDeviceAddress;
	/** GATT operations waiting for the one in flight to complete. */
	private final LinkedList<Runnable> mPending = new LinkedList<>();
	private boolean mBusy;

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				Log.i(TAG, "Connected to GATT server, discovering services");
				broadcast(new Intent(ACTION_PREFIX + "ACTION_GATT_CONNECTED"));
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				Log.i(TAG, "Disconnected from GATT server, status " + status);
				synchronized (mPending) {
					mPending.clear();
					mBusy = false;
				}
				broadcast(new Intent(ACTION_PREFIX + "ACTION_GATT_DISCONNECTED").putExtra("status", status));
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				broadcast(new Intent(ACTION_PREFIX + "ACTION_GATT_SERV_DISC"));
			} else {
				Log.w(TAG, "onServicesDiscovered status " + status);
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			byte[] value = characteristic.getValue();
			if (status == BluetoothGatt.GATT_SUCCESS && value != null && value.length > 0) {
				Intent intent = new Intent(ACTION_PREFIX + "ACTION_GATT_DATA_READY");
				if (UUID_AP_COUNT.equals(characteristic.getUuid())) {
					broadcast(intent.putExtra(ACTION_PREFIX + "AP_COUNT", value[0]));
				} else if (UUID_AP_DATA.equals(characteristic.getUuid())) {
					broadcast(intent.putExtra(ACTION_PREFIX + "AP_DATA", (Parcelable) new AccessPointScanData(value)));
				}
			}
			next();
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			Log.d(TAG, "onCharacteristicWrite " + characteristic.getUuid() + " status " + status);
			next();
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			next();
		}

		@Override
		public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
			Log.d(TAG, "onMtuChanged " + mtu + " status " + status);
			next();
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			byte[] value = characteristic.getValue();
			if (value == null || value.length == 0) {
				return;
			}
			String action = null;
			if (UUID_SCAN_STATE.equals(characteristic.getUuid())) {
				switch (value[0]) {
					case SCAN_STATE_SCANNING: action = "ACTION_SCANLIST_SCANNING"; break;
					case SCAN_STATE_UPDATED: action = "ACTION_SCANLIST_UPDATED"; break;
				}
			} else if (UUID_PROV_STATE.equals(characteristic.getUuid())) {
				switch (value[0]) {
					case PROV_STATE_DONE: action = "ACTION_PROVISIONING_DONE"; break;
					case PROV_STATE_CONNECTING: action = "ACTION_WIFI_CONNECT_INPROGRESS"; break;
					case PROV_STATE_CONNECTED: action = "ACTION_WIFI_CONNECT_SUCCESS"; break;
					case PROV_STATE_FAILED: action = "ACTION_WIFI_CONNECT_FAIL"; break;
				}
			}
			if (action != null) {
				broadcast(new Intent(ACTION_PREFIX + action));
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		close();
		return super.onUnbind(intent);
	}

	/**
	 * Sent to this app only: ProvisioningActivity registers its receiver as not exported.
	 */
	private void broadcast(Intent intent) {
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}

	/**
	 * @return false when the phone has no Bluetooth adapter
	 */
	public boolean initialise() {
		BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
		return mBluetoothAdapter != null;
	}

	/**
	 * Connects to the module at the address; a module already known is reconnected on its link.
	 *
	 * @return false when there is no adapter or no such device
	 */
	public boolean connect(String address) {
		if (mBluetoothAdapter == null || address == null) {
			Log.w(TAG, "connect: no adapter or no address");
			return false;
		}
		if (address.equals(mBluetoothDeviceAddress) && mBluetoothGatt != null) {
			return mBluetoothGatt.connect();
		}
		BluetoothDevice device;
		try {
			device = mBluetoothAdapter.getRemoteDevice(address);
		} catch (IllegalArgumentException e) {
			Log.w(TAG, "connect: bad address " + address);
			return false;
		}
		close();
		mBluetoothGatt = device.connectGatt(this, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
		mBluetoothDeviceAddress = address;
		return mBluetoothGatt != null;
	}

	public void disconnect() {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.disconnect();
		}
	}

	private void close() {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
			mBluetoothGatt = null;
			mBluetoothDeviceAddress = null;
			synchronized (mPending) {
				mPending.clear();
				mBusy = false;
			}
		}
	}

	public List<BluetoothGattService> getSupportedGattServices() {
		return mBluetoothGatt == null ? new ArrayList<BluetoothGattService>() : mBluetoothGatt.getServices();
	}

	/**
	 * The value arrives as a GATT_DATA_READY broadcast. A null characteristic (one the module does
	 * not have) reads nothing.
	 */
	public void readCharacteristic(final BluetoothGattCharacteristic characteristic) {
		if (characteristic == null) {
			Log.w(TAG, "readCharacteristic: no characteristic");
			return;
		}
		enqueue(() -> mBluetoothGatt.readCharacteristic(characteristic));
	}

	/**
	 * Turns the module's notifications (or indications) on or off, on the phone and in the
	 * characteristic's client configuration descriptor.
	 */
	public void setCharacteristicNotification(final BluetoothGattCharacteristic characteristic, final boolean enabled) {
		if (mBluetoothGatt == null || characteristic == null) {
			return;
		}
		mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
		final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID_CCCD);
		if (descriptor == null) {
			return;
		}
		boolean indicate = (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0;
		descriptor.setValue(!enabled ? BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
				: indicate ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		enqueue(() -> mBluetoothGatt.writeDescriptor(descriptor));
	}

	public void writeCharacteristicBytes(final BluetoothGattCharacteristic characteristic, final byte[] value) {
		if (characteristic == null) {
			Log.w(TAG, "writeCharacteristicBytes: no characteristic");
			return;
		}
		enqueue(() -> {
			characteristic.setValue(value);
			return mBluetoothGatt.writeCharacteristic(characteristic);
		});
	}

	public boolean isBonded() {
		return mBluetoothGatt != null && mBluetoothGatt.getDevice().getBondState() == BluetoothDevice.BOND_BONDED;
	}

	public void setMtuSize(final int size) {
		enqueue(() -> mBluetoothGatt.requestMtu(size));
	}

	private interface Operation {
		/** @return false when the operation did not start (no callback will come) */
		boolean start();
	}

	private void enqueue(final Operation operation) {
		synchronized (mPending) {
			mPending.add(() -> {
				if (mBluetoothGatt == null || !operation.start()) {
					Log.w(TAG, "GATT operation not started");
					next();
				}
			});
			if (mBusy) {
				return;
			}
		}
		next();
	}

	/** Starts the next pending operation, or marks the link idle. */
	private void next() {
		Runnable operation;
		synchronized (mPending) {
			operation = mPending.poll();
			mBusy = operation != null;
		}
		if (operation != null) {
			operation.run();
		}
	}
}
