/*
 * Bound Android service that holds one Gatt connection from a GattAdapter and passes every GATT
 * callback on to registered listeners. Clients bind, take the service from LocalBinder, scan and
 * connect through the adapter, and then call the command builders. Each builder encodes a short
 * byte frame and pushes it through a single write queue. The queue sends one characteristic write
 * at a time: a write starts when the queue grows from empty to one entry, and each
 * onCharacteristicWrite callback drops the finished entry and starts the next. The queue is
 * guarded by the service's own monitor and emptied on release, close and disconnect, while the
 * listener list has its own lock.
 */
package com.microchip.impl;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Toast;

import com.microchip.gatt.Gatt;
import com.microchip.gatt.GattAdapter;
import com.microchip.gatt.GattCharacteristic;
import com.microchip.gatt.GattDescriptor;
import com.microchip.gatt.GattService;
import com.microchip.impl.aosp.AospGattAdapter;
import com.microchip.util.HexTool;
import com.microchip.util.Log;
import com.microchip.util.Util;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

public class LeService extends Service {	
	/** Binder instance */
	private IBinder mBinder;
	
	/** Synchronization lock */
	private Object mLock;

	/** GattService internal read states */
	private boolean mGattReady = false;

	/** Gatt Listeners */
	private List<Gatt.Listener> mListeners;

	/** Callback passed to the GattAdapter and the Gatt */
	private Gatt.Listener mCallback;
	
	/** Gatt Adapter
	 * This Service using the GattAdapter to perform BLE commands. */
	private GattAdapter mGattAdapter = null;
	/**
	 * Current connection. connectGatt replaces it, and releaseGatt and closeGatt set it to null.
	 * Most pass-through methods, every command builder and every queued write dereference it, so
	 * they need a prior connectGatt.
	 */
	private Gatt mGatt = null;

	@Override
	public void onCreate() {
		super.onCreate();
		mLock = new Object();
		// The callback and listener list are created before the adapter, because the adapter is
		// handed mCallback and every event it reports is relayed through TheCallback to
		// mListeners.
		mCallback = new TheCallback();
		mListeners = new ArrayList<>();
		mBinder = new LocalBinder();

		mGattAdapter = new AospGattAdapter(this, mCallback);
	}

	@Override
	public void onDestroy() {
		Log.d("Ble Uart Le service onDestroy");
		super.onDestroy();
		// Disconnects and closes any open Gatt and drops queued writes when the service goes away.
		releaseGatt();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A sticky restart delivers a null intent
		if (intent != null && intent.getBooleanExtra("USE_FAKE", false)) {
			Log.d("Use FakeGattAdapter for testing");
		} else {
			Log.d("Use AospGattAdapter");
		}
		// START_STICKY asks the system to recreate the service after it is killed; such a restart
		// arrives with a null intent, which the check above tolerates.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Every bind gets the same LocalBinder, so all clients reach this one service instance.
		return mBinder;
	}

	/** Register a Gatt listener that receives the forwarded callbacks.
	 * 
	 * @param l listener to add
	 */
	public void addListener(Gatt.Listener l) {
		// Locked on the list itself, the same monitor the callback forwarders hold while copying
		// it, so a registration cannot interleave with a copy. Duplicates are allowed, and a
		// listener added twice gets every callback twice.
		synchronized (mListeners) {
			Log.d("addListener" + l.toString() + " size=" + mListeners.size());
			mListeners.add(l);
		}
	}

	/** Unregister a Gatt listener.
	 * 
	 * @param l listener to remove
	 * 
	 * @return whether the listener was registered
	 */
	public boolean rmListener(Gatt.Listener l) {
		synchronized (mListeners) {
			Log.d("rmListener" + l.toString() + " size=" + mListeners.size());
			// ArrayList.remove drops only the first matching entry and returns false when l is
			// absent. l.toString() above means a null l throws before any removal.
			return mListeners.remove(l);
		}
	}

	/** It is used to release all the Service and init the status */
	public void releaseGatt() {
		Log.d("releaseGatt");
		// mGattReady and mGatt are reset under mLock; the write queue uses a different monitor,
		// taken separately afterwards.
		synchronized (mLock) {
			/* Initialize the read state machine */
			mGattReady = false;
			/* Disconnect and close the Gatt */
			if (mGatt != null) {
				// Disconnect comes before close so the link is torn down before the Gatt's
				// resources are released.
				mGatt.disconnect();
				mGatt.close();
			}
			mGatt = null;
		}
		// The queue is guarded by this service's monitor, the same one
		// writeGattCharacteristicQueue and onCharacteristicWrite use. Clearing it lets the next
		// queued command start at once instead of waiting behind a stale head.
		synchronized (this) {
			characteristicsWriteQueue.clear();
		}
	}

