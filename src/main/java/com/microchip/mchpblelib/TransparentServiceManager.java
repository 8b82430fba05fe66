/*
 * Sets up the channel as a chain of GATT callbacks. A connect starts discovery.
 * onServicesDiscovered finds TX and RX, enables notifications and queues the CCCD write.
 * onDescriptorWrite then asks for the MTU, and onMtuChanged fixes the payload size and flags the
 * channel ready. GattHost hides which manager owns the connection. Every read and write passes
 * through mQueue: onTransact starts one operation and its completion callback calls onConsumed. A
 * disconnect resets the channel state shared by these callbacks.
 */
package com.microchip.mchpblelib;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.microchip.util.TransactionQueue;

import java.util.Arrays;
import java.util.UUID;

/**
 * The transparent UART channel of a connected board, shared by BleSensorManager and
 * BleZigbeeManager. Registered as a GATT listener of its manager, it discovers the ISSC
 * transparent service, enables notifications on TX, asks for a larger MTU and then broadcasts
 * "ble_transparent_ready". Commands ("8A 02 10 01", space-separated hex) are written to RX, split
 * to the MTU, one GATT operation at a time through a TransactionQueue. TX notifications are
 * broadcast as "ble_transparent_data" with the bytes under "ble_receive_bytes", and a lost link as
 * "ble_disconnected". All broadcasts are local (LocalBroadcastManager).
 */
class TransparentServiceManager extends BluetoothGattCallback implements TransactionQueue.Consumer<GattTransaction> {

    private static final String TAG = TransparentServiceManager.class.getSimpleName();
    private static final int REQUESTED_MTU = 247;
    /**
     * Each ATT write or notification spends 3 bytes on opcode and handle, so a payload holds MTU -
     * 3 bytes; the default MTU of 23 gives 20.
     */
    private static final int ATT_HEADER_SIZE = 3;

    private static final UUID[] DEVICE_INFO_CHARACTERISTICS = {
            Constants.CHR_MANUFACTURE_NAME, Constants.CHR_MODEL_NUMBER, Constants.CHR_SERIAL_NUMBER,
            Constants.CHR_HARDWARE_REVISION, Constants.CHR_FIRMWARE_REVISION, Constants.CHR_SOFTWARE_REVISION,
            Constants.CHR_SYSTEM_ID, Constants.CHR_REGULATORY_CERT_DATA};

