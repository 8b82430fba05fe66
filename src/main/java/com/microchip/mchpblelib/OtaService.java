/*
 * Runs a Bluetooth LE GATT client that connects to one device, negotiates a larger MTU, finds the
 * OTA service and its control, data and feature characteristics, and reports events to an
 * OTALibCallback. Setup runs as a chain of GATT callbacks: connect, then the MTU request, then
 * service discovery, then notification descriptor writes, then a read of the feature
 * characteristic once both notifications are enabled. Writes share two FIFO queues so only one
 * GATT operation is issued at a time, and descriptor writes run before any queued characteristic
 * write. Every event reaches the caller through the static ota_GattCallback dispatcher, keyed by
 * the int state constants below.
 */
package com.microchip.mchpblelib;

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
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;
import com.microchip.util.HexTool;

public class OtaService extends Service {
    //The device driver can get the state of the OTA Service.
    interface OTALibCallback {
        /**
         * Receives STATE_CONNECTED, STATE_DISCONNECTED and OTA_SERVICE_DISCOVERED from
         * ota_GattCallback.
         */
        void OTAStateChange(final int iState);
        /**
         * Receives the raw value of each control characteristic notification or indication.
         */
        void ProcessOTAEvent(final byte[] byteValue);
        /**
         * Receives the raw value of each data characteristic notification or indication.
         */
        void ProcessDataResponse(final byte[] byteValue);
        /**
         * Receives the value read from the feature characteristic after both notifications are
         * enabled.
         */
        void OTAFeatureResponse(final byte[] byteValue);
        /**
         * Receives connection, discovery and write failures; ErrorCode is the status rebuilt from
         * the 4-byte payload, or 0 when no payload was sent.
         */
        void OTAServiceError(final  String ErrorMsg, final int ErrorCode);
    }

    static final String TAG ="OtaService";


    private BluetoothManager mBluetoothManager;
    private OTALibCallback mCallback;
    private Context mContext;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;

    /**
     * Set during service discovery and cleared on a successful disconnect; OTAWriteData drops
     * writes while it is null.
     */
    private BluetoothGattCharacteristic isscOTACtrlPtChar = null;
    private BluetoothGattCharacteristic isscOTAPacketChar = null;
    private int mOTAState = 0;
    /**
     * Usable payload per write; onMtuChanged replaces it with the negotiated MTU minus 3, so an
     * MTU of 247 gives 244.
     */
    public int MAX_MTU_DATA_SIZE = 20; // ATT_MTU_SIZE - 3 byte.

    public static final int GATT_CALLBACK_ERROR = 5;

    /**
     * Passed to ota_GattCallback after an MTU change, but no branch there matches it, so the
     * caller is never told.
     */
    public static final int OTA_MTU_UPDATE = 8;
    public static final int OTA_CONTROL_RESPONSE = 9; //8+1
    public static final int OTA_DATA_RESPONSE = 10; //8+2
    public static final int OTA_FEATURE_RESPONSE = 13; //8+5

    public static final int STATE_DISCONNECTED = 1;
    /**
     * Stored in mOTAState by GattConnect but never sent to the callback.
     */
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;
    public static final int STATE_CONNECTION_ERROR = 4;
    public static final int OTA_SERVICE_DISCOVERED = 6;
    public static final int OTA_SERVICE_DISCOVERED_FAILED = 7;
    /**
     * Handled by ota_GattCallback but not raised anywhere in this class.
     */
    public static final int STATE_BT_OFF = 11;
    public static final int STATE_DISCONNECT_RECONNECT = 12; //8+4

    /**
     * Head entry is the write in flight; it is only removed in onDescriptorWrite, which then
     * starts the next one.
     */
    private Queue<BluetoothGattDescriptor> descriptorWriteQueue = new LinkedList<>();
    /**
     * Head entry stays queued until onCharacteristicWrite reports success, so a failed write
     * leaves it at the front.
     */
    private Queue<TempQueueObject> characteristicWriteQueue = new LinkedList<>();
    /**
     * Once true, OTA_SERVICE_DISCOVERED is not sent again; nothing in this class resets it.
     */
    private boolean OTASupported = false;
    /**
     * Both enable flags are set in onDescriptorWrite and, together, trigger the feature
     * characteristic read.
     */
    private boolean mOTADataCharEnabled = false;
    private boolean  mOTAControlCharEnabled = false;
    private BluetoothGattCharacteristic OTAFeatureChar = null;