	/**
	 * Connect to a remote GATT server, closing any previous Gatt first.
	 * 
	 * @param context
	 *            : Context
	 * @param autoConnect
	 *            : passed on to the GattAdapter
	 * @param device
	 *            : Remote BluetoothDevice
	 * @return Gatt: represents the Gatt service implementation
	 */
	public Gatt connectGatt(Context context, boolean autoConnect, BluetoothDevice device) {
		// An existing Gatt is closed first, so the service holds at most one connection; its
		// pending queued writes are dropped with it.
		if (mGatt != null) {
			closeGatt(device);
		}
		// The adapter gets mCallback, so events for this connection reach the listeners through
		// TheCallback.
		mGatt = mGattAdapter.connectGatt(context, autoConnect, mCallback, device);
		return mGatt;
	}

	/** Close the Gatt to release resources. */
	public void closeGatt(BluetoothDevice device) {
		// Unlike releaseGatt, this only closes without disconnecting first and leaves mGattReady
		// as it is.
		if (mGatt != null) {
			mGatt.close();
			mGatt = null;
		}
		synchronized (this) {
			characteristicsWriteQueue.clear();
		}
	}

	/** Start scanning
	 * @param LeScanCallback
	 */
	public boolean startScan(GattAdapter.LeScanCallback callback) {
		// Pass-through to the adapter; scan results go to the given callback, not to the Gatt
		// listeners.
		return mGattAdapter.startLeScan(callback);
	}

	/** Stop scanning
	 * @param LeScanCallback
	 */
	public void stopScan(GattAdapter.LeScanCallback callback) {
		mGattAdapter.stopLeScan(callback);
	}

	public boolean connect(BluetoothDevice device, boolean autoConnect) {
		// Reconnects the Gatt made by connectGatt; device and autoConnect are not passed on, and a
		// null mGatt throws.
		return mGatt.connect();
	}
	
	public boolean requestMtu(BluetoothDevice device, int mtu) {
		// The negotiated MTU arrives later through onMtuChanged, which is forwarded to the
		// listeners.
		return mGatt.requestMtu(mtu);
	}

	public void disconnect(BluetoothDevice device) {
		// Null-checked, so calling this with no connection does nothing.
		if (mGatt != null) mGatt.disconnect();
	}

	/** Get the current Gatt.
	 * @return Gatt: the current Gatt, or null
	 */
	public Gatt getGatt() {
		return mGatt;
	}

	/** Get the connected peripheral and/or GATT server
	 * @return the list of BluetoothDevice(have been connected with)
	 */
	public List<BluetoothDevice> getConnectedDevices() {
		return mGattAdapter.getConnectedDevices();
	}

	/**
	 * Discovers services offered by a remote device as well as their characteristics and descriptors.
	 * @param BluetoothDevice
	 * @return mGatt.discoverServices
	 */
	public boolean discoverServices(BluetoothDevice device) {
		// The outcome arrives through onServicesDiscovered; getService and getServices return
		// discovered services only after that callback.
		return mGatt.discoverServices();
	}

	/** Get the connection state of the peripheral
	 * @param BluetoothDevice
	 * @return mGattAdapter.getConnectionState
	 */
	public int getConnectionState(BluetoothDevice device) {
		return mGattAdapter.getConnectionState(device);
	}

	/** Get a specific Service according to a UUID
	 * @param BluetoothDevice
	 * @param UUID
	 * @return Service
	 */
	public GattService getService(BluetoothDevice device, UUID uuid) {
		return mGatt.getService(uuid);
	}

	/** Get the services supported by this BTLEPeripheral, after servicesDiscovered callback.
	 * @param BluetoothDevice
	 * @return mGatt.getServices
	 */
	public List<GattService> getServices(BluetoothDevice device) {
		return mGatt.getServices();
	}

	/** 读取 GATT 特征值
	 * @param GattCharacteristic
	 * @return 是否成功 
	 */
	public boolean readCharacteristic(GattCharacteristic characteristic) {
		// The value read arrives asynchronously through onCharacteristicRead.
		return mGatt.readCharacteristic(characteristic);
	}

	/** Write GATT Characteristic
	 * @param GattCharacteristic
	 * @return wether can writeCharacteristic
	 */
	public boolean writeCharacteristic(GattCharacteristic characteristic) {
		// Sends directly rather than through characteristicsWriteQueue. Its completion still
		// reaches onCharacteristicWrite, which removes the current queue head if there is one.
		return mGatt.writeCharacteristic(characteristic);
	}

	/** Read GATT Descriptor */
	public boolean readDescriptor(GattDescriptor descriptor) {
		return mGatt.readDescriptor(descriptor);
	}

	/** Write GATT Descriptor */
	public boolean writeDescriptor(GattDescriptor descriptor) {
		Log.d("mGatt.writeDescriptor : LeService");
		return mGatt.writeDescriptor(descriptor);
	}

