package com.microchip.mchpblelib;

import static com.microchip.mchpblelib.OTAErrorCode.*;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import com.microchip.util.HexTool;
import com.microchip.util.Util;

/**
 * One shared instance holds all scan, connection and transfer state, so the public calls and the
 * OtaService and broadcast callbacks all read and write the same fields below.
 */
public class OTAManager {
    static final String TAG ="OTAManager";
    /**
     * Volatile so the unlocked first read in getInstance sees a fully constructed object published
     * by another thread.
     */
    private static volatile OTAManager instance;

    private BluetoothLeScanner mBLEScanner;
    private ScanSettings settings;
    private List<ScanFilter> filters;
    private ScanCallback mLeScanCallback;
    private Context ctx;
    private OTAOperationCallback mCallback;
    private OtaService mOtaService = null;
    private boolean isScanning;
    /**
     * Opcode of the last command whose success reply was handled, or the reset opcode once
     * OTAReset runs; zeroed when the OTA service is discovered, and compared against each reply to
     * drop repeats.
     */
    private byte OTACommandID;
    /**
     * Error latch: set by the first reported failure so later ones stay silent, also set by
     * OTAStop to halt fragment sending, and cleared only when a new connection starts or the OTA
     * service is discovered.
     */
    private boolean OTAError;
    /**
     * Bytes per acknowledged batch; 512 until the update-request reply overwrites it with the
     * device's buffer size, and also the divisor in the batch check of ProcessDataResponse.
     */
    private int UPDATE_IMAGE_MAX_SIZE = 512;
    /**
     * Image length without its header, set by SetOTAData; the transfer is complete when
     * mProccessedBytes reaches it.
     */
    private int OTA_TotalLength = 0;
    private int OTA_MetaDataLength = 512;
    /**
     * Count of image bytes already written, which is also the index in mOTADataArray of the next
     * byte to send.
     */
    private int mProccessedBytes = 0;
    /**
     * Running total of bytes sent by finished OTAUpdateImageFragment calls, used to decide whether
     * one more full batch still fits in the image.
     */
    private int mFragement = 0;
    /**
     * Bytes written so far in the current batch; zeroed at the start of every
     * OTAUpdateImageFragment call.
     */
    private int mUpdateRequestImageSize = 0;
    private String mOTAVersion = "";
    private String mBTAddress = "";
    /**
     * Header bytes 4 to 7, copied unchanged into the update request.
     */
    private byte[] mImageID = new byte[4];
    /**
     * Header bytes 8 to 11, lowest byte first; sent in the update request and printed as the
     * target version.
     */
    private byte[] UpdateVersion = new byte[4];
    /**
     * Image bytes after the header, each stored as a boxed Byte; an empty list is how the code
     * tells that no image is loaded.
     */
    private ArrayList mOTADataArray = new ArrayList();
    private int mProgressValue = 0;
    /**
     * Holds "Connected" only after the OTA service has been discovered, otherwise "Disconnected";
     * the disconnect and error handlers branch on this string.
     */
    public String mCurrentState = "Disconnected";
    /**
     * Header byte 1; SetOTAData rejects the file when it is greater than 1, otherwise it is sent
     * in the update request.
     */
    private byte mEncryptedData;
    /**
     * Set true by OTAStop and OTACancel and false again by OTAStart.
     */
    private boolean OTATerminate = false;
    /**
     * Error code stored when a connection error arrives while connected; DisconnectPeripheral logs
     * when it equals 8.
     */
    private int ConnectionErrorCode = 0;
    /**
     * Reset to BOND_NONE by each scan, then updated on connection and by bond broadcasts; OTAStart
     * refuses to begin unless it is BOND_BONDED.
     */
    private int mBondState;
    /**
     * Set when the start reply arrives; OTAupdateImage subtracts it to show elapsed seconds, so
     * progress reporting needs it to be set first.
     */
    private Calendar mTimeStart=null;      //for timing
    private Calendar mTimeStamp=null;      //for timing

    /**
     * mImageType and mExtendedFeature come from OTAFeatureResponse and choose between the 14-byte
     * and 19-byte update request layouts.
     */
    byte mImageType = 0;
    byte mExtendedFeature = 0;
    /**
     * Header bytes 2 and 3, the 16-bit checksum, sent only in the extended update request.
     */
    byte[] mImageChecksum = new byte[2];
    /**
     * Header byte 12; besides being sent in the extended request, a value of 2 makes OTAReset skip
     * the reset command.
     */
    byte mFileType = 0;
    /**
     * Header bytes 14 and 15, sent only in the extended update request.
     */
    byte[] mCRC16 = new byte[2];

    /**
     * Devices found by the current scan keyed by Bluetooth address, so each address is added once;
     * cleared at the start of each scan and handed whole to OTAScanResult.
     */
    public Map<String, OTADevice> mOTADevices = new ConcurrentHashMap<String, OTADevice>();


    //<editor-fold desc="Local variables.">
    String deviceName = "Unknown";

    private boolean isServiceBound = false;
    /**
     * Created once by the public ConnectPeripheral and set back to null after every unbind, so the
     * next connect builds a fresh connection object.
     */
    private ServiceConnection mServiceConnection = null;
    //</editor-fold>

