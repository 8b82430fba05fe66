/*
 * Singleton that drives Bluetooth LE scanning, a single GATT connection and a byte-frame command
 * protocol to sensor peripherals. Scan results whose service data passes a header check become
 * ChimeraDevice entries and are reported through DeviceScanCallbacks. Connecting opens one shared
 * mGatt whose callback fans events out to registered listeners and, on the first connected state,
 * creates a TransparentServiceManager and subscribes deviceInfoReceiver to its broadcasts.
 * Commands go out as hex strings through that service, and replies come back as
 * "ble_transparent_data" broadcasts that deviceInfoReceiver parses by leading byte and opcode,
 * updating multiroleDeviceList and whichever optional callbacks are set.
 * initializeSensorScanCallback must run first, because it sets the context, adapter, handler and
 * listener list that scanning, connecting and listener registration all use.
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
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Log;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * wrapper for device scanning
 */
public class BleSensorManager {

    private static final String TAG = BleSensorManager.class.getSimpleName();
    /**
     * Declared volatile so the double-checked locking in getInstance never hands another thread a
     * reference to a partly built object.
     */
    private static volatile BleSensorManager instance;
    /**
     * Scanned devices keyed by display name, so two devices that share a name (for example both
     * "Unknown") occupy one entry and the later scan result replaces the earlier one.
     */
    private final Map<String, ChimeraDevice> mDevices = new ConcurrentHashMap<>();
    /**
     * Names in the order they were first seen; addDevice appends only when the name is not yet in
     * mDevices, so each name appears once per scan session.
     */
    private final ArrayList<String> mDeviceList = new ArrayList<>();
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothManager bluetoothManager;
    private ScanSettings settings;
    private List<ScanFilter> filters;
    private Context mContext;
    /**
     * Created by initializeSensorScanCallback with the no-argument Handler constructor, so it runs
     * the scan-stop timer on the looper of the thread that called initialization.
     */
    private Handler mHandler;
    //connection
    private BluetoothGatt mGatt = null;
    /**
     * deviceScanCallbacks is called without null checks throughout, so it must stay set while
     * scanning or connected; the other callbacks are optional and are checked before each use.
     */
    private DeviceScanCallbacks deviceScanCallbacks;
    private SensorControlCallback sensorControlCallback;
    private SensorDeviceInformationCallback sensorDeviceInformationCallback;
    private BLESensorMRMLConnectionCallback bleSensorMRMLConnectionCallback;
    private BLEChatMRMLCallback bleChatMRMLCallback;
    private BLEMrmlSensorLightCallback bleMrmlSensorLightCallback;
    /**
     * Created in onConnectionStateChange on the first connected state and reused until
     * unRegisterTransparentService or destroyInstance cleans it up; sendCommand drops commands
     * while it is null.
     */
    private TransparentServiceManager mTransparentService;
    /**
     * Guards deviceInfoReceiver registration so repeated connected-state events do not create a
     * second TransparentServiceManager; cleared again on unregister so the next connection
     * registers afresh.
     */
    private boolean isDeviceInfoRegistered = false;
    /**
     * Turns adapter state broadcasts into text for DeviceScanCallbacks; only the on, off and error
     * states are reported, and transitional states such as turning on fall through the switch with
     * no callback.
     */
    private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch(state) {
                    case BluetoothAdapter.STATE_ON:
                        deviceScanCallbacks.BluetoothAdapterUpdate("Bluetooth ON");
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        deviceScanCallbacks.BluetoothAdapterUpdate("Bluetooth OFF");
                        break;
                    case BluetoothAdapter.ERROR:
                        deviceScanCallbacks.BluetoothAdapterUpdate("Bluetooth ERROR");
                        break;
                }
            }

        }
    };
    /**
     * The scanned ChimeraDevice matching the device last passed to a connect method;
     * getCurrentDevice and chatSendMultiroleDevices dereference it, so they need a prior connect
     * to a device that was seen in a scan.
     */
    private ChimeraDevice mConnectedDevice;
    //connection management
    private List<BluetoothGattCallback> mListeners;
    private Object mLock;

    /**
     * True while connected through connectMultiLinkPeripheral; it switches the ready broadcast and
     * several response cases to the multirole path and suppresses the plain connection-state
     * report in gattCallback.
     */
    private boolean isMultilinkMultirole = false;
    private boolean isScanning = false;

    /**
     * currentIndex, retryCount and isUpdating together hold the position of the remote-device
     * probe loop run by processNextDevice and sendUpdateCommand.
     */
    private int currentIndex = 0;
    private int retryCount = 0;
    private final int maxRetries = 3;
    /**
     * Milliseconds to wait after sending a probe before checking whether the device's type was
     * filled in; with maxRetries at 3 a silent device is abandoned after about 9 seconds.
     */
    private final long updateDelay = 3000;
    private boolean isUpdating = false;
    /**
     * Bound to the main looper, so the probe checks in sendUpdateCommand run on the main thread
     * regardless of which thread calls processNextDevice.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Handles the three actions TransparentServiceManager broadcasts: disconnection resets
     * multirole state, readiness starts the first command exchange, and data frames are decoded
     * and routed to the callbacks.
     */
    private final BroadcastReceiver deviceInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // On disconnection the multirole list is emptied and the empty list is pushed to the
            // UI, so stale remote peripherals never outlive the link.
            if ("ble_disconnected".equals(action)) {
                if (bleSensorMRMLConnectionCallback != null) {
                    bleSensorMRMLConnectionCallback.didMRMLScanning(false);
                    multiroleDeviceList.clear();
                    bleSensorMRMLConnectionCallback.didReceiveDeviceList(multiroleDeviceList);
                }
                if (sensorControlCallback != null)
                    sensorControlCallback.handleBLEDisconnection();
            }

            // Multirole links report the connection only once the transparent channel is ready
            // (gattCallback skips it) and then ask for the previously connected peripherals; a
            // single-device link instead requests its initial state.
            if ("ble_transparent_ready".equals(action)) {
                if (isMultilinkMultirole) {
                    deviceScanCallbacks.DeviceConnectionUpdate(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
                    getPreviousConnectedDevice();
                } else {
                    sendInitCommands();
                }
            }

            // Frames arrive as a byte array under "ble_receive_bytes"; byte 0 selects the family,
            // byte 2 the opcode, and the bytes after that depend on the opcode.
            if ("ble_transparent_data".equals(action)) {
                byte[] response = null;
                response = intent.getExtras().getByteArray("ble_receive_bytes");
                if (response != null) {
                    int index = 0;
                    // Builds an indexed dump for the log, e.g. bytes 8A 02 21 gives "[0]=8A [1]=02
                    // [2]=21".
                    StringBuilder hexString = new StringBuilder();
                    for (byte b : response) {
                        String hex = String.format("%02X", b);
                        hexString.append("[").append(index).append("]").append("=").append(hex).append(" ");
                        index++;
                    }
                    BLELog.d(TAG, "Received Data: " + hexString.toString().trim());

                    // Every branch below reads bytes 0 and 2, so shorter frames are dropped before
                    // indexing; each case then checks its own larger minimum before reading
                    // further.
                    if (response.length < 3) {
                        return;
                    }
                    // Frames led by 0x8A carry no connection handle: payload starts at byte 3.
                    // Replies of this family come from the directly connected device.
                    if (response[0] == (byte) 0x8A) {
                        int length = response[1];
                        switch (response[2]) {
                            case (byte) 0x14:
                                // no action for this response
                                break;
                            // These opcodes carry only a status byte at position 3; zero means
                            // success and is ignored, anything else is passed to handleErrorCode.
                            case (byte) 0x20:
                            case (byte) 0x22:
                                if (response.length < 4) {
                                    break;
                                }
                                byte led22Status = response[3];
                                if (led22Status != 0) {
                                    if (sensorControlCallback != null) {
                                        sensorControlCallback.handleErrorCode(led22Status);
                                    }
                                }
                                break;
                            // Status at byte 3; only on zero status is byte 4 read as the LED
                            // state, which goes to the light callback (named by the connected
                            // device) on multirole links and to the sensor control callback
                            // otherwise.
                            case (byte) 0x21:
                                if (response.length < 4) {
                                    break;
                                }
                                byte led21status = response[3];
                                if (led21status != 0) {
                                    if (sensorControlCallback != null) {
                                        sensorControlCallback.handleErrorCode(led21status);
                                    }
                                } else if (response.length > 4) {
                                    byte ledStatus = response[4];
                                    if (isMultilinkMultirole) {
                                        if (bleMrmlSensorLightCallback != null) {
                                            bleMrmlSensorLightCallback.updateLightStatus(getCurrentDevice().getName(), ledStatus == 1);
                                        }
                                    } else {
                                        if (sensorControlCallback != null) {
                                            sensorControlCallback.updateLEDStatus(ledStatus);
                                        }
                                    }
                                }
                                break;
                            // Byte 3 is the LED state itself with no status byte; on multirole
                            // links it updates both the light callback and the list entry for the
                            // directly connected device.
                            case (byte) 0x40:
                                if (response.length < 4) {
                                    break;
                                }
                                byte led40status = response[3];
                                if (isMultilinkMultirole) {
                                    if (bleMrmlSensorLightCallback != null) {
                                        bleMrmlSensorLightCallback.updateLightStatus(getCurrentDevice().getName(), led40status == 1);
                                    }
                                    if (bleSensorMRMLConnectionCallback != null) {
                                        // Requires a non-empty list and assumes index 0 is the
                                        // directly connected device, which
                                        // connectMultiLinkPeripheral adds through updateMRMLDevice
                                        // when the list starts empty.
                                        multiroleDeviceList.get(0).setLed(led40status == 1);
                                        bleSensorMRMLConnectionCallback.didReceiveDeviceList(multiroleDeviceList);

                                    }
                                } else {
                                    if (sensorControlCallback != null) {
                                        sensorControlCallback.updateLEDStatus(led40status);
                                    }
                                }
                                break;
                            // Status at byte 3; on zero status bytes 4 to 6 are hue, saturation
                            // and brightness, and at least 7 bytes must be present for them to be
                            // read.
                            case (byte) 0x23:
                                if (response.length < 4) {
                                    break;
                                }
                                byte color23status = response[3];
                                if (color23status != 0) {
                                    if (sensorControlCallback != null) {
                                        sensorControlCallback.handleErrorCode(color23status);
                                    }
                                } else if (response.length > 6) {
                                    byte Hue = response[4];
                                    byte Saturation = response[5];
                                    byte Bright = response[6];
                                    if (isMultilinkMultirole) {
                                        if (bleMrmlSensorLightCallback != null) {
                                            bleMrmlSensorLightCallback.updateLightColor(Hue, Saturation, Bright);
                                        }
                                    } else {
                                        if (sensorControlCallback != null) {
                                            sensorControlCallback.updateHSVValue(Hue, Saturation, Bright);
                                        }
                                    }
                                }
                                break;
                            // Bytes 3 and 4 are the sign-magnitude temperature decoded by
                            // getTemperature, e.g. 01 2C gives 30.0.
                            case (byte) 0x41:
                                if (response.length < 5) {
                                    break;
                                }
                                if (sensorControlCallback != null) {
                                    byte tempMSB = response[3];
                                    byte tempLSB = response[4];
                                    sensorControlCallback.updateTemperature(getTemperature(tempMSB, tempLSB));
                                }
                                break;
                            // Unlike opcode 0x23, this reply has no status byte, so hue,
                            // saturation and brightness sit at bytes 3 to 5.
                            case (byte) 0x42:
                                if (response.length < 6) {
                                    break;
                                }
                                byte Hue = response[3];
                                byte Saturation = response[4];
                                byte Bright = response[5];
                                if (sensorControlCallback != null) {
                                    sensorControlCallback.updateHSVValue(Hue, Saturation, Bright);
                                }
                                break;
                            // Status at byte 3; on success a fifth byte equal to 1 tells the
                            // sensor control callback to disable its RGB controller, while any
                            // other value leaves it alone.
                            case (byte) 0x24:
                                if (response.length < 4) {
                                    break;
                                }
                                byte color24status = response[3];
                                if (color24status != 0) {
                                    if (sensorControlCallback != null)
                                        sensorControlCallback.handleErrorCode(color24status);
                                } else if (response.length > 4 && response[4] == 0x01) {
                                    if (sensorControlCallback != null)
                                        sensorControlCallback.disableRGBController();
                                }
                                break;
                            // Chat payload: bytes 3 and 4 form the sender handle as text "XX XX",
                            // byte 5 is the payload length as an unsigned value, and the text
                            // follows from byte 6.
                            case (byte) 0xB3:
                                if (response.length < 6) {
                                    break;
                                }
                                String handle_cd = String.format("%02X %02X", (response[3] & 0xFF), (response[4] & 0xFF));
                                int length_cd = response[5] & 0xFF;
                                System.out.println("Data length: " + length_cd);
                                // The end is clipped to the array length, so a declared length of
                                // 10 with only 4 bytes after position 6 yields a 4-byte string
                                // instead of an exception.
                                byte[] dataown = Arrays.copyOfRange(response, 6, Math.min(6 + length_cd, response.length));
                                String data = new String(dataown, StandardCharsets.UTF_8);
                                System.out.println("Data received: " + data);
                                if (bleChatMRMLCallback != null) {
                                    bleChatMRMLCallback.didReceiveData(handle_cd, data);
                                }
                                break;
                            default:
                                BLELog.d(TAG, "Error received from peripheral - data format is not correct");
                                break;

                        }

                    } else if (response[0] == (byte) 0x8B) {
                        // Frames led by 0x8B concern the multirole link; most opcodes carry a
                        // two-byte connection handle at bytes 3 and 4, formatted as "XX XX" to
                        // match the names stored in multiroleDeviceList.
                        int length = response[1];
                        if ((response[2] & 0xff) == 0xC0) {  //multirole scan finished
                            if (bleSensorMRMLConnectionCallback != null) {
                                bleSensorMRMLConnectionCallback.didMRMLScanning(false);
                            }
                        } else if ((response[2] & 0xff) == 0xD7) {  //chat response
                            // Byte 3 equal to zero is reported as a successful send; a frame
                            // without byte 3 produces no callback.
                            if (bleChatMRMLCallback != null && response.length > 3) {
                                bleChatMRMLCallback.didSentChatResponse(response[3] == 0);
                            }
                        } else if ((response[2] & 0xFF) == 0xB3) {  //receive message
                            // Same layout as the 0x8A chat case: handle at bytes 3 and 4, length
                            // at 5, text from 6.
                            if (response.length < 6) {
                                return;
                            }
                            String handle_cd = String.format("%02X %02X", (response[3] & 0xFF), (response[4] & 0xFF));
                            int length_cd = response[5] & 0xFF;
                            System.out.println("Data length: " + length_cd);
                            byte[] dataown = Arrays.copyOfRange(response, 6, Math.min(6 + length_cd, response.length));
                            String data = new String(dataown, StandardCharsets.UTF_8);
                            System.out.println("Data received: " + data);
                            if (bleChatMRMLCallback != null) {
                                bleChatMRMLCallback.didReceiveData(handle_cd, data);
                            }
                        } else if ((response[2] & 0xFF) == 0x21) { //receive get led
                            // LED state of one remote peripheral: handle at bytes 3 and 4, state
                            // at byte 5, where 1 means on and any other value off.
                            if (response.length < 6) {
                                return;
                            }
                            String handle_cd = String.format("%02X %02X", (response[3] & 0xFF), (response[4] & 0xFF));
                            byte led = response[5];
                            if (bleMrmlSensorLightCallback != null) {
                                bleMrmlSensorLightCallback.updateLightStatus(handle_cd, led == 1);
                            }
                        } else if ((response[2] & 0xFF) == 0x23 || (response[2] & 0xFF) == 0xC4) {      //receive light color
                            // Hue, saturation and brightness are read from bytes 5 to 7; the
                            // handle bytes 3 and 4 are not passed on, so the light callback cannot
                            // tell which peripheral sent them.
                            if (response.length < 8) {
                                return;
                            }
                            if (bleMrmlSensorLightCallback != null) {
                                bleMrmlSensorLightCallback.updateLightColor(response[5], response[6], response[7]);
                            }
                        } else if ((response[2] & 0xFF) == 0xB1) {      //device information
                            // Needs 11 bytes: handle at 3 and 4, type at 5, service data at 6, LED
                            // at 7, temperature at 8 and 9, signal magnitude at 10. Setting the
                            // type here is what lets the probe loop in sendUpdateCommand treat the
                            // device as updated.
                            if (response.length < 11) {
                                return;
                            }
                            // Only the list entry whose name equals the handle text is updated; an
                            // unknown handle changes nothing, but the list is still re-sent to the
                            // callback.
                            String handle_db = String.format("%02X %02X", (response[3] & 0xFF), (response[4] & 0xFF));
                            if (bleSensorMRMLConnectionCallback != null) {
                                for (MultiRoleDeviceResults result : multiroleDeviceList) {
                                    if (result.getName().equals(handle_db)) {
                                        result.setLed(response[7] == 1);
                                        result.setServiceData(String.format("%02X", response[6]));
                                        result.setType(response[5] & 0xff);
                                        result.setTemperature(getTemperature(response[8], response[9]));
                                        result.setRssi("-" + (response[10] & 0xff) + " dBm");
                                    }
                                }
                                bleSensorMRMLConnectionCallback.didReceiveDeviceList(multiroleDeviceList);
                            }
                        } else if ((response[2] & 0xff) == 0xB0 || (response[2] & 0xff) == 0xB4) {  //connected device
                            // Both opcodes carry a peripheral announcement that
                            // addOrUpdatePeripherals decodes, adds or refreshes, and then uses to
                            // start the probe loop.
                            addOrUpdatePeripherals(response);
                        } else if ((response[2] & 0xff) == 0xB2) { //multirole disconnection
                            // Removes the entry named by the handle at bytes 3 and 4; an unknown
                            // handle leaves the list as it is.
                            if (response.length < 5) {
                                return;
                            }
                            String handle_b2 = String.format("%02X %02X", (response[3] & 0xFF), (response[4] & 0xFF));
                            if (bleSensorMRMLConnectionCallback != null) {
                                for (MultiRoleDeviceResults result : multiroleDeviceList) {
                                    if (result.getName().equals(handle_b2)) {
                                        // The loop is left right after removal because continuing
                                        // a for-each over a list that was just modified throws
                                        // ConcurrentModificationException.
                                        multiroleDeviceList.remove(result);
                                        break;
                                    }
                                }
                                bleSensorMRMLConnectionCallback.didReceiveDeviceList(multiroleDeviceList);
                            }
                        } else if ((response[2] & 0xFF) == 0x20) { //receive set led status
                            // Reply to a set-LED request sent to a remote peripheral: byte 5 is a
                            // status, and a nonzero status flips the stored LED flag, undoing the
                            // value setLEDMutiroleDevice stored before sending.
                            if (response.length < 6) {
                                return;
                            }
                            String handle_20 = String.format("%02X %02X", (response[3] & 0xFF), (response[4] & 0xFF));
                            Log.d(TAG, String.format("Updated connection handle : %s, set led status response: %02X", handle_20, response[5]));
                            for (MultiRoleDeviceResults result : multiroleDeviceList) {
                                if (result.getName().equals(handle_20)) {
                                    // Zero status keeps the flag as setLEDMutiroleDevice left it;
                                    // there is no separate confirmation value in this frame.
                                    if (response[5] != 0) {
                                        result.setLed(!result.isLed());
                                    }
                                }
                            }
                            if (bleSensorMRMLConnectionCallback != null) {
                                bleSensorMRMLConnectionCallback.didReceiveDeviceList(multiroleDeviceList);
                            }
                        } else if ((response[2] & 0xFF) == 0xC3) { //receive set led
                            // Unlike opcode 0x20, byte 5 here is the LED state itself, so the flag
                            // is set rather than toggled and both the list and the light callback
                            // are told.
                            if (response.length < 6) {
                                return;
                            }
                            String handle_c3 = String.format("%02X %02X", (response[3] & 0xFF), (response[4] & 0xFF));
                            Log.d(TAG, String.format("Updated connection handle : %s, led: %02X", handle_c3, response[5]));
                            for (MultiRoleDeviceResults result : multiroleDeviceList) {
                                if (result.getName().equals(handle_c3)) {
                                    result.setLed(response[5] == 1);
                                }
                            }
                            if (bleSensorMRMLConnectionCallback != null) {
                                bleSensorMRMLConnectionCallback.didReceiveDeviceList(multiroleDeviceList);
                            }
                            if (bleMrmlSensorLightCallback != null) {
                                bleMrmlSensorLightCallback.updateLightStatus(handle_c3, response[5] == 1);
                            }
                        } else if ((response[2] & 0xFF) == 0xC5) { // temperature
                            // Temperature of one remote peripheral in bytes 5 and 6, decoded twice
                            // by getTemperature: once for the list entry and once for the light
                            // callback.
                            if (response.length < 7) {
                                return;
                            }
                            String handle_c5 = String.format("%02X %02X", (response[3] & 0xFF), (response[4] & 0xFF));
                            Log.d(TAG, String.format("Updated connection handle : %s", handle_c5));
                            for (MultiRoleDeviceResults result : multiroleDeviceList) {
                                if (result.getName().equals(handle_c5)) {
                                    result.setTemperature(getTemperature(response[5], response[6]));
                                }
                            }
                            if (bleSensorMRMLConnectionCallback != null) {
                                bleSensorMRMLConnectionCallback.didReceiveDeviceList(multiroleDeviceList);
                            }
                            if (bleMrmlSensorLightCallback != null) {
                                bleMrmlSensorLightCallback.updateTemperature(handle_c5, getTemperature(response[5], response[6]));
                            }
                        }
                    }
                }
            }
        }
    };
    /**
     * Shared state for every multirole feature: entries are named by the text "XX XX" handle for
     * remote peripherals and by the device name for the directly connected one, and the whole list
     * is passed to didReceiveDeviceList after each change.
     */
    public List<MultiRoleDeviceResults> multiroleDeviceList = new ArrayList<>();

    /**
     * Singleton class
     */
    private BleSensorManager() {
    }

    /**
     * returns instance of BLESensorManager
     *
     * @return the BLESensorManager instance
     */
    public static BleSensorManager getInstance() {
        // The first check skips locking once an instance exists; the second, inside the lock,
        // keeps two threads that both saw null from each building one. After destroyInstance
        // clears the field, the next call builds a fresh, uninitialized manager.
        if (instance == null) {   //Check for the first time
            synchronized (BleSensorManager.class) {   //Check for the second time.
                if (instance == null) {   //if there is no instance available... create new one
                    instance = new BleSensorManager();
                }
            }
        }
        return instance;
    }

    /**
     * Looks up a public method named "refresh" on the BluetoothGatt object by reflection and
     * returns its result; if the lookup or call throws, the error is logged and false is returned.
     */
    private static boolean refreshDeviceCache(BluetoothGatt gatt) {
        try {
            Method refresh = gatt.getClass().getMethod("refresh");
            if (refresh != null) {
                return (boolean) (refresh.invoke(gatt));
            }
        } catch (Exception localException) {
            BLELog.e(TAG, "Exception occurred while clearing cache");
        }
        return false;
    }

    /**
     * initialize the BLE manager before being used, include a scan callback
     */
    public void initializeSensorScanCallback(Context context, DeviceScanCallbacks callback) {
        // Must be called before any scan, connect or listener call: it creates mListeners, which
        // addListener and gattCallback synchronize on, and the handler, adapter, settings and
        // empty filter list used by scanLeDevice.
        deviceScanCallbacks = callback;
        mContext = context;
        mListeners = new ArrayList<>();
        mLock = new Object();
        // Registering here pairs with the unregisterReceiver call in destroyInstance; calling this
        // method twice without destroying in between registers the same receiver twice.
        mContext.registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

        mHandler = new Handler();
        bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        // Low-latency mode with no filters, so every advertisement reaches addDevice and the
        // filtering is done there on the service data.
        settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        filters = new ArrayList<>();
    }

    /**
     * This and the following setters only store a callback; each may be left unset, since every
     * use of them in this class first checks for null.
     */
    public void initializeSensorControlCallback(SensorControlCallback callback) {
        sensorControlCallback = callback;
    }

    public void initializeMRMLConnectionCallback(BLESensorMRMLConnectionCallback callback) {
        bleSensorMRMLConnectionCallback = callback;
    }

    public void initializeMRMLChatCallback(BLEChatMRMLCallback callback) {
        bleChatMRMLCallback = callback;
    }

    public void initializeMRMLLightCallback(BLEMrmlSensorLightCallback callback) {
        bleMrmlSensorLightCallback = callback;
    }

    public void initializeDeviceInfoCallback(SensorDeviceInformationCallback callback) {
        sensorDeviceInformationCallback = callback;
    }

    /**
     * Undoes what onConnectionStateChange set up: stops listening for transparent broadcasts,
     * empties and republishes the multirole list, and lets the service release its resources. The
     * cleanup also runs when no receiver was registered, as long as the service exists.
     */
    void unRegisterTransparentService() {
        if (isDeviceInfoRegistered) {
            isDeviceInfoRegistered = false;
            mTransparentService.unregisterFragReceiver(deviceInfoReceiver);
            if (bleSensorMRMLConnectionCallback != null) {
                bleSensorMRMLConnectionCallback.didMRMLScanning(false);
                multiroleDeviceList.clear();
                bleSensorMRMLConnectionCallback.didReceiveDeviceList(multiroleDeviceList);
            }
        }
        if(mTransparentService!=null){
            mTransparentService.cleanupTransparentService();
        }


    }

    /**
     * Clearing the static field first means getInstance returns a new object from here on, while
     * this one shuts down scanning, the GATT link, the broadcast receivers and the service.
     * Requires prior initialization, since mContext is used at the end.
     */
    public void destroyInstance() {
        instance = null;
        if (isScanning) {
            scanLeDevice(false);
        }
        disconnect();
        closeGatt();
        deviceScanCallbacks = null;
        sensorDeviceInformationCallback = null;
        sensorControlCallback = null;
        bluetoothManager = null;
        if (isDeviceInfoRegistered) {
            isDeviceInfoRegistered = false;
            mTransparentService.unregisterFragReceiver(deviceInfoReceiver);
        }
        if (bleSensorMRMLConnectionCallback != null) {
            bleSensorMRMLConnectionCallback.didMRMLScanning(false);
        }
        if (mTransparentService != null)
            mTransparentService.cleanupTransparentService();
        // Pairs with the registration in initializeSensorScanCallback; unregistering a receiver
        // that was never registered throws IllegalArgumentException.
        mContext.unregisterReceiver(bluetoothReceiver);
        mContext = null;
    }

    ChimeraDevice getConnectedDevice() {
        return mConnectedDevice;
    }

    /**
     * Needs a prior connect to a scanned device; getLEDMutiroleDevice and the other handle-based
     * commands compare against this device's name to pick between 8A and 8B frames.
     */
    public BluetoothDevice getCurrentDevice() {
        return mConnectedDevice.getBtDevice();
    }

    /**
     * Requires mTransparentService, so it is meaningful only after a connection has reached the
     * connected state.
     */
    public void readDeviceInformation() {
        mTransparentService.readDeviceInfo();
    }

    void updateConnectedDevice(ChimeraDevice chimeraDevice) {
        mConnectedDevice = chimeraDevice;
    }

    /**
     * Public API of interface for scanning Bluetooth Low Energy devices.
     *
     * @param enable boolean to determine if start or stop scanning
     */
    public void scanLeDevice(boolean enable) {
        // Uses a 10 second period, which is also the minimum the two-argument form accepts.
        scanLeDevice(enable, 10000L);
    }

    /**
     * Public API of interface for scanning Bluetooth Low Energy devices with a certain time frame.
     *
     * @param enable boolean to determine if start or stop scanning
     */
    public void scanLeDevice(boolean enable, long scanPeriod) {
        // Starting schedules an automatic stop after max(scanPeriod, 10000) ms, so 5000 gives 10
        // seconds and 20000 gives 20 seconds; a call while already scanning returns before
        // scheduling anything.
        if (enable) {
            if (isScanning) {// already scanning
                return;
            }
            // Stops scanning after scan period.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Fires when the scan period elapses; stopScan failures such as a switched-off
                    // adapter are reported as text instead of being thrown.
                    isScanning = false;
                    deviceScanCallbacks.ScanningStatus(false);
                    try {
                        mBluetoothAdapter.getBluetoothLeScanner().stopScan(mScanCallback);
                    } catch (Exception exp) {
                        deviceScanCallbacks.BluetoothAdapterUpdate("Check your bluetooth adapter");
                    }


                }
            }, (scanPeriod > 10000L) ? scanPeriod : 10000L);


            // A new scan starts from empty device collections, so results from an earlier scan are
            // not mixed in.
            if (!isScanning) {// check if the system is scanning
                mDevices.clear();
                mDeviceList.clear();
                isScanning = true;
                deviceScanCallbacks.ScanningStatus(true);
                if (null != bluetoothManager) {

                    // Runs once for each device the system reports connected over GATT, and each
                    // pass disconnects and closes this manager's single mGatt rather than the
                    // listed device; with nothing connected the loop body does not run.
                    for (BluetoothDevice connectedBleDevice : getConnectedDevices()) {
                        disconnect();
                        closeGatt();
                    }
                    startScan(filters, settings, mScanCallback);

                }

            }
        } else {
            // Stopping cancels every pending callback on mHandler, including the automatic stop
            // scheduled when the scan began.
            isScanning = false;
            deviceScanCallbacks.ScanningStatus(false);
            mHandler.removeCallbacksAndMessages(null);
            try {
                mBluetoothAdapter.getBluetoothLeScanner().stopScan(mScanCallback);
            } catch (Exception exp) {
                deviceScanCallbacks.BluetoothAdapterUpdate("Check your bluetooth adapter");
            }

        }
    }

    /**
     * Exceptions from the scanner, for example when the adapter is off and no scanner is
     * available, are turned into an adapter update message instead of reaching the caller.
     */
    private void startScan(List<ScanFilter> filterList, ScanSettings scanSettings, ScanCallback scanCallback) {
        try {
            this.mBluetoothAdapter.getBluetoothLeScanner().startScan(filterList, scanSettings, scanCallback);
        } catch (Exception exp) {
            deviceScanCallbacks.BluetoothAdapterUpdate("Check your bluetooth adapter");
        }

    }

    /**
     * Asks the system for devices connected over the GATT profile, which can include connections
     * made by other apps.
     */
    private List<BluetoothDevice> getConnectedDevices() {
        //BLE Devices
        return bluetoothManager.getConnectedDevices(BluetoothProfile.GATT);
    }

    /**
     * Private scan callback from Android system.
     */
    private final ScanCallback mScanCallback = new ScanCallback() {
        // Single and batched results both go through addDevice one at a time; a failed scan is
        // only logged and isScanning stays true until the timer or a stop call clears it.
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

        @Override
        public void onScanFailed(int errorCode) {
            BLELog.d(TAG, "Scan Failed Error Code: " + errorCode);
        }
    };

    /**
     * Accepts only advertisements with a service-data entry whose UUID text starts with "0000feda"
     * and whose payload begins with 0xFF followed by type 2, 3 or 4; type 4 marks a multirole
     * device. Accepted devices are stored by name and reported with their LED state, temperature
     * and signal strength.
     */
    private void addDevice(BluetoothDevice device, ScanRecord scanRecord, int rssi) {
        byte[] result = new byte[20];
        HashMap<String, Object> mScanRecord = new HashMap<String, Object>();
        Map<ParcelUuid, byte[]> scanRecords = scanRecord.getServiceData();
        boolean checkFeb = false;
        // If several entries match the prefix, the last one iterated wins; the hex string built
        // here is not used further.
        for (Map.Entry<ParcelUuid, byte[]> entry : scanRecords.entrySet()) {
            ParcelUuid uuid = entry.getKey();
            StringBuilder hexString = new StringBuilder();
            for (byte b : entry.getValue()) {
                hexString.append(String.format("%02X", b));
            }
            if (!uuid.toString().startsWith("0000feda")) {
                continue;
            }
            result = entry.getValue();
            checkFeb = true;
        }
        // if there is no service discovered for beacon data stop it
        if (!checkFeb) {
            // The 20-byte default buffer is never parsed: without a matching entry the
            // advertisement is ignored.
            return;
        }
        Log.d(TAG, scanRecords.toString());

        // continue processing
        ChimeraDevice chimeraDevice = new ChimeraDevice();

        // A one-byte payload passes the prefix check but is not processed and produces no result.
        if (result.length > 1) {
            boolean isMultirole = false;

            int id = result[0] & 0xFF;
            int type = result[1] & 0xFF;
            if (type == 0x04) {
                isMultirole = true;

            }
            if (id != 0xFF || (type != 0x02 && type != 0x03 && type != 0x04)) {
                return;
            }
            byte led = 0;
            double temperature = 0;
            // LED and temperature are read only from 7-byte payloads: byte 2 equal to 0x40 marks
            // byte 3 as the LED state, and byte 4 equal to 0x41 marks bytes 5 and 6 as
            // temperature. Other lengths report LED 0 and temperature 0.
            if (result.length == 7) {
                led = (result[2] == 0x40) ? result[3] : 0;
                int temperatureMSB = 0;
                int temperatureLSB = 0;
                // Same sign-magnitude decoding as getTemperature: e.g. FF 03 40 01 41 80 64 gives
                // LED 1, sign from 0x80, magnitude 0x0064 = 100, so -100 and -10.0 after the
                // division below.
                if (result[4] == 0x41) {
                    temperatureMSB = result[5] & 0xFF;
                    int temperatureSign = result[5] & 0x80;
                    if (temperatureSign == 0x80) {
                        temperatureSign = 1;
                    }
                    temperatureLSB = result[6] & 0xFF;
                    temperatureMSB &= 0x7F; // Mask out sign bit.
                    temperature = (temperatureMSB << 8) | temperatureLSB;
                    if (temperatureSign != 0) {
                        temperature *= -1;
                    }
                }

                chimeraDevice.setLEDStatus(led);
                // The stored value is divided here while the raw tenths stay in temperature, which
                // the callback below divides again for the reported value.
                chimeraDevice.setTemperatureValue(temperature / 10);
            }
            chimeraDevice.setBtDevice(device);
            chimeraDevice.setName(device.getName());
            chimeraDevice.setRssi(rssi);

            // Falls back to the advertised name, then to "Unknown", so the map key below is never
            // null.
            if (device.getName() == null) {
                if (scanRecord.getDeviceName() == null) {
                    chimeraDevice.setName("Unknown");
                } else {
                    chimeraDevice.setName(scanRecord.getDeviceName());
                }
            }

            String deviceId = chimeraDevice.getName();

            // Only a name not seen before in this scan is appended to the ordered list; the map
            // entry is replaced on every result, keeping the latest signal strength.
            if (mDevices.get(deviceId) == null) {
                mDeviceList.add(deviceId);
            }
            mDevices.put(deviceId, chimeraDevice);
            // Update scan results in the device scan callback.
            try {
                // Exceptions thrown by the application's callback are caught and logged, so one
                // failing result does not stop the scan callback.
                deviceScanCallbacks.ScanResults(device, chimeraDevice.getName(), rssi, led, temperature / 10.0, isMultirole);
                BLELog.d(TAG, "Device ID :" + deviceId + ", Scan Record : " + rssi + "led: " + led + "temp: " + (temperature / 10.0) + "is multirole: " + isMultirole);
            } catch (Exception exe) {
                BLELog.d(TAG, "Exception :" + exe.getLocalizedMessage());
            }
        }

    }
    /**
     * Connect a specific Peripheral device
     *
     * @param context   application context
     * @param connect   true: auto connection, false: no auto connection
     * @param device    the remote device to connect
     * @param transport type of transport
     * @return an object of BluetoothGatt
     */

    public BluetoothGatt connectPeripheral(Context context, boolean connect,
                                           BluetoothDevice device, int transport) {
        // Only one GATT link exists at a time: any previous mGatt is closed before connecting. The
        // connection runs asynchronously and reports through gattCallback; the returned object is
        // the same one stored in mGatt.
        if (null != mGatt) {
            closeGatt();
        }
        BLELog.d(TAG, "Clicked on list item" + context + " " + connect + " " + gattCallback + " " + transport);
        mGatt = device.connectGatt(context, connect, gattCallback, transport);
        // The cache refresh is attempted right after connectGatt, before services are discovered,
        // and its result is ignored.
        refreshDeviceCache(mGatt);
        // mConnectedDevice is set only if the device was seen in a scan; otherwise it keeps the
        // previous value, which may be null.
        for (ChimeraDevice dev : mDevices.values()) {
            if (dev.getBtDevice().equals(device)) {
                updateConnectedDevice(dev);
            }
        }
        return mGatt;
    }

    /**
     * Same connection steps as connectPeripheral, then marks the link as multirole and records the
     * directly connected device in multiroleDeviceList with the scan values passed in by the
     * caller.
     */
    public BluetoothGatt connectMultiLinkPeripheral(Context context, boolean connect,
                                                    BluetoothDevice device, int transport, String rssi, int led, double temp) {
        if (null != mGatt) {
            closeGatt();
        }
        BLELog.d(TAG, "Clicked on list item" + context + " " + connect + " " + gattCallback + " " + transport);
        mGatt = device.connectGatt(context, connect, gattCallback, transport);
        refreshDeviceCache(mGatt);
        for (ChimeraDevice dev : mDevices.values()) {
            if (dev.getBtDevice().equals(device)) {
                updateConnectedDevice(dev);
            }
        }
        // Set after connectGatt returns, so the connection-state report that gattCallback would
        // send is suppressed from the first event, and the ready broadcast later takes the
        // multirole path.
        isMultilinkMultirole = true;
        updateMRMLDevice(device, rssi, device.getAddress(), led, temp);
        return mGatt;
    }

    /**
     * Decodes a peripheral announcement: handle at bytes 3 and 4, a local id at 5, a name length n
     * at 6, the ASCII name at 7 to 6+n, a 6-byte MAC in reverse order right after the name, and
     * the signal byte at the end.
     */
    private void addOrUpdatePeripherals(byte[] response) {
        if (response.length < 7) {
            return;
        }
        String handle = String.format("%02X %02X", (response[3] & 0xFF), (response[4] & 0xFF));
        byte length = response[6];
        // A length byte above 127 reads as negative and is rejected, and the frame must hold all n
        // name bytes plus the six MAC bytes; with n = 3 at least 16 bytes are needed.
        if (length < 0 || response.length < length + 7 + 6) {
            return;
        }
        List<Byte> macAddress = new ArrayList<>();
        // With n = 3 the MAC bytes sit at positions 10 to 15.
        for (int macIndex = length + 7; macIndex < (length + 7 + 6); macIndex++) {
            macAddress.add(response[macIndex]);
        }
        // Reversing turns received bytes 11 22 33 44 55 66 into the text "66:55:44:33:22:11"; the
        // trailing colon is cut off below.
        Collections.reverse(macAddress);
        StringBuilder mac = new StringBuilder();
        for (Byte macAddressElement : macAddress) {
            mac.append(String.format("%02X", macAddressElement)).append(":");
        }
        String macAddressString = mac.substring(0, mac.length() - 1);
        byte[] localName = new byte[length];
        System.arraycopy(response, 7, localName, 0, length);
        String localFinalName = new String(localName, StandardCharsets.US_ASCII);
        // The last byte of the frame is taken as the signal value and shown with a leading minus
        // sign.
        byte rssi = response[response.length - 1];
        Log.d(TAG, "rssi ::::::::::::::::::::::::" + rssi + " dBm");
        if (bleSensorMRMLConnectionCallback != null) {
            // Entries are matched by MAC, so a peripheral that reconnects under a new handle keeps
            // its list position and gets the new handle as its name.
            int existingDeviceIndex = findDeviceIndexByMacAddress(macAddressString);
            if (existingDeviceIndex != -1) {
                MultiRoleDeviceResults existingDevice = multiroleDeviceList.get(existingDeviceIndex);
                existingDevice.setName(handle);
                existingDevice.setRssi("-" + rssi + " dBm");
                existingDevice.setLocalName(localFinalName);
                existingDevice.setLocalID(String.format("%02X", response[5]));
                existingDevice.setLocalNameLength(String.valueOf(response[6] & 0xFF));
            } else {
                // New entries start with type -1, which processNextDevice treats as not yet
                // probed; an entry updated in place keeps its earlier type.
                MultiRoleDeviceResults deviceResults = new MultiRoleDeviceResults(handle, 0, false, -1, "00",
                        macAddressString, "-" + rssi + " dBm", localFinalName, String.format("%02X", response[5]),
                        String.valueOf(response[6] & 0xFF));
                multiroleDeviceList.add(deviceResults);
            }
            bleSensorMRMLConnectionCallback.didReceiveDeviceList(multiroleDeviceList);

            // Every announcement restarts the walk from currentIndex, so the new entry is probed
            // once earlier entries are done.
            processNextDevice();
        }
    }

    /**
     * Walks multiroleDeviceList from currentIndex, skipping entries whose type is known and
     * probing the first unknown one; reaching the end resets the index and retry count. E.g. with
     * [A type 4, B type -1], A is skipped and B is probed.
     */
    private void processNextDevice() {
        if (currentIndex < multiroleDeviceList.size()) {

            System.out.println("process current device " + currentIndex);
            MultiRoleDeviceResults device = multiroleDeviceList.get(currentIndex);

            // The probe request is sent here, before sendUpdateCommand checks isUpdating, so a
            // call while a check is pending still sends the request but schedules no second check.
            if (device.getType() == -1) {
                updateMultiroleDevice(device.getName());
                sendUpdateCommand(device);
            } else {
                // If the device is already updated, move to the next device
                currentIndex++;
                System.out.println("move to next index. " + currentIndex);
                processNextDevice();
            }
        } else {
            System.out.println("reset counter");
            currentIndex = 0;
            retryCount = 0;
        }
    }

    /**
     * Schedules a single check updateDelay ms later. If the device's type was filled in by its
     * device-information reply, the walk advances; otherwise the retry count grows and after
     * maxRetries attempts the device is skipped.
     */
    private void sendUpdateCommand(MultiRoleDeviceResults device) {

        // Only one delayed check is pending at a time; it is cleared when the check runs, before
        // the walk continues.
        if (isUpdating) {
            return;
        }

        isUpdating = true;

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Check if the device was updated after this update command

                isUpdating = false;

                // The list can shrink while a check is pending, for example through a
                // disconnection reply or a broadcast that clears it, so the index is checked
                // before use.
                if (currentIndex >= multiroleDeviceList.size()) {
                    System.out.println("list is completed.");
                    currentIndex = 0;
                    retryCount = 0;
                    return;
                }

                // Checks the entry at currentIndex, which is the probed device only if no entry
                // before it was removed in the meantime.
                boolean isUpdated = multiroleDeviceList.get(currentIndex).getType() != -1;

                System.out.println("isUpdated " + isUpdated);

                if (isUpdated) {
                    currentIndex++;
                    retryCount = 0;
                } else {
                    System.out.println("retry count " + retryCount);
                    retryCount++;
                    // With maxRetries 3 the request is sent three times in all: the count reaches
                    // 1 and 2 after the first two checks, and on reaching 3 the walk moves on.
                    if (retryCount >= maxRetries) {
                        currentIndex++;
                        retryCount = 0;
                    }
                }

                // Process the next device
                processNextDevice();

            }
        }, updateDelay);

    }

    /**
     * Linear search by exact MAC text; the format must match what addOrUpdatePeripherals builds,
     * uppercase hex pairs joined by colons.
     */
    private int findDeviceIndexByMacAddress(String macAddress) {
        for (int i = 0; i < multiroleDeviceList.size(); i++) {
            MultiRoleDeviceResults device = multiroleDeviceList.get(i);
            if (device.getMacAddress().equals(macAddress)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Interface for registering a Callback Listener from Application.
     *
     * @param listener specifies the listener instance.
     */
    void addListener(BluetoothGattCallback listener) {
        // mListeners exists only after initializeSensorScanCallback.
        synchronized (mListeners) {
            mListeners.add(listener);
        }
    }

    /**
     * Interface for removing a Callback Listener.
     *
     * @param listener specifies the listener instance to be removed.
     * @return boolean indicating if listener is successfully removed.
     */
    boolean removeListener(BluetoothGattCallback listener) {
        synchronized (mListeners) {
            return mListeners.remove(listener);
        }
    }


    /**
     * Disconnect from a connected Peripheral device.
     *
     * @param device specifies the device to be disconnected.
     */
    public void disconnect(BluetoothDevice device) {
        // The device argument is not consulted: this acts on the single mGatt, then tears down the
        // transparent service and leaves multirole mode. Nothing happens when no link exists.
        if (null != mGatt) {
            mGatt.disconnect();
            closeGatt();
            unRegisterTransparentService();
            isMultilinkMultirole = false;
        }
    }

    /**
     * Only requests disconnection; the GATT object stays open until closeGatt.
     */
    void disconnect() {
        if (null != mGatt) {
            mGatt.disconnect();
        }
    }

    /**
     * Closing releases the link and clears mGatt, so the getters below that dereference mGatt need
     * a new connection afterwards.
     */
    void closeGatt() {
        if (null != mGatt) {
            mGatt.close();
            mGatt = null;
            isMultilinkMultirole = false;
        }
    }

    /**
     * Like the other device-taking methods below, the argument is not used; every call goes to the
     * single mGatt, which must be non-null here.
     */
    boolean discoverServices(BluetoothDevice device) {
        return mGatt.discoverServices();
    }

    /**
     * Asks the system service directly, so the answer reflects the platform's view even when mGatt
     * is null; needs mContext from initialization.
     */
    int getConnectionState(BluetoothDevice device) {
        BluetoothManager bleManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        return bleManager.getConnectionState(device, BluetoothProfile.GATT);
    }

    BluetoothGattService getService(BluetoothDevice device, UUID serviceUuid) {
        return mGatt.getService(serviceUuid);
    }

    List<BluetoothGattService> getServices(BluetoothDevice device) {
        return mGatt.getServices();
    }


    /**
     * Returns false when there is no link; otherwise the platform's result, which only says
     * whether the write was queued.
     */
    boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
        if (null != mGatt) {
            return mGatt.writeDescriptor(descriptor);
        }
        return false;
    }

    /**
     * A null characteristic or missing link returns false without calling the platform.
     */
    boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (null != mGatt && null != characteristic) {
            BLELog.d(TAG, "mGatt.setCharacteristicNotification :" + characteristic.getUuid().toString());
            return mGatt.setCharacteristicNotification(characteristic, enabled);
        }
        return false;
    }

    boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        BLELog.d(TAG, "readCharacteristic " + characteristic.getUuid().toString());
        //if the read operation was initiated successfully, results will be returned in onCharacteristicRead()
        return mGatt.readCharacteristic(characteristic);
    }

    /**
     * Logs the pending value as spaced hex, e.g. 8A 01 11, then returns false when there is no
     * link.
     */
    boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        BLELog.d(TAG, "writeCharacteristic: uuid=" + characteristic.getUuid().toString());
        StringBuilder phex = new StringBuilder();
        for (byte b : characteristic.getValue()) {
            String hex = String.format("%02X", b);
            phex.append(hex).append(" ");
        }
        BLELog.d(TAG, "sending Data byte=" + phex);
        return (null != mGatt) && mGatt.writeCharacteristic(characteristic);
    }

    /**
     * Needs an open link; the negotiated size is delivered later through onMtuChanged to the
     * listeners.
     */
    void setMtuSize(int defaultMtu) {
        mGatt.requestMtu(defaultMtu);
    }


    /**
     * Callback receiving various events comprising
     * notifications and read/write responses from Peripheral device.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Synchronized on mListeners so listener registration cannot change the list while it
            // is being iterated.
            synchronized (mListeners) {
                // Multirole links skip this report here because the ready broadcast reports the
                // connection once the transparent channel can be used.
                if (!isMultilinkMultirole) {
                    deviceScanCallbacks.DeviceConnectionUpdate(status, newState);
                }
                // On the first connected event a new TransparentServiceManager is built and
                // deviceInfoReceiver is registered for data, ready and disconnected broadcasts;
                // the flag keeps later events from repeating this until the service is torn down.
                if (newState == BluetoothGatt.STATE_CONNECTED && !isDeviceInfoRegistered) {
                    BLELog.d(TAG, "starting transparent service " + status + " " + newState);
                    mTransparentService = new TransparentServiceManager(mContext, BleSensorManager.getInstance());
                    IntentFilter intentTransparentData = new IntentFilter("ble_transparent_data");
                    IntentFilter intentTransparentReady = new IntentFilter("ble_transparent_ready");
                    IntentFilter intentDisconnected = new IntentFilter("ble_disconnected");
                    mTransparentService.registerFragReceiver(deviceInfoReceiver, intentTransparentData);
                    mTransparentService.registerFragReceiver(deviceInfoReceiver, intentTransparentReady);
                    mTransparentService.registerFragReceiver(deviceInfoReceiver, intentDisconnected);
                    isDeviceInfoRegistered = true;
                }
                // Listeners receive every state change after the manager's own handling, so by the
                // time they see a connection the transparent service already exists.
                for (BluetoothGattCallback listener : mListeners) {
                    listener.onConnectionStateChange(gatt, status, newState);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // The remaining callbacks forward each event unchanged to every registered listener,
            // under the same lock as registration.
            synchronized (mListeners) {
                for (BluetoothGattCallback listener : mListeners) {
                    listener.onServicesDiscovered(gatt, status);
                }
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {
            synchronized (mListeners) {

                // The device-information dispatch sits inside the listener loop, so it runs once
                // per registered listener and not at all when none are registered; each
                // characteristic is matched by UUID against the Constants entries and passed on as
                // a string. sensorDeviceInformationCallback must be set for any matching UUID.
                for (BluetoothGattCallback listener : mListeners) {
                    listener.onCharacteristicRead(gatt, characteristic, status);
                    byte device_information_response[] = characteristic.getValue();
                    BLELog.d(TAG, "Device Information Received: " + new String(device_information_response));

                    String chunkedString;

                    ChimeraDevice device = getConnectedDevice();
                    if (characteristic.getUuid().toString().equalsIgnoreCase(Constants.CHR_MANUFACTURE_NAME.toString())) {
                        chunkedString = new String(device_information_response);
                        sensorDeviceInformationCallback.updateManufactureNameString(chunkedString);
                    }
                    if (characteristic.getUuid().toString().equalsIgnoreCase(Constants.CHR_MODEL_NUMBER.toString())) {
                        chunkedString = new String(device_information_response);
                        sensorDeviceInformationCallback.updateModelNumberString(chunkedString);
                    }
                    if (characteristic.getUuid().toString().equalsIgnoreCase(Constants.CHR_SERIAL_NUMBER.toString())) {
                        chunkedString = new String(device_information_response);
                        sensorDeviceInformationCallback.updateSerialNumberString(chunkedString);
                    }
                    if (characteristic.getUuid().toString().equalsIgnoreCase(Constants.CHR_FIRMWARE_REVISION.toString())) {
                        chunkedString = new String(device_information_response);
                        sensorDeviceInformationCallback.updateFirmwareRevision(chunkedString);
                    }
                    if (characteristic.getUuid().toString().equalsIgnoreCase(Constants.CHR_SOFTWARE_REVISION.toString())) {
                        chunkedString = new String(device_information_response);
                        sensorDeviceInformationCallback.updateSoftwareRevision(chunkedString);
                    }
                    if (characteristic.getUuid().toString().equalsIgnoreCase(Constants.CHR_HARDWARE_REVISION.toString())) {
                        chunkedString = new String(device_information_response);
                        sensorDeviceInformationCallback.updateHardwareRevision(chunkedString);
                    }
                    if (characteristic.getUuid().toString().equalsIgnoreCase(Constants.CHR_SYSTEM_ID.toString())) {
                        chunkedString = new String(device_information_response);
                        sensorDeviceInformationCallback.updateSystemId(chunkedString);
                    }
                    if (characteristic.getUuid().toString().equalsIgnoreCase(Constants.CHR_REGULATORY_CERT_DATA.toString())) {
                        chunkedString = new String(device_information_response);
                        sensorDeviceInformationCallback.updateIEEE_11073_20601_Regulatory_Certification_Data_List(chunkedString);
                    }

                    // Stores back the value read before the matching, leaving the connected device
                    // unchanged.
                    updateConnectedDevice(device);
                }

            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {
            synchronized (mListeners) {
                for (BluetoothGattCallback listener : mListeners) {
                    listener.onCharacteristicWrite(gatt, characteristic, status);
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            synchronized (mListeners) {
                for (BluetoothGattCallback listener : mListeners) {
                    listener.onCharacteristicChanged(gatt, characteristic);
                }
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt,
                                     BluetoothGattDescriptor descriptor, int status) {
            synchronized (mListeners) {
                for (BluetoothGattCallback listener : mListeners) {
                    listener.onDescriptorRead(gatt, descriptor, status);
                }
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt,
                                      BluetoothGattDescriptor descriptor, int status) {
            synchronized (mListeners) {
                for (BluetoothGattCallback listener : mListeners) {
                    listener.onDescriptorWrite(gatt, descriptor, status);
                }
                return;
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            synchronized (mListeners) {
                for (BluetoothGattCallback listener : mListeners) {
                    listener.onMtuChanged(gatt, mtu, status);
                }
                return ;
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            synchronized (mListeners) {
                for (BluetoothGattCallback listener : mListeners) {
                    listener.onReadRemoteRssi(gatt, rssi, status);
                }
            }
        }
    };

    /**
     * The second byte of every command frame counts the bytes after it: here the opcode and the
     * on/off byte make 2.
     */
    public void switchOnLED(boolean led) {
        if (led) {
            sendCommand("8A 02 10 01");
        } else {
            sendCommand("8A 02 10 00");
        }
    }

    /**
     * The three values are inserted verbatim between spaces, so each is expected as a two-digit
     * hex token like the fixed parts; opcode plus three values makes the count of 4.
     */
    public void setHSVColor(String hValue, String sValue, String vValue) {
        sendCommand("8A 04 12 " + hValue + " " + sValue + " " + vValue);
    }

    /**
     * Sends three one-byte requests in a row; their replies come back as separate 0x8A frames
     * handled by deviceInfoReceiver.
     */
    public void sendInitCommands() {
        BLELog.d(TAG, "Calling sendInit Commands here");
        sendCommand("8A 01 11");
        sendCommand("8A 01 13");
        sendCommand("8A 01 14");
    }

    /**
     * Asks the connected device for its peripherals; replies are announcement frames handled by
     * addOrUpdatePeripherals.
     */
    public void getPreviousConnectedDevice() {
        BLELog.d(TAG, "Calling previous connected device.");
        sendCommand("8B 01 A4");
    }

    /**
     * The scanning flag is raised for the UI here and lowered when the 0xC0 reply, a disconnection
     * or a teardown arrives.
     */
    public void commandScanMultiroleDevice() {
        if (bleSensorMRMLConnectionCallback != null) {
            bleSensorMRMLConnectionCallback.didMRMLScanning(true);
        }
        sendCommand("8B 01 A0");
    }

    /**
     * Records the directly connected device by MAC address; a new entry gets type 4, which the
     * probe loop treats as already known, so it is never probed. The name falls back to "Unknown",
     * which is also the handle the UI compares with.
     */
    public void updateMRMLDevice(BluetoothDevice device, String rssi, String address, int led, double temperature) {
        int existingDeviceIndex = -1;
        for (int i = 0; i < multiroleDeviceList.size(); i++) {
            if (multiroleDeviceList.get(i).getMacAddress().equals(address)) {
                existingDeviceIndex = i;
                break;
            }
        }
        if (existingDeviceIndex != -1) {
            MultiRoleDeviceResults existingDevice = multiroleDeviceList.get(existingDeviceIndex);
            existingDevice.setName(device.getName() != null ? device.getName() : "Unknown");
            existingDevice.setRssi(rssi + " dBm");
            existingDevice.setLed(led == 1);
            existingDevice.setTemperature(temperature);
        } else {
            MultiRoleDeviceResults deviceResults = new MultiRoleDeviceResults(device.getName() != null ? device.getName() : "Unknown", temperature, led == 1, 4, "11", address, rssi + " dBm", device.getName() != null ? device.getName() : "Unknown", "-", "-");
            multiroleDeviceList.add(deviceResults);
        }
    }

    /**
     * The handle text "XX XX" adds two bytes after the opcode, giving the count of 3.
     */
    public void updateMultiroleDevice(String handle) {
        sendCommand("8B 03 A1 " + handle);
    }

    public void disconnectMultiroleDevice(String handle) {
        sendCommand("8B 03 A2 " + handle);
    }

    /**
     * A handle equal to the connected device's name sends an 8A frame with 00 00 in place of a
     * handle; any other handle sends an 8B frame carrying it. The message is encoded with the
     * platform default charset, and its byte count is both the length byte and part of the frame
     * count.
     */
    public void chatSendMultiroleDevices(String deivce_handle, String message) {
        if (deivce_handle.equalsIgnoreCase(mConnectedDevice.getName())) {
            byte[] messageBytes = message.getBytes();
            StringBuilder sb = new StringBuilder();
            sb.append("8A");
            // Count is payload plus 4 (opcode, two handle bytes, length byte): "hi" gives 8A 06 A3
            // 00 00 02 68 69.
            sb.append(String.format(" %02x ", messageBytes.length + 4));
            sb.append("A3 ");
            sb.append("00 00 ");
            sb.append(String.format("%02x ", messageBytes.length));
            for (int i = 0; i < messageBytes.length; i++) {
                sb.append(String.format("%02x ", messageBytes[i]));
            }
            Log.d(TAG, "data length " + sb.length());
            sendCommand(sb.toString().trim());
        } else {
            byte[] messageBytes = message.getBytes();
            StringBuilder sb = new StringBuilder();
            sb.append("8B");
            // Same layout with the real handle, e.g. handle 00 41 and "hi" gives 8B 06 A3 00 41 02
            // 68 69.
            sb.append(String.format(" %02x ", messageBytes.length + 4));
            sb.append("A3 ");
            sb.append(deivce_handle + " ");
            sb.append(String.format("%02x ", messageBytes.length));
            for (int i = 0; i < messageBytes.length; i++) {
                sb.append(String.format("%02x ", messageBytes[i]));
            }
            Log.d(TAG, "data length " + sb.length());
            sendCommand(sb.toString().trim());
        }
    }

    /**
     * The directly connected device is addressed with an 8A frame without a handle, a remote one
     * with an 8B frame carrying its handle; the answer arrives as opcode 0x21 in the matching
     * family.
     */
    public void getLEDMutiroleDevice(String deivce_handle) {
        if (deivce_handle.equalsIgnoreCase(getCurrentDevice().getName())) {
            sendCommand("8A 01 11");
        } else {
            sendCommand("8B 03 11 " + deivce_handle);
        }
    }

    /**
     * The stored LED flag is set before any reply; for remote devices a nonzero status in the 0x20
     * reply flips it back.
     */
    public void setLEDMutiroleDevice(String deivce_handle, boolean led) {
        if (deivce_handle.equalsIgnoreCase(getCurrentDevice().getName())) {
            if (led) {
                sendCommand("8A 02 10 01");
            } else {
                sendCommand("8A 02 10 00");
            }

            if (bleSensorMRMLConnectionCallback != null) {
                // Assumes index 0 is the directly connected device, the entry updateMRMLDevice
                // adds first after connectMultiLinkPeripheral.
                multiroleDeviceList.get(0).setLed(led);
                bleSensorMRMLConnectionCallback.didReceiveDeviceList(multiroleDeviceList);
            }

        } else {
            // Count 4 covers the opcode, two handle bytes and the state byte.
            sendCommand("8B 04 10 " + deivce_handle + " " + (led ? "01" : "00"));
            for (MultiRoleDeviceResults results : multiroleDeviceList) {
                if (results.getName().equals(deivce_handle)) {
                    results.setLed(led);
                }
            }

            if (bleSensorMRMLConnectionCallback != null) {
                bleSensorMRMLConnectionCallback.didReceiveDeviceList(multiroleDeviceList);
            }
        }
    }

    /**
     * Replies arrive as opcode 0x23 in either family and are passed to the light callback without
     * the handle.
     */
    public void getLightColorMultiroleDevice(String deivce_handle) {
        if (deivce_handle.equalsIgnoreCase(getCurrentDevice().getName())) {
            sendCommand("8A 01 13");
        } else {
            sendCommand("8B 03 13 " + deivce_handle);
        }
    }

    /**
     * The remote form counts opcode, two handle bytes and three values as 6; the values are
     * inserted as given.
     */
    public void setLightColorMultiroleDevice(String deivce_handle, String hValue, String sValue, String vValue) {
        if (deivce_handle.equalsIgnoreCase(getCurrentDevice().getName())) {
            sendCommand("8A 04 12 " + hValue + " " + sValue + " " + vValue);
        } else {
            sendCommand("8B 06 12 " + deivce_handle + " " + hValue + " " + sValue + " " + vValue);
        }
    }

    /**
     * Commands are dropped silently when no transparent service exists yet. If it exists but
     * reports not connected, a status 0 and state 0 report (GATT_SUCCESS and STATE_DISCONNECTED)
     * goes to the scan callback and the send is still attempted.
     */
    void sendCommand(String apiCommand) {
        if (null != mTransparentService && !mTransparentService.isConnected()) {
            deviceScanCallbacks.DeviceConnectionUpdate(0, 0);
        }
        if (null != mTransparentService) {
            mTransparentService.packAndSendCommand(apiCommand);
        }
    }

    /**
     * Decodes sign and magnitude in tenths: bit 7 of the high byte is the sign and the other 15
     * bits are the value. E.g. 0x81 0x2C: sign set, (0x01 << 8) | 0x2C = 300, divided by 10 gives
     * 30.0, negated to -30.0.
     */
    double getTemperature(byte temperatureMSB, byte temperatureLSB) {
        double temp = 0.0;
        int temperatureSign = (temperatureMSB & 0xFF) & 0x80;
        temperatureSign = ((temperatureSign == 0x80) ? 1 : 0);
        int temperatureInt = temperatureMSB & 0xFF;
        int temperatureVal = temperatureLSB & 0xFF;
        temperatureInt &= 0x7F; //Mask out sign bit

        // The high byte was masked to 7 bits, so the magnitude ranges from 0 to 32767 tenths, at
        // most 3276.7.
        temp = ((temperatureInt << 8) | temperatureVal);

        temp = temp / 10;
        if (temperatureSign != 0) {
            temp *= -1.0;
        }

        return temp;
    }


}