	/**
	 * Enables or disables notification on a give characteristic.
	 * 
	 * @param characteristic
	 *            : characteristic to act on
	 * @param enabled
	 *            : If true, enable notification; False, disable notification
	 */
	public boolean setCharacteristicNotification(GattCharacteristic characteristic, boolean enabled) {
		// Returns false when there is no connection or no characteristic, instead of throwing.
		if (mGatt == null || characteristic == null) {
			return false;
		}
		Log.d("mGatt.setCharacteristicNotification : LeService");

		return mGatt.setCharacteristicNotification(characteristic, enabled);
	}

	// Group code for Command type
	public static byte GRP_CMD_TYPE = (byte)0x80;

	// 0x01 - Checksum
	// 0x02 - Loopback
	// 0x03 - Fixed Pattern
	// 0x04 - UART Transparent Mode
	// 0x05 - Commands
	public static byte GRP_CMD_checksum_mode = 0x01;
	public static byte GRP_CMD_loopback_mode = 0x02;
	public static byte GRP_CMD_fixedPattern_mode = 0x03;
	public static byte GRP_CMD_uart_mode = 0x04;
	/**
	 * Group byte for control commands; the SUB_CMD_ and SUB_ble values below follow it as the
	 * third byte of a frame.
	 */
	public static byte GRP_CMD_control = 0x05;

	public static byte GRP_CMD_default_value = 0x00;

	// 0x00 - Disable Mode
	// 0x01 - Enable Mode
	public static byte GRP_CMD_val_disable = 0x00;
	public static byte GRP_CMD_val_enable = 0x01;

	// 0x00 - Stop Data Transmission
	// 0x01 - Start Data Transmission
	// 0x02 - Set Incoming Data Size
	// 0x04 - Set Data Path
	public static byte SUB_CMD_transmission_start = 0x01;
	public static byte SUB_CMD_transmission_data_length = 0x02;
	public static byte SUB_CMD_transmission_path = 0x04;
	public static byte SUB_CMD_transmission_stop = 0x00;

	// Group code for GATT / L2CAP data path
	public static byte GATT_DATA_PATH = 0x01;
	public static byte L2CAP_DATA_PATH = 0x02;
	public static byte Peripheral_Capability_GATT = 0x01;

	// 0x06 - BLE parameter update
	public static byte SUB_ble_parameter_update = 0x06;

	/**
	 * Records which test mode the last mode command asked for; each disable command resets it to
	 * NONE.
	 */
	public enum Modes {
		NONE,
		checksum,
		loopback,
		fixed_pattern,
		UART
	};

	/**
	 * Updated when a mode command is queued, not when the peripheral acknowledges it.
	 */
	public Modes modeTransfer = Modes.NONE;

	// Group Command of dataType
	public byte dataType = (byte)0x00;

	/**
	 * recentGrpCmd and recentSubCmd are set by most command builders just before queuing, so they
	 * describe the last command queued. They need not match the bytes sent: for a checksum frame
	 * the pair is (control, checksum) while byte 1 carries the checksum group.
	 */
	public byte recentGrpCmd = (byte)0x00;
	public byte recentSubCmd = (byte)0x00;

	// Characteristic write queue.
	private Queue<TempQueueObject> characteristicsWriteQueue = new LinkedList<>();

	/**
	 * Every mode toggle sends three bytes: command type, mode group, enable or disable value. Here
	 * that is 0x80 0x02 0x01.
	 */
	public void Enable_Loopback_Mode(GattCharacteristic characteristic) {
		modeTransfer = Modes.loopback;
		recentGrpCmd = GRP_CMD_loopback_mode;
		recentSubCmd = GRP_CMD_val_enable;

		ByteBuffer data = Util.prepareOutputBuffer(3);
		data.put(GRP_CMD_TYPE);
		data.put(GRP_CMD_loopback_mode);
		data.put(GRP_CMD_val_enable);
		byte[] writeValue = data.array();

		Log.d("TAG", "Enable_Loopback_Mode writeValue = " + Util.BytesToHex(writeValue));

		//write characteristic writeValue
		BluetoothGatt gatt =  (BluetoothGatt)this.getGatt().getImpl();
		if (gatt != null) {
			BluetoothGattCharacteristic impl = (BluetoothGattCharacteristic)characteristic.getImpl();
		}
		// Queued rather than written directly, so it waits until the write callback of any earlier
		// command has arrived.
		writeGattCharacteristicQueue(characteristic, writeValue);
	}

