/*
 * Shows the state of the connected BLE device and lets the user rename it, factory reset it or
 * open the provisioning screen. onCreate takes the current device from the BleZigbeeManager
 * singleton, builds the views, queues the progress dialog and registers itself as the manager's
 * callback; onResume then asks the manager to send its init commands. The update callbacks either
 * write a reply into a view or store it for onOptionsItemSelected to copy into the provisioning
 * intent. Bluetooth turning off or a BLE disconnection sends the user back to the scan screen.
 */
package com.microchip.zigbeeprovisioning.ui;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.microchip.mchpblelib.BleZigbeeManager;
import com.microchip.mchpblelib.ZigbeeControlCallback;
import com.microchip.zigbeeprovisioning.R;

public class ZigbeeDeviceInfoActivity extends AppCompatActivity implements ZigbeeControlCallback{

    /**
     * Message codes for mProgressHandler: 1, 3 and 4 set the dialog text and show it, and 2 closes
     * it.
     */
    public static int SHOW_DIALOG=1;
    public static int SHOW_DIALOG_RFN=3;
    public static int SHOW_DIALOG_DEVICE_NAME=4;
    public static int DISMISS_DIALOG=2;

    /**
     * Intent extra keys for ZigbeeProvisioningControlActivity; which of them are filled depends on
     * the stack type in onOptionsItemSelected.
     */
    public static final String DEVICE_NAME = "com.microchip.zigbeeprovisioning.device_name";
    public static final String USER_PARAMETER = "com.microchip.zigbeeprovisioning.user_parameter";
    public static final String PAN_ID = "com.microchip.zigbeeprovisioning.pan_id";
    public static final String EXT_PAN_ID = "com.microchip.zigbeeprovisioning.ext_pan_id";
    public static final String NETWORK_KEY = "com.microchip.zigbeeprovisioning.network_key";
    public static final String CHANNEL_MAP = "com.microchip.zigbeeprovisioning.channel_map";
    public static final String CURRENT_CHANNEL = "com.microchip.zigbeeprovisioning.current_channel";
    public static final String CHANNEL_MASK = "com.microchip.zigbeeprovisioning.channel_mask";
    public static final String NETWORK_NAME = "com.microchip.zigbeeprovisioning.network_name";
    public static final String MESH_LOCAL_PREFIX = "com.microchip.zigbeeprovisioning.mesh_local_prefix";

    private BleZigbeeManager bleZigbeeManager;
    private BluetoothDevice mDevice;
    private Button mFactoryResetButton;
    private Button mSaveDeviceNameButtonView;
    private TextView mCurrentChannelView;
    private TextView mCurrentMACIDView;
    private EditText mDeviceNameView;
    private String mDeviceName;
    private TextView mDeviceStateView;
    private TextView mDeviceTypeView;
    private TextView mSWVersionView;
    private Toolbar toolbar;
    private LinearLayout mDeviceTypeLayout;
    /**
     * Error codes that handleCommandStatus turns into a toast; any other code is ignored there.
     */
    private static final byte BLE_ZIGBEE_OP_CODE_NOT_SUPPORTED = (byte)0x01;
    private static final byte BLE_ZIGBEE_INVALID_PARAMETER = (byte)0x02;
    private static final byte BLE_ZIGBEE_OPERATION_FAILED = (byte)0x03;
    /**
     * Placeholder texts written into the views by InitializeUI until the device reports real
     * values.
     */
    private final String mCurrentChannel = "-";
    private final String mCurrentMACID = "unknown";
    private final String mSoftwareVersion = "unknown";
    private final String mDeviceState = "unknown";
    /**
     * Tracks whether bluetoothReceiver is registered, so onDestroy, onBackPressed and
     * handleBLEDisconnection unregister it at most once between them.
     */
    private boolean receiverRegistered = false;
    /**
     * These stay "unknown" unless the matching update callback arrives, and are then copied into
     * the provisioning intent as they are.
     */
    private String mPanId = "unknown";
    private String mExtPanID = "unknown";
    private String mNetworkKey = "unknown";
    private String mMeshLocalPrefix = "unknown";
    private String mUserParameter = "unknown";
    private String mChannelMask = "unknown";
    private String mDevId="";
    private static final String TAG = ZigbeeDeviceInfoActivity.class.getSimpleName();
    /**
     * Set in onCreate, so getInstance returns null until an instance has been created.
     */
    private static ZigbeeDeviceInfoActivity _self;
    private ProgressDialog mReadDialog;


