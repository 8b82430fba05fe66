/*
 * Manages a single BLE link to a peripheral that speaks a byte-oriented command protocol over a
 * transparent service. It scans, keeps only advertisers whose matching service data starts with
 * 0xFF 0x03, connects one BluetoothGatt and passes every GATT callback on to registered listeners.
 * initializeSensorScanCallback must run first, because it registers the adapter receiver and
 * creates the listener list, the handler and the adapter; destroyInstance undoes this. On the
 * first connected state change a TransparentServiceManager is built and deviceInfoReceiver is
 * registered for its data, ready and disconnected broadcasts. Outgoing requests are
 * space-separated hex strings sent through sendCommand, and replies come back in
 * deviceInfoReceiver, which checks the lead byte, dispatches on the id and reports each result or
 * error status to one of two callback interfaces.
 */
package com.microchip.mchpblelib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.ParcelUuid;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class BleZigbeeManager {

    private static final String TAG = BleZigbeeManager.class.getSimpleName();
    /**
     * Device type names keyed by their 16-bit code, filled once in the static block and read by
     * fetchDeviceType. Codes outside 0x00–0x05 and 0x0A–0x0F, such as 0x06, have no entry.
     */
    private static final Map<Short, String> deviceTypeMap = new HashMap<>();

    /*Zigbee stack type variables*/
    static ZigBeeStackType zigBeeStackType = ZigBeeStackType.DEFAULT;

    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully built object.
     * destroyInstance sets it back to null, so the next getInstance builds a fresh manager.
     */
    private static volatile BleZigbeeManager instance = null;
    /**
     * Holds the latest ChimeraDevice for each advertised name; addDevice fills it and a new scan
     * clears it. Two advertisers with the same name share one entry, and the later result wins.
     * connectPeripheral searches its values to find the device being connected.
     */
    private final Map<String, ChimeraDevice> mDevices = new ConcurrentHashMap<>();
    /**
     * Names in first-seen order. addDevice appends a name only when mDevices has no entry for it,
     * so the list holds no duplicates.
     */
    private final ArrayList<String> mDeviceList = new ArrayList<>();
    private Context mContext;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothManager bluetoothManager;
    private ScanSettings settings;
    private List<ScanFilter> filters;
    private DeviceScanCallbacks deviceScanCallbacks;
    private ZigbeeControlCallback zigbeeControlCallback;
    private ZigbeeChannelMapCallback zigbeeChannelMapCallback;
    private Handler mHandler;
    /**
     * The one GATT client. connectPeripheral replaces it and closeGatt sets it to null; the helper
     * methods below that check it treat null as no connection.
     */
    private BluetoothGatt mGatt = null;
    /*Transparent Service*/
    private boolean isDeviceInfoRegistered = false;
    /**
     * Created on a connected state change and never set back to null. After a disconnect the old
     * object stays here until the next connection replaces it. readDeviceInformation needs it to
     * exist.
     */
    private TransparentServiceManager mTransparentService;
    /*Connected device*/
    private ChimeraDevice mConnectedDevice;

    /*Listeners that receive the forwarded GATT callbacks*/
    private List<BluetoothGattCallback> mListeners;
    /**
     * Add, remove and iteration on mListeners lock on mListeners itself. It is created in initializeSensorScanCallback, so
     * listeners can only be added after that call.
     */
    private Object mLock;
    /**
     * Reports the adapter's on, off and error states to deviceScanCallbacks; the turning-on and
     * turning-off states match no case and are not reported. A missing EXTRA_STATE defaults to
     * ERROR, so it is reported as an error.
     */
    private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR);
                String newState;
                switch (state) {
                    case BluetoothAdapter.STATE_ON:
                        newState = "Bluetooth ON";
                        deviceScanCallbacks.BluetoothAdapterUpdate(newState);
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        newState = "Bluetooth OFF";
                        deviceScanCallbacks.BluetoothAdapterUpdate(newState);
                        break;
                    case BluetoothAdapter.ERROR:
                        newState = "Bluetooth ERROR";
                        deviceScanCallbacks.BluetoothAdapterUpdate(newState);
                        break;
                }
            }
        }
    };

    /**
     * Callback for each device that found while scanning.
     */
    private final ScanCallback mScanCallback = new ScanCallback() {

        // Single and batched results take the same path through addDevice, which does all the
        // filtering.
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            addDevice(result.getDevice(), result.getScanRecord(), result.getRssi());
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) {
                addDevice(result.getDevice(), result.getScanRecord(), result.getRssi());
            }
        }

        // A failed scan is only logged. isScanning stays true and ScanningStatus is not called
        // until the timeout posted by scanLeDevice fires or the scan is stopped explicitly.
        @Override
        public void onScanFailed(int errorCode) {
            BLELog.d(TAG, "Scan Failed Error Code: " + errorCode);
        }
    };
    /**
     * Guards scanLeDevice against a second start. The timeout runnable or an explicit stop clears
     * it.
     */
    private boolean isScanning = false;

    private BleZigbeeManager() {
    }

    /**
     * The unlocked check skips the monitor once an instance exists. The second check inside the
     * lock keeps two racing threads from each building one.
     */
    public static BleZigbeeManager getInstance() {
        if (instance == null) {
            synchronized (BleZigbeeManager.class) {
                if (instance == null) {
                    instance = new BleZigbeeManager();
                }
            }
        }
        return instance;
    }

    /*Zigbee device types*/
    static {
        deviceTypeMap.put((short) 0x00, "Unknown Device Type");
        deviceTypeMap.put((short) 0x01, "Color Scene Controller");
        deviceTypeMap.put((short) 0x02, "Multi Sensor");
        deviceTypeMap.put((short) 0x03, "Combined Interface");
        deviceTypeMap.put((short) 0x04, "Thermostat");
        deviceTypeMap.put((short) 0x05, "IAS ACE");
        deviceTypeMap.put((short) 0x0A, "On/Off Light");
        deviceTypeMap.put((short) 0x0B, "Dimmable Light");
        deviceTypeMap.put((short) 0x0C, "Color Light");
        deviceTypeMap.put((short) 0x0D, "Extended Color Light");
        deviceTypeMap.put((short) 0x0E, "Temperature Color Light");
        deviceTypeMap.put((short) 0x0F, "Custom Device");
    }

    /**
     * Registers the adapter state receiver and prepares scanning.
     */
    public void initializeSensorScanCallback(Context context, DeviceScanCallbacks deviceScanCallbacks) {
        // Must run before any other call: it creates mListeners, the Handler and the adapter that
        // scanning, listener registration and the GATT callbacks all use.
        this.deviceScanCallbacks = deviceScanCallbacks;

        this.mContext = context;
        mListeners = new ArrayList<>();
        mLock = new Object();
        this.mContext.registerReceiver(bluetoothReceiver,
                new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        // new Handler() binds to the calling thread's Looper, so this method must be called from a
        // thread that has one, such as the main thread. The scan timeout runs on that thread.
        mHandler = new Handler();
        bluetoothManager = (BluetoothManager) this.mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        // Low-latency mode with an empty filter list means the scanner passes every result on, and
        // addDevice decides which ones to keep.
        settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        filters = new ArrayList<>();
    }

    /**
     * Callbacks for zigbee control information.
     *
     * @param zigbeeControlCallback callback
     */
    public void initializeZigbeeControlCallback(ZigbeeControlCallback zigbeeControlCallback) {
        // updateStackType and most deviceInfoReceiver branches call this callback without a null
        // check; only the ready and disconnected broadcasts check it first.
        this.zigbeeControlCallback = zigbeeControlCallback;
    }

    /**
     * Callbacks for zigbee commissioning information.
     *
     * @param zigbeeChannelMapCallback callback
     */
    public void initializeZigbeeChannelMapCallback(ZigbeeChannelMapCallback zigbeeChannelMapCallback) {
        // The commissioning-related branches of deviceInfoReceiver call this without a null check,
        // so it must be set before those replies arrive.
        this.zigbeeChannelMapCallback = zigbeeChannelMapCallback;
    }

    /**
     * To close Transparent service.
     */
    void unRegisterTransparentService() {

        // The flag is cleared before unregistering, so the next connected state change registers
        // the receiver afresh. Cleanup runs whenever a service object exists, even if no receiver
        // was registered.
        if (isDeviceInfoRegistered) {
            isDeviceInfoRegistered = false;
            mTransparentService.unregisterFragReceiver(deviceInfoReceiver);
        }
        if (mTransparentService != null) {
            mTransparentService.cleanupTransparentService();
        }
    }

    public void destroyInstance() {
        // Stopping the scan comes first because scanLeDevice(false) reports through
        // deviceScanCallbacks, which is set to null a few steps later.
        if (isScanning) {
            scanLeDevice(false);
        }
        // disconnect followed by closeGatt releases the GATT client, leaving mGatt null.
        disconnect();
        closeGatt();
        // Clearing the singleton lets getInstance build a new manager. The static zigBeeStackType
        // is not reset here and keeps its last value.
        instance = null;
        deviceScanCallbacks = null;
        zigbeeChannelMapCallback = null;
        zigbeeControlCallback = null;
        bluetoothManager = null;
        if (isDeviceInfoRegistered) {
            isDeviceInfoRegistered = false;
            mTransparentService.unregisterFragReceiver(deviceInfoReceiver);
        }
        if (mTransparentService != null) {
            mTransparentService.cleanupTransparentService();
        }
        // Undoes the registration made in initializeSensorScanCallback. destroyInstance therefore
        // needs that call to have run, and can run only once per registration because mContext is
        // null afterwards.
        mContext.unregisterReceiver(bluetoothReceiver);
        this.mContext = null;
    }

    /**
     * Get the newly connected device.
     *
     * @return Connected Device
     */
    ChimeraDevice getConnectedDevice() {
        return mConnectedDevice;
    }

    /**
     * Retrieves the bluetooth device which is connected to the device
     *
     * @return Bluetooth Device of present connection.
     */
    public BluetoothDevice getCurrentDevice() {
        // Needs a connected device recorded by connectPeripheral. With none, mConnectedDevice is
        // null and this call throws.
        return mConnectedDevice.getBtDevice();
    }

    public void readDeviceInformation() {
        // Needs mTransparentService, which exists only after the first connected state change.
        mTransparentService.readDeviceInfo();
    }

    void updateConnectedDevice(ChimeraDevice device) {
        mConnectedDevice = device;
    }

    public void scanLeDevice(boolean enable) {
        // Defaults to a 10-second scan window.
        scanLeDevice(enable, 10000L);
    }

    public void scanLeDevice(final boolean enable, long longValue) {
        if (enable) {
            // A start request while already scanning is ignored, so the first timeout stays in
            // charge.
            if (isScanning)
                return; /*Already Scanning*/
            // Auto-stop timer whose window is never shorter than 10000 ms: 5000 becomes 10000,
            // while 30000 stays 30000. Any exception from the scanner, for example when it cannot
            // be obtained, is reported as an adapter problem.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    isScanning = false;
                    deviceScanCallbacks.ScanningStatus(false);
                    try {
                        mBluetoothAdapter.getBluetoothLeScanner().stopScan(mScanCallback);
                    } catch (Exception E) {
                        deviceScanCallbacks.BluetoothAdapterUpdate("Check your bluetooth adapter");
                    }
                }
            }, longValue > 10000L ? longValue : 10000L);

            if (!isScanning) {
                // Each scan starts from an empty list, so results from earlier scans are dropped.
                mDevices.clear();
                mDeviceList.clear();
                isScanning = true;
                deviceScanCallbacks.ScanningStatus(true);
                if (bluetoothManager != null) {

                    // disconnect and closeGatt act on mGatt alone, not on the loop's device. The
                    // first pass closes the current client and sets mGatt to null, so later passes
                    // do nothing; with no connected devices nothing is closed.
                    List<BluetoothDevice> devices = getConnectedDevices();
                    for (BluetoothDevice device1 : devices) {
                        disconnect();
                        closeGatt();
                    }
                    // Results arrive in mScanCallback and go through addDevice.
                    startScan(filters, settings, mScanCallback);
                }
            }
        } else {
            // removeCallbacksAndMessages(null) cancels the pending auto-stop timer, together with
            // anything else posted on mHandler.
            isScanning = false;
            deviceScanCallbacks.ScanningStatus(false);
            mHandler.removeCallbacksAndMessages(null);
            try {
                mBluetoothAdapter.getBluetoothLeScanner().stopScan(mScanCallback);
            } catch (Exception e) {
                deviceScanCallbacks.BluetoothAdapterUpdate("Check your bluetooth adapter");
            }
        }
    }

    /**
     * Any exception while starting, such as a missing scanner, is reported through
     * BluetoothAdapterUpdate instead of being thrown to the caller.
     */
    private void startScan(List<ScanFilter> filters, ScanSettings settings, ScanCallback callback) {
        try {
            mBluetoothAdapter.getBluetoothLeScanner().startScan(filters, settings, callback);
        } catch (Exception E) {
            deviceScanCallbacks.BluetoothAdapterUpdate("Check your bluetooth adapter");
        }
    }

    /**
     * Initiate terminating Bluetooth connection.
     *
     * @param device represents the remote BLE device
     */
    public void disconnect(BluetoothDevice device) {
        // The device argument is not used. The method tears down the single mGatt and, with it,
        // the transparent service and its receiver; nothing happens when no client is open.
        if (mGatt != null) {
            mGatt.disconnect();
            closeGatt();
            unRegisterTransparentService();
        }
    }

    /**
     * Only asks the link to drop; mGatt stays set until closeGatt runs.
     */
    void disconnect() {
        if (mGatt != null) {
            mGatt.disconnect();
        }
    }

    /**
     * Close this Bluetooth GATT client.
     */
    void closeGatt() {
        // Setting mGatt to null after close makes repeated calls harmless and lets the null checks
        // elsewhere treat the link as gone.
        if (mGatt != null) {
            mGatt.close();
            mGatt = null;
        }
    }

    /**
     * Fetch the connected devices
     *
     * @return list of connected devices
     */
    private List<BluetoothDevice> getConnectedDevices() {
        // Asks the system for every device with a GATT connection, not only the one held in mGatt;
        // scanLeDevice loops once per entry.
        return bluetoothManager.getConnectedDevices(BluetoothProfile.GATT);
    }

    /**
     * To add the devices into array and list based on the MicrochipIDB Service
     *
     * @param device     object representing the remote device
     * @param scanRecord scanRecord
     * @param rssi       strength of the received signal.
     */
    private void addDevice(BluetoothDevice device, ScanRecord scanRecord, int rssi) {
        Map<ParcelUuid, byte[]> result;
        byte[] values = new byte[20];
        boolean isMicrochipDevice;
        HashMap<String, List<String>> m_service_data = new HashMap<>();

        // A null service-data map ends processing here. An empty map ends it at the check below,
        // because nothing can match.
        result = scanRecord.getServiceData();
        if (result == null)
            return;
        isMicrochipDevice = false;
        // Picks the service data whose UUID string starts with the 0000feda prefix. If several
        // entries match, the last one seen is kept.
        for (Map.Entry<ParcelUuid, byte[]> entry : result.entrySet()) {
            StringBuilder text = new StringBuilder();
            for (byte value : entry.getValue()) {
                text.append(String.format("%02X", value));
            }
            String key = entry.getKey().toString();
            if (key.startsWith("0000feda")) {
                values = entry.getValue();
                isMicrochipDevice = true;
            }
        }
        // Advertisers without that service data are dropped before any object is built.
        if (!isMicrochipDevice)
            return;
        ChimeraDevice chimeraDevice = new ChimeraDevice();
        // Payloads of zero or one byte are dropped silently; otherwise byte 0 must be 0xFF and
        // byte 1 must be 0x03. The & 255 turns the signed byte into the range 0 to 255, so 0xFF
        // reads as 255 rather than -1 and can match.
        if (values.length > 1) {
            int mode = values[0] & 255;
            if (mode != 255)
                return;
            mode = ((values[1]) & 255);
            if (mode != 0x03)
                return;
            chimeraDevice.setBtDevice(device);
            chimeraDevice.setName(device.getName());
            chimeraDevice.setRssi(rssi);
            // Name fallback order: the device name, then the advertised name, then Unknown. This
            // keeps the map key non-null, which ConcurrentHashMap requires.
            if (device.getName() == null) {
                if (scanRecord.getDeviceName() == null) {
                    chimeraDevice.setName("Unknown");
                } else
                    chimeraDevice.setName(scanRecord.getDeviceName());
            }
            String id = chimeraDevice.getName();
            // A name is added to mDeviceList only the first time it is seen. Later results for it
            // just replace the map entry, which refreshes the stored RSSI.
            if (mDevices.get(id) == null) {
                mDeviceList.add(id);
            }
            mDevices.put(id, chimeraDevice);
            // An exception thrown by the listener is logged instead of escaping the scan callback.
            try {
                deviceScanCallbacks.ScanResults(device, chimeraDevice.getName(), rssi);
                BLELog.d(TAG, "Device ID :" + id + ", Scan Recond : " + scanRecord);
            } catch (Exception e) {
                BLELog.d(TAG, "Exception :" + e.getLocalizedMessage());
            }
        }
    }

    /**
     * Connect to a peripheral.
     *
     * @param context     represents the context
     * @param autoconnect to automatically connect to peripheral
     * @param gattTransport represents the modes of transport used while connection
     * @return the GATT instance
     */
    public BluetoothGatt connectPeripheral(Context context, boolean autoconnect, BluetoothDevice bluetoothDevice, int gattTransport) {
        // Any earlier client is closed first, so only one GATT link is held at a time.
        if (mGatt != null) {
            closeGatt();
        }
        BLELog.d(TAG, "Clicked on list item"
                + context + " " + autoconnect + " " + gattCallback + " " + gattTransport);

        // Every event for the new link goes to gattCallback, which forwards it to the registered
        // listeners.
        mGatt = bluetoothDevice.connectGatt(context, autoconnect, gattCallback, gattTransport);
        /*device cache*/
        refreshDeviceCache(mGatt);
        // Records the matching scanned device as the connected one. A device not in mDevices, for
        // example one found before the last scan cleared the map, leaves the previous
        // mConnectedDevice in place.
        for (ChimeraDevice chimeraDevice : mDevices.values()) {
            if (chimeraDevice.getBtDevice().equals(bluetoothDevice)) {
                updateConnectedDevice(chimeraDevice);
            }
        }
        return mGatt;
    }

    /**
     * Resets the cached services, characteristic and descriptor of the device
     *
     * @param gatt gatt instance of the peripheral device
     */
    private static boolean refreshDeviceCache(BluetoothGatt gatt) {
        // Calls the hidden BluetoothGatt refresh method by reflection. getMethod throws rather
        // than returning null when the method is absent, so that case, a null gatt and a failed
        // invoke all end in the catch and return false; connectPeripheral ignores the result.
        try {
            BluetoothGatt localBluetoothGatt = gatt;
            Method localMethod = localBluetoothGatt.getClass().getMethod("refresh");
            if (localMethod != null) {
                return ((Boolean) localMethod.invoke(localBluetoothGatt)).booleanValue();
            }
        } catch (Exception localException) {
            BLELog.e(TAG, "Exception occurred while clearing cache");
        }
        return false;
    }

    // ============= Add listener for sensor status Call Back ===============================
    void addListener(BluetoothGattCallback bluetoothGattCallback) {
        // gattCallback calls the listeners while holding this same lock. A listener that adds or
        // removes listeners from inside a callback can therefore make the for-each there throw
        // ConcurrentModificationException.
        synchronized (mListeners) {
            mListeners.add(bluetoothGattCallback);
        }
    }

    // ============= Remove listener =======================================================
    boolean removeListener(BluetoothGattCallback bluetoothGattCallback) {
        synchronized (mListeners) {
            return mListeners.remove(bluetoothGattCallback);
        }
    }

    // ============= Return the result of discover characteristics request =======================================================
    boolean discoverServices(BluetoothDevice device) {
        // The device argument is not used; the call goes to mGatt, so a connection must be open.
        // The outcome comes back through onServicesDiscovered.
        return mGatt.discoverServices();
    }

    // ============= Return the result of get Connection State of peripheral device from GATT server  =========================
    int getConnectionState(BluetoothDevice device) {
        // Uses a fresh BluetoothManager from mContext, so it works for any device, not only the
        // one in mGatt. It does need initializeSensorScanCallback to have set mContext.
        BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        return bluetoothManager.getConnectionState(device, BluetoothProfile.GATT);
    }

    // ============= Return the result of getService from LGatt object  ==========================================================
    BluetoothGattService getService(BluetoothDevice device, UUID uuid) {
        // Returns null when the service is absent or discovery has not finished; needs an open
        // mGatt.
        return mGatt.getService(uuid);
    }

    // ============= Return the result of getServices from LGatt object  =========================================================
    List<BluetoothGattService> getServices(BluetoothDevice device) {
        return mGatt.getServices();
    }

    // ============= writeDescriptor of service  ===============================================================================
    boolean writeDescriptor(BluetoothGattDescriptor bluetoothGattDescriptor) {
        // Returns false when no client is open. The write's outcome arrives in onDescriptorWrite.
        if (mGatt != null) {
            return mGatt.writeDescriptor(bluetoothGattDescriptor);
        } else
            return false;
    }

    // ============= setCharacteristicNotification of service  ==================================================================
    @SuppressWarnings("SameParameterValue")
    boolean setCharacteristicNotification(BluetoothGattCharacteristic bluetoothGattCharacteristic, boolean notify) {

        // Only enables delivery on this side. The remote client configuration descriptor must also
        // be written through writeDescriptor before changes arrive in onCharacteristicChanged.
        if (mGatt == null || bluetoothGattCharacteristic == null) {
            return false;
        } else {
            BLELog.d(TAG, "mGatt.setCharacteristicNotification :" + bluetoothGattCharacteristic.getUuid().toString());
            return mGatt.setCharacteristicNotification(bluetoothGattCharacteristic, notify);
        }
    }

    // ============= Reading the characteristics  ================================================================================
    boolean readCharacteristic(BluetoothGattCharacteristic bluetoothGattCharacteristic) {
        BLELog.d(TAG, "readCharacteristic " + bluetoothGattCharacteristic.getUuid().toString());
        // Unlike writeCharacteristic, this has no null check and needs an open mGatt. The value
        // arrives in onCharacteristicRead.
        return mGatt.readCharacteristic(bluetoothGattCharacteristic);
    }

    // ============= Writing the characteristics  ================================================================================
    boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        boolean isSucces = false;
        BLELog.d(TAG, "writeCharacteristic: uuid=" + characteristic.getUuid().toString());
        // The value must be set on the characteristic before the call: each byte is logged, and a
        // null value fails here, before any write.
        byte[] data = characteristic.getValue();
        for (byte datum : data) {
            String Dump = String.format("%02X", datum);
            BLELog.d(TAG, "sending Data byte=" + Dump);
        }
        if (mGatt != null) {
            // Stays false when no client is open.
            isSucces = mGatt.writeCharacteristic(characteristic);
        }
        return isSucces;
    }

    void setMtuSize(int value) {
        // The negotiated size arrives in onMtuChanged and is passed on to the listeners.
        mGatt.requestMtu(value);
    }

    /**
     * Send the command to peripheral device
     *
     * @param command  user input to send command
     */
    void sendCommand(String command) {

        // A service that is not connected is reported as status 0 and state 0, which are
        // GATT_SUCCESS and STATE_DISCONNECTED, yet the command is still handed on below. Without a
        // service object the command is dropped silently.
        if (mTransparentService != null && !mTransparentService.isConnected()) {
            deviceScanCallbacks.DeviceConnectionUpdate(0, 0);
        }
        if (mTransparentService != null) {
            mTransparentService.packAndSendCommand(command);
        }
    }

    public void sendInitCommands() {

        BLELog.d(TAG, "Calling sendInit Commands here");
        // Each command is 81, then a count of the bytes after it, then the id and any payload, as
        // sendSetDeviceName computes. Here 01 means the id alone. The five queries go out back to
        // back, and their replies arrive in deviceInfoReceiver.
        sendCommand("81 01 51");
        sendCommand("81 01 56");
        sendCommand("81 01 57");
        sendCommand("81 01 59");
        sendCommand("81 01 70");
    }

    public ZigBeeStackType getZigbeeStackType() {
        return zigBeeStackType;
    }

    public void sendFactoryReset() {
        // A zero status in an 0xAF reply makes deviceInfoReceiver send the init queries again.
        sendCommand("81 01 5F");
    }

    /**
     * Sending set name value to peripheral device
     *
     * @param deviceName  value to be sent
     */
    public void sendSetDeviceName(String deviceName) {

        // getBytes uses the platform default charset, and the count byte is the name length plus
        // one for the id. For example, the name ab gives bytes 61 62 and the command 81 03 52 61
        // 62.
        byte[] deviceNameBytes = deviceName.getBytes();
        StringBuilder command = new StringBuilder();
        command.append("81");
        command.append(String.format(" %02X", deviceNameBytes.length + 1));
        command.append(" 52");
        for (int i = 0; i < deviceNameBytes.length; i++) {
            command.append(String.format(" %02X", deviceNameBytes[i]));
        }
        sendCommand(command.toString());
    }

    /**
     * Sending set PanID value to peripheral device
     *
     * @param pANID  value to be sent
     */
    public void sendSetPanID(String pANID) {

        // By the same count rule, 03 covers the id and two payload bytes, so pANID should be two
        // space-separated hex bytes such as 12 34. The string is appended unchecked.
        sendCommand("81 03 74 " + pANID);
    }

    public void sendCommissionStatus() {
        sendCommand("81 01 58");
    }

    public void sendSetCurrentChannel(String currentChannel) {
        // 02 leaves room for one payload byte, so currentChannel should be a single hex byte.
        sendCommand("81 02 5A " + currentChannel);
    }

    public void sendSetChannelMask(String channelMask) {

        // 05 covers the id and four payload bytes.
        sendCommand("81 05 72 " + channelMask);
    }

    public void sendSetUserParameter(String userParameter) {

        // 0x11 is 17, which covers the id and sixteen payload bytes.
        sendCommand("81 11 7E " + userParameter);
    }

    public void sendSetExtPanID(String extPANID) {

        // 09 covers the id and eight payload bytes.
        sendCommand("81 09 76 " + extPANID);
    }

    public void sendSetNetworkName(String newNetWorkName) {

        // Built the same way as sendSetDeviceName, with id 78 and a count of name length plus one.
        byte[] newNetWorkNameBytes = newNetWorkName.getBytes();
        StringBuilder command = new StringBuilder();
        command.append("81");
        command.append(String.format(" %02X", newNetWorkNameBytes.length + 1));
        command.append(" 78");
        for (byte element : newNetWorkNameBytes) {
            command.append(String.format(" %02X", element));
        }
        sendCommand(command.toString());
    }

    public void sendSetMeshLocalPrefix(String meshLocalValue) {
        // 09 covers the id and eight payload bytes.
        sendCommand("81 09 7C " + meshLocalValue);
    }

    public void sendSetNetworkKey(String networkKey) {
        // 0x11 covers the id and sixteen payload bytes.
        sendCommand("81 11 7A " + networkKey);
    }

    /**
     * Sending Start Commission to peripheral
     */
    public void sendStartCommission() {
        // Sent directly, from sendSaveChannelMap when the channel is unchanged, and from
        // deviceInfoReceiver after a zero status in an 0xA4 reply. The 0xAE branch of that
        // receiver reports start-commission results to zigbeeChannelMapCallback.
        sendCommand("81 01 5E");
    }

    public void sendSaveChannelMap(int previousChannel, int newChannel) {

        StringBuilder value;
        value = new StringBuilder("81 05" + " 54");

        // putInt writes big-endian and the loop reads indices 3 down to 0, so the four payload
        // bytes go out little-endian. For example, newChannel 0x07FFF800 gives 81 05 54 00 F8 FF
        // 07. The 0xA5 branch of deviceInfoReceiver decodes the same byte order.
        byte[] byteCommand = java.nio.ByteBuffer.allocate(4).putInt(newChannel).array();
        for (int i = 3; i >= 0; i--) {
            value.append(String.format(" %02X", byteCommand[i]));
        }

        // An unchanged value skips the save and goes straight to commissioning. A saved map moves
        // on to commissioning when the 0xA4 branch sees a zero status.
        if (newChannel != previousChannel) {
            sendCommand(value.toString());
        } else {
            sendStartCommission();
        }
    }

    /**
     * updates the stack type received from peripheral
     */
    private void updateStackType(byte stackType) {

        // Sets the static stack type first, then sends the follow-up queries for that stack. That
        // is seven queries for 0x01, three for 0x02 and 0x03, and two for 0x00 or any other value.
        switch (stackType) {
            case 0x01:
                zigBeeStackType = ZigBeeStackType.THREAD;
                sendCommand("81 01 71");
                sendCommand("81 01 73");
                sendCommand("81 01 75");
                sendCommand("81 01 77");
                sendCommand("81 01 7B");
                sendCommand("81 01 7D");
                sendCommand("81 01 79");
                break;
            case 0x02:
                zigBeeStackType = ZigBeeStackType.MAC;
                sendCommand("81 01 71");
                sendCommand("81 01 73");
                sendCommand("81 01 7D");
                break;
            case 0x03:
                zigBeeStackType = ZigBeeStackType.PHY;
                sendCommand("81 01 71");
                sendCommand("81 01 73");
                sendCommand("81 01 7D");
                break;
            case 0x00:
            default:
                zigBeeStackType = ZigBeeStackType.DEFAULT;
                sendCommand("81 01 55");
                sendCommand("81 01 50");
                break;
        }
        // Every path ends with the 0x53 query and the UI update. The callback runs after
        // zigBeeStackType is set, so getZigbeeStackType already returns the new value;
        // zigbeeControlCallback must be registered.
        sendCommand("81 01 53");
        zigbeeControlCallback.updateUIStackComponents();
    }

    public String fetchDeviceType(Short code) {

        // Boxed Short lookup that returns null for codes not in the table. For example, (short)
        // 0x0B returns Dimmable Light.
        return deviceTypeMap.get(code);
    }

    /**
     * Converts the received bye array to String of strings based on type
     *
     * @param response  Bytes received from peripheral device
     * @param  delimiter (;,) used based on request
     */
    private String getStringData(byte[] response, String delimiter) {

        // Reads from byte 4, after the four header bytes, to the end. With a comma delimiter the
        // bytes 12 34 become 0x12,0x34; with an empty one they become 1234. A reply of four bytes
        // or fewer gives an empty string.
        StringBuilder formattedValue = new StringBuilder();
        for (int i = 4; i <= (response.length - 1); i++) {
            if (formattedValue.length() != 0) {
                formattedValue.append(delimiter);
            }
            if (delimiter.equals(",")) {
                formattedValue.append("0x").append(String.format("%02X", response[i]));
            } else {
                formattedValue.append(String.format("%02X", response[i]));

            }
        }
        return formattedValue.toString();
    }

    /**
     * As assigned in updateStackType: DEFAULT covers stack byte 0x00 and any unrecognised value,
     * THREAD is 0x01, MAC 0x02 and PHY 0x03.
     */
    public enum ZigBeeStackType {
        DEFAULT,
        MAC,
        PHY,
        THREAD
    }

    /*Transparent Service callbacks*/
    private final BroadcastReceiver deviceInfoReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Handles the three actions registered in gattCallback. Each action is tested
            // separately, so a given intent runs only its own block.
            String action = intent.getAction();

            if ("ble_disconnected".equals(action)) {
                // The next link sets up its own transparent service.
                unRegisterTransparentService();
                if (zigbeeControlCallback != null) {
                    zigbeeControlCallback.handleBLEDisconnection();
                }
            }

            // Init queries go out only after the transparent channel reports ready, and only to a
            // device information screen: one that is not there yet sends them itself on resume.
            if ("ble_transparent_ready".equals(action) && zigbeeControlCallback != null) {
                sendInitCommands();
            }

            if ("ble_transparent_data".equals(action)) {
                int index = 0;
                int j = 0;
                // A missing byte array ends processing. Otherwise each byte is logged before any
                // check.
                byte[] response = intent.getExtras().getByteArray("ble_receive_bytes");
                if (response != null) {
                    for (byte element : response) {
                        String value = String.format("%02X", element);
                        BLELog.d(TAG, "Received Data byte[" + j + "]=" + value);
                        j++;
                    }
                    // Java widens the byte to int with sign extension, so a lead byte of 0x81
                    // (-127) equals 0xFFFFFF81. Any other lead byte, or fewer than three bytes,
                    // drops the message.
                    if (response.length < 3 || !(response[index] == 0xFFFFFF81)) return;
                    index++;
                    // Byte 1 is skipped without being read.
                    index++;

                    // Byte 2 is the response id, byte 3 the status code, payload starts at byte 4
                    byte command = response[index];
                    index++;
                    byte responseCode;
                    // Every branch except 0x70 reads the status at byte 3, so those replies need
                    // at least four bytes. A bare 81 xx 70 is accepted.
                    if (response.length < 4 && command != (byte) 0x70) {
                        BLELog.d(TAG, "Error received from peripheral - data format is not correct");
                        return;
                    }
                    // Commissioning-related ids report to zigbeeChannelMapCallback and the rest to
                    // zigbeeControlCallback, and neither is null-checked here. A non-zero status
                    // at byte 3 goes to handleErrorCode in place of the result.
                    switch (command) {
                        case (byte) 0xAE:
                            responseCode = response[index];
                            if (responseCode != 0x00) {
                                zigbeeChannelMapCallback.handleErrorCode(responseCode, "Start commission failed.");
                            } else {
                                zigbeeChannelMapCallback.startCommissionResponse();
                            }
                            break;
                        case (byte) 0x60:
                            // There is no error branch here: the byte at position 3 itself is the
                            // notification value.
                            responseCode = response[3];
                            zigbeeChannelMapCallback.commissionNotify(responseCode);
                            break;
                        case (byte) 0x70:
                            // Handled as the default stack: the default queries are sent and the
                            // UI is refreshed.
                            updateStackType((byte) 0);
                            break;
                        case (byte) 0xA0:
                            responseCode = response[index];
                            index++;
                            if (responseCode != 0x00) {
                                zigbeeControlCallback.handleErrorCode(responseCode);
                            } else if (index + 1 < response.length) {
                                byte[] bytes = {response[index], response[index + 1]};
                                short type = ByteBuffer.wrap(bytes).getShort();
                                zigbeeControlCallback.updateDeviceType(type);
                            }
                            break;
                        case (byte) 0xA1:
                            responseCode = response[index];
                            index++;
                            if (responseCode != 0x00) {
                                zigbeeControlCallback.handleErrorCode(responseCode);
                            } else {
                                // Takes every byte from 4 to the end as text in the default
                                // charset, trailing zero bytes included. The 0xA3 and 0xC7
                                // branches, by contrast, stop at the first zero.
                                byte[] newBytes = Arrays.copyOfRange(response, 4, response.length);
                                String textVersion = new String(newBytes);
                                zigbeeControlCallback.updateSoftwareVersion(textVersion);
                            }
                            break;
                        case (byte) 0xAF:
                            responseCode = response[index];
                            if (responseCode != 0x00) {
                                zigbeeControlCallback.handleErrorCode(responseCode);
                            } else {
                                // After a factory reset the device information is read again.
                                sendInitCommands();
                            }
                            break;
                        case (byte) 0xA2:
                            responseCode = response[index];
                            index++;
                            if (responseCode != 0x00) {
                                zigbeeControlCallback.handleErrorCode(responseCode);
                            } else {
                                zigbeeControlCallback.updateSetDeviceName();
                                // After a successful name change, the 0x53 query is sent again,
                                // the same one updateStackType ends with.
                                sendCommand("81 01 53");
                            }
                            break;
                        case (byte) 0xA3:
                            responseCode = response[index];
                            index++;
                            if (responseCode != 0x00) {
                                zigbeeControlCallback.handleErrorCode(responseCode);
                            } else {
                                int z = 4;
                                // Stops at the first zero byte or at the end, so payload 41 42 00
                                // FF gives AB.
                                while ((z < response.length) && response[z] != 0) {
                                    z++;
                                }
                                byte[] newBytes = Arrays.copyOfRange(response, 4, z);
                                String text = new String(newBytes);
                                zigbeeControlCallback.updateDeviceName(text);
                            }
                            break;
                        case (byte) 0xA4:
                            responseCode = response[index];
                            index++;
                            if (responseCode != 0x00) {
                                zigbeeChannelMapCallback.handleErrorCode(responseCode, "Channel Map Failed.");
                            } else {
                                // Second step of sendSaveChannelMap: a saved channel map leads
                                // straight to commissioning.
                                sendStartCommission();
                            }
                            break;
                        case (byte) 0xA5:
                            responseCode = response[index];
                            index++;
                            if (responseCode != 0x00) {
                                zigbeeControlCallback.handleErrorCode(responseCode);
                            } else if (index + 3 < response.length) {
                                // Reads four bytes from index 4 as little-endian, so 00 F8 FF 07
                                // gives 0x07FFF800. Fewer than four payload bytes give neither an
                                // update nor an error.
                                ByteBuffer wrapped = ByteBuffer.wrap(new byte[]{ response[index], response[index + 1], response[index + 2], response[index + 3] });
                                wrapped.order(ByteOrder.LITTLE_ENDIAN);
                                int channelMapData = wrapped.getInt();
                                zigbeeControlCallback.updateChannelMap(channelMapData);
                            }
                            break;
                        case (byte) 0xA6:
                            responseCode = response[index];
                            index++;
                            if (responseCode != 0x00) {
                                zigbeeControlCallback.handleErrorCode(responseCode);
                            } else if (index < response.length) {
                                // A single state byte taken from byte 4; if it is missing, there
                                // is no update.
                                responseCode = response[index];
                                zigbeeControlCallback.updateDeviceState(responseCode);
                            }
                            break;
                        case (byte) 0xA7:
                            responseCode = response[index];
                            index++;
                            if (responseCode != 0x00) {
                                zigbeeControlCallback.handleErrorCode(responseCode);
                            } else {
                                StringBuilder mac = new StringBuilder();
                                // Walks the payload from the last byte down to byte 4, so bytes 11
                                // 22 33 become 33:22:11.
                                for (int i1 = (response.length - 1); i1 >= 4; i1--) {
                                    if (mac.length() != 0) {
                                        mac.append(":");
                                    }
                                    mac.append(String.format("%02X", response[i1]));
                                }
                                zigbeeControlCallback.updateMACID(mac.toString());
                            }
                            break;
                        case (byte) 0xA8:
                            responseCode = response[index];
                            index++;
                            if (responseCode != 0x00) {
                                zigbeeChannelMapCallback.handleErrorCode(responseCode, "Commission response failed.");
                            } else if (index < response.length) {
                                // Passes the single byte at position 4; if it is missing, there is
                                // no call.
                                zigbeeChannelMapCallback.commissionResponse(response[index]);
                            }
                            break;
                        case (byte) 0xA9:
                            responseCode = response[index];
                            index++;
                            if (responseCode != 0x00) {
                                zigbeeControlCallback.handleErrorCode(responseCode);
                            } else if (index < response.length) {
                                // The channel byte is signed, so values above 0x7F arrive as
                                // negative numbers.
                                byte responseChannel = response[index];
                                zigbeeControlCallback.updateCurrentChannel(responseChannel);
                            }
                            break;
                        case (byte) 0xAA:
                            responseCode = response[index];
                            index++;
                            if (responseCode != 0x00) {
                                zigbeeChannelMapCallback.handleErrorCode(responseCode, "Current channel failed.");
                            } else {
                                zigbeeChannelMapCallback.setCurrentChannelResponse();
                            }
                            break;
                        case (byte) 0xC0:
                            // The status byte at position 3 is skipped without a check, and the
                            // stack type comes from byte 4. A reply with no byte 4 leaves both the
                            // stack type and the UI untouched.
                            index++;
                            if (index < response.length) {
                                byte stackType = response[index];
                                updateStackType(stackType);
                            }
                            break;
                        case (byte) 0xC1:
                            responseCode = response[index];
                            index++;
                            if (responseCode != 0x00) {
                                zigbeeControlCallback.handleErrorCode(responseCode);
                            } else {
                                // Hex digits with no separator, so 07 FF F8 00 gives 07FFF800.
                                String text = getStringData(response, "");
                                zigbeeControlCallback.updateChannelMask(text);
                            }
                            break;
                        case (byte) 0xC2:
                            responseCode = response[index];
                            index++;
                            if (responseCode != 0x00) {
                                zigbeeChannelMapCallback.handleErrorCode(responseCode, "Channel mask failed.");
                            } else {
                                zigbeeChannelMapCallback.setChannelMaskResponse();
                            }
                            break;
                        case (byte) 0xC3:
                            responseCode = response[index];
                            index++;
                            if (responseCode != 0x00) {
                                zigbeeControlCallback.handleErrorCode(responseCode);
                            } else {
                                String text = getStringData(response, "");
                                zigbeeControlCallback.updatePanID(text);
                            }
                            break;
                        case (byte) 0xC4:
                            responseCode = response[index];
                            index++;
                            if (responseCode != 0x00) {
                                zigbeeChannelMapCallback.handleErrorCode(responseCode, "Pan ID failed.");
                            } else {
                                zigbeeChannelMapCallback.setPanIDResponse();
                            }
                            break;
                        case (byte) 0xC5:
                            responseCode = response[index];
                            index++;
                            if (responseCode != 0x00) {
                                zigbeeControlCallback.handleErrorCode(responseCode);
                            } else {
                                // Comma-separated with 0x prefixes, so 01 02 gives 0x01,0x02.
                                String text = getStringData(response, ",");
                                zigbeeControlCallback.updateExtPanID(text);
                            }
                            break;
                        case (byte) 0xC6:
                            responseCode = response[index];
                            index++;
                            if (responseCode != 0x00) {
                                zigbeeChannelMapCallback.handleErrorCode(responseCode, "Ext pan ID failed.");
                            } else {
                                zigbeeChannelMapCallback.setExtPanIDResponse();
                            }
                            break;
                        case (byte) 0xC7:
                            responseCode = response[index];
                            index++;
                            if (responseCode != 0x00) {
                                zigbeeControlCallback.handleErrorCode(responseCode);
                            } else {
                                // The same zero-terminated text read as the 0xA3 branch.
                                int k = 4;
                                while ((k < response.length) && response[k] != 0) k++;
                                byte[] nameBytes = Arrays.copyOfRange(response, 4, k);
                                String text = new String(nameBytes);
                                zigbeeControlCallback.updateNetworkName(text);
                            }
                            break;
                        case (byte) 0xC8:
                            responseCode = response[index];
                            index++;
                            if (responseCode != 0x00) {
                                zigbeeChannelMapCallback.handleErrorCode(responseCode, "Network name failed.");
                            } else {
                                zigbeeChannelMapCallback.setNetworkNameResponse();
                            }
                            break;
                        case (byte) 0xC9:
                            responseCode = response[index];
                            index++;
                            if (responseCode != 0x00) {
                                zigbeeControlCallback.handleErrorCode(responseCode);
                            } else {
                                String text = getStringData(response, ",");
                                zigbeeControlCallback.updateNetworkKey(text);
                            }
                            break;
                        case (byte) 0xCA:
                            responseCode = response[index];
                            index++;
                            if (responseCode != 0x00) {
                                zigbeeChannelMapCallback.handleErrorCode(responseCode, "Network key failed.");
                            } else {
                                zigbeeChannelMapCallback.setNetworkKeyResponse();
                            }
                            break;
                        case (byte) 0xCB:
                            responseCode = response[index];
                            index++;
                            if (responseCode != 0x00) {
                                zigbeeControlCallback.handleErrorCode(responseCode);
                            } else {
                                String text = getStringData(response, ",");
                                zigbeeControlCallback.updateMeshLocalPrefix(text);
                            }
                            break;
                        case (byte) 0xCC:
                            responseCode = response[index];
                            index++;
                            if (responseCode != 0x00) {
                                zigbeeChannelMapCallback.handleErrorCode(responseCode, "Mesh local prefix failed.");
                            } else {
                                zigbeeChannelMapCallback.setMeshLocalPrefixResponse();
                            }
                            break;
                        case (byte) 0xCD:
                            responseCode = response[index];
                            index++;
                            if (responseCode != 0x00) {
                                zigbeeControlCallback.handleErrorCode(responseCode);
                            } else {
                                String text = getStringData(response, ",");
                                zigbeeControlCallback.updateUserParameter(text);
                            }
                            break;
                        case (byte) 0xCE:
                            responseCode = response[index];
                            index++;
                            if (responseCode != 0x00) {
                                zigbeeChannelMapCallback.handleErrorCode(responseCode, "User parameter failed.");
                            } else {
                                zigbeeChannelMapCallback.setUserParameterResponse();
                            }
                            break;
                        default:
                            // Unknown ids are only logged.
                            BLELog.d(TAG, "Error received from peripheral - data format is not correct");
                            break;
                    }
                }
            }
        }
    };

    // ======== GATT callbacks forwarded to registered listeners ===================================
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

            // The lock is held for the whole callback. Listeners therefore see one event at a
            // time, and addListener or removeListener on another thread waits until forwarding
            // ends.
            synchronized (mListeners) {
                // The scan callback hears of every state change before the listeners do.
                deviceScanCallbacks.DeviceConnectionUpdate(status, newState);
                // Only a connected event with no receiver registered builds a service. The flag
                // blocks duplicate registration until unRegisterTransparentService clears it, and
                // the receiver is registered once per action, each with its own filter.
                if (newState == BluetoothProfile.STATE_CONNECTED && !isDeviceInfoRegistered) {
                    BLELog.d(TAG, "starting transparent service " + status + " " + newState);
                    // getInstance returns this same manager as long as destroyInstance has not
                    // run.
                    mTransparentService = new TransparentServiceManager(mContext, BleZigbeeManager.getInstance());
                    IntentFilter receiverFilter = new IntentFilter("ble_transparent_data");
                    IntentFilter readyFilter = new IntentFilter("ble_transparent_ready");
                    IntentFilter disconnectedFilter = new IntentFilter("ble_disconnected");
                    mTransparentService.registerFragReceiver(deviceInfoReceiver, receiverFilter);
                    mTransparentService.registerFragReceiver(deviceInfoReceiver, readyFilter);
                    mTransparentService.registerFragReceiver(deviceInfoReceiver, disconnectedFilter);
                    isDeviceInfoRegistered = true;
                }
                for (BluetoothGattCallback callback : mListeners) {
                    callback.onConnectionStateChange(gatt, status, newState);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {

            synchronized (mListeners) {
                for (BluetoothGattCallback callback : mListeners) {
                    callback.onServicesDiscovered(gatt, status);
                }
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

            synchronized (mListeners) {
                for (BluetoothGattCallback callback : mListeners) {
                    callback.onCharacteristicRead(gatt, characteristic, status);

                    // The value is logged once per listener, so with no listeners nothing is
                    // logged.
                    byte[] value = characteristic.getValue();
                    BLELog.d(TAG, "Device Information Received: " + new String(value));

                    ChimeraDevice device = getConnectedDevice();
                    updateConnectedDevice(device);

                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {

            synchronized (mListeners) {
                for (BluetoothGattCallback callback : mListeners) {
                    // Outcome of writeCharacteristic.
                    callback.onCharacteristicWrite(gatt, characteristic, status);
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {

            synchronized (mListeners) {
                for (BluetoothGattCallback callback : mListeners) {
                    // Notifications enabled through setCharacteristicNotification and
                    // writeDescriptor arrive here.
                    callback.onCharacteristicChanged(gatt, characteristic);
                }
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
                                     int status) {

            synchronized (mListeners) {
                for (BluetoothGattCallback callback : mListeners) {
                    // Outcome of a descriptor read.
                    callback.onDescriptorRead(gatt, descriptor, status);
                }
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
                                      int status) {

            synchronized (mListeners) {
                for (BluetoothGattCallback callback : mListeners) {
                    // Outcome of writeDescriptor.
                    callback.onDescriptorWrite(gatt, descriptor, status);
                }
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {

            synchronized (mListeners) {
                for (BluetoothGattCallback callback : mListeners) {
                    // Outcome of setMtuSize.
                    callback.onMtuChanged(gatt, mtu, status);
                }
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {

            synchronized (mListeners) {
                for (BluetoothGattCallback callback : mListeners) {
                    callback.onReadRemoteRssi(gatt, rssi, status);
                }
            }
        }
    };
}