	/**
	 * Sends 0x80 0x02 0x00 and clears modeTransfer to NONE.
	 */
	public void Disable_Loopback_Mode(GattCharacteristic characteristic) {
        modeTransfer = Modes.NONE;
		recentGrpCmd = GRP_CMD_loopback_mode;
		recentSubCmd = GRP_CMD_val_disable;

		ByteBuffer data = Util.prepareOutputBuffer(3);
		data.put(GRP_CMD_TYPE);
		data.put(GRP_CMD_loopback_mode);
		data.put(GRP_CMD_val_disable);
		byte[] writeValue = data.array();

		Log.d("TAG", "Disable_Loopback_Mode writeValue = " + Util.BytesToHex(writeValue));

		//write characteristic writeValue
		BluetoothGatt gatt =  (BluetoothGatt)this.getGatt().getImpl();
		if (gatt != null) {
			BluetoothGattCharacteristic impl = (BluetoothGattCharacteristic)characteristic.getImpl();
		}
		writeGattCharacteristicQueue(characteristic, writeValue);
	}

	/**
	 * Sends 0x80 0x01 0x01 and sets modeTransfer to checksum.
	 */
	public void Enable_checksum_function(GattCharacteristic characteristic) {
		modeTransfer = Modes.checksum;
		recentGrpCmd = GRP_CMD_checksum_mode;
		recentSubCmd = GRP_CMD_val_enable;

		ByteBuffer data = Util.prepareOutputBuffer(3);
		data.put(GRP_CMD_TYPE);
		data.put(GRP_CMD_checksum_mode);
		data.put(GRP_CMD_val_enable);
		byte[] writeValue = data.array();

		Log.d("TAG", "Enable_checksum_function writeValue = " + Util.BytesToHex(writeValue));

		//write characteristic writeValue
		BluetoothGatt gatt =  (BluetoothGatt)this.getGatt().getImpl();
		if (gatt != null) {
			BluetoothGattCharacteristic impl = (BluetoothGattCharacteristic)characteristic.getImpl();
		}
		writeGattCharacteristicQueue(characteristic, writeValue);
	}

	/**
	 * Four-byte frame: 0x80, the checksum group, 0x02, then the checksum. For example, a checksum
	 * of 0x5A gives 80 01 02 5A. modeTransfer is left unchanged.
	 */
	public void BLE_Data_Transmission_Checksum(GattCharacteristic characteristic, byte checksum) {
		recentGrpCmd = GRP_CMD_control;
		recentSubCmd = GRP_CMD_checksum_mode;

		ByteBuffer data = Util.prepareOutputBuffer(4);
		data.put(GRP_CMD_TYPE);
		data.put(GRP_CMD_checksum_mode);
		data.put((byte)0x02);
		data.put(checksum);
		byte[] writeValue = data.array();

		Log.d("TAG", "BLE_Data_Transmission_Checksum writeValue = " + Util.BytesToHex(writeValue));

		//write characteristic writeValue
		BluetoothGatt gatt =  (BluetoothGatt)this.getGatt().getImpl();
		if (gatt != null) {
			BluetoothGattCharacteristic impl = (BluetoothGattCharacteristic)characteristic.getImpl();
		}
		writeGattCharacteristicQueue(characteristic, writeValue);
	}

	// Transmission size could be >255 so need to pass as integer and change the datatype of Len field to 4 bytes
	public void Transmission_Data_Size(GattCharacteristic characteristic, int size) {
		recentGrpCmd = GRP_CMD_control;
		recentSubCmd = SUB_CMD_transmission_data_length;

		ByteBuffer data = Util.prepareOutputBuffer(7);
		data.put(GRP_CMD_TYPE);
		data.put(GRP_CMD_control);
		data.put(SUB_CMD_transmission_data_length);
		// Big-endian, high byte first. For example, size 300 = 0x0000012C gives the frame 80 05 02
		// 00 00 01 2C. The masks keep one byte each, so size -1 becomes FF FF FF FF.
		data.put((byte)((size >> 24) & 0xFF));
		data.put((byte)((size >> 16) & 0xFF));
		data.put((byte)((size >> 8) & 0xFF));
		data.put((byte)(size & 0xFF));
		byte[] writeValue = data.array();

		Log.d("TAG", "Transmission_Data_Size writeValue = " + Util.BytesToHex(writeValue));

		//write characteristic writeValue
		BluetoothGatt gatt =  (BluetoothGatt)this.getGatt().getImpl();
		if (gatt != null) {
			BluetoothGattCharacteristic impl = (BluetoothGattCharacteristic)characteristic.getImpl();
		}
		writeGattCharacteristicQueue(characteristic, writeValue);
	}