    //<editor-fold desc="Ota Lib Callback.">
    OtaService.OTALibCallback mOTACallback = new OtaService.OTALibCallback() {
        // Handles a command reply laid out as opcode, command ID, result, then little-endian
        // parameters; a reply shorter than three bytes makes ByteBuffer.get throw
        // BufferUnderflowException.
        @Override
        @SuppressLint("MissingPermission")
        public void ProcessOTAEvent(byte[] response){
            Log.d(TAG, "OTALibCallback: process ota event");

            ByteBuffer buff = ByteBuffer.wrap(response);
            buff.order(ByteOrder.LITTLE_ENDIAN);

            byte opcode = buff.get();
            byte opID = buff.get();
            byte result = buff.get();
            String errorStr = "";

            // Only command replies are parsed; any other first byte is reported as unparsable
            // unless the reset has already been sent.
            if (opcode ==Constants.OTA_OPCODE_RESPONSE) {
                Log.d(TAG, "opcode response = " +HexTool.byteArrayToHexString(new byte[] {opcode, opID, result}));

                if (result == Constants.OTA_RESULT_SUCCESS) {
                    Log.d(TAG, "Process command= " +OTACommandID);

                    // Comparing with OTACommandID ignores a second success reply for the command
                    // just handled, and storing opID here moves the state forward.
                    if (opID == Constants.OTA_OPCODE_UPDATE_REQUEST && opID != OTACommandID) {
                        OTACommandID = opID;

                        // process response parameters.
                        if (buff.remaining() == 10) {
                            // The reply must carry exactly 10 parameter bytes: an unsigned 16-bit
                            // buffer size, a 32-bit start index and a 4-byte version; masking with
                            // 0xFFFF turns bytes FF FF into 65535 instead of -1.
                            int bufferSize = buff.getShort() & 0xFFFF;
                            // A zero size would stop the fragment loop from sending anything and
                            // make the modulo check in ProcessDataResponse divide by zero, so the
                            // session is failed here.
                            if (bufferSize == 0) {
                                Log.d(TAG, "OTA update request: invalid buffer size");
                                if (OTAError == false) {
                                    OTAError = true;
                                    mCallback.OperationError(OTA_REQUEST_INVALID_PARAMETER, "Invalid OTA buffer size");
                                }
                                return;
                            }
                            // From here on every batch holds at most this many bytes and each
                            // acknowledgement is checked against it.
                            UPDATE_IMAGE_MAX_SIZE = bufferSize;
                            Log.d(TAG, "OTA Buffer Size = " +String.valueOf(UPDATE_IMAGE_MAX_SIZE));

                            // The start index is read only to move past it and log it; sending
                            // always begins from mProccessedBytes.
                            int startIndex = buff.getInt();
                            Log.d(TAG, "Image start index = " + startIndex);

                            byte[] version = new byte[4];
                            version[0] = buff.get();
                            version[1] = buff.get();
                            version[2] = buff.get();
                            version[3] = buff.get();
                            mOTAVersion = String.format("%d.%d.%d.%d", version[3] & 0xFF, version[2] & 0xFF, version[1] & 0xFF, version[0] & 0xFF);
                            Log.d(TAG, "OTA Current Version = " + mOTAVersion);
                            String strVersion = String.format("%d.%d.%d.%d", UpdateVersion[3] & 0xFF, UpdateVersion[2] & 0xFF, UpdateVersion[1] & 0xFF, UpdateVersion[0] & 0xFF);
                            Log.d(TAG, "Update Version = " + strVersion);
                            // Reports the device's running version next to the image version;
                            // nothing more is sent until the client calls OTAStart.
                            mCallback.OTAVersion(mOTAVersion, strVersion);
                        }
                        else {
                            Log.d(TAG, "OTA update request: Can't get response data");
                        }

                    }
                    else if (opID == Constants.OTA_OPCODE_UPDATE_START && opID != OTACommandID) {
                        // The start reply begins the transfer: counters are zeroed, the timer
                        // starts, and the first batch is written; ProcessDataResponse sends every
                        // later batch.
                        OTACommandID = opID;
                        Log.d(TAG, "OTA Update Start!");
                        Log.d(TAG, "MTU = " +String.valueOf(mOtaService.MAX_MTU_DATA_SIZE));
                        mProccessedBytes = 0;
                        mFragement = 0;
                        mProgressValue = 0;
                        mTimeStart = Calendar.getInstance();
                        mCallback.UpdateProgress("OTAUpdate", 0,"");
                        OTAUpdateImageFragment();
                    }
                    else if (opID == Constants.OTA_OPCODE_UPDATE_COMPLETE && opID != OTACommandID) {
                        OTACommandID = opID;
                        Log.d(TAG, "Validation,processBytes = " + mProccessedBytes);
                        Log.d(TAG, "OTA len = " + OTA_TotalLength);
                        Log.d(TAG, "OTA len = " + mOTADataArray.size());

                        // Validation counts only when an image is still loaded and every byte was
                        // sent; after OTACancel the list is empty, so the completion reply is
                        // ignored here.
                        if (mOTADataArray.size() !=0 && mProccessedBytes != 0 && OTA_TotalLength == mProccessedBytes) {
                            Log.d(TAG, "FW Validation");
                            mOTADataArray.clear();
                            // OTAReset sets OTACommandID to the reset opcode, which silences
                            // disconnect and error reports from then on.
                            OTAReset();
                            mCallback.UpdateProgress("Validation", 0,"");
                        }
                    }
                }
                else {
                    // Once the reset has been sent, failure replies are no longer passed to the
                    // client.
                    if (OTACommandID != Constants.OTA_OPCODE_RESET_REQUEST) {   //reset
                        if (OTAError == false) {
                            OTAError = true;
                            // Used when the failed command is neither the update request nor
                            // completion, or when the update request fails with a result not
                            // listed below; errorStr then stays empty.
                            OTAErrorCode errorCode = OTA_COMMAND_UNSPECIFIED_ERROR;

                            if(opID == Constants.OTA_OPCODE_UPDATE_REQUEST) {    //OTA Image Update Request
                                if (result == Constants.OTA_RESULT_NOTSUPPORTED) {
                                    errorCode = OTA_REQUEST_NOT_SUPPORTED;
                                    errorStr = "Possible reasons:\n1.OTA header parameter error\n2.Target device doesn't support\n3.Host doesn't accept the request";
                                }
                                else if (result == Constants.OTA_RESULT_OPERATIONFAILED) {
                                    errorCode = OTA_REQUEST_OPERATION_FAILED;
                                    errorStr = "Target device doesn’t support OTA DFU";
                                }
                                else if (result == Constants.OTA_RESULT_INVALIDPARAMETER) {
                                    errorCode = OTA_REQUEST_INVALID_PARAMETER;
                                    errorStr = "Possible reasons:\n1.Size is 0 or too large\n2.Size is not 16-byte alignment (internal FW DFU only)";
                                }
                            }
                            else if (opID == Constants.OTA_OPCODE_UPDATE_COMPLETE) {//Complete Validation
                                errorCode = OTA_COMPLETE_VALIDATION_FAIL;
                                errorStr = "OTA image fails to pass validation";
                            }

                            mCallback.OperationError(errorCode, errorStr);
                        }
                    }
                }
            }
            else {
                // The first byte was not the response opcode, so the rest of the reply is not
                // read.
                Log.d(TAG, "OTA invalid response data");

                if (OTACommandID != Constants.OTA_OPCODE_RESET_REQUEST) {   //reset
                    if (OTAError == false) {
                        OTAError = true;
                        mCallback.OperationError(OTA_DATA_RESULT_ERROR, "Can't parse the command response data");
                    }
                }
            }
        }

        // Handles a batch acknowledgement whose first byte is a result code: 0 means success, 3
        // gets its own message, and any other value is a generic transmission error.
        @Override
        public void ProcessDataResponse(byte[] response){
            ByteBuffer buff = ByteBuffer.wrap(response);
            buff.order(ByteOrder.LITTLE_ENDIAN);

            byte code = buff.get();

            if (code != 0) {
                Log.d(TAG, "OTA Data Error!, result code = " + code);

                if (OTAError == false) {
                    OTAError = true;

                    if (code == 3) {
                        mCallback.OperationError(OTA_DATA_RESULT_ERROR, "Possible reasons:\n1.Responding error or timeout from host MCU (Host OTA)\n2.Host stops DFU");
                    }
                    else {
                        mCallback.OperationError(OTA_DATA_RESULT_ERROR, "Error detected in transmission");
                    }
                }
            }
            else {
                // With no image loaded (for example after OTACancel), acknowledgements are ignored.
                if (mOTADataArray.size() == 0) return;
                // The next batch goes out only when the last one was full, i.e. the sent count is
                // a multiple of the batch size: with 512, 1024 bytes continues while 1000 is
                // reported as an error.
                if (mProccessedBytes < OTA_TotalLength) {
                    if (mProccessedBytes % UPDATE_IMAGE_MAX_SIZE == 0) {
                        OTAUpdateImageFragment();
                    }
                    else {
                        Log.d(TAG, "OTA Data Error!, proceedBytes = " + mProccessedBytes);
                        if (OTAError == false) {
                            OTAError = true;
                            mCallback.OperationError(OTA_DATA_RESULT_ERROR, "Error detected in transmission");
                        }
                    }
                }
                else {
                    // Every byte is sent, so the completion command follows unless an error is
                    // latched; its reply is handled in ProcessOTAEvent.
                    if (OTAError == false) {
                        Log.d(TAG, "OTA Update : Complete. ProcessedBytes = " + mProccessedBytes);

                        if (mProccessedBytes == OTA_TotalLength) {
                            OTAEndRequest();
                        }
                    }
                }
            }
        }

        // Receives GATT connection states and service discovery from OtaService.
        @Override
        @SuppressLint("MissingPermission")
        public void OTAStateChange(int state){
            Log.d(TAG, "OTALibCallback: OTA State = " + String.valueOf(state));

            if (state == OtaService.STATE_CONNECTED) {   //connected
                Log.d(TAG, "State Connected");

                // On connection, the target address is looked up among GATT-connected devices to
                // record whether it is bonded; if it is not in the list, mBondState keeps its
                // earlier value.
                BluetoothManager manager = (BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE);
                List<BluetoothDevice> devList = manager.getConnectedDevices(BluetoothProfile.GATT);

                Log.d(TAG,"Bond state, Gatt connected device = "+ devList.size());

                if (devList.size() != 0) {
                    for (BluetoothDevice dev : devList) {
                        String deviceHWAddress = dev.getAddress(); // MAC address

                        if (deviceHWAddress.equals(mBTAddress)) {
                            Log.d(TAG,"Device found! BT addr = "+ deviceHWAddress);

                            if (dev.getBondState() == BluetoothDevice.BOND_BONDED) {
                                Log.d(TAG, "OTA device is paired");
                                mBondState = BluetoothDevice.BOND_BONDED;
                            }
                            else {
                                Log.d(TAG, "OTA device is not paired");
                                mBondState = BluetoothDevice.BOND_NONE;
                            }

                            break;
                        }
                    }
                }
            }
            else if (state == OtaService.STATE_DISCONNECTED) {   //disconnected
                Log.d(TAG, "State Disconnected");

                // A drop while the OTA service was in use releases GATT, unbinds and is reported
                // as abnormal unless the reset was sent; otherwise the client just gets
                // "Disconnected".
                if (mCurrentState.equals("Connected")) {
                    if (mOtaService != null) {
                        mOtaService.ReleaseGatt();
                        Log.d(TAG,"Unbind OTAService1");
                        if (mServiceConnection != null) {
                            ctx.unbindService(mServiceConnection);
                            mServiceConnection = null;
                        }
                    }

                    if (OTACommandID != Constants.OTA_OPCODE_RESET_REQUEST) {   //reset
                        if (OTAError == false) {
                            OTAError = true;
                            mCallback.OperationError(BLE_ABNORMAL_DISCONNECT, "Abnormal disconnect");
                        }
                    }
                }
                else {
                    mCallback.ConnectionUpdate( "Disconnected");
                }

                // Set only after the check above, which needs the state from before the drop.
                mCurrentState = "Disconnected";
            }
            else if (state == OtaService.OTA_SERVICE_DISCOVERED) {   //OTA service found
                // Service discovery marks the link usable and clears OTACommandID and the error
                // latch so a new session starts fresh; further discoveries while connected change
                // nothing.
                if (!mCurrentState.equals("Connected")) {
                    mCallback.ConnectionUpdate("Connected");
                    mCurrentState = "Connected";
                    OTACommandID = 0;
                    OTAError = false;
                    Log.d(TAG,"OTA Service is found");
                    Log.d(TAG, "mCurrentState = " +mCurrentState);
                }
            }
        }

        // Dispatches on the error text OTAService supplies; an unmatched text is ignored.
        @Override
        public void OTAServiceError(String error, int errorCode){
            Log.d(TAG, "OTAServiceError. state = " + mCurrentState);
            Log.d(TAG, "error = " + error + ", " + errorCode);

            // A connection error while connected tears the link down and falls through to the
            // report below; before that point some errors are ignored or retried instead.
            if (error.equals("ConnectionError")) {
                if (mCurrentState.equals("Connected")) {
                    mOtaService.ReleaseGatt();
                    ConnectionErrorCode = errorCode;

                    if (mOtaService != null) {
                        Log.d(TAG,"Unbind OTAService2");
                        if (mServiceConnection != null) {
                            ctx.unbindService(mServiceConnection);
                            mServiceConnection = null;
                        }
                    }

                    mCurrentState = "Disconnected";
                }
                else {
                    // Reaching this branch means the OTA service was never marked connected.
                    Log.d(TAG, "OTA command id = " + OTACommandID);

                    // A drop after the reset or completion command is treated as the end of the
                    // session, so nothing is reported.
                    if (OTACommandID == Constants.OTA_OPCODE_RESET_REQUEST || OTACommandID == Constants.OTA_OPCODE_UPDATE_COMPLETE) {   //reset, disconnect
                        Log.d(TAG, "OTA reset,disconnect");
                        return;
                    }
                    else if (errorCode == 133 || errorCode == 62 || errorCode == 8) {
                        otaDebug();

                        if (isScanning == false && OTACommandID == 0) {
                            Log.d(TAG, "errorCode = " + errorCode + " ,Try to reconnect");

                            if (mOtaService != null) {
                                Log.d(TAG, mBTAddress);
                                // Reuses the stored address; the method returns without reporting
                                // even when GattConnect fails, leaving the outcome to later
                                // callbacks.
                                if (!mOtaService.GattConnect(mBTAddress, ctx, mOTACallback)) {
                                    Log.d(TAG, "Failed to connect.");
                                }

                                return;
                            }
                        }
                    }
                }

                // Reached by a connected drop and by errors that were not retried; suppressed
                // after the reset just as in the other handlers.
                if (OTACommandID != Constants.OTA_OPCODE_RESET_REQUEST) {   //reset
                    otaDebug();

                    if (OTAError == false) {
                        OTAError = true;
                        Log.d(TAG, "ConnectionError, errorCode = " + errorCode);
                        mCallback.OperationError(BLE_ABNORMAL_DISCONNECT, "Abnormal disconnect");
                    }
                }
            }    //end if(error.equals("ConnectionError"))
            else if (error.equals("OTA Service discovered failed")) {
                // A missing OTA service ends the connection and is reported as an unsupported
                // feature.
                if (mOtaService != null) {
                    Log.d(TAG,"Unbind OTAService3");
                    mOtaService.ReleaseGatt();

                    if (mServiceConnection != null) {
                        ctx.unbindService(mServiceConnection);
                        mServiceConnection = null;
                    }
                }

                mCurrentState = "Disconnected";

                if (OTAError == false) {
                    OTAError = true;
                    mCallback.OperationError(OTA_FEATURE_NOT_SUPPORT, "Can't find the OTA Service");
                }
            }
            else if (error.equals("GATT Error")) {
                // A GATT error closes a live connection and is reported as an adapter or
                // peripheral not ready, with the numeric code in the message.
                Log.d(TAG, "state = " + mCurrentState);

                if (mCurrentState.equals("Connected")) {
                    if (mOtaService != null) {
                        mOtaService.ReleaseGatt();
                        Log.d(TAG, "Unbind OTAService4");
                        if (mServiceConnection != null) {
                            ctx.unbindService(mServiceConnection);
                            mServiceConnection = null;
                        }
                    }

                    mCurrentState = "Disconnected";
                }

                if (OTACommandID != Constants.OTA_OPCODE_RESET_REQUEST) {   //reset
                    if (OTAError == false) {
                        OTAError = true;
                        mCallback.OperationError(BLE_ADAPTER_PERIPHERAL_NOT_READY, "errorCode = " + errorCode);
                    }
                }
            }
            else if (error.equals("BT is off")) {
                // Adapter off is reported once, through the same latch.
                if (OTAError == false) {
                    OTAError = true;
                    mCallback.OperationError(OTA_BT_OFF, "Bluetooth is off");
                }
            }
        }

        // One byte sets the image type with no extended feature; two bytes set both; any other
        // length keeps the previous values, which select the request layout in OTAUpdateRequest.
        @Override
        public void OTAFeatureResponse(byte[] response){
            if (response.length == 1) {
                mImageType = response[0];
                mExtendedFeature = 0;

                Log.d(TAG, "Image_Type = " + mImageType);
            }
            else if (response.length == 2) {
                mImageType = response[0];
                mExtendedFeature = response[1];

                Log.d(TAG, "Image_Type = " + mImageType);
                Log.d(TAG, "Extended_Feature = " + mExtendedFeature);

            }
        }

    };
    //</editor-fold>