    public static ZigbeeDeviceInfoActivity getInstance() {
        return _self;
    } /* getInstance */


    /**
     * Posted to the UI thread so it can be called from the broadcast receiver or a manager
     * callback. The new-task and clear-task flags make the scan screen the root of a cleared task.
     */
    private void LaunchScanActivity() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final Intent mainIntent = new Intent(getApplicationContext(), ZigbeeProvisioningMainActivity.class);
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(mainIntent);

            }

        });


    }

    /**
     * Built on the main thread with the no-argument Handler constructor, so messages sent from any
     * thread do their dialog work on the main looper. Each SHOW code only changes the text and
     * shows the dialog, so a new SHOW while it is up just swaps the text.
     */
    private final Handler mProgressHandler = new Handler() 
	{
		@Override
		public void handleMessage(Message msg)
		{        
                    if(msg.getData() == null)
                    {
                        Log.d(TAG, "mProgressHandler handled a message without information");
                        return;
                    }
                    if (msg.what == SHOW_DIALOG)
                    {
                        	mReadDialog.setMessage("Reading device information...");
                            displayReading();
                    }else  if (msg.what == SHOW_DIALOG_RFN)
                    {
                        	mReadDialog.setMessage("Factory reset is in progress...");
                            displayReading();
                    }else  if (msg.what == SHOW_DIALOG_DEVICE_NAME)
                    {
                        	mReadDialog.setMessage("Device Name setting is in progress...");
                            displayReading();
                    }else  if (msg.what == DISMISS_DIALOG)
                    {
                            dismissRead();
                    }
		}
	};

    /**
     * Does nothing if InitializeUI has not created the dialog yet or if it is already on screen.
     */
    private void displayReading()
    {
        if (mReadDialog!=null)
    	{
    		if (!mReadDialog.isShowing())
    		{
    			mReadDialog.show();
    		}
    	}
    }


    /**
     * Dismiss the "Reading values" dialog if it is showing
     */
    private void dismissRead(){

        Log.d(TAG, "dismissRead called");
    	if (mReadDialog != null)
    	{
    		if (mReadDialog.isShowing())
    		{
                        Log.d(TAG, "dismissRead called1");
    			mReadDialog.dismiss();
    		}
    	}
    }
    
    
    private String mCurrentDeviceType = "unknown";
    private int mChannelMap=0;
    private String mNetworkName="";

    /**
     * Only the adapter turning off matters and sends the user back to the scan screen; other state
     * changes are ignored.
     */
    private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED) &&
                    (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR) == BluetoothAdapter.STATE_OFF)) {

                LaunchScanActivity();
            }

        }
    };
    /**
     * True until updateDeviceState reports a nonzero state; onPrepareOptionsMenu uses it to enable
     * the provision item only for a device that is not commissioned.
     */
    private boolean mFactoryNew = true;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_provision_control, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.menuprovision_btn);
        // updateDeviceState calls invalidateOptionsMenu, which reruns this method after every
        // state report.
        if (mFactoryNew)
            menuItem.setEnabled(true);
        else menuItem.setEnabled(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();
        if (id==R.id.menuprovision_btn)
        {
            // The device name and channel map go for every stack type, and the other extras are
            // chosen by stack type. CURRENT_CHANNEL is read back from the view, so it is "-" when
            // no nonzero channel has been reported.
            Intent provisionIntent = new Intent(this, ZigbeeProvisioningControlActivity.class);
            provisionIntent.putExtra(DEVICE_NAME, mDeviceName);
            provisionIntent.putExtra(CHANNEL_MAP, mChannelMap);

            switch (bleZigbeeManager.getZigbeeStackType()) {
                case DEFAULT:
                    provisionIntent.putExtra(CURRENT_CHANNEL, mCurrentChannelView.getText().toString());
                    break;
                case PHY:
                case MAC:
                    provisionIntent.putExtra(CHANNEL_MASK, mChannelMask );
                    provisionIntent.putExtra(PAN_ID, mPanId);
                    provisionIntent.putExtra(USER_PARAMETER, mUserParameter);
                    provisionIntent.putExtra(CURRENT_CHANNEL, mCurrentChannelView.getText().toString());
                    break;
                case THREAD:
                    provisionIntent.putExtra(CHANNEL_MASK, mChannelMask );
                    provisionIntent.putExtra(PAN_ID, mPanId);
                    provisionIntent.putExtra(EXT_PAN_ID, mExtPanID);
                    provisionIntent.putExtra(NETWORK_KEY, mNetworkKey);
                    provisionIntent.putExtra(NETWORK_NAME, mNetworkName);
                    provisionIntent.putExtra(MESH_LOCAL_PREFIX, mMeshLocalPrefix);
                    provisionIntent.putExtra(USER_PARAMETER, mUserParameter);
                    provisionIntent.putExtra(CURRENT_CHANNEL, mCurrentChannelView.getText().toString());
                    break;
            }

            startActivity(provisionIntent);
            return true;
        }
        else if(id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    private void handleCommandStatus(byte errorCode)
    {
        switch(errorCode)
        {
            case BLE_ZIGBEE_OP_CODE_NOT_SUPPORTED:
                commandError("Op Code Not Supported");
                break;
            case BLE_ZIGBEE_INVALID_PARAMETER:
                commandError("Invalid Parameter");
                break;
            case BLE_ZIGBEE_OPERATION_FAILED:
                commandError("Operation Fail");
                break;
        }
    }

    /**
     * The toast is posted to the UI thread so this can be called from any thread.
     */
    private void commandError(final String statusMsg)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), statusMsg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Set only by onBackPressed, so onPause disconnects only when the user is leaving; pausing to
     * open the provisioning screen keeps the link.
     */
    private boolean mBackPressed = false;
    @Override
    protected void onPause() {

        Log.d(TAG, "onPause called");
        if (mBackPressed) {
            bleZigbeeManager.disconnect(mDevice);
        }
        super.onPause();

    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume called");
        super.onResume();
        // Runs on every resume, so coming back from the provisioning screen asks for the device
        // information again; the callback registered in onCreate is already in place by then.
        bleZigbeeManager.sendInitCommands();
    }

    @Override
    protected void onStart() {

        Log.d(TAG, "onStart called");
        super.onStart();

    }

    @Override
    protected void onStop() {

        Log.d(TAG, "onStop called");
        super.onStop();

    }
    
    @Override
    protected void onDestroy()
    {
    	Log.d(TAG, "onDestroy called");
    	// Skipped when onBackPressed or handleBLEDisconnection has already unregistered the
    	// receiver, since unregistering twice throws IllegalArgumentException.
    	if (receiverRegistered) {
    		unregisterReceiver(bluetoothReceiver);
    		receiverRegistered = false;
    	}
    	super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Set before super.onBackPressed so the onPause that follows also sees it.
        mBackPressed = true;
        if (receiverRegistered) {
            unregisterReceiver(bluetoothReceiver);
            receiverRegistered = false;
        } /* if */
        if(bleZigbeeManager != null)
        {
            bleZigbeeManager.disconnect(mDevice);
        }

        super.onBackPressed();
    }

    /**
     * Must run before any update callback arrives, since the callbacks write into the views found
     * here. Cancelling the dialog, for example with the back key, closes it and leaves the screen
     * through onBackPressed, which disconnects.
     */
    public void InitializeUI()
    {
               
        mReadDialog = new ProgressDialog(this);

        mReadDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mReadDialog.setMessage("Reading device information...");
        mReadDialog.setIndeterminate(true);
        mReadDialog.setCancelable(true);
        mReadDialog.setCanceledOnTouchOutside(false);
        mReadDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dismissRead();
                onBackPressed();
            }
        });
        mDeviceTypeView = (TextView) findViewById(R.id.devicetypevalue);
        mSWVersionView = (TextView)findViewById(R.id.softwareVerValue);
        mCurrentChannelView = (TextView)findViewById(R.id.currentChannelValue);
        mCurrentMACIDView = (TextView)findViewById(R.id.currentMacIdValue);
        mDeviceStateView = (TextView)findViewById(R.id.deviceStateValue);
        mDeviceTypeLayout = (LinearLayout)findViewById(R.id.device_type_layout);
        mDeviceTypeView.setText(mCurrentDeviceType);
        mSWVersionView.setText(mSoftwareVersion);
        mCurrentChannelView.setText(mCurrentChannel);
        mCurrentMACIDView.setText(mCurrentMACID);
        mDeviceStateView.setText(mDeviceState);

        mFactoryResetButton = (Button)findViewById(R.id.factory_reset_btn);
        mFactoryResetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //factory reset
                mProgressHandler.sendEmptyMessage(SHOW_DIALOG_RFN);
                bleZigbeeManager.sendFactoryReset();
            }
        });

        mDeviceNameView = (EditText)findViewById(R.id.deviceNameValue);
        mDeviceNameView.setText(mDeviceName);
        mSaveDeviceNameButtonView = (Button)findViewById(R.id.saveDeviceName);
        mSaveDeviceNameButtonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Log.d(TAG, "Set Device Name button clicked");
                // The text is sent as typed; updateSetDeviceName closes the dialog and confirms
                // success, while an error reply closes it through handleErrorCode.
                String deviceName = mDeviceNameView.getText().toString();
                mProgressHandler.sendEmptyMessage(SHOW_DIALOG_DEVICE_NAME);
                bleZigbeeManager.sendSetDeviceName(deviceName);
            }
        });
    }

    /**
     * Unregisters the receiver and closes the dialog before relaunching the scan screen.
     */
    @Override
    public void handleBLEDisconnection() {
        Toast.makeText(getApplicationContext(), "BLE Disconnected",
                Toast.LENGTH_SHORT).show();
        if (receiverRegistered) {
            unregisterReceiver(bluetoothReceiver);
            receiverRegistered = false;
        }
        dismissRead();
        LaunchScanActivity();
    }

    @Override
    public void handleErrorCode(byte errorCode) {
        // Closes whichever progress dialog is up before the error toast is shown.
        mProgressHandler.sendEmptyMessage(DISMISS_DIALOG);
        handleCommandStatus(errorCode);
    }

    /**
     * The device type row is shown only for the DEFAULT stack; THREAD, PHY and MAC hide it.
     */
    @Override
    public void updateUIStackComponents() {
        switch (bleZigbeeManager.getZigbeeStackType()) {
            case DEFAULT:
                mDeviceTypeLayout.setVisibility(View.VISIBLE);
                break;
            case THREAD:
            case PHY:
            case MAC:
                mDeviceTypeLayout.setVisibility(View.GONE);
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zigbee_device_info);

        toolbar = (Toolbar)findViewById(R.id.tool_bar);

        bleZigbeeManager = BleZigbeeManager.getInstance();

        // The manager must already hold a device here; its name titles the toolbar until
        // updateDeviceName replaces it.
        mDevice = bleZigbeeManager.getCurrentDevice();
        mDevId = mDevice.getName();
        toolbar.setTitle(mDevId);
        setSupportActionBar(toolbar);
        InitializeUI();
        _self=this;
        // Queued after InitializeUI so the dialog exists. updateDeviceName closes it, making the
        // name the last awaited piece of the initial read; an error reply closes it too.
        mProgressHandler.sendEmptyMessage(SHOW_DIALOG);
        // The receiver is registered last and its flag is set right after, so every unregister
        // path is guarded by that flag.
        bleZigbeeManager.initializeZigbeeControlCallback(this);
        registerReceiver(bluetoothReceiver, new IntentFilter(
                BluetoothAdapter.ACTION_STATE_CHANGED));
        receiverRegistered = true;
    }

    @Override
    public void updateDeviceName(String deviceName) {
        // Kept for the provisioning intent as well as shown in the editable field and the toolbar.
        mDeviceName = deviceName;
        mDeviceNameView.setText(deviceName);
        toolbar.setTitle(mDeviceName);
        mProgressHandler.sendEmptyMessage(DISMISS_DIALOG);
    }

    @Override
    public void updateMACID(String macID) {
        mCurrentMACIDView.setText(macID);
    }

    @Override
    public void updatePanID(String panID) {
        // The PAN ID and the other values that are only stored below are not shown on this screen;
        // they reach the provisioning screen through the intent.
        mPanId = panID;
    }

    @Override
    public void updateSoftwareVersion(String softwareVersion) {
        mSWVersionView.setText(softwareVersion);
    }

    @Override
    public void updateSetDeviceName() {
        mProgressHandler.sendEmptyMessage(DISMISS_DIALOG);
        Toast.makeText(getApplicationContext(), "Device Name setting success!!",
                Toast.LENGTH_SHORT).show();
    }

    @Override
    public void updateDeviceType(short value) {
        // The manager turns the raw value into display text, which is also kept in
        // mCurrentDeviceType.
        mCurrentDeviceType = bleZigbeeManager.fetchDeviceType(value);
        Log.d(TAG, "updateDeviceType value="+value+" deviceType="+mCurrentDeviceType);
        mDeviceTypeView.setText(mCurrentDeviceType);
    }

    @Override
    public void updateChannelMap(int map) {
        Log.d(TAG, "updateChannelMap = "+map);
        // Forwarded as an int extra under CHANNEL_MAP.
        mChannelMap = map;
    }

    @Override
    public void updateCurrentChannel(byte channel) {
        Log.d(TAG, "updateCurrentChannel = "+channel);
        // A zero channel is ignored, so the view keeps "-" or the last nonzero value; a report of
        // 15 shows "15".
        if(channel != 0)
        {
            mCurrentChannelView.setText(Byte.toString(channel));
        }
    }

    @Override
    public void updateDeviceState(byte value) {
        // 0 means not commissioned and enables the provision menu item; any other value, for
        // example 1, disables it.
        if (value==0)
        {
            mFactoryNew = true;
            mDeviceStateView.setText("Not Commissioned");
        }
        else {
            mFactoryNew = false;
            mDeviceStateView.setText("Commissioned");
        }
        invalidateOptionsMenu();
    }

    @Override
    public void updateNetworkName(String networkName) {
        mNetworkName = networkName;
    }

    @Override
    public void updateExtPanID(String extPanID) {
        mExtPanID = extPanID;
    }

    @Override
    public void updateNetworkKey(String networkKey) {
        mNetworkKey = networkKey;
    }

    @Override
    public void updateMeshLocalPrefix(String meshLocalPrefix) {
        mMeshLocalPrefix = meshLocalPrefix;
    }

    @Override
    public void updateChannelMask(String channelMask) {
        mChannelMask = channelMask;
    }

    @Override
    public void updateUserParameter(String userParameter) {
        mUserParameter = userParameter;
    }


}