	/**
	 * Sends 0x80 0x01 0x00 and resets modeTransfer to NONE.
	 */
	public void Disable_checksum_function(GattCharacteristic characteristic) {
		modeTransfer = Modes.NONE;
		recentGrpCmd = GRP_CMD_checksum_mode;
		recentSubCmd = GRP_CMD_val_disable;

		ByteBuffer data = Util.prepareOutputBuffer(3);
		data.put(GRP_CMD_TYPE);
		data.put(GRP_CMD_checksum_mode);
		data.put(GRP_CMD_val_disable);
		byte[] writeValue = data.array();

		Log.d("TAG", "Disable_checksum_function writeValue = " + Util.BytesToHex(writeValue));

		//write characteristic writeValue
		BluetoothGatt gatt =  (BluetoothGatt)this.getGatt().getImpl();
		if (gatt != null) {
			BluetoothGattCharacteristic impl = (BluetoothGattCharacteristic)characteristic.getImpl();
		}
		writeGattCharacteristicQueue(characteristic, writeValue);
	}

	/**
	 * Sends 0x80 0x04 0x01 and sets modeTransfer to UART.
	 */
	public void Enable_Go_through_UART_Mode(GattCharacteristic characteristic) {
		modeTransfer = Modes.UART;
		recentGrpCmd = GRP_CMD_uart_mode;
		recentSubCmd = GRP_CMD_val_enable;

		ByteBuffer data = Util.prepareOutputBuffer(3);
		data.put(GRP_CMD_TYPE);
		data.put(GRP_CMD_uart_mode);
		data.put(GRP_CMD_val_enable);
		byte[] writeValue = data.array();

		Log.d("TAG", "Enable_Go_through_UART_Mode writeValue = " + Util.BytesToHex(writeValue));

		//write characteristic writeValue
		BluetoothGatt gatt =  (BluetoothGatt)this.getGatt().getImpl();
		if (gatt != null) {
			BluetoothGattCharacteristic impl = (BluetoothGattCharacteristic)characteristic.getImpl();
		}
		writeGattCharacteristicQueue(characteristic, writeValue);
	}

	/**
	 * Sends 0x80 0x04 0x00 and resets modeTransfer to NONE.
	 */
	public void Disable_Go_through_UART_Mode(GattCharacteristic characteristic) {
		modeTransfer = Modes.NONE;
		recentGrpCmd = GRP_CMD_uart_mode;
		recentSubCmd = GRP_CMD_val_disable;

		ByteBuffer data = Util.prepareOutputBuffer(3);
		data.put(GRP_CMD_TYPE);
		data.put(GRP_CMD_uart_mode);
		data.put(GRP_CMD_val_disable);
		byte[] writeValue = data.array();

		Log.d("TAG", "Disable_Go_through_UART_Mode writeValue = " + Util.BytesToHex(writeValue));

		//write characteristic writeValue
		BluetoothGatt gatt =  (BluetoothGatt)this.getGatt().getImpl();
		if (gatt != null) {
			BluetoothGattCharacteristic impl = (BluetoothGattCharacteristic)characteristic.getImpl();
		}
		writeGattCharacteristicQueue(characteristic, writeValue);
	}

	/**
	 * Sends 0x80 0x03 0x01 and sets modeTransfer to fixed_pattern.
	 */
	public void Enable_FixedPattern_Mode(GattCharacteristic characteristic) {
		modeTransfer = Modes.fixed_pattern;
		recentGrpCmd = GRP_CMD_fixedPattern_mode;
		recentSubCmd = GRP_CMD_val_enable;

		ByteBuffer data = Util.prepareOutputBuffer(3);
		data.put(GRP_CMD_TYPE);
		data.put(GRP_CMD_fixedPattern_mode);
		data.put(GRP_CMD_val_enable);
		byte[] writeValue = data.array();

		Log.d("TAG", "Enable_FixedPattern_Mode writeValue = " + Util.BytesToHex(writeValue));

		//write characteristic writeValue
		BluetoothGatt gatt =  (BluetoothGatt)this.getGatt().getImpl();
		if (gatt != null) {
			BluetoothGattCharacteristic impl = (BluetoothGattCharacteristic)characteristic.getImpl();
		}
		writeGattCharacteristicQueue(characteristic, writeValue);
	}

	/**
	 * Sends 0x80 0x03 0x00 and resets modeTransfer to NONE.
	 */
	public void Disable_FixedPattern_Mode(GattCharacteristic characteristic) {
		modeTransfer = Modes.NONE;
		recentGrpCmd = GRP_CMD_fixedPattern_mode;
		recentSubCmd = GRP_CMD_val_disable;

		ByteBuffer data = Util.prepareOutputBuffer(3);
		data.put(GRP_CMD_TYPE);
		data.put(GRP_CMD_fixedPattern_mode);
		data.put(GRP_CMD_val_disable);
		byte[] writeValue = data.array();

		Log.d("TAG", "Disable_FixedPattern_Mode writeValue = " + Util.BytesToHex(writeValue));

		//write characteristic writeValue
		BluetoothGatt gatt =  (BluetoothGatt)this.getGatt().getImpl();
		if (gatt != null) {
			BluetoothGattCharacteristic impl = (BluetoothGattCharacteristic)characteristic.getImpl();
		}
		writeGattCharacteristicQueue(characteristic, writeValue);
	}

