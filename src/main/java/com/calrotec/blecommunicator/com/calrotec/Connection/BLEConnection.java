/*
 * Runs the app's Bluetooth LE link as static calls backed by a started Android service. The client
 * side keeps one BluetoothGatt at a time and routes reads and notifications to parsers by UUID. It
 * reports each callback to a ResultReceiver as a code plus a Bundle. The server side opens the
 * phone's GATT server and forwards the peer's read and write requests the same way; the app
 * answers them through GattServerSendResponse. A broadcast receiver reports adapter on/off and
 * bonding changes of the current device. init must have run before calls that use mContext, and no
 * event is seen until a receiver is set.
 */
package com.calrotec.blecommunicator.com.calrotec.Connection;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.calrotec.blecommunicator.com.calrotec.Attributes.Constants;
import com.calrotec.blecommunicator.com.calrotec.Attributes.UUIDDatabase;
import com.calrotec.blecommunicator.com.calrotec.Characteristics.ScanRefreshCharacteristics;
import com.calrotec.blecommunicator.com.calrotec.Services.SerialPortService;
import com.calrotec.blecommunicator.com.calrotec.Utils.Utils;
import com.calrotec.blecommunicator.com.calrotec.parsers.BatteryLevelParser;
import com.calrotec.blecommunicator.com.calrotec.parsers.BloodPressureParser;
import com.calrotec.blecommunicator.com.calrotec.parsers.HRMParser;
import com.calrotec.blecommunicator.com.calrotec.parsers.HTMParser;
import com.calrotec.blecommunicator.com.calrotec.parsers.SerialPortParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The connection service. It holds the one GATT client link (BluetoothGatt) and the phone's GATT
 * server, and sends every event to the ResultReceiver it was given (BLEDataReceiver), under the
 * codes and keys of Constants. All calls are static; they work once any context has reached the
 * library (the service itself, a scanner's getInstance or a connect call).
 */
public class BLEConnection extends Service {

    private static final String TAG = "BLEConnection";

    /**
     * Set on each new connection; a screen clears it after it has asked for one reconnection.
     */
    public static boolean mReconnectionEnabled = false;
    /**
     * Set on each new connection, so the service list discovers the services again.
     */
    public static boolean needServiceDiscover = false;

    /**
     * mContext is the application context kept by init. mReceiverContext is the context the
     * broadcast receiver is registered with, or null when none is, so onDestroy unregisters once
     * and init never registers twice with the same context.
     */
    private static Context mContext;
    private static Context mReceiverContext;
    /**
     * Destination of every event. While it is null, send drops events without error.
     */
    private static ResultReceiver mResultReceiver;
    private static OTAResponseListener mOTAResponseListener;

    /**
     * The current client link. Each connect replaces it, and it becomes null when the link
     * disconnects or a link that never came up is dropped. Callbacks from any other BluetoothGatt
     * are treated as stale.
     */
    private static BluetoothGatt mBluetoothGatt;
    /**
     * mDevice is the device of the last connect call and is shared by the client and server sides.
     * mDeviceName is the name passed with it.
     */
    private static BluetoothDevice mDevice;
    private static String mDeviceName;
    /**
     * Tracked by hand: connect sets CONNECTING, the callback sets CONNECTED or DISCONNECTED, and
     * the adapter-off broadcast, disconnect and onDestroy also reset it.
     */
    private static int mConnectionState = BluetoothProfile.STATE_DISCONNECTED;

    private static BluetoothGattServer mGattServer;
    /**
     * Set by connectGattServer and gattServerAutoConnect and cleared by a client connect. It
     * decides whether server connection changes are reported.
     */
    private static boolean mServerConnectionRequested = false;
    /**
     * Peer of the latest server read or write request, used as the target of responses and
     * notifications.
     */
    private static BluetoothDevice mRequestDevice;
    private static int mServerConnectionState = BluetoothProfile.STATE_DISCONNECTED;

    /**
     * Bond state from the previous bond broadcast. It lets a drop to BOND_NONE right after
     * BOND_BONDING be reported as a failed pairing.
     */
    private static int mLastBondState = BluetoothDevice.BOND_NONE;

    /**
     * Receives the replies of the OTAU device (indications of OTAU characteristic 1).
     */
    public interface OTAResponseListener {
        /**
         * Gets the characteristic itself, whose current value holds the reply. No
         * CHARACTERISTIC_CHANGED event is sent for these indications.
         */
        void handleCommandResponse(BluetoothGattCharacteristic characteristic);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registers the pairing and adapter receiver as soon as the service exists, before any
        // connect call.
        init(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // The starter passes its ResultReceiver in the intent. A start without one keeps the
            // receiver already set.
            ResultReceiver receiver = intent.getParcelableExtra(Constants.RESULT_RECEIVER_KEY);
            if (receiver != null) {
                setBLEDataReceiver(receiver);
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed. The restart
        // intent can then be null, hence the check above.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Only the client link is released here; closeGattServer is the call that closes the
        // server.
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
        mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
        // Unregisters with the same context that registered and clears it, so a later init
        // registers again.
        if (mReceiverContext != null) {
            mReceiverContext.unregisterReceiver(mBroadcastReceiver);
            mReceiverContext = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Keeps the application context and listens for pairing and adapter changes with it.
     */
    static void init(Context context) {
        // Holding the application context keeps no activity alive through these static fields.
        mContext = context.getApplicationContext();
        // Registration happens once per context, so repeated init calls with the same application
        // context skip it.
        if (mReceiverContext != mContext) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            ContextCompat.registerReceiver(mContext, mBroadcastReceiver, filter, ContextCompat.RECEIVER_EXPORTED);
            mReceiverContext = mContext;
        }
    }

    public static void setBLEDataReceiver(ResultReceiver receiver) {
        mResultReceiver = receiver;
    }

    public static void setOTAResponseListener(OTAResponseListener listener) {
        mOTAResponseListener = listener;
    }

    /**
     * Every event passes through here. Events raised before a receiver is set are lost, not
     * queued.
     */
    private static void send(int code, Bundle data) {
        if (mResultReceiver != null) {
            mResultReceiver.send(code, data);
        }
    }

    private static void sendStatus(int code, boolean status) {
        Bundle data = new Bundle();
        data.putBoolean(Constants.KEY_STATUS, status);
        send(code, data);
    }

    private static BluetoothAdapter getAdapter() {
        // Depends on init having set mContext; with mContext null this throws a
        // NullPointerException.
        return ((BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    private static String nameOf(BluetoothDevice device) {
        // A name given to connect wins over the device's own name, which can be null.
        if (device.equals(mDevice) && mDeviceName != null) {
            return mDeviceName;
        }
        return device.getName();
    }

    // ------------------------------------------------------------------ GATT client

    public static void connect(String address) {
        // Uses the stored context, so init must have run before. No name is kept, so events report
        // the device's own name.
        connect(address, null, mContext);
    }

    /**
     * Connects to the device as GATT client; onLeDeviceConnected(name) follows.
     */
    public static void connect(String address, String name, Context context) {
        init(context);
        // Closes the previous link so its callbacks stop. The callback also ignores any stale
        // BluetoothGatt.
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
        }
        mDevice = getAdapter().getRemoteDevice(address);
        mDeviceName = name;
        // Clears the server flag, so a server connection change for the same device raises no
        // second DEVICE_CONNECTED.
        mServerConnectionRequested = false;
        mConnectionState = BluetoothProfile.STATE_CONNECTING;
        // autoConnect false asks for a direct connection. The result arrives in
        // mGattCallback.onConnectionStateChange.
        mBluetoothGatt = mDevice.connectGatt(mContext, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
    }

    /**
     * Reconnects to the last device as soon as it is in range.
     */
    public static void autoConnect(Context context) {
        init(context);
        // Without an earlier connect there is no device to wait for, so nothing happens.
        if (mDevice == null) {
            return;
        }
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
        }
        mConnectionState = BluetoothProfile.STATE_CONNECTING;
        // autoConnect true lets the platform wait for the device to come in range. mDeviceName and
        // mServerConnectionRequested keep their earlier values.
        mBluetoothGatt = mDevice.connectGatt(mContext, true, mGattCallback, BluetoothDevice.TRANSPORT_LE);
    }

    /**
     * Reconnects to the last serial port device.
     */
    public static void connectSPP(Context context) {
        if (mDevice != null) {
            // Goes through connect, so the old link is closed and the stored name is reused.
            connect(mDevice.getAddress(), mDeviceName, context);
        }
    }

    /**
     * Ends the client link. A link that never came up is dropped at once.
     */
    public static void disconnect() {
        if (mBluetoothGatt == null) {
            return;
        }
        // A connected link is disconnected here and closed later by the callback. Otherwise, for
        // instance while still CONNECTING, it is closed at once and no DEVICE_DISCONNECTED event
        // is sent.
        if (mConnectionState == BluetoothProfile.STATE_CONNECTED) {
            mBluetoothGatt.disconnect();
        } else {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
            mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
        }
    }

    public static BluetoothDevice getDevice() {
        return mDevice;
    }

    public static int getmConnectionState() {
        return mConnectionState;
    }

    public static void discoverServices() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.discoverServices();
        }
    }

    /**
     * Returns an empty list, not null, when there is no link. With a link it gives what the last
     * discovery found.
     */
    public static List<BluetoothGattService> getSupportedGattServices() {
        if (mBluetoothGatt == null) {
            return new ArrayList<>();
        }
        return mBluetoothGatt.getServices();
    }

    public static void readRemoteRssi() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.readRemoteRssi();
        }
    }

    /**
     * The result arrives later in onCharacteristicRead, reported as CHARACTERISTIC_READ or
     * DEVICE_INFORMATION_READ.
     */
    public static void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.readCharacteristic(characteristic);
        }
    }

    public static void writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] value, int writeType) {
        if (mBluetoothGatt != null) {
            // Value and write type are set on the characteristic object before the write is
            // queued. WRITE_TYPE_DEFAULT expects a response, WRITE_TYPE_NO_RESPONSE does not.
            // onCharacteristicWrite reports the outcome.
            characteristic.setValue(value);
            characteristic.setWriteType(writeType);
            mBluetoothGatt.writeCharacteristic(characteristic);
        }
    }

    /**
     * Turns notifications of the characteristic on or off, on the phone and in its CCCD.
     */
    public static void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
        writeClientConfiguration(characteristic, enable, enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
    }

    /**
     * Turns indications of the characteristic on or off, on the phone and in its CCCD.
     */
    public static void setCharacteristicIndication(BluetoothGattCharacteristic characteristic, boolean enable) {
        // DISABLE_NOTIFICATION_VALUE also serves to turn indications off, because the CCCD has a
        // single off value for both.
        writeClientConfiguration(characteristic, enable, enable ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
    }

    private static void writeClientConfiguration(BluetoothGattCharacteristic characteristic, boolean enable, byte[] value) {
        if (mBluetoothGatt == null || characteristic == null) {
            return;
        }
        // The local call makes the platform deliver incoming values to onCharacteristicChanged.
        // The descriptor write tells the peer to send them. Both are needed.
        mBluetoothGatt.setCharacteristicNotification(characteristic, enable);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUIDDatabase.UUID_CLIENT_CHARACTERISTIC_CONFIGURATION);
        // A characteristic without a CCCD gets only the local setting and no DESCRIPTOR_WRITE
        // event.
        if (descriptor != null) {
            descriptor.setValue(value);
            mBluetoothGatt.writeDescriptor(descriptor);
        }
    }

    /**
     * onMtuChanged is not overridden, so no event reports the agreed MTU.
     */
    public static void requestMtu(int mtu) {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.requestMtu(mtu);
        }
    }

    // ------------------------------------------------------------------ bonding

    public static int getmBondstate() {
        // Reads the platform's bond state on each call instead of caching it. Returns BOND_NONE
        // when there is no device.
        return mDevice == null ? BluetoothDevice.BOND_NONE : mDevice.getBondState();
    }

    public static boolean isBonding() {
        return getmBondstate() == BluetoothDevice.BOND_BONDING;
    }

    public static boolean isBonded() {
        return getmBondstate() == BluetoothDevice.BOND_BONDED;
    }

    /**
     * Removes the bond with the device (a hidden platform call).
     */
    public static void unPairDevice() {
        if (mDevice == null) {
            return;
        }
        try {
            // removeBond is not public API, so it is called through reflection. Any failure, such
            // as the method being absent, is logged and ignored.
            mDevice.getClass().getMethod("removeBond").invoke(mDevice);
        } catch (Exception e) {
            Log.e(TAG, "removeBond", e);
        }
    }

    // ------------------------------------------------------------------ GATT server

    public static void openGattServer() {
        // Opens at most one server. Before init there is no context, and the call does nothing.
        if (mGattServer == null && mContext != null) {
            BluetoothManager manager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
            mGattServer = manager.openGattServer(mContext, mGattServerCallback);
        }
    }

    public static void closeGattServer() {
        if (mGattServer != null) {
            mGattServer.close();
            mGattServer = null;
        }
        // Resets the state even when no server was open.
        mServerConnectionState = BluetoothProfile.STATE_DISCONNECTED;
    }

    /**
     * Adds a service to the phone's GATT server; onLeServicesDiscovered(status, uuid) follows.
     */
    public static boolean addService(BluetoothGattService service) {
        // Returns false when the server cannot be opened or the platform refuses the service. The
        // outcome of an accepted add arrives in onServiceAdded as SERVICE_ADDED.
        openGattServer();
        return mGattServer != null && mGattServer.addService(service);
    }

    /**
     * Connects the peer to the phone's GATT server; onLeDeviceConnected(name) follows, unless the
     * server cannot be opened.
     */
    public static void connectGattServer(String address, String name, Context context) {
        init(context);
        openGattServer();
        // Without a server nothing is stored, so mDevice and the name keep their earlier values.
        if (mGattServer == null) {
            return;
        }
        mDevice = getAdapter().getRemoteDevice(address);
        mDeviceName = name;
        // Marks the server side as the link to report, so mGattServerCallback passes its
        // connection changes on.
        mServerConnectionRequested = true;
        mServerConnectionState = BluetoothProfile.STATE_CONNECTING;
        // A direct connection attempt. The callback then sets mServerConnectionState to the state
        // the platform reports.
        mGattServer.connect(mDevice, false);
    }

    public static void gattServerAutoConnect(Context context) {
        init(context);
        openGattServer();
        if (mDevice != null && mGattServer != null) {
            mServerConnectionRequested = true;
            // Waits for the device in the background. mServerConnectionState is not set to
            // CONNECTING here.
            mGattServer.connect(mDevice, true);
        }
    }

    public static void disconnectGattServer() {
        if (mGattServer != null && mDevice != null) {
            // Drops the server link to the last device. DEVICE_DISCONNECTED follows from the
            // server callback while the request flag is set.
            mGattServer.cancelConnection(mDevice);
        }
    }

    public static int getmServerConnectionState() {
        return mServerConnectionState;
    }

    /**
     * Answers the peer's last read request.
     */
    public static void GattServerSendResponse(int requestId, int offset, byte[] value) {
        // Answers for the peer recorded by the last request, with success status. requestId and
        // offset must come from the SERVER_READ_REQUEST event.
        if (mGattServer != null && mRequestDevice != null) {
            mGattServer.sendResponse(mRequestDevice, requestId, BluetoothGatt.GATT_SUCCESS, offset, value);
        }
    }

    /**
     * Sends the characteristic's value as a notification to the peer.
     */
    public static boolean notifyConnectedDevices(BluetoothGattCharacteristic characteristic) {
        // Falls back to mDevice when no request has arrived yet. confirm false sends a
        // notification rather than an indication. Returns false without a server or device, or
        // when the platform refuses.
        BluetoothDevice device = mRequestDevice != null ? mRequestDevice : mDevice;
        return mGattServer != null && device != null
                && mGattServer.notifyCharacteristicChanged(device, characteristic, false);
    }

    // ------------------------------------------------------------------ helpers

    public static String ByteArraytoHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        if (bytes != null) {
            for (byte b : bytes) {
                // Writes each byte as two upper-case hex digits and a space, so {0x0A, 0xFF} gives
                // "0A FF " with a trailing space. Null or empty input gives "".
                hex.append(String.format("%02X ", b));
            }
        }
        return hex.toString();
    }

    public static boolean isCharacteristicReadable(BluetoothGattCharacteristic characteristic) {
        // Each test checks its property bit in the characteristic's bitmask. The writeable test
        // accepts a write with or without response.
        return (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) != 0;
    }

    public static boolean isCharacteristicWriteable(BluetoothGattCharacteristic characteristic) {
        return (characteristic.getProperties() & (BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0;
    }

    public static boolean isCharacteristicNotifiable(BluetoothGattCharacteristic characteristic) {
        return (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0;
    }

    public static boolean isCharacteristicIndicatable(BluetoothGattCharacteristic characteristic) {
        return (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0;
    }

    /**
     * Code and text of a Device Information characteristic: strings as they are, the system ID
     * and PnP ID as space-separated hex bytes, the regulatory list as one hex string.
     */
    private static void sendDeviceInformation(BluetoothGattCharacteristic characteristic, boolean status) {
        UUID uuid = characteristic.getUuid();
        byte[] value = characteristic.getValue();
        // Code 0 marks a Device Information characteristic not listed below. Its value is still
        // sent as UTF-8 text.
        int code = 0;
        String text;
        if (uuid.equals(UUIDDatabase.UUID_SYSTEM_ID)) {
            code = 7;
            text = ByteArraytoHex(value);
        } else if (uuid.equals(UUIDDatabase.UUID_REGULATORY_CERTIFICATION_DATA_LIST)) {
            code = 8;
            // Spaces are removed, so {0x01, 0x02} becomes "0102".
            text = ByteArraytoHex(value).replace(" ", "");
        } else if (uuid.equals(UUIDDatabase.UUID_PNP_ID)) {
            code = 9;
            text = ByteArraytoHex(value);
        } else {
            if (uuid.equals(UUIDDatabase.UUID_MANUFACTURER_NAME)) code = 1;
            else if (uuid.equals(UUIDDatabase.UUID_MODEL_NUMBER)) code = 2;
            else if (uuid.equals(UUIDDatabase.UUID_SERIAL_NUMBER)) code = 3;
            else if (uuid.equals(UUIDDatabase.UUID_HARDWARE_REVISION)) code = 4;
            else if (uuid.equals(UUIDDatabase.UUID_FIRMWARE_REVISION)) code = 5;
            else if (uuid.equals(UUIDDatabase.UUID_SOFTWARE_REVISION)) code = 6;
            // A null value gives an empty string, and the event is still sent.
            text = value == null ? "" : new String(value, StandardCharsets.UTF_8);
        }
        Bundle data = new Bundle();
        data.putBoolean(Constants.KEY_STATUS, status);
        data.putString(Constants.KEY_VALUE, text);
        data.putInt(Constants.KEY_CODE, code);
        send(Constants.DEVICE_INFORMATION_READ, data);
    }

    /**
     * The preference a screen or server service reads to know whether the peer wants
     * notifications of this characteristic; null for the others.
     */
    private static String notificationPreference(UUID characteristic) {
        // Maps a characteristic to the preference key its CCCD write sets. The keys must match,
        // character for character, the ones the readers of the preference use.
        if (characteristic.equals(UUIDDatabase.UUID_CURRENT_TIME)) {
            return "CURRENT_TIME_NOTIFICATION ENABLE DISABLE INFO";
        } else if (characteristic.equals(UUIDDatabase.UUID_ANS_NEW_ALERT)) {
            return "ANS_READ_NOTIFICATION_STATUS";
        } else if (characteristic.equals(UUIDDatabase.UUID_ANS_UNREAD_ALERT_STATUS)) {
            return "ANS_UNREAD_NOTIFICATION_STATUS";
        } else if (characteristic.equals(UUIDDatabase.UUID_ALERT_STATUS)
                || characteristic.equals(UUIDDatabase.UUID_RINGER_SETTING)) {
            return "Phone Alert Notification";
        }
        return null;
    }

    // ------------------------------------------------------------------ callbacks

    private static final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // A callback from a link already replaced by a newer connect is closed and ignored, so
            // it cannot overwrite the current state.
            if (gatt != mBluetoothGatt) {
                gatt.close();
                return;
            }
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                mConnectionState = BluetoothProfile.STATE_CONNECTED;
                // Both flags are raised on every client connection, so screens may reconnect once
                // and discover services again.
                mReconnectionEnabled = true;
                needServiceDiscover = true;
                Bundle data = new Bundle();
                data.putString(Constants.KEY_DEVICE_NAME, nameOf(gatt.getDevice()));
                send(Constants.DEVICE_CONNECTED, data);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
                // Closing releases the client; the next connect builds a new BluetoothGatt.
                gatt.close();
                mBluetoothGatt = null;
                // Sent with a null Bundle, so receivers must not expect extras.
                send(Constants.DEVICE_DISCONNECTED, null);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Only success or failure is reported. Screens fetch the services with
            // getSupportedGattServices.
            sendStatus(Constants.SERVICE_DISCOVERED, status == BluetoothGatt.GATT_SUCCESS);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            boolean success = status == BluetoothGatt.GATT_SUCCESS;
            // Any read from the Device Information service goes to sendDeviceInformation and skips
            // CHARACTERISTIC_READ, failed reads included.
            if (characteristic.getService() != null
                    && UUIDDatabase.UUID_DEVICE_INFORMATION_SERVICE.equals(characteristic.getService().getUuid())) {
                sendDeviceInformation(characteristic, success);
                return;
            }
            // Parsers run only for successful reads. The event below carries only the status.
            if (success) {
                UUID uuid = characteristic.getUuid();
                if (uuid.equals(UUIDDatabase.UUID_BATTERY_LEVEL)) {
                    BatteryLevelParser.prase(characteristic);
                } else if (uuid.equals(UUIDDatabase.UUID_BLOOD_PRESSURE_FEATURE)) {
                    BloodPressureParser.parseBPFeature(characteristic);
                }
            }
            sendStatus(Constants.CHARACTERISTIC_READ, success);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            UUID uuid = characteristic.getUuid();
            // OTAU replies go to the listener alone and send no CHARACTERISTIC_CHANGED event. With
            // no listener set they are dropped.
            if (uuid.equals(UUIDDatabase.UUID_OTAU_CHARACTERISTIC_1_INDICATE)) {
                if (mOTAResponseListener != null) {
                    mOTAResponseListener.handleCommandResponse(characteristic);
                }
                return;
            }
            if (uuid.equals(UUIDDatabase.UUID_HEART_RATE_MEASUREMENT)) {
                HRMParser.parse(characteristic);
            } else if (uuid.equals(UUIDDatabase.UUID_TEMPERATURE_MEASUREMENT)
                    || uuid.equals(UUIDDatabase.UUID_INTERMEDIATE_TEMPERATURE)) {
                HTMParser.parse(characteristic);
            } else if (uuid.equals(UUIDDatabase.UUID_BLOOD_PRESSURE_MEASUREMENT)) {
                BloodPressureParser.parse(characteristic, false);
            } else if (uuid.equals(UUIDDatabase.UUID_INTERMEDIATE_CUFF_PRESSURE)) {
                BloodPressureParser.parse(characteristic, true);
            } else if (uuid.equals(UUIDDatabase.UUID_BATTERY_LEVEL)) {
                BatteryLevelParser.prase(characteristic);
            } else if (uuid.equals(UUIDDatabase.UUID_SERIAL_PORT_CHARACTERISTIC)) {
                SerialPortParser.parse(characteristic);
                // The parsed text is copied into the serial port service for screens to pick up.
                SerialPortService.getInstance().mRecevicedMessage = SerialPortParser.getMessage();
            } else if (uuid.equals(UUIDDatabase.UUID_SCAN_REFRESH)) {
                // Scan refresh is only stored here. getRefreshValue parses it when asked.
                ScanRefreshCharacteristics.getInstance().setScanRefreshCharacteristics(characteristic);
            }
            // Also sent for characteristics no parser handles.
            sendStatus(Constants.CHARACTERISTIC_CHANGED, true);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            sendStatus(Constants.CHARACTERISTIC_WRITE, status == BluetoothGatt.GATT_SUCCESS);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            sendStatus(Constants.DESCRIPTOR_WRITE, status == BluetoothGatt.GATT_SUCCESS);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            Bundle data = new Bundle();
            data.putInt(Constants.KEY_RSSI, rssi);
            // The status is not checked, so the rssi passed in is reported whatever the outcome.
            send(Constants.REMOTE_RSSI, data);
        }
    };

    private static final BluetoothGattServerCallback mGattServerCallback = new BluetoothGattServerCallback() {
        @Override
        public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
            // Only the link asked for by connectGattServer is reported here; a client link to the
            // same device reports through the client callback.
            if (!mServerConnectionRequested || !device.equals(mDevice)) {
                return;
            }
            // The raw platform state is stored, so getmServerConnectionState can also return
            // CONNECTING or DISCONNECTING.
            mServerConnectionState = newState;
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Unlike the client side, needServiceDiscover is not raised here.
                mReconnectionEnabled = true;
                Bundle data = new Bundle();
                data.putString(Constants.KEY_DEVICE_NAME, nameOf(device));
                send(Constants.DEVICE_CONNECTED, data);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // A server-side disconnection leaves mGattServer open for later connections.
                send(Constants.DEVICE_DISCONNECTED, null);
            }
        }

        @Override
        public void onServiceAdded(int status, BluetoothGattService service) {
            Bundle data = new Bundle();
            data.putBoolean(Constants.KEY_STATUS, status == BluetoothGatt.GATT_SUCCESS);
            // The UUID lets the caller match the event to the service it added.
            data.putString(Constants.KEY_UUID, service.getUuid().toString());
            send(Constants.SERVICE_ADDED, data);
        }

        @Override
        public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset,
                                                BluetoothGattCharacteristic characteristic) {
            // The read is not answered here. The app must call GattServerSendResponse with the
            // requestId from SERVER_READ_REQUEST, or the peer gets no response.
            mRequestDevice = device;
            Bundle data = new Bundle();
            data.putString(Constants.KEY_UUID, characteristic.getUuid().toString());
            data.putInt(Constants.KEY_REQUEST_ID, requestId);
            data.putInt(Constants.KEY_OFFSET, offset);
            send(Constants.SERVER_READ_REQUEST, data);
        }

        @Override
        public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic,
                                                 boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
            mRequestDevice = device;
            // Stores the written bytes on the local characteristic. When a response is asked for,
            // it echoes the value back.
            characteristic.setValue(value);
            if (responseNeeded) {
                mGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value);
            }
            Bundle data = new Bundle();
            data.putString(Constants.KEY_UUID, characteristic.getUuid().toString());
            data.putInt(Constants.KEY_REQUEST_ID, requestId);
            data.putInt(Constants.KEY_OFFSET, offset);
            data.putByteArray(Constants.KEY_BYTES, value);
            send(Constants.SERVER_WRITE_REQUEST, data);
        }

        @Override
        public void onDescriptorReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattDescriptor descriptor) {
            // A descriptor that was never written reads as DISABLE_NOTIFICATION_VALUE, meaning
            // notifications off.
            byte[] value = descriptor.getValue() != null ? descriptor.getValue() : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
            mGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value);
        }

        /**
         * A write of a client configuration (CCCD) is the peer asking for notifications: the
         * characteristic's preference is set and onLeNotifyRequest follows. Other descriptor
         * writes are passed on as write requests without a value.
         */
        @Override
        public void onDescriptorWriteRequest(BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor,
                                             boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
            mRequestDevice = device;
            descriptor.setValue(value);
            if (responseNeeded) {
                mGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value);
            }
            if (UUIDDatabase.UUID_CLIENT_CHARACTERISTIC_CONFIGURATION.equals(descriptor.getUuid())) {
                String preference = notificationPreference(descriptor.getCharacteristic().getUuid());
                if (preference != null) {
                    // A nonzero first byte counts either notification or indication as on. A null
                    // or empty value turns the preference off.
                    Utils.setBooleanSharedPreference(mContext, preference, value != null && value.length > 0 && value[0] != 0);
                }
                // Sent for CCCD writes on any characteristic, including ones without a preference.
                send(Constants.SERVER_NOTIFY_REQUEST, null);
            } else {
                Bundle data = new Bundle();
                data.putString(Constants.KEY_UUID, descriptor.getUuid().toString());
                data.putInt(Constants.KEY_REQUEST_ID, requestId);
                data.putInt(Constants.KEY_OFFSET, offset);
                // The written bytes are not included in this event.
                send(Constants.SERVER_WRITE_REQUEST, data);
            }
        }
    };

    // ------------------------------------------------------------------ pairing and adapter

    private static final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // Only the OFF and ON states are reported; TURNING_ON and TURNING_OFF are ignored.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                if (state == BluetoothAdapter.STATE_OFF) {
                    // Both states are reset directly, so they read DISCONNECTED as soon as the
                    // adapter is off.
                    mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
                    mServerConnectionState = BluetoothProfile.STATE_DISCONNECTED;
                }
                if (state == BluetoothAdapter.STATE_OFF || state == BluetoothAdapter.STATE_ON) {
                    send(Constants.BLUETOOTH_STATUS_CHANGED, null);
                }
                return;
            }
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // Bond and pairing broadcasts for other devices are ignored.
            if (device == null || !device.equals(mDevice)) {
                return;
            }
            if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {
                send(Constants.PAIRING_REQUEST, null);
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                if (state == BluetoothDevice.BOND_BONDING) {
                    sendStatus(Constants.PAIRING_PROGRESS, true);
                } else if (state == BluetoothDevice.BOND_BONDED) {
                    sendStatus(Constants.PAIRING_DONE, true);
                } else if (state == BluetoothDevice.BOND_NONE && mLastBondState == BluetoothDevice.BOND_BONDING) {
                    sendStatus(Constants.PAIRING_FAILED, false);
                }
                // Kept from every bond broadcast of this device, so the next one can be compared.
                mLastBondState = state;
            }
        }
    };
}