    private OTAManager() {}

    //<editor-fold desc="BLE scan and callback.">
    public static OTAManager getInstance() {
        // The local copy reads the volatile field only once on the fast path; the lock and second
        // check make sure a single instance is created.
        OTAManager result = instance;
        if (result == null) {
            synchronized (OTAManager.class) {
                result = instance;
                if (result == null) {
                    instance = result = new OTAManager();
                }
            }
        }
        return result;
    }

    /**
     * initialize OTA manager and register BT state receiver.
     * @param context application context.
     */
    public void initialize(Context context) {
        // Must run before any other call, because scanning, binding and the bond lookup all use
        // the stored context.
        Log.d(TAG,"OTAManager init");

        ctx = context;
        Log.d(TAG,"Register receiver: BluetoothAdapter action state changed");
        IntentFilter intentFilter  = new IntentFilter();
        intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // The receiver unregisters itself when Bluetooth turns off, so no further adapter or bond
        // broadcasts are handled until it is registered again.
        context.registerReceiver(BluetoothReceiver, intentFilter);

        otaDebug();
    }//initialize()

    /**
     * 读取OTAU升级映像文件的OTAU头信息。
     * @param context application context.
     * @param otaFile OTAU升级映像文件Uri
     * @return 映像版本和设备名称字符串数组。
     */
    public String[] OTAImageHeader(Context context, Uri otaFile) {
        // Returns {version, device name}; a missing file, a read error or a header that fails the
        // checks all give two empty strings.
        byte[] data;
        String[] result = {"", ""};

        // The whole file is read into memory before parsing; try-with-resources closes the stream
        // on every path.
        try (InputStream is = context.getContentResolver().openInputStream(otaFile)) {
            data = readBytesFromStream(is);
            String[] tempResult = OTAImageHeader(data);

            if (tempResult.length == 2) {
                result[0] = tempResult[0];
                result[1] = tempResult[1];
            }
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * 读取OTAU升级映像文件的OTAU头信息。
     * @param data OTAU映像文件数据
     * @return 映像版本和设备名称字符串数组。
     */
    static String[] OTAImageHeader(byte[] data) {
        // Static header check: returns {running version, device name} when the header passes, or
        // two empty strings on any failure.
        String[] curVersion ={"", ""};
        // A file shorter than its header (16 bytes, 32 for version 2) is refused like a bad header.
        if (data.length < 16 || (data[0] == 2 && data.length < 32)) return curVersion;

        // Byte 0 selects the layout: version 1 has a 16-byte header, version 2 has 32 bytes with a
        // four-character signature at offset 16; any other value is rejected below.
        byte headerVersion = data[0];
        byte[] otaHeader = new byte[16];

        Log.d(TAG, "OTAImageHeader, ota file length = " +data.length);
        Log.d(TAG, "Header version = " +headerVersion);
        // Only the first 16 bytes are used for fields, which is all the two versions share.
        System.arraycopy(data, 0, otaHeader,0,16);
        Log.d(TAG, "OTAU header = " + HexTool.byteArrayToHexString(otaHeader));

        //check type.
        if (headerVersion == 1 || headerVersion == 2) {
            // File type byte 12 must be 1, 2 or 3; 0 and anything from 4 up fail.
            if (otaHeader[12] == 0 || otaHeader[12] >= 4) {
                Log.d(TAG, "Error, OTAU file type = " + otaHeader[12]);
                return curVersion;
            }
            //check checksum
            int sum = 0;
            // Version 1 sums the image bytes plus every header byte except the checksum itself at
            // bytes 2 and 3; version 2 sums only the image bytes after the 32-byte header.
            if (headerVersion == 1) {
                //OTA Header Version 1: image data follows the 16-byte header
                byte[] imageData = new byte[data.length - 16];
                // Image data starts right after the 16-byte version 1 header.
                System.arraycopy(data, 16, imageData,0,data.length - 16);

                for (int i = 0; i < imageData.length; i++) {
                    //add only image data part
                    sum += ((int) imageData[i])& 0xFF;
                }

                //add header information
                for (int i = 0; i < otaHeader.length; i++) {
                    if (i == 2 || i == 3) { //skip checksum
                        continue;
                    }

                    sum += ((int) otaHeader[i]) & 0xFF;
                }
            }
            else {
                //OTA Header Version 2:  signature 4 bytes "MCHP" check
                byte[] hardCode = new byte[4];
                // Bytes 16 to 19 must spell the signature exactly, or the file is refused.
                System.arraycopy(data, 16, hardCode,0, 4);
                String code = new String(hardCode,StandardCharsets.UTF_8);
                if (!code.equals("MCHP")) {
                    return curVersion;
                }
                Log.d(TAG, "header, hard code = " +code);

                // Version 2 image data starts after its 32-byte header.
                byte[] imageData = new byte[data.length - 32];
                System.arraycopy(data, 32, imageData,0,data.length - 32);

                for (int i = 0; i < imageData.length; i++) {
                    //add only image data part
                    sum += ((int) imageData[i]) & 0xFF;
                }
            }

            // Two's complement of the low 16 bits, so sum plus checksum is 0 modulo 0x10000: a sum
            // of 0x12345 keeps 0x2345 and gives 0xFFFF - 0x2345 + 1 = 0xDCBB, and a sum of 0 gives
            // 0.
            int currSumValue = (0xFFFF - (sum & 0xFFFF) + 1) & 0xFFFF;
            // The stored checksum is little-endian, so byte 2 = 0xBB and byte 3 = 0xDC read back
            // as 0xDCBB.
            int targetSumValue = (((int) otaHeader[3]) & 0xFF) << 8 | (((int) otaHeader[2]) & 0xFF);


            Log.d(TAG, "calculated checksum = " + currSumValue);
            Log.d(TAG, "compared checksum = " + targetSumValue);

            // The file is accepted only on an exact match; a mismatch returns empty strings.
            if (targetSumValue == currSumValue) {
                // Fixed table from lower-case hex part IDs to display names, rebuilt on each call.
                Map<String, String> mPartNumberDB = new HashMap<String, String>();
                mPartNumberDB.put("0x9b000001", "RNBD451(0x9B000001)");
                mPartNumberDB.put("0x9b000002", "RNBD450(0x9B000002)");
                mPartNumberDB.put("0x9b000003", "WBZ451 BLE_UART(0x9B000003)");
                mPartNumberDB.put("0x9b000004", "WBZ451 BLE_Sensor(0x9B000004)");
                mPartNumberDB.put("0x9e000001", "RNBD351(0x9E000001)");
                mPartNumberDB.put("0x9e000002", "RNBD350(0x9E000002)");
                mPartNumberDB.put("0x9e000003", "WBZ351 BLE_UART(0x9E000003)");
                mPartNumberDB.put("0x9e000004", "WBZ351 BLE_Sensor(0x9E000004)");
                mPartNumberDB.put("0x9f000001", "RNBD65x(0x9F000001)");
                mPartNumberDB.put("0x9f000002", "WBZ653 BLE_UART(0x9F000002)");

                //check devicePartNumber.
                String deviceID = String.format("0x%02x%02x%02x%02x", (otaHeader[7] & 0xFF), (otaHeader[6] & 0xFF),
                        (otaHeader[5] & 0xFF), (otaHeader[4] & 0xFF));
                // The ID is header bytes 7 down to 4 in lower-case hex, so bytes 01 00 00 9b give
                // "0x9b000001", matching the table keys; an ID not in the table is shown as
                // "Unknown(...)"; this local name leaves the field of the same name unchanged.
                String deviceName = mPartNumberDB.get(deviceID);
                if (deviceName == null) {
                    deviceName = "Unknown(" + deviceID + ")";
                }

                // Running version printed highest byte first, from header bytes 11 down to 8.
                String runningVersion = String.format("%d.%d.%d.%d",
                        otaHeader[11] & 0xFF, otaHeader[10] & 0xFF, otaHeader[9] & 0xFF, otaHeader[8] & 0xFF);
                Log.d(TAG, runningVersion);

                Log.d(TAG, deviceName);
                curVersion[0] = runningVersion;
                curVersion[1] = deviceName;
            }
            else {
                Log.d(TAG, "compared checksum: " + "Fail");
            }
        }
        else {
            Log.d(TAG, "OTAU header version error." + otaHeader[0]);
        }

        return curVersion;
    }

    /**
     * Reads in 1024-byte chunks until read returns -1 and returns everything collected; an empty
     * stream gives an empty array.
     */
    private static byte[] readBytesFromStream(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];

        int len = 0;
        // read may return fewer bytes than asked, so only len bytes of each chunk are kept.
        while ((len = inputStream.read(buffer, 0, bufferSize)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }

        byteBuffer.flush();

        return byteBuffer.toByteArray();
    }

    /**
     * OTA设置升级映像文件
     * @param context application context.
     * @param otaFile OTAU升级映像文件Uri
     * @return 请求状态。true：成功，false：失败
     */
    public boolean OTA_SetData(Context context, Uri otaFile) {
        // Loads the image from a Uri and starts the update request; returns false on a read
        // failure or when SetOTAData rejects the data.
        byte[] data;

        try (InputStream is = context.getContentResolver().openInputStream(otaFile)) {
            data = readBytesFromStream(is);
            Log.d(TAG, "Read OTAU file. data size = " + data.length);
            boolean result = SetOTAData(data);

            if (result) {
                return true;
            }
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }


    /**
     * Loads image bytes and header fields, then sends the update request; returns false for data
     * shorter than 16 bytes or an encryption flag above 1.
     */
    boolean SetOTAData(byte[] data) {
        int counter = 16;    //header length
        byte[] otaHeader = new byte[16];

        // Too short to hold a header, so nothing is loaded and the previous image stays.
        if (data.length < 16) return false;
        System.arraycopy(data, 0, otaHeader,0,16);
        Log.d(TAG, "OTAU header = " + HexTool.byteArrayToHexString(otaHeader));

        Log.d(TAG, "Get OTA Image information");

        // Any previous image is dropped first, so a file rejected below leaves no image loaded.
        if (mOTADataArray.size() != 0) {
            mOTADataArray.clear();
        }

        //Header Version 2:
        if (otaHeader[0] != 1) {
            // Every header version other than 1 is taken as the 32-byte layout.
            counter = 32;
        }

        // Each image byte is boxed into the list one by one; OTAupdateImage unboxes them in the
        // same order.
        for (int i = counter; i < data.length; i++) {
            mOTADataArray.add(data[i]);
        }

        mEncryptedData = otaHeader[1];
        // Flag values above 1 are refused and the freshly copied image is cleared again.
        if (mEncryptedData > 1) {
            mOTADataArray.clear();
            return false;
        }

        Log.d(TAG, "Image Encryption = " + mEncryptedData);
        Log.d(TAG, "Image length = " + mOTADataArray.size());

        // Header bytes 4 to 7 are kept as the image ID.
        for (int i = 0; i < 4; i++) {
            mImageID[i] = otaHeader[4 + i];
        }

        // Header fields are copied unchanged so OTAUpdateRequest can send them as they appear in
        // the file.
        mImageChecksum[0] = otaHeader[2];
        mImageChecksum[1] = otaHeader[3];

        mFileType = otaHeader[12];
        mCRC16[0] = otaHeader[14];
        mCRC16[1] = otaHeader[15];

        for (int i = 0; i < 4; i++) {
            UpdateVersion[i] = otaHeader[8 + i];
        }

        Log.d(TAG, "SetOTAData, image version." + String.valueOf(UpdateVersion[0]) + String.valueOf(UpdateVersion[1]) +
                String.valueOf(UpdateVersion[2]) + String.valueOf(UpdateVersion[3]));

        // Payload length excludes the header: a 1032-byte version 2 file gives 1000.
        OTA_TotalLength = data.length - counter;
        Log.d(TAG, "OTA_TotalLength = " + String.valueOf(OTA_TotalLength));

        // Returns true even when the service is not bound, since OTAUpdateRequest then returns
        // without writing.
        OTAUpdateRequest();
        return true;
    }

    /**
     * Stops a running scan, which reports its results, then tells the client "ReScan"; does
     * nothing when no scan is running.
     */
    void bleReScan() {
        if (isScanning)
        {
            Log.d(TAG, "bleReScan");
            ScanStop();
            mCallback.ConnectionUpdate( "ReScan");
        }
    }

    /**
     * Starts a low-latency scan and sets the callback used by every later report, so it must run
     * before ScanStop or any device events.
     */
    @SuppressLint("MissingPermission")
    public void bleScan(OTAOperationCallback callback) {
        Log.d(TAG,"OTA bleScan");

        mCallback = callback;

        BluetoothManager mBluetoothManager = (BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter mBluetoothAdapter = mBluetoothManager.getAdapter();

        // With the adapter off nothing is scanned; the error is reported only if no error is
        // latched already.
        if (!mBluetoothAdapter.isEnabled()) {
            if (OTAError == false) {
                OTAError = true;
                mCallback.OperationError(OTA_BT_OFF, "Bluetooth is off");
            }
            return;
        }

        // Kept in a field because ScanStop needs the same scanner to stop this scan.
        mBLEScanner = mBluetoothAdapter.getBluetoothLeScanner();

        // From API 26 the scan also accepts non-legacy (extended) advertising; older versions use
        // the default legacy mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                    .setLegacy(false)
                    .build();
        } else {
            settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();
        }

        // A filter with a null name matches any device, so selection happens in onScanResult.
        ScanFilter scanFilter = new ScanFilter.Builder()
                .setDeviceName(null)
                .build();

        filters = new ArrayList<>();
        filters.add(scanFilter);

        // Each result is tested two ways: raw record hex containing "dafe" goes to AddOTADevice,
        // and a match on the listed 128-bit service UUID goes to AddHumOTADevice.
        mLeScanCallback = new ScanCallback() {
            @SuppressLint("MissingPermission")
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                // Initialize device representation
                if (Util.BytesToHex(result.getScanRecord().getBytes()).contains("dafe")) {
                    // AddOTADevice adds the device only if its service data passes a stricter
                    // check.
                    AddOTADevice(result.getDevice(), result.getScanRecord(), result.getRssi());
                }
                // Results without service UUIDs end here, after the first check has already run.
                List<ParcelUuid> uuids = result.getScanRecord().getServiceUuids();
                if (uuids==null || uuids.size() == 0) return;
                boolean hasSpuHum = result.getScanRecord().getServiceUuids().toString().contains("4d434850-253d-46b3-9923-e61b8e8215d7");

                if (hasSpuHum) {
                    AddHumOTADevice(result.getDevice(), result.getScanRecord(), result.getRssi());
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                Log.d(TAG, "onScanFailed: " +errorCode);
            }

            @Override
            public void onBatchScanResults(List<ScanResult> scanResults) {
            }
        };

        // The list starts empty on every scan, so each address is reported fresh once per scan.
        if (mOTADevices.size() != 0) {
            mOTADevices.clear();
        }

        // Scanning continues until ScanStop; this method never stops it itself.
        mBLEScanner.startScan(filters, settings, mLeScanCallback);

        // isScanning lets connect, rescan and reconnect logic know a scan is active; clearing the
        // bond state stops a previous device's pairing from counting for the next one.
        isScanning = true;
        mBondState = BluetoothDevice.BOND_NONE;
    }

    /**
     * Needs an earlier bleScan for the scanner, scan callback and client callback; the collected
     * list is reported only if it is not empty.
     */
    @SuppressLint("MissingPermission")
    public void ScanStop() {
        Log.d(TAG, "ScanStop");
        mCallback.ConnectionUpdate("ScanStop");
        mBLEScanner.stopScan(mLeScanCallback);
        isScanning = false;

        if (mOTADevices.size() != 0) {
            Log.d(TAG, "Discovered OTA device = " + mOTADevices.size());
            mCallback.OTAScanResult(mOTADevices);
        }
    }

    /**
     * 添加发现的OTA升级设备到设备列表中。
     * @param device BLE device
     * @param scanRecord obj
     * @param rssi The scanned rssi
     */
    @SuppressLint("MissingPermission")
    void AddOTADeviceWithoutFilter(BluetoothDevice device, ScanRecord scanRecord, int rssi) {
        Log.d(TAG, "AddOTADeviceWithoutFilter");
        OTADevice devInfo;

        // Adds a device with OTA mode 1 and notifies the client only the first time its address is
        // seen; a known address is just logged.
        if (mOTADevices.isEmpty()) {
            devInfo = new OTADevice(device.getName(), device.getAddress(), 1, rssi);
            mOTADevices.put(device.getAddress(), devInfo);

            Log.d(TAG,"Dev BT Addr = "+ device.getAddress());
            Log.d(TAG,"OTA devices list: init");
            mCallback.OTAScanResult(mOTADevices);
        }
        else {
            devInfo = mOTADevices.get(device.getAddress());
            if (devInfo == null) {
                devInfo = new OTADevice(device.getName(), device.getAddress(), 1, rssi);
                mOTADevices.put(device.getAddress(), devInfo);
                Log.d(TAG,"Dev BT Addr = "+ device.getAddress());
                Log.d(TAG,"Add to OTA devices list. "+ String.valueOf(mOTADevices.size()));
                mCallback.OTAScanResult(mOTADevices);
            }
            else {
                Log.d(TAG,"OTA devices list : device is exist");
            }
        }
    }

    /**
     * 添加发现的OTA升级设备到设备列表中。
     * @param device BLE device
     * @param scanRecord obj
     * @param rssi The scanned rssi
     */
    @SuppressLint("MissingPermission")
    void AddHumOTADevice(BluetoothDevice device, ScanRecord scanRecord, int rssi) {
        // Adds a device with OTA mode -1 on its first sighting only; a repeated address is
        // silently skipped.
        OTADevice devInfo;

        if (mOTADevices.isEmpty()) {
            devInfo = new OTADevice(device.getName(), device.getAddress(), -1, rssi);
            mOTADevices.put(device.getAddress(), devInfo);
            mCallback.OTAScanResult(mOTADevices);
        }
        else {
            devInfo = mOTADevices.get(device.getAddress());
            if (devInfo == null) {
                devInfo = new OTADevice(device.getName(), device.getAddress(), -1, rssi);
                mOTADevices.put(device.getAddress(), devInfo);
                mCallback.OTAScanResult(mOTADevices);
            }
        }
    }

    /**
     * 添加发现的设备到列表中。
     * @param device BLE device
     * @param scanRecord obj
     * @param rssi The scanned rssi
     */
    @SuppressLint("MissingPermission")
    void AddOTADevice(BluetoothDevice device, ScanRecord scanRecord , int rssi) {
        // Looks for a service data entry whose UUID text starts with "0000feda", holds at least
        // two bytes and begins with 0xFF (-1 as a Java byte); its second byte becomes the mode, so
        // FF 02 gives mode 2, and a later matching entry overwrites an earlier one.
        Map<ParcelUuid, byte[]> service_data_list = new HashMap<>();
        byte OTA_Mode = -1;
        boolean find_Flag = false;;

        for (Map.Entry <ParcelUuid,byte[]> entry : scanRecord.getServiceData().entrySet()) {
            ParcelUuid key = entry.getKey();
            byte[] value = entry.getValue();
            StringBuilder str_byte_data = new StringBuilder();

            for (byte b: value) {
                str_byte_data.append(String.format("%02x", b));
            }

            if (key.toString().startsWith("0000feda") && value.length > 1 && value[0] == -1) {
                OTA_Mode = value[1];
                find_Flag = true;
            }
        }

        // Without such an entry the device is not listed.
        if (find_Flag == false) return;

        final OTADevice mZIGBEEDevice;

        // Only the first sighting of an address is stored, so later results for it do not update
        // its mode or RSSI.
        if (mOTADevices.isEmpty()) {
            mZIGBEEDevice = new OTADevice(device.getName(), device.getAddress(), OTA_Mode,  rssi);
            mOTADevices.put(device.getAddress(), mZIGBEEDevice);
            mCallback.OTAScanResult(mOTADevices);
        }
        else {
            mZIGBEEDevice = mOTADevices.get(device.getAddress());

            if (mZIGBEEDevice == null) {
                OTADevice mZIGBEEDevice2 = new OTADevice(device.getName(), device.getAddress(), OTA_Mode,  rssi);
                mOTADevices.put(device.getAddress(), mZIGBEEDevice2);
                mCallback.OTAScanResult(mOTADevices);
            }
        }
    }

    /**
     * 断开已连接的设备
     */
    @SuppressLint("MissingPermission")
    public void DisconnectPeripheral() {
        // Setting "Disconnected" before the GATT disconnect makes the later disconnect event take
        // the plain branch, giving the client "Disconnected" instead of an abnormal-disconnect
        // error.
        if (mOtaService == null) {
            return;
        }

        Log.d(TAG, "Disconnect device");
        mCurrentState = "Disconnected";
        mOtaService.GattDisconnect();
        deviceName = "Unknown";

        // Code 8 is only logged here; it does not change the disconnect steps.
        if (ConnectionErrorCode == 8) {
            Log.d(TAG, "Connection error = 8");
        }
        if(mServiceConnection != null) {
            Log.d(TAG,"Unbind OTAService0");
            ctx.unbindService(mServiceConnection);
            mServiceConnection = null;
        }
    }

    /**
     * 获取所连设备的名称
     * @return String 设备名称
     */
    public String GetDeviceName() {
        // Returns the name given to ConnectPeripheral, or "Unknown" after a disconnect.
        return deviceName;
    }

    /**
     * Connect to the peripheral by MAC Address.
     * @param btAddress MAC Address.
     */
    void ConnectPeripheral(String btAddress) {
        // Binds with the existing mServiceConnection, so the public overload must have created it;
        // the address stored here is used once the service connects.
        Log.d(TAG, "Connect device");

        Intent dsIntent = new Intent(ctx, OtaService.class);
        ctx.bindService(dsIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        Log.d(TAG,"bindService");
        mBTAddress = btAddress;
    }

    /**
     * 连接设备
     * @param devName 设备名称
     * @param macAddr MAC地址
     * @param callback 回调函数对象
     */
    public void ConnectPeripheral(String devName,String macAddr, OTAOperationCallback callback) {
        // Stores the callback and name, binds OtaService and records the address; the GATT
        // connection itself starts in onServiceConnected.
        Log.d(TAG,"Connect device");
        mCallback = callback;
        deviceName = devName;
        Intent dsIntent = new Intent(ctx, OtaService.class);
        //Binding OtaService.
        if(mServiceConnection == null) {
            // Created only once until an unbind clears it, so rebinding reuses the same connection
            // object.
            mServiceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName componentName, IBinder service) {
                    isServiceBound = true;
                    mOtaService = ((OtaService.LocalBinder) service).getService();
                    Log.d(TAG,"OtaService connected");

                    // With no address stored, the service is bound but no connection is attempted.
                    if (!mBTAddress.equals("")) {
                        //stop scan
                        if (isScanning)
                        {
                            // An active scan is stopped before connecting, which also reports its
                            // device list.
                            ScanStop();
                        }

                        // Clearing the latch here lets errors from this new connection attempt
                        // reach the client.
                        OTAError = false;

                        if (!mOtaService.GattConnect(mBTAddress, ctx, mOTACallback)) {
                            Log.d(TAG, "Failed to connect.");
                        }
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName componentName) {
                    Log.d(TAG,"OtaService disconnected");
                    // Later calls that check mOtaService return early until the service is bound
                    // again.
                    mOtaService = null;
                    isServiceBound = false;
                }
            };
        }

        ctx.bindService(dsIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        Log.d(TAG,"bindService");
        mBTAddress = macAddr;
    }

    /**
     * 开始OTA
     */
    public void OTAStart() {
        // Does nothing unless an image is loaded by SetOTAData.
        if (mOTADataArray.size() == 0) return;

        // The transfer is refused unless the device is bonded; the start reply then triggers the
        // first batch in ProcessOTAEvent.
        if (mBondState == BluetoothDevice.BOND_BONDED) {
            Log.d(TAG,"OTA start, device is paired");
            OTATerminate = false;
            OTAStartRequest();
        }
        else {
            Log.d(TAG,"OTA start, device is not paired");

            if (OTAError == false) {
                OTAError = true;
                mCallback.OperationError(OTA_DEVICE_NOT_PAIRED, "Device is not paired");
            }
        }
    }

    /**
     * 停止OTA
     */
    public void OTAStop() {
        // Only acts once a transfer has sent bytes and an image length is known; no command is
        // sent to the device.
        if (mProccessedBytes == 0 || OTA_TotalLength == 0) return;

        Log.d(TAG,"OTAStop");
        // Latching the error makes the next OTAUpdateImageFragment or OTAupdateImage call report
        // termination and stop writing.
        OTATerminate = true;
        OTAError = true;
    }

    /**
     * 取消OTA
     */
    public void OTACancel() {
        // Drops the loaded image and sends the completion command at once; with the list empty,
        // later acknowledgements are ignored and the completion reply skips validation.
        Log.d(TAG,"OTAImageCancel");
        OTATerminate = true;
        mOTADataArray.clear();
        OTAEndRequest();
    }
    //</editor-fold>

    //<editor-fold desc="OTA internal methods.">
    private void otaDebug()
    {
        // Logs the fields that decide the reconnect and error paths.
        Log.d(TAG, "Debugging...");
        Log.d(TAG, "isScanning = " + isScanning);
        Log.d(TAG, "error = " + OTAError);
        Log.d(TAG, "OTA command id = " + OTACommandID);
        Log.d(TAG, "OTA deviceList = " + mOTADevices.size());
    }

    //<editor-fold desc="Private Methods.">
    private ByteBuffer prepareOutputBuffer(int length) {
        // Allocates a zero-filled little-endian buffer for raw image data.
        ByteBuffer buffer = ByteBuffer.allocate(length);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        return buffer;
    }
    /**
     * Same buffer with the opcode already written at position 0, so callers append only
     * parameters.
     */
    private ByteBuffer prepareOutputBuffer(byte header, int length) {
        ByteBuffer buffer = ByteBuffer.allocate(length);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        buffer.put(header);
        return buffer;
    }
    //</editor-fold>

    private void OTAUpdateRequest() {
        // Builds opcode, 4-byte length, image ID, version and encryption flag as 14 bytes;
        // extended mode 1 adds checksum, file type and CRC for 19; nothing is sent unless the
        // image type is 1 and the extended feature is 0 or 1.
        if (mOtaService == null) return;
        Log.d(TAG, "OTAUpdateRequest");

        // 23 bytes leaves room for both layouts; only the first 14 or 19 bytes are copied out and
        // written.
        ByteBuffer buffer = prepareOutputBuffer(Constants.OTA_OPCODE_UPDATE_REQUEST, 23);

        byte payload[];

        // Length goes lowest byte first: 70000 = 0x00011170 is written as 70 11 01 00.
        buffer.put((byte) (OTA_TotalLength & 0xFF));
        buffer.put((byte) ((OTA_TotalLength >> 8) & 0xFF));
        buffer.put((byte) ((OTA_TotalLength >> 16) & 0xFF));
        buffer.put((byte) ((OTA_TotalLength >> 24) & 0xFF));
        buffer.put(mImageID[0]);
        buffer.put(mImageID[1]);
        buffer.put(mImageID[2]);
        buffer.put(mImageID[3]);
        buffer.put(UpdateVersion[0]);
        buffer.put(UpdateVersion[1]);
        buffer.put(UpdateVersion[2]);
        buffer.put(UpdateVersion[3]);
        buffer.put(mEncryptedData);

        if (mImageType == 1 && mExtendedFeature == 0) {
            payload = new byte[14];
            System.arraycopy(buffer.array(), 0, payload,0, 14);

            Log.d(TAG, "data = " + HexTool.byteArrayToHexString(payload));
            mOtaService.OTAWriteData(true, payload);
        }
        else if(mImageType == 1 && mExtendedFeature == 1){
            // The extended layout appends the header checksum, file type and CRC bytes exactly as
            // read from the file.
            buffer.put(mImageChecksum[0]);
            buffer.put(mImageChecksum[1]);
            buffer.put(mFileType);
            buffer.put(mCRC16[0]);
            buffer.put(mCRC16[1]);
            payload = new byte[19];
            System.arraycopy(buffer.array(), 0, payload,0, 19);

            Log.d(TAG, "data = " + HexTool.byteArrayToHexString(payload));
            mOtaService.OTAWriteData(true, payload);
        }
    }//OTAUpdateRequest()

    /**
     * Start command: opcode followed by a single option byte of 1.
     */
    private void OTAStartRequest() {
        if (mOtaService == null) return;
        Log.d(TAG, "OTAStartRequest");

        ByteBuffer buffer = prepareOutputBuffer(Constants.OTA_OPCODE_UPDATE_START, 2);
        byte option = 1;
        buffer.put(option);

        mOtaService.OTAWriteData(true, buffer.array());
    }//OTAStartRequest()

    /**
     * Completion command carries only the opcode.
     */
    private void OTAEndRequest() {
        if (mOtaService == null) return;
        Log.d(TAG, "OTAEndRequest");
        ByteBuffer buffer = prepareOutputBuffer(Constants.OTA_OPCODE_UPDATE_COMPLETE, 1);
        mOtaService.OTAWriteData(true, buffer.array());
    }//OTAEndRequest()

    /**
     * Writes one batch of up to UPDATE_IMAGE_MAX_SIZE bytes as MTU-sized writes with a shorter
     * last write; with batch 512, MTU 244 and 1000 bytes, the first call sends 244, 244 and 24
     * (512), and after the acknowledgement the second sends 244 and 244, reaching 1000.
     */
    private void OTAUpdateImageFragment() {
        if (mOtaService == null)  return;

        // Each call starts a new batch, so the per-batch count restarts at zero.
        mUpdateRequestImageSize = 0;

        Log.d(TAG, "Process bytes = " + mProccessedBytes);

        while (mUpdateRequestImageSize < UPDATE_IMAGE_MAX_SIZE) {
            // A latched error, including one set by OTAStop, reports termination and ends the
            // batch before any more bytes are written.
            if (OTAError) {
                mCallback.OperationError(OTA_COMMAND_OPERATION_FAILED, "OTA update was terminated!");
                break;
            }

            if (OTA_TotalLength <= mProccessedBytes)
                continue;

            // A full MTU write is used while more than one MTU still fits in the batch and in the
            // rest of the image.
            if ((UPDATE_IMAGE_MAX_SIZE - mUpdateRequestImageSize) > mOtaService.MAX_MTU_DATA_SIZE  &&
                    (mProccessedBytes + mOtaService.MAX_MTU_DATA_SIZE) <= OTA_TotalLength) {
                OTAupdateImage(mOtaService.MAX_MTU_DATA_SIZE);

                if (mProccessedBytes == OTA_TotalLength) {
                    break;
                }
            }
            else {
                // The whole image fits in one batch, so the remainder is the total minus what this
                // batch sent: 300 bytes with MTU 244 sends 244 then 56.
                if (OTA_TotalLength <= UPDATE_IMAGE_MAX_SIZE) {
                    OTAupdateImage(OTA_TotalLength - mUpdateRequestImageSize);
                    break;
                }
                else if ((mFragement + UPDATE_IMAGE_MAX_SIZE) <= OTA_TotalLength) {
                    // A full batch still fits in the image, so the batch is topped up to exactly
                    // UPDATE_IMAGE_MAX_SIZE, which keeps the multiple-of-batch check in
                    // ProcessDataResponse true.
                    OTAupdateImage(UPDATE_IMAGE_MAX_SIZE - mUpdateRequestImageSize);

                    if (mProccessedBytes == OTA_TotalLength) {
                        break;
                    }
                }
                else {
                    // Last, short batch: everything left is written at once.
                    OTAupdateImage(OTA_TotalLength - mProccessedBytes);
                    break;
                }
            }
        }  //end while

        // Adds this batch to the running total that the full-batch test above compares against the
        // image length.
        mFragement += mUpdateRequestImageSize;
    }//OTAUpdateImageFragment()

    /**
     * Marks the reset as sent even when no command goes out, so the handlers still treat the
     * following disconnect as expected.
     */
    private void OTAReset() {
        if (mOtaService == null) return;

        Log.d(TAG, "OTAReset");
        OTACommandID = Constants.OTA_OPCODE_RESET_REQUEST;

        // File type 2 gets no reset command.
        if (mFileType != 2) {
            ByteBuffer buffer = prepareOutputBuffer(Constants.OTA_OPCODE_RESET_REQUEST, 1);
            mOtaService.OTAWriteData(true, buffer.array());
        }
    }//OTAReset()

    /**
     * Copies fragmentSize bytes starting at mProccessedBytes from the image list, writes them as
     * data, advances both counters and reports whole-number progress when the percentage changes.
     */
    private void OTAupdateImage(int fragmentSize)
    {
        if (mOtaService == null) return;

        // A latched error stops the write and is reported again here.
        if (OTAError) {
            mCallback.OperationError(OTA_REQUEST_INVALID_PARAMETER, "Update failed");
            return;
        }

        ByteBuffer buffer = prepareOutputBuffer(fragmentSize);

        // The range ends just before mProccessedBytes + fragmentSize, so exactly fragmentSize
        // bytes are copied.
        int loopMax = mProccessedBytes + fragmentSize;

        for (int i=mProccessedBytes; i<loopMax; i++) {
            buffer.put((Byte)mOTADataArray.get(i));
        }

        // Counters move before the write so the batch loop sees the new totals right after this
        // call returns.
        mProccessedBytes += fragmentSize;
        mUpdateRequestImageSize += fragmentSize;

        // Data writes pass false; the command writes in this class pass true.
        mOtaService.OTAWriteData(false, buffer.array());

        if (mProccessedBytes > 0) {
            // Integer percent: 756 of 1000 bytes gives 75, and the client is told only when this
            // number changes.
            int temp = (int) (mProccessedBytes * 100) / OTA_TotalLength;
            if (temp != mProgressValue) {
                mTimeStamp = Calendar.getInstance();
                // Elapsed time is measured from mTimeStart, set by the start reply.
                double totalSec = (mTimeStamp.getTimeInMillis()-mTimeStart.getTimeInMillis())/1000.0;
                String sec = String.format("time: %.2f s",totalSec);
                String progress =String.valueOf(mProccessedBytes) + "/" + String.valueOf(OTA_TotalLength) +" Bytes, " + sec;
                mCallback.UpdateProgress("OTAUpdate", temp,progress);
                mProgressValue = temp;
            }
        }
    }//OTAupdateImage()
    //</editor-fold>

    //<editor-fold desc="BT state receiver.">
    private final BroadcastReceiver BluetoothReceiver = new BroadcastReceiver() {
        // Handles adapter on/off and bond-state broadcasts registered by initialize.
        @SuppressLint("MissingPermission")
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                Log.d(TAG,"BT state changed!");
                // -1 matches none of the cases below, so a broadcast without the state extra is
                // ignored.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);

                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        Log.d(TAG, "BT state: Off." + mCurrentState);

                        // Unregistering itself means no more broadcasts are handled until
                        // initialize runs again.
                        ctx.unregisterReceiver(BluetoothReceiver);

                        // A live connection is closed first, then any scan stopped, and finally
                        // one Bluetooth-off error is reported if none is latched.
                        if (mCurrentState.equals("Connected")) {
                            DisconnectPeripheral();
                        }

                        if (isScanning) {
                            ScanStop();
                        }

                        if (OTAError == false) {
                            OTAError = true;
                            mCallback.OperationError(OTA_BT_OFF, "Bluetooth is off");
                        }
                        break;
                    case BluetoothAdapter.STATE_ON:
                        Log.d(TAG, "BT state: On");
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        Log.d(TAG, "BT state: Turning Off");
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        Log.d(TAG, "BT state: Turning On");
                        break;
                }
            }
            else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                BluetoothDevice bondDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Bond changes for any device other than the target address are ignored.
                if (bondDevice == null || !bondDevice.getAddress().equals(mBTAddress)) return;
                final int bondstate = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                Log.d(TAG, "Bond state changed, " +bondstate);

                // BONDING and BONDED are stored as given so a later BOND_NONE can be recognised as
                // a failed or lost pairing.
                if(bondstate == BluetoothDevice.BOND_BONDING) {
                    mBondState = bondstate;
                }
                else if(bondstate == BluetoothDevice.BOND_BONDED) {
                    mBondState = bondstate;
                }
                else if(bondstate == BluetoothDevice.BOND_NONE) {
                    // BOND_NONE counts as a pairing failure only when the previous state was
                    // bonding or bonded; none-to-none changes nothing.
                    if(mBondState == BluetoothDevice.BOND_BONDING ||
                            mBondState == BluetoothDevice.BOND_BONDED) {
                        Log.d(TAG, "Pairing fail!");
                        Log.d(TAG,"Previous bond state = "+ mBondState);
                        Log.d(TAG,"New bond state = "+ bondstate);

                        // The failure is reported only while some connection state other than
                        // "Disconnected" holds and no error is latched.
                        if(mCurrentState.equals("Disconnected") == false && OTAError == false) {
                            OTAError = true;
                            mCallback.OperationError(OTA_DEVICE_NOT_PAIRED, "Pairing fail!");
                        }
                        // Stored after the report so the next BOND_NONE broadcast is not reported
                        // twice.
                        mBondState = bondstate;
                    }
                }
            }
        }//onReceive()
    };
    //</editor-fold>
}//class OTAManager