	/**
	 * counterData needs at least two bytes; only the first two are sent. The frame is 80 03 02
	 * followed by counterData[0] and counterData[1].
	 */
	public void BLE_Data_Transmission_CounterData(GattCharacteristic characteristic, byte[] counterData) {
		recentGrpCmd = GRP_CMD_control;
		recentSubCmd = GRP_CMD_fixedPattern_mode;

		ByteBuffer data = Util.prepareOutputBuffer(5);
		data.put(GRP_CMD_TYPE);
		data.put(GRP_CMD_fixedPattern_mode);
		data.put((byte)0x02);
		data.put(counterData[0]);
		data.put(counterData[1]);
		byte[] writeValue = data.array();

		Log.d("TAG", "BLE_Data_Transmission_CounterdData writeValue = " + Util.BytesToHex(writeValue));

		//write characteristic writeValue
		BluetoothGatt gatt =  (BluetoothGatt)this.getGatt().getImpl();
		if (gatt != null) {
			BluetoothGattCharacteristic impl = (BluetoothGattCharacteristic)characteristic.getImpl();
		}
		writeGattCharacteristicQueue(characteristic, writeValue);
	}

	// remote control mode
	public void enableRemoteControlMode(GattCharacteristic characteristic, byte[] accessCode) {
		ByteBuffer data = Util.prepareOutputBuffer(5);
		data.put((byte)'Y');
		data.put(accessCode[0]);
		data.put(accessCode[1]);
		data.put(accessCode[2]);
		data.put(accessCode[3]);
		byte[] writeValue = data.array();

		Log.d("TAG", "enableRemoteControlMode writeValue = " + Util.BytesToHex(writeValue));

		//write characteristic writeValue
		BluetoothGatt gatt =  (BluetoothGatt)this.getGatt().getImpl();
		if (gatt != null) {
			BluetoothGattCharacteristic impl = (BluetoothGattCharacteristic)characteristic.getImpl();
		}
		writeGattCharacteristicQueue(characteristic, writeValue);
	}

	/**
	 * A single ASCII 'F' byte (0x46); like the enable call, it does not touch modeTransfer or the
	 * recent command codes.
	 */
	public void disableRemoteControlMode(GattCharacteristic characteristic) {
		ByteBuffer data = Util.prepareOutputBuffer(1);
		data.put((byte)'F');
		byte[] writeValue = data.array();

		Log.d("TAG", "disableRemoteControlMode writeValue = " + Util.BytesToHex(writeValue));

		//write characteristic writeValue
		BluetoothGatt gatt =  (BluetoothGatt)this.getGatt().getImpl();
		if (gatt != null) {
			BluetoothGattCharacteristic impl = (BluetoothGattCharacteristic)characteristic.getImpl();
		}
		writeGattCharacteristicQueue(characteristic, writeValue);
	}

	public void BLE_UART_SetDataPath(GattCharacteristic characteristic, byte dataType) {
		// The parameter shadows the field, so the this qualifier is required; the field keeps the
		// chosen path after the frame is queued.
		this.dataType = dataType;
		recentGrpCmd = GRP_CMD_control;
		recentSubCmd = SUB_CMD_transmission_path;

		// The frame is 80 05 04 followed by the path byte. For example, L2CAP_DATA_PATH gives 80
		// 05 04 02.
		ByteBuffer data = Util.prepareOutputBuffer(4);
		data.put(GRP_CMD_TYPE);
		data.put(GRP_CMD_control);
		data.put(SUB_CMD_transmission_path);
		data.put(dataType);
		byte[] writeValue = data.array();

		Log.d("TAG", "BLE_UART_SetDataPath writeValue = " + Util.BytesToHex(writeValue));

		//write characteristic writeValue
		BluetoothGatt gatt =  (BluetoothGatt)this.getGatt().getImpl();
		if (gatt != null) {
			BluetoothGattCharacteristic impl = (BluetoothGattCharacteristic)characteristic.getImpl();
		}
		writeGattCharacteristicQueue(characteristic, writeValue);
	}

	/**
	 * Sends 80 05 01.
	 */
	public void BLE_Data_Transmission_Start(GattCharacteristic characteristic) {
		recentGrpCmd = GRP_CMD_control;
		recentSubCmd = SUB_CMD_transmission_start;

		ByteBuffer data = Util.prepareOutputBuffer(3);
		data.put(GRP_CMD_TYPE);
		data.put(GRP_CMD_control);
		data.put(SUB_CMD_transmission_start);
		byte[] writeValue = data.array();

		Log.d("TAG", "BLE_Data_Transmission_Start writeValue = " + Util.BytesToHex(writeValue));

		//write characteristic writeValue
		BluetoothGatt gatt =  (BluetoothGatt)this.getGatt().getImpl();
		if (gatt != null) {
			BluetoothGattCharacteristic impl = (BluetoothGattCharacteristic)characteristic.getImpl();
		}
		writeGattCharacteristicQueue(characteristic, writeValue);
	}