    /**
     * The GATT calls of the owning manager. The managers share no supertype, so each has a
     * constructor that wraps it in a GattHost.
     */
    private interface GattHost {
        void addListener(BluetoothGattCallback listener);
        boolean removeListener(BluetoothGattCallback listener);
        boolean discoverServices(BluetoothDevice device);
        BluetoothGattService getService(BluetoothDevice device, UUID uuid);
        boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled);
        boolean writeDescriptor(BluetoothGattDescriptor descriptor);
        boolean writeCharacteristic(BluetoothGattCharacteristic characteristic);
        boolean readCharacteristic(BluetoothGattCharacteristic characteristic);
        void setMtuSize(int mtu);
    }

    private final GattHost mHost;
    private final LocalBroadcastManager mBroadcastManager;
    private final TransactionQueue<GattTransaction> mQueue;
    private BluetoothDevice mDevice;
    private BluetoothGattCharacteristic mTxCharacteristic;
    /**
     * Non-null only between a successful discovery and the next disconnect; packAndSendCommand
     * drops commands while it is null.
     */
    private BluetoothGattCharacteristic mRxCharacteristic;
    /**
     * These flags and the payload size are volatile, so a value set on the GATT callback thread is
     * seen by callers on other threads, such as isConnected() and packAndSendCommand().
     */
    private volatile boolean mConnected = false;
    private volatile boolean mReady = false;
    /**
     * Starts at 20 bytes (23 - 3) and is set back to that on every disconnect.
     */
    private volatile int mPayloadSize = 23 - ATT_HEADER_SIZE;

    /**
     * Each manager type gets its own constructor, which adapts it into a GattHost by forwarding
     * every call unchanged.
     */
    TransparentServiceManager(Context context, final BleSensorManager manager) {
        this(context, new GattHost() {
            public void addListener(BluetoothGattCallback listener) { manager.addListener(listener); }
            public boolean removeListener(BluetoothGattCallback listener) { return manager.removeListener(listener); }
            public boolean discoverServices(BluetoothDevice device) { return manager.discoverServices(device); }
            public BluetoothGattService getService(BluetoothDevice device, UUID uuid) { return manager.getService(device, uuid); }
            public boolean setCharacteristicNotification(BluetoothGattCharacteristic c, boolean enabled) { return manager.setCharacteristicNotification(c, enabled); }
            public boolean writeDescriptor(BluetoothGattDescriptor descriptor) { return manager.writeDescriptor(descriptor); }
            public boolean writeCharacteristic(BluetoothGattCharacteristic c) { return manager.writeCharacteristic(c); }
            public boolean readCharacteristic(BluetoothGattCharacteristic c) { return manager.readCharacteristic(c); }
            public void setMtuSize(int mtu) { manager.setMtuSize(mtu); }
        });
    }

    TransparentServiceManager(Context context, final BleZigbeeManager manager) {
        this(context, new GattHost() {
            public void addListener(BluetoothGattCallback listener) { manager.addListener(listener); }
            public boolean removeListener(BluetoothGattCallback listener) { return manager.removeListener(listener); }
            public boolean discoverServices(BluetoothDevice device) { return manager.discoverServices(device); }
            public BluetoothGattService getService(BluetoothDevice device, UUID uuid) { return manager.getService(device, uuid); }
            public boolean setCharacteristicNotification(BluetoothGattCharacteristic c, boolean enabled) { return manager.setCharacteristicNotification(c, enabled); }
            public boolean writeDescriptor(BluetoothGattDescriptor descriptor) { return manager.writeDescriptor(descriptor); }
            public boolean writeCharacteristic(BluetoothGattCharacteristic c) { return manager.writeCharacteristic(c); }
            public boolean readCharacteristic(BluetoothGattCharacteristic c) { return manager.readCharacteristic(c); }
            public void setMtuSize(int mtu) { manager.setMtuSize(mtu); }
        });
    }

    private TransparentServiceManager(Context context, GattHost host) {
        mHost = host;
        mBroadcastManager = LocalBroadcastManager.getInstance(context);
        // The queue is built before addListener, so a GATT callback that arrives at once already
        // finds it.
        mQueue = new TransactionQueue<>(this);
        // From here on this object receives the manager's GATT events until
        // cleanupTransparentService removes it.
        mHost.addListener(this);
    }

    void registerFragReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        mBroadcastManager.registerReceiver(receiver, filter);
    }

    void unregisterFragReceiver(BroadcastReceiver receiver) {
        mBroadcastManager.unregisterReceiver(receiver);
    }

    /**
     * Stops listening to the manager's GATT events and drops the pending operations.
     */
    void cleanupTransparentService() {
        mHost.removeListener(this);
        mQueue.destroy();
        mConnected = false;
    }

    boolean isConnected() {
        return mConnected;
    }

    /**
     * Queues a read of each Device Information characteristic the board has. The manager hands
     * the values to its SensorDeviceInformationCallback as they arrive.
     */
    void readDeviceInfo() {
        BluetoothGattService service = mHost.getService(mDevice, Constants.SERVICE_DEVICE_INFO);
        if (service == null) {
            BLELog.e(TAG, "Device Information service not found");
            return;
        }
        for (UUID uuid : DEVICE_INFO_CHARACTERISTICS) {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid);
            if (characteristic != null) {
                // Characteristics the board lacks are skipped, so fewer than eight reads may be
                // queued.
                mQueue.add(new GattTransaction(characteristic, null, false));
            }
        }
        mQueue.process();
    }

    /**
     * Parses space-separated hex bytes (either case) and writes them to RX, in pieces of at most
     * MTU - 3 bytes.
     */
    void packAndSendCommand(String command) {
        if (mRxCharacteristic == null) {
            BLELog.e(TAG, "Transparent service not ready, command dropped: " + command);
            return;
        }
        // trim() keeps leading spaces from producing an empty first token. An empty or blank
        // command still yields one empty token, which parseInt rejects, so that command is dropped
        // below.
        String[] hexBytes = command.trim().split("\\s+");
        byte[] frame = new byte[hexBytes.length];
        try {
            for (int i = 0; i < hexBytes.length; i++) {
                // Example: "8A 02 10 01" gives four bytes. The cast keeps the low 8 bits, so 8A
                // (138) is stored as -118.
                frame[i] = (byte) Integer.parseInt(hexBytes[i], 16);
            }
        } catch (NumberFormatException e) {
            BLELog.e(TAG, "Not a hex command, dropped: " + command);
            return;
        }
        // Read once, so every piece of this command uses the same size even if onMtuChanged
        // changes it meanwhile. With 20 bytes a 50-byte frame goes out as 20, 20 and 10; after an
        // MTU of 247 it fits in one 244-byte piece.
        int size = mPayloadSize;
        for (int start = 0; start < frame.length; start += size) {
            mQueue.add(new GattTransaction(mRxCharacteristic, Arrays.copyOfRange(frame, start, Math.min(frame.length, start + size))));
        }
        mQueue.process();
    }

    /**
     * Called by the queue with the transaction at its head. It puts the value on the platform
     * object, then starts the matching GATT operation; the queue moves on only when onConsumed is
     * called.
     */
    @Override
    public void onTransact(GattTransaction t) {
        boolean started;
        if (t.isForDescriptor()) {
            // The value must be on the object before the write starts, since the platform writes
            // whatever the descriptor or characteristic holds.
            t.desc.setValue(t.value);
            started = mHost.writeDescriptor(t.desc);
        } else if (t.isWrite) {
            t.chr.setValue(t.value);
            started = mHost.writeCharacteristic(t.chr);
        } else {
            started = mHost.readCharacteristic(t.chr);
        }
        // When the platform refuses to start the operation no completion callback follows, so
        // onConsumed is called here to let the next transaction run.
        if (!started) {
            BLELog.e(TAG, "GATT operation not started");
            mQueue.onConsumed();
        }
    }

    private void broadcast(Intent intent) {
        mBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            mDevice = gatt.getDevice();
            mConnected = true;
            // Starts the setup chain; nothing else is prepared until onServicesDiscovered runs.
            mHost.discoverServices(mDevice);
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            mConnected = false;
            mReady = false;
            // Clearing RX makes packAndSendCommand drop commands. It also keeps a late
            // onMtuChanged from broadcasting ready for a lost link.
            mRxCharacteristic = null;
            mPayloadSize = 23 - ATT_HEADER_SIZE;
            // Queued operations for the lost link are dropped rather than sent on a later
            // connection.
            mQueue.clear();
            broadcast(new Intent("ble_disconnected"));
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // The status argument is not checked; a failed discovery shows up as a missing service and
        // ends the setup here, so no ready broadcast follows.
        BluetoothGattService service = mHost.getService(mDevice, Constants.SERVICE_ISSC_PROPRIETARY);
        if (service == null) {
            BLELog.e(TAG, "Transparent service not found");
            return;
        }
        mTxCharacteristic = service.getCharacteristic(Constants.CHR_ISSC_TRANS_TX);
        BluetoothGattCharacteristic rx = service.getCharacteristic(Constants.CHR_ISSC_TRANS_RX);
        // Both are required, TX for incoming data and RX for commands; with either missing, RX
        // stays null and commands are dropped.
        if (mTxCharacteristic == null || rx == null) {
            BLELog.e(TAG, "Transparent TX/RX characteristic not found");
            return;
        }
        mRxCharacteristic = rx;
        // This only enables local delivery; the board starts notifying only once the CCCD is
        // written with the enable value below.
        mHost.setCharacteristicNotification(mTxCharacteristic, true);
        BluetoothGattDescriptor cccd = mTxCharacteristic.getDescriptor(Constants.DES_CLIENT_CHR_CONFIG);
        if (cccd == null) {
            // Without a CCCD there is nothing to write, so the MTU request that onDescriptorWrite
            // would make is made here instead.
            mHost.setMtuSize(REQUESTED_MTU);
            return;
        }
        mQueue.add(new GattTransaction(cccd, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE));
        mQueue.process();
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        mQueue.onConsumed();
        // mReady stops the MTU being requested again after setup, for example when a CCCD is
        // written a second time.
        if (descriptor.getUuid().equals(Constants.DES_CLIENT_CHR_CONFIG) && !mReady) {
            mHost.setMtuSize(REQUESTED_MTU);
        }
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        // A failed request leaves the payload size unchanged; a granted MTU of 247 gives 244-byte
        // pieces, 185 gives 182.
        if (status == BluetoothGatt.GATT_SUCCESS && mtu > ATT_HEADER_SIZE) {
            mPayloadSize = mtu - ATT_HEADER_SIZE;
        }
        // Ready is broadcast once per connection, even if the MTU request failed; commands then go
        // out at the smaller payload size.
        if (!mReady && mRxCharacteristic != null) {
            mReady = true;
            broadcast(new Intent("ble_transparent_ready"));
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Each RX piece and each read ends here; releasing the queue lets the next queued piece or
        // read start.
        mQueue.onConsumed();
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        mQueue.onConsumed();
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Notifications from any other characteristic are ignored.
        if (!Constants.CHR_ISSC_TRANS_TX.equals(characteristic.getUuid())) {
            return;
        }
        byte[] value = characteristic.getValue();
        Intent intent = new Intent("ble_transparent_data");
        // A copy goes into the intent, so the receiver's bytes are not affected by a later value
        // stored on the characteristic.
        intent.putExtra("ble_receive_bytes", value == null ? null : value.clone());
        broadcast(intent);
    }
}