    /**
     * Holds the object built by getInstance, which is separate from the instance the system
     * creates when the service is bound.
     */
    private static OtaService mInstance;
    private final IBinder mBinder = new LocalBinder();


    public OtaService(){

    }
    public OtaService(Context mContext){
        this.mContext = mContext;
    }

    /**
     * Enables or disables updates locally and then queues a write of the characteristic's "2902"
     * descriptor; if that descriptor is absent, only the local setting changes and no descriptor
     * write is queued.
     */
    private void setNotification(BluetoothGattCharacteristic characteristic, Boolean b){
        Log.d(TAG, "setNotification  b: " + b);

        mBluetoothGatt.setCharacteristicNotification(characteristic, b);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(BTUUID.uuidFromString("2902"));
        if (descriptor != null) {
            if (b){
                // Use indication when the characteristic supports it, otherwise notification
                if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0){
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                }
                else{
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                }
            }
            else
                descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);

            writeGattDescriptor(descriptor);
        }
    }

    /**
     * Android GATT allows one outstanding operation, so only the first queued descriptor is
     * written here; onDescriptorWrite pops it and writes the next.
     */
    private void writeGattDescriptor(BluetoothGattDescriptor d){
        //put the descriptor into the write queue
        descriptorWriteQueue.add(d);
        //if there is only 1 item in the queue, then write it.  If more than 1, we handle asynchronously in the callback
        if(descriptorWriteQueue.size() == 1){
            mBluetoothGatt.writeDescriptor(d);
        }
    }
    //Check to see if remaining execute the event in characteristic queue
    void checkCharacteristicQueue() {
        // Peeks without removing, so calling this while the head is still pending issues that same
        // entry again.
        if (characteristicWriteQueue.size() > 0)
            characteristicWriteQueue.peek().write();
    }

    /**
     * Disconnects and closes the connection; mBluetoothGatt keeps its reference afterwards.
     */
    void ReleaseGatt(){
        if (mBluetoothGatt != null) {
            Log.d(TAG, "ReleaseGatt");
            mBluetoothGatt.disconnect();
            mBluetoothGatt.close();
        }

    }
    void testMethod(){
        Log.d(TAG, "It's my testMethod");
    }

    /**
     * Checks whether discovery found the OTA service; with no connection object it returns true.
     */
    boolean OTASupported(){
        if (mBluetoothGatt != null) {
            Log.d(TAG, "OTASupported");
            return (mBluetoothGatt.getService(Constants.MCHP_OTA_SERVICE)!=null);
        }
        return true;
    }

    /**
     * Falls back to the service's own context when no context was supplied, as happens for the
     * system-created instance; fails when Bluetooth is off.
     */
    boolean initialize(){
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) (mContext != null ? mContext : this).getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Log.d(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            Log.d(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }
        if (!mBluetoothAdapter.isEnabled() ) {
            Log.d(TAG, "Bluetooth is not enabled");
            return false;
        }

        return true;
    }

    /**
     * Requires a prior successful initialize, since mBluetoothAdapter is otherwise null.
     */
    int GetBondedState(String address){
        BluetoothDevice mBluetoothDevice = mBluetoothAdapter.getRemoteDevice(address);
        int bondStatus = mBluetoothDevice.getBondState();
        //BOND_NONE= 10,BOND_BONDING= 11,BOND_BONDED= 12;
        Log.d(TAG, "Bond state = " + bondStatus);
        return bondStatus;
    }

    /**
     * Does the same as ReleaseGatt.
     */
    void GattDisconnect(){
        if (mBluetoothGatt != null) {
            Log.d(TAG, "GattDisconnect.");
            mBluetoothGatt.disconnect();
            mBluetoothGatt.close();
        }
    }

    /**
     * If the device is already connected and a connection object exists, it just calls connect on
     * it; otherwise any old connection is closed, the descriptor queue is cleared and a new LE
     * connection is opened without auto-connect.
     */
    boolean GattConnect(String address, Context context, OTALibCallback callback) {
        if (!initialize()) return false;
        mContext = context;
        mCallback = callback;
        if (mBluetoothAdapter == null || address == null) {
            return false;
        }

        Log.d(TAG, "connectGatt, address = " + address);
        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        int connectionState = mBluetoothManager.getConnectionState(device,BluetoothGatt.GATT);
        if(connectionState == BluetoothGatt.STATE_CONNECTED) {
            Log.d(TAG, "Its Already Connected");
            if(mBluetoothGatt!=null) {
                mBluetoothGatt.connect();
                return true;
            }
        }
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
        }
        descriptorWriteQueue.clear();

        mBluetoothGatt = device.connectGatt(mContext, false, mGattCallback,BluetoothDevice.TRANSPORT_LE);
        mOTAState = STATE_CONNECTING;
        return true;
    }

    //Write the OTA Ctrl char, the data char with this function
    void OTAWriteData(boolean b, byte[] byteCmd) {
        BluetoothGattCharacteristic localCharacteristic;
        if (b) {
            if (isscOTACtrlPtChar == null)
                return;
            localCharacteristic = isscOTACtrlPtChar;
            writeGattCharacteristic(localCharacteristic, byteCmd);
        } else {
            if (isscOTAPacketChar == null)
                return;
            localCharacteristic = isscOTAPacketChar;
            writeGattCharacteristic(localCharacteristic, byteCmd);
        }
    }

    private void writeGattCharacteristic(BluetoothGattCharacteristic c, byte[] value){

        characteristicWriteQueue.add(new TempQueueObject(c, value));
        // Writes at once only when nothing else is pending; otherwise the write waits for
        // onCharacteristicWrite, or for the descriptor queue to drain in onDescriptorWrite.
        if(characteristicWriteQueue.size() == 1 && descriptorWriteQueue.size() ==0)
            characteristicWriteQueue.peek().write();

    }

    //The callback handle the OTA service event related to update the GUI
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.d(TAG, "onConnectionStateChange,GATT_Success");
                if (newState == BluetoothProfile.STATE_CONNECTED) {

                    mOTAState = STATE_CONNECTED;
                    Log.d(TAG, "Connected to GATT server.");
                    if(gatt != mBluetoothGatt) {
                        Log.d(TAG, "Store the reference to the BluetoothGatt object");
                        mBluetoothGatt = gatt;
                    }
                    // Requests an MTU of 247; service discovery starts in onMtuChanged, so this
                    // request must come first.
                    Log.d(TAG, "Attempting Exchange MTU:" + mBluetoothGatt.requestMtu(247));
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    mOTAState = STATE_DISCONNECTED;
                    Log.d(TAG, "Disconnected from GATT server.");
                    isscOTAPacketChar = null;
                    isscOTACtrlPtChar = null;
                }
                // Also runs for other successful states, sending the unchanged mOTAState again.
                ota_GattCallback(mCallback, mOTAState, null);

            }else {
                Log.d(TAG, "onConnectionStateChange.");
                Log.d(TAG, "status = "+status);
                if (newState == BluetoothProfile.STATE_DISCONNECTED){
                    byte[] byteData = null;
                    Log.d(TAG, "newStatus = "+newState);
                    // These three statuses are reported as errors with the status packed as 4
                    // big-endian bytes, e.g. 133 becomes 00 00 00 85, and no reconnect is tried.
                    if (status == 133||status == 62  || status == 8) {
                        Log.d(TAG, "GATT error: 133,62,8");
                        mOTAState = STATE_CONNECTION_ERROR;
                        ByteBuffer bb = ByteBuffer.allocate(4);
                        bb.putInt(status);
                        byteData = bb.array();
                        ota_GattCallback(mCallback, mOTAState, byteData);
                    }
                    else{
                        // Any other failed disconnect sends newState as payload, so errValue
                        // becomes 0, and then tries to reconnect on the existing connection
                        // object.
                        mOTAState = STATE_DISCONNECT_RECONNECT;
                        ByteBuffer bb = ByteBuffer.allocate(4);
                        bb.putInt(newState);
                        byteData = bb.array();
                        ota_GattCallback(mCallback, mOTAState, byteData);
                        descriptorWriteQueue.clear();
                        mBluetoothGatt.connect();
                    }
                }

                else {
                    byte[] byteData = null;
                    mOTAState = STATE_CONNECTION_ERROR;
                    ByteBuffer bb = ByteBuffer.allocate(4);
                    bb.putInt(status);
                    byteData = bb.array();
                    ota_GattCallback(mCallback, mOTAState  ,byteData);
                }
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {

            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Subtracts the 3-byte ATT header so MAX_MTU_DATA_SIZE holds payload bytes only.
                mtu -= 3;
                Log.d(TAG, "onMtuChanged, MTU = " + String.valueOf(mtu));
                Log.d(TAG, "Attempting to start service discovery:" + mBluetoothGatt.discoverServices() );
                MAX_MTU_DATA_SIZE = mtu;
                Log.d(TAG, "MTU = " + String.valueOf(MAX_MTU_DATA_SIZE));
                ota_GattCallback(mCallback, OTA_MTU_UPDATE, null);
            }
            else {
                Log.d(TAG, "onMtuChanged, status = " + status);
                // A failed MTU exchange reports an error and does not start service discovery, so
                // setup stops here.
                ota_GattCallback(mCallback, STATE_CONNECTION_ERROR, null);

            }
        }
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Log.d(TAG, "onServicesDiscovered status=" + status);
            for(BluetoothGattService service: gatt.getServices())
            {
                Log.d(TAG, "Service:" + service.getUuid().toString() );

            }
            // A failed discovery is retried straight away, with no limit on the number of retries.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.d(TAG, "onServicesDiscovered received: " + status);
                mBluetoothGatt.discoverServices();
                return;
            }

            final BluetoothGattService localBluetoothGattService = gatt.getService(Constants.MCHP_OTA_SERVICE);
            if(localBluetoothGattService != null)
            {
                // Walks every characteristic of the OTA service; each match enables notifications,
                // which adds one descriptor write to the queue.
                Object localObject = localBluetoothGattService.getCharacteristics().iterator();
                while (((Iterator)localObject).hasNext())
                {
                    BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic)((Iterator)localObject).next();
                    if (characteristic.getUuid().equals(Constants.MCHP_OTA_CONTROL_CHAR)) {
                        isscOTACtrlPtChar = characteristic;
                        //Enable the ctrl char to get the notify
                        setNotification(characteristic, true);
                        Log.d(TAG, "MCHP_OTA_CONTROL_CHAR : SetNotification");
                    }

                    if (characteristic.getUuid().equals(Constants.MCHP_OTA_DATA_CHAR)) {
                        isscOTAPacketChar = characteristic;
                        //Enable the data char to get the notify
                        setNotification(characteristic, true);
                        Log.d(TAG, "MCHP_OTA_DATA_CHAR : SetNotification");
                    }
                    if (characteristic.getUuid().equals(Constants.MCHP_OTA_FEATURE_CHAR)) {
                        Log.d(TAG, "MCHP_OTA_FEATURE_CHAR is found!");
                        OTAFeatureChar = characteristic;
                    }
                }

                // Both the control and data characteristics are needed before the caller is told
                // that OTA is available.
                if (isscOTACtrlPtChar != null && isscOTAPacketChar != null && OTASupported==false) {
                    OTASupported = true;
                    ota_GattCallback(mCallback, OTA_SERVICE_DISCOVERED, null);
                }
            }
            else {
                byte[] byteData = null;
                Log.d(TAG, "GATT_SERVICES_DISCOVERY_FAILED");
                ota_GattCallback(mCallback, OTA_SERVICE_DISCOVERED_FAILED, byteData);
            }
        }
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
        {
            Log.d(TAG, "onCharacteristicRead status="+status);
            if (status != BluetoothGatt.GATT_SUCCESS) return;

            // Only the feature characteristic's value is forwarded; other successful reads are
            // ignored.
            if(characteristic.getUuid().equals(Constants.MCHP_OTA_FEATURE_CHAR)) {
                Log.d(TAG,"OTAFeatureCharacteristicRead: success");

                byte[] b = characteristic.getValue();
                ota_GattCallback(mCallback, OTA_FEATURE_RESPONSE, b);
            }
        }
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if(characteristic.getUuid().equals(Constants.MCHP_OTA_CONTROL_CHAR)){
                ota_GattCallback(mCallback, OTA_CONTROL_RESPONSE, characteristic.getValue());
            }
            else if(characteristic.getUuid().equals(Constants.MCHP_OTA_DATA_CHAR)) {
                ota_GattCallback(mCallback, OTA_DATA_RESPONSE, characteristic.getValue());
            }
            // Runs after each notification, which issues the head of the characteristic queue
            // whether or not its write has completed.
            checkCharacteristicQueue();
        }
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if(status == BluetoothGatt.GATT_SUCCESS) {
                String uuidString = descriptor.getCharacteristic().getUuid().toString();
                Log.d(TAG,"Callback: Wrote GATT Descriptor successfully.");

                // The first UUID marks the data notification as enabled and the second the control
                // one, matching the order in which onServicesDiscovered queues them.
                if(uuidString.equals("4d434850-34d9-40a6-ba7e-56f57c8cd478"))
                    mOTADataCharEnabled = true;
                else if (uuidString.equals("4d434850-9327-45de-8882-c97f39028a76"))
                    mOTAControlCharEnabled = true;
                if (mOTAControlCharEnabled == true && mOTADataCharEnabled == true){
                    Log.d(TAG, "Read OTA feature");
                    // Reads the feature characteristic right away without queuing it, while a
                    // queued descriptor write may still follow below.
                    mBluetoothGatt.readCharacteristic(OTAFeatureChar);
                }

                // Pops the descriptor that just finished, then writes the next one; once the queue
                // is empty, pending characteristic writes start.
                descriptorWriteQueue.remove();  //pop the item that we just finishing writing
                //if there is more to write, do it!
                if(descriptorWriteQueue.size() > 0)
                    mBluetoothGatt.writeDescriptor(descriptorWriteQueue.element());
                else
                    checkCharacteristicQueue();
            }
            else{
                if(status == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION){
                    Log.d(TAG, "Gatt error: GATT_INSUFFICIENT_AUTHENTICATION");
                }
                Log.d(TAG,"Callback: Error writing GATT Descriptor: "+ status);

                // A failed descriptor write closes and drops the connection and reports
                // STATE_CONNECTION_ERROR with no payload, so the caller receives 0.
                mBluetoothGatt.close();
                mBluetoothGatt = null;
                descriptorWriteQueue.clear();
                Log.d(TAG, "GattClose.");

                ota_GattCallback(mCallback, STATE_CONNECTION_ERROR, null);
            }

        }
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            ByteBuffer bb;
            if(status == BluetoothGatt.GATT_SUCCESS) {
                // The size check avoids NoSuchElementException when a write completes that was not
                // issued through the queue.
                if (characteristicWriteQueue.size() > 0) {
                    // remove and check for next
                    characteristicWriteQueue.remove();
                    checkCharacteristicQueue();
                }
            }
            else{
                Log.d(TAG,"Callback: Error writing GATT Characteristic: "+ status);
                byte[] byteData = null;
                bb = ByteBuffer.allocate(4);
                bb.putInt(status);
                byteData = bb.array();
                // The head entry stays queued; the status goes to the caller as a 4-byte payload
                // under GATT_CALLBACK_ERROR.
                ota_GattCallback(mCallback, GATT_CALLBACK_ERROR, byteData);
            }
        }
    };

    /**
     * Holds one queued GATT operation; isRead is only true through the three-argument constructor,
     * which nothing in this class calls.
     */
    private class TempQueueObject {
        public BluetoothGattCharacteristic chr;
        public byte[] value;
        private boolean isRead;
        public TempQueueObject(BluetoothGattCharacteristic c, byte[] v, boolean r){
            chr = c;
            value = v;
            isRead = r;
        }
        public TempQueueObject(BluetoothGattCharacteristic c, byte[] v){
            chr = c;
            value = v;
            isRead = false;
        }
        public void write(){
            // Does nothing once the connection object is null, such as after a failed descriptor
            // write.
            if(mBluetoothGatt == null)
                return;

            if(isRead)
                mBluetoothGatt.readCharacteristic(chr);
            else {
                // Keep write without response when the characteristic is set to it, otherwise write with response
                if (chr.getWriteType() == BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE) {
                    chr.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                    chr.setValue(value);
                    mBluetoothGatt.writeCharacteristic(chr);
                }
                else {
                    // Any write type other than no-response is switched to the default
                    // with-response type before writing.
                    chr.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                    chr.setValue(value);
                    mBluetoothGatt.writeCharacteristic(chr);
                }
            }
        }
    }

    //Create the service instance
    static OtaService getInstance(Context context) {
        // Lazily creates the shared instance once; later calls ignore their context argument.
        if(mInstance == null) {
            mInstance = new OtaService(context);
           Log.d(TAG, "Create OtaService instance");
        }
        return mInstance;
    }

    //Callback the GUI function to display the related information
    static void ota_GattCallback(OTALibCallback callback,
                                   final int iState, final byte[] byteValue) {

        //OTA major callback event

        if (iState == OTA_CONTROL_RESPONSE) {
            // Requires a non-null callback for every state it forwards.
            callback.ProcessOTAEvent(byteValue);
        } else if (iState == OTA_DATA_RESPONSE) {
            callback.ProcessDataResponse(byteValue);
        } else if (iState == OTA_FEATURE_RESPONSE) {
            callback.OTAFeatureResponse(byteValue);
        }
        else if (iState == STATE_CONNECTED || iState == STATE_DISCONNECTED) {
            callback.OTAStateChange(iState);
        }
        //OTAServiceError callback
        else if (iState == STATE_BT_OFF) {
            callback.OTAServiceError("BT is Off", STATE_BT_OFF);
        }

        //OTAStateChange callback

       else if (iState == OTA_SERVICE_DISCOVERED) {
            callback.OTAStateChange(iState);
        }
        else {
            // States that match no earlier branch come here; OTA_MTU_UPDATE falls through without
            // matching any case below, so it is dropped.
            int errValue = 0 ;
            if (byteValue != null) {
                if (byteValue.length == 1) {
                    // A one-byte payload is sign-extended, so 0xFF gives -1.
                    errValue = (int)byteValue[0];
                }
                else {
                    Log.d(TAG, "data array = "+ HexTool.byteArrayToHexString(byteValue));
                    // Any payload longer than one byte is read as a 4-byte big-endian int from its
                    // first four bytes; 00 00 00 3E gives 62.
                    int tmp = ((byteValue[3] & 0xFF) + ((byteValue[2] & 0xFF) << 8) + ((byteValue[1] & 0xFF) << 16));
                            errValue = (tmp + ((byteValue[0] & 0xFF) << 24));
                }
            }
            if (iState == STATE_CONNECTION_ERROR || iState == STATE_DISCONNECT_RECONNECT){
                 callback.OTAServiceError("ConnectionError", errValue);
            }
            else if (iState == OTA_SERVICE_DISCOVERED_FAILED)  {

                // Always reports 0, because the discovery failure path passes no payload.
                callback.OTAServiceError("OTA Service discovered failed", 0);
            }
           else if (iState == GATT_CALLBACK_ERROR)   {

                callback.OTAServiceError("GATT Error", errValue);
            }
        }
    }

    public class LocalBinder extends Binder {
        /**
         * Returns the bound service instance so a client in the same process can call it directly.
         */
        OtaService getService() {
            return OtaService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind");

        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "onUnbind");

        return super.onUnbind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestory");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");


        // Keeps the default restart behaviour of Service.
        return super.onStartCommand(intent, flags, startId);
    }

}