	/**
	 * Sends 80 05 00.
	 */
	public void BLE_Data_Transmission_Stop(GattCharacteristic characteristic) {
		recentGrpCmd = GRP_CMD_control;
		recentSubCmd = SUB_CMD_transmission_stop;

		ByteBuffer data = Util.prepareOutputBuffer(3);
		data.put(GRP_CMD_TYPE);
		data.put(GRP_CMD_control);
		data.put(SUB_CMD_transmission_stop);
		byte[] writeValue = data.array();

		Log.d("TAG", "BLE_Data_Transmission_Stop writeValue = " + Util.BytesToHex(writeValue));

		//write characteristic writeValue
		BluetoothGatt gatt =  (BluetoothGatt)this.getGatt().getImpl();
		if (gatt != null) {
			BluetoothGattCharacteristic impl = (BluetoothGattCharacteristic)characteristic.getImpl();
		}
		writeGattCharacteristicQueue(characteristic, writeValue);
	}

	/** Write the Characteristic and related values into a Queue.
	 * @param GattCharacteristic
	 * @param byte[] value
	 */
	synchronized public void writeGattCharacteristicQueue(GattCharacteristic characteristic, byte[] writeValue)
	{
		// characteristic.getUuid() is dereferenced here, so a null characteristic throws before
		// anything is queued.
		Log.d("writeGattCharacteristicQueue " +
				characteristic.getUuid().toString() + "  Value =" + HexTool.byteArrayToHexString(writeValue));

		characteristicsWriteQueue.add(new TempQueueObject(characteristic, writeValue));

		// A write starts only when this entry is the sole one, meaning nothing is in flight. For
		// example, queuing A then B: A makes the size 1 and is written now. B makes it 2 and waits
		// until A's onCharacteristicWrite removes A and writes B.
		if(characteristicsWriteQueue.size() == 1) {
			TempQueueObject obj = characteristicsWriteQueue.peek();
			if (obj != null) obj.write();
		}
	}

	/**
	 * Pairs a characteristic with the bytes to send. The value is applied only when the entry
	 * reaches the head, so several entries that share one characteristic object each send their
	 * own bytes.
	 */
	private class TempQueueObject {
		public GattCharacteristic chr;
		public byte[] value;
		public TempQueueObject(GattCharacteristic c, byte[] v) {
			chr = c;
			value = v;
		}

		public void write() {
			// WRITE_TYPE_DEFAULT is a write with response, which is what brings the
			// onCharacteristicWrite callback that moves the queue on.
			chr.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
			chr.setValue(value);
			// Uses whatever mGatt is current when the entry reaches the head. The boolean result
			// is not checked; the queue advances only in onCharacteristicWrite.
			mGatt.writeCharacteristic(chr);
		}
	}

	public enum L2Cap_Operation_Mode {
		TextFile,
		RawData,
		Periodic,
		L2CAP_APP_Test
	}

	public static byte Peripheral_Capability_L2CAP = 0x02;

	/*===================== Internal & External class =====================*/
	/**
	 * This is how the public API reaches us.
	 *  Note: the consuming app needs to call "getService()" to get the service
	 * interface.
	 */
	public class LocalBinder extends Binder {
		/**
		 * Hands back the service object itself, so a bound client in the same process calls its
		 * methods directly.
		 */
		public LeService getService() {
			return LeService.this;
		}
	};

	// This class handle the call back from the Gatt and forwards it to the listeners
	class TheCallback implements Gatt.Listener {
		/**
		 * Each forwarder holds mListeners while it walks a copy, so listener code runs under that
		 * lock; a listener that adds or removes listeners on the same thread re-enters the lock
		 * without blocking.
		 */
		@Override
		public void onMtuChanged(Gatt gatt, int mtu, int status) {
			Log.d("onMtuChanged", "MTU: " + mtu + "status: " + status);
			synchronized (mListeners) {
				// over a copy: a listener may add or remove listeners from inside its callback
				for (Gatt.Listener l: new ArrayList<>(mListeners)) {
					l.onMtuChanged(gatt, mtu, status);
				}
			}
		}
		
		@Override
		public void onCharacteristicChanged(Gatt gatt, GattCharacteristic characteristic) {
			synchronized (mListeners) {
				for (Gatt.Listener l: new ArrayList<>(mListeners)) {
					l.onCharacteristicChanged(gatt, characteristic);
				}
			}
		}

		@Override
		public void onCharacteristicRead(Gatt gatt, GattCharacteristic characteristic, int status) {
			synchronized (mListeners) {
				for (Gatt.Listener l: new ArrayList<>(mListeners)) {
					l.onCharacteristicRead(gatt, characteristic, status);
				}
			}
		}

		@Override
		public void onCharacteristicWrite(Gatt gatt, GattCharacteristic characteristic, int status) {
			// Listeners see the write result before the next queued write is started.
			synchronized (mListeners) {
				for (Gatt.Listener l: new ArrayList<>(mListeners)) {
					l.onCharacteristicWrite(gatt, characteristic, status);
				}
			}
			// Drop the finished write and start the next queued one
			synchronized (LeService.this) {
				// The size check covers a queue emptied by close, release or disconnect while the
				// write was in flight. It also covers a completion from a direct
				// writeCharacteristic when nothing is queued.
				if(characteristicsWriteQueue.size() > 0) {
					// Removes the head on the assumption that this callback belongs to it, then
					// starts the following entry, if any, still under the queue's monitor.
					characteristicsWriteQueue.remove();
					if (characteristicsWriteQueue.size() > 0) {
						characteristicsWriteQueue.peek().write();
					}
				}
			}
		}

		@Override
		public void onConnectionStateChange(Gatt gatt, int status, int newState) {
			// The toast is posted to the main looper so it is shown on the main thread, whichever
			// thread delivers this callback.
			Handler mThreadHandler = new Handler(Looper.getMainLooper());
			mThreadHandler.post(new Runnable() {
				@Override
				public void run() {
					if(newState == BluetoothProfile.STATE_CONNECTED)
						Toast.makeText(getApplication(), "Gatt Connecting", Toast.LENGTH_SHORT).show();
					if(newState == BluetoothProfile.STATE_DISCONNECTED)
						Toast.makeText(getApplication(), "Gatt Disconnected", Toast.LENGTH_LONG).show();
				}
			});
			// Once disconnected, the in-flight head stays in the queue with no write callback to
			// remove it. The size would then never fall back to 1, and new commands would queue
			// but never start, so the queue is emptied here.
			if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				synchronized (LeService.this) {
					characteristicsWriteQueue.clear();
				}
			}
			// Listeners are told after the queue is cleared, so a listener reacting to the
			// disconnect already sees an empty queue.
			synchronized (mListeners) {
				for (Gatt.Listener l: new ArrayList<>(mListeners)) {
					l.onConnectionStateChange(gatt, status, newState);
				}
			}
		}

		@Override
		public void onDescriptorRead(Gatt gatt, GattDescriptor descriptor, int status) {
			synchronized (mListeners) {
				for (Gatt.Listener l: new ArrayList<>(mListeners)) {
					l.onDescriptorRead(gatt, descriptor, status);
				}
			}
		}
		
		@Override
		public void onDescriptorWrite(Gatt gatt, GattDescriptor descriptor, int status) {
			synchronized (mListeners) {
				for (Gatt.Listener l: new ArrayList<>(mListeners)) {
					l.onDescriptorWrite(gatt, descriptor, status);
				}
			}
		}

		@Override
		public void onReadRemoteRssi(Gatt gatt, int rssi, int status) {
			synchronized (mListeners) {
				for (Gatt.Listener l: new ArrayList<>(mListeners)) {
					l.onReadRemoteRssi(gatt, rssi, status);
				}
			}
		}

		@Override
		synchronized public void onServicesDiscovered(Gatt gatt, int status) {
			synchronized (mListeners) {
				for (Gatt.Listener l: new ArrayList<>(mListeners)) {
					l.onServicesDiscovered(gatt, status);
				}
			}
		}
	}

	/**
	 * The frame is 80 06 01 followed by all of valueToSend; the buffer is asked for with eleven
	 * bytes, leaving eight after the header. The recorded group is control, although byte 1 of the
	 * frame carries 0x06.
	 */
	public void BLE_Connection_Parameter_Update(GattCharacteristic characteristic, byte[] valueToSend) {
		recentGrpCmd = GRP_CMD_control;
		recentSubCmd = SUB_ble_parameter_update;

		ByteBuffer data = Util.prepareOutputBuffer(11);
		data.put(GRP_CMD_TYPE);
		data.put(SUB_ble_parameter_update);
		data.put((byte)0x01);
		data.put(valueToSend);
		byte[] writeValue = data.array();

		Log.d("TAG", "BLE_Connection_Parameter_Update writeValue = " + Util.BytesToHex(writeValue));

		//write characteristic writeValue
		BluetoothGatt gatt =  (BluetoothGatt)this.getGatt().getImpl();
		if (gatt != null) {
			BluetoothGattCharacteristic impl = (BluetoothGattCharacteristic)characteristic.getImpl();
		}
		writeGattCharacteristicQueue(characteristic, writeValue);
	}
}
