/*
 * Shows the GATT services of one connected device as a list, opens a profile screen when a row is
 * tapped, runs the firmware-update (OTAU) check with progress in the toolbar, and handles
 * disconnection, reconnection and pairing callbacks. onCreate reads the profile category from the
 * intent: client roles start service discovery, and server roles list the application's
 * advertising services directly. When discovery finishes, onLeServiceDiscovered sorts the
 * services, registers the OTAU characteristics and calls prepareGattData to build the adapter. It
 * then sets the reconnection and screen-choice flags and, if OTAU is present, starts the update
 * check, whose results come back through OTAUProgressUpdater. The selected service is handed to
 * the next screen through BLEApplication, and static fields (otaAvailableFlag, the service lists
 * and the scanners) carry state across instances. onResume must register this activity as
 * connection listener before any callback can reach it.
 */
package com.microchip.bleanalyser;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calrotec.bleanalyser.R;
import com.calrotec.blecommunicator.com.calrotec.Attributes.Constants;
import com.calrotec.blecommunicator.com.calrotec.Attributes.UUIDDatabase;
import com.calrotec.blecommunicator.com.calrotec.Characteristics.OTAUCharacteristic1Indicate;
import com.calrotec.blecommunicator.com.calrotec.Characteristics.OTAUCharacteristic2Write;
import com.calrotec.blecommunicator.com.calrotec.Characteristics.OTAUCharacteristic3Read;
import com.calrotec.blecommunicator.com.calrotec.Connection.BLEConnection;
import com.calrotec.blecommunicator.com.calrotec.Connection.BLEKitKatScanner;
import com.calrotec.blecommunicator.com.calrotec.Connection.BLELollipopScanner;
import com.calrotec.blecommunicator.com.calrotec.Services.OTAUService;
import com.calrotec.blecommunicator.com.calrotec.Utils.Utils;
import com.calrotec.blecommunicator.com.calrotec.otau.commands.OTAUCommandGetDeviceInformation;
import com.calrotec.blecommunicator.com.calrotec.otau.commands.OTAUManager;
import com.calrotec.blecommunicator.com.calrotec.otau.fileread.BinModel;
import com.calrotec.blecommunicator.com.calrotec.otau.fileread.FileReader;
import com.microchip.adapters.ServiceListRecycleViewAdapter;
import com.microchip.profilescreens.AlertNotification;
import com.microchip.profilescreens.BatteryService;
import com.microchip.profilescreens.BloodPressure;
import com.microchip.profilescreens.CurrentTime;
import com.microchip.profilescreens.DeviceInformation;
import com.microchip.profilescreens.FindMe;
import com.microchip.profilescreens.HealthThermometer;
import com.microchip.profilescreens.HeartRate;
import com.microchip.profilescreens.ImmediateAlert;
import com.microchip.profilescreens.LinkLossAlert;
import com.microchip.profilescreens.OTAU.OTAUHomeScreen;
import com.microchip.profilescreens.OTAU.OTAUServiceStatus;
import com.microchip.profilescreens.PhoneAlert;
import com.microchip.profilescreens.ScanParameter;
import com.microchip.profilescreens.SerialPort;
import com.microchip.profilescreens.TxPower;
import com.microchip.profilescreens.gattdb.GattDbService;
import com.microchip.services.AnsService;
import com.microchip.services.PAService;
import com.microchip.services.SPPService;
import com.microchip.services.TimeService;
import com.microchip.utils.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Serves as both the row-click listener of the adapter and the progress listener of OTAUManager.
 * The manager holds a single listener field, so the activity re-registers itself in onCreate, in
 * onResume and after each disconnect, when a new manager instance is taken.
 */
public class ServiceListActivity extends BLEBaseActivity implements ServiceListRecycleViewAdapter.OnItemClickListener, OTAUManager.OTAUProgressInfoListener {
    private final static String TAG = ServiceListActivity.class.getSimpleName();
    /**
     * Whole percent derived from the fraction reported by OTAUManager and truncated by the int
     * cast, so 0.427 becomes 42.
     */
    public int mOTAUProgress;
    /**
     * Holds the last status string that matched none of the dialog cases and was not "No Update";
     * the shown code only writes it.
     */
    public String mOTAUStatusText;
    public RecyclerView mRecyclerView;
    /**
     * Rebuilt by prepareGattData. It holds every non-generic service plus only the first generic
     * one, each wrapped in a one-entry map under LIST_UUID.
     */
    static ArrayList<HashMap<String, BluetoothGattService>> mGattServiceData = new ArrayList<>();

    /**
     * At most one of these two is assigned in onCreate, chosen by API level. bluetoothCheck and
     * isBluetoothDisable ask whichever is non-null whether Bluetooth is on.
     */
    static BLEKitKatScanner mBleKitkatScanner;
    static BLELollipopScanner mBleLollipopScanner;
    /**
     * Selects whether the client connection or the GATT server connection is checked and
     * disconnected, and which background service is stopped on exit.
     */
    AppConstants.ADV_CATEGORY mGattProfile = AppConstants.ADV_CATEGORY.DEFAULT;
    /**
     * Key of the single entry in each map that prepareGattData builds.
     */
    private final static String LIST_UUID = "UUID";
    /**
     * Static and public. It is cleared for each new device and set to true when the OTAU service is
     * found, and it controls the OTAU menu item, the update check and whether SPP skips its MTU
     * request.
     */
    public static boolean otaAvailableFlag = false;
    /**
     * Shown while the update check runs. It is dismissed by the first OTAU progress callback or
     * after 5 seconds, whichever comes first.
     */
    private ProgressDialog mUpdateCheckProgressDialog;
    /**
     * This bar, the percentage text and the action view stay null until onCreateOptionsMenu
     * inflates the menu, so code that uses them checks for null or catches the exception.
     */
    private ProgressBar mOTAUProgressBar;
    private TextView mOtauPercentage;
    private View mOtaView;
    /**
     * Singleton taken from OTAUManager. It is replaced after clear() on disconnect, and the
     * listener is set again on the new instance.
     */
    private OTAUManager otauManager;
    private OTAUService mOTAUService;
    private BluetoothGattService mBluetoothGattService;
    private BluetoothGattService mBluetoothOTAGATTService;
    /**
     * Services from the last successful discovery, minus the OTAU service. prepareGattData and the
     * flag loop in onLeServiceDiscovered read it.
     */
    private List<BluetoothGattService> mBluetoothGattServices = new ArrayList<>();
    private Toolbar mToolbar = null;
    /**
     * Set when discovery finds the service whose row opens HealthThermometer. unPairDevice removes
     * the bond only when this is true.
     */
    private boolean mHtpDetected = false;
    /**
     * Decides whether the row that opens FindMe or ImmediateAlert goes to FindMe. It ends true
     * only when the service that opens LinkLossAlert was not seen: if that service comes first,
     * this is never set, and if it comes later, it clears it.
     */
    private boolean mIsFromFindMe = false;
    private boolean mIsTablet = false;
    /**
     * Records that the LinkLossAlert service was seen, so a later immediate-alert entry in the
     * same list does not choose FindMe.
     */
    private boolean mProximityDetected = false;
    private Handler mHandler = null;
    private Runnable mHandlerTask = null;
    private Handler mBondHandler = null;
    private Runnable mBondHandlerTask = null;
    private boolean mPairProgress = false;
    private boolean mPairDone = false;
    private boolean mPairFailed = false;
    /**
     * When true, an unexpected disconnect shows the reconnection alert and tries to reconnect
     * instead of closing the screen.
     */
    private boolean mReconnectionRequired = false;
    /**
     * Sends reconnection through gattServerAutoConnect instead of the client reconnect calls.
     */
    private boolean mServerReconnection = false;
    /**
     * Passed to AlertNotification as ANS_FIRST_TIME_LAUNCH; no shown code reassigns it.
     */
    private boolean mAnsLaunched = true;
    /**
     * Once set by backPressed, disconnect callbacks lead to closing the screen instead of
     * reconnecting.
     */
    private boolean mBackPressed = false;
    /**
     * Cleared on every connect; while false, the client reconnect path in onLeDeviceDisconnected
     * may run.
     */
    private boolean mAutoConnectTriggered = false;
    /**
     * Chooses connectSPP over autoConnect when reconnecting a client.
     */
    private boolean isSerialPort = false;
    private ProgressDialog mProgressDialog;
    private Handler mDisconnectionTimeoutHandler;
    private ProgressDialog mDisconnectProgressDialog;
    /**
     * Delay in milliseconds before the timeout runnable forces Bluetooth off if the disconnect
     * alert is still up.
     */
    private long DISCONNECTION_TIME_OUT = 5000;
    /**
     * Wait in milliseconds after the forced disable before Bluetooth is turned back on.
     */
    private long BLUETOOTH_TIME_OUT = 3000;
    /**
     * Wait in milliseconds after re-enabling before the screen closes on the back-pressed path.
     */
    private long BLUETOOTHON_TIME_OUT = 4000;
    private Handler handler = new Handler();
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * The list actually handed to the adapter. Other services come first in discovery order, and
     * one generic service is added at the end.
     */
    private List<BluetoothGattService> mBluetoothGattDBServices = new ArrayList<>();
    ServiceListRecycleViewAdapter adapter;
    BLEApplication bleApplication;
    LinearLayoutManager mLayoutManager;
    /**
     * Static, and only prepareGattData fills it, anew on each discovery. It collects every Generic
     * Access and Generic Attribute service found and is passed to the application as master data.
     */
    private static ArrayList<HashMap<String, BluetoothGattService>> mGattdbServiceData = new ArrayList<>();
    /**
     * Disconnect fallback armed by disconnection(). If the pair alert is still showing when it
     * fires, it turns the adapter off and, BLUETOOTH_TIME_OUT later, calls
     * goToHomeAfterRestartingBT, which turns the adapter back on. If that method is reached first
     * on the back-pressed path, it removes this runnable.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (mPairAlert != null) {
                    if (mPairAlert.isShowing()) {
                        mPairAlert.setMessage("Disconnecting ...");
                        if (mBluetoothAdapter != null) {
                            mBluetoothAdapter.disable();
                        }
                        Handler h = new Handler();
                        h.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                goToHomeAfterRestartingBT();
                            }
                        }, BLUETOOTH_TIME_OUT);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        bleApplication = (BLEApplication) getApplication();
        // Resets OTAU state left by an earlier device, so the menu item and the update check
        // reflect only this connection.
        otaAvailableFlag = false;
        bleApplication.setBluetoothOTAGattService(null);

        // Tablets may rotate freely; phones are locked to portrait.
        if (AppUtils.isTablet(ServiceListActivity.this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            mIsTablet = true;
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            mIsTablet = false;
        }
        setContentView(R.layout.activity_service_list);

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        // None of the three dialogs can be dismissed by the user; the code closes them itself.
        mUpdateCheckProgressDialog = new ProgressDialog(ServiceListActivity.this);
        mUpdateCheckProgressDialog.setCancelable(false);

        mProgressDialog = new ProgressDialog(ServiceListActivity.this);
        mProgressDialog.setCancelable(false);
        mDisconnectProgressDialog = new ProgressDialog(ServiceListActivity.this);
        mDisconnectProgressDialog.setCancelable(false);

        int currentapiVersion = android.os.Build.VERSION.SDK_INT;

        final ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setHasFixedSize(true);

        // Takes the OTAU engine and clears the saved pause flag, so a new session does not start
        // in the paused state.
        otauManager = OTAUManager.getInstance();
        otauManager.otauProgressInfoListener = this;
        Utils.setBooleanSharedPreference(ServiceListActivity.this, Constants.OTAU_PAUSE_STATUS_NAME_KEY, false);

        if (getIntent() != null) {
            Bundle bundle;
            // The category is read from a bundle extra stored under the same key as the value
            // inside it.
            bundle = getIntent().getBundleExtra("GATT SERVER PROFILES");
            mGattProfile = (AppConstants.ADV_CATEGORY) bundle.getSerializable("GATT SERVER PROFILES");
            if (mGattProfile == null) {
                mGattProfile = AppConstants.ADV_CATEGORY.DEFAULT;
            }
            switch (mGattProfile == null ? AppConstants.ADV_CATEGORY.DEFAULT : mGattProfile) {
                // Client roles start discovery, and onLeServiceDiscovered fills the list. Server
                // roles skip discovery, show the advertising list as it is, and mark that a lost
                // link must be restored through the GATT server.
                case DEFAULT:
                    BLEConnection.discoverServices();
                    break;
                case TIME:
                case PHONE_ALERT:
                case ANS:
                    mReconnectionRequired = true;
                    mServerReconnection = true;
                    addCustomServiceToList(bleApplication.getAdvertsingList());
                    break;
                case SERIAL_PORT:
                    isSerialPort = true;
                    BLEConnection.discoverServices();
                    break;
            }
        }

        bleApplication = (BLEApplication) getApplication();
        // On LOLLIPOP and later the Lollipop scanner is used; earlier devices get the KitKat
        // scanner.
        if (currentapiVersion >= Build.VERSION_CODES.LOLLIPOP) {
            mBleLollipopScanner = BLELollipopScanner.getInstance(this);
        } else {
            mBleKitkatScanner = BLEKitKatScanner.getInstance(this);
        }
        // Cleared here, so onResume rediscovers only if the flag is set again later.
        BLEConnection.needServiceDiscover = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        boolean connected = false;
        Log.e("ServiceLIst", "onResume");
        // Registering on every resume keeps connection and OTAU callbacks coming to this activity
        // whenever it returns to the foreground.
        setConnectionListener(this);
        otauManager.otauProgressInfoListener = this;
        // May send the user to HomeScreen and finish this activity if Bluetooth is off.
        bluetoothCheck();
        try {
            // Throws while the menu is not inflated or no image is loaded; the exception is caught
            // and the max is set again in onCreateOptionsMenu.
            mOTAUProgressBar.setMax(BinModel.getTotalImagesize());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Each role reads its own connection state. A state of STATE_DISCONNECTED counts as not connected, and that
        // leads to onLeDeviceDisconnected below.
        switch (mGattProfile) {
            case DEFAULT:
            case SERIAL_PORT:
                if (BLEConnection.getmConnectionState() == BluetoothProfile.STATE_DISCONNECTED) {
                    connected = false;
                } else {
                    connected = true;
                }
                break;
            case TIME:
            case PHONE_ALERT:
            case ANS:
                if (BLEConnection.getmServerConnectionState() == BluetoothProfile.STATE_DISCONNECTED) {
                    connected = false;
                } else {
                    connected = true;
                    if (mGattProfile == AppConstants.ADV_CATEGORY.ANS) {
                        // Checking for unread SMS and missed calls runs on a separate thread, off
                        // the main thread.
                        Thread t = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                AnsService.checkUnreadSmsMissedCall();
                            }
                        });
                        t.start();
                    }
                }
                break;
        }
        // Rediscovery needs an existing adapter. Both lists are emptied and the adapter notified
        // first, so stale rows disappear before new results arrive.
        if (BLEConnection.needServiceDiscover) {
            if (adapter != null) {
                mBluetoothGattServices.clear();
                mBluetoothGattDBServices.clear();
                adapter.notifyDataSetChanged();
                BLEConnection.discoverServices();
                BLEConnection.needServiceDiscover = false;
            }
        }
        // A lost connection takes the same path as a disconnect callback: it may reconnect or
        // close the screen.
        if (!connected) {
            onLeDeviceDisconnected();
        }
        changeToolbarProgress();
    }

    /**
     * Shows the toolbar bar and percentage only while an update is running. The "Paused" text is
     * written whenever the pause preference is true, even if the views are hidden.
     */
    private void changeToolbarProgress() {
        if (mOtaView != null) {
            if (otauManager.mOTAUOngoingFlag) {
                mOTAUProgressBar.setVisibility(View.VISIBLE);
                mOtauPercentage.setVisibility(View.VISIBLE);
            } else {
                mOtauPercentage.setVisibility(View.GONE);
                mOTAUProgressBar.setVisibility(View.GONE);
            }
        }
        if (Utils.getBooleanSharedPreference(ServiceListActivity.this, Constants.OTAU_PAUSE_STATUS_NAME_KEY)) {
            if (mOtauPercentage != null) {
                mOtauPercentage.setText("Paused");
            }
        }
    }

    private void bluetoothCheck() {
        // Each scanner that exists is asked in turn; either one reporting Bluetooth off sends the
        // user home.
        if (mBleKitkatScanner != null) {
            if (!mBleKitkatScanner.getBluetoothStatus()) {
                goToHome();
            }
        }
        if (mBleLollipopScanner != null) {
            if (!mBleLollipopScanner.getBluetoothStatus()) {
                goToHome();
            }
        }
    }

    private void goToHome() {
        Toast.makeText(ServiceListActivity.this, R.string.bluetooth_off, Toast.LENGTH_SHORT).show();
        Intent mNewScanIntent = new Intent(ServiceListActivity.this, HomeScreen.class);
        // NEW_TASK with CLEAR_TASK leaves HomeScreen as the only activity in the task; the extra
        // key is used exactly as spelled.
        mNewScanIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        mNewScanIntent.putExtra("DISONNECTED", true);
        startActivity(mNewScanIntent);
        finish();
    }

   /**
    * Example: discovery order [generic access, generic attribute, A, B] puts both generic services
    * into mGattdbServiceData, [generic access, A, B] into mGattServiceData, and [A, B, generic
    * access] into the adapter list, so three rows appear with the generic one last.
    */
   private void prepareGattData() {

        BluetoothGattService mGenericAccessService = null;
        // Guard for a missing list; this field is initialised at declaration.
        if (mBluetoothGattServices == null)
            return;
        // All three collections are emptied on each call, so repeated discovery does not duplicate
        // rows.
        mGattServiceData.clear();
        mGattdbServiceData.clear();
        mBluetoothGattDBServices.clear();
        boolean addedService=false;
        for (final BluetoothGattService services : mBluetoothGattServices) {
            HashMap<String, BluetoothGattService> currentDataForAdd = new HashMap<>();
            if(services.getUuid().equals(UUIDDatabase.UUID_GENERIC_ACCESS_SERVICE) || services.getUuid().equals(UUIDDatabase.UUID_GENERIC_ATTRIBUTE_SERVICE)) {
                currentDataForAdd.put(LIST_UUID, services);
                mGattdbServiceData.add(currentDataForAdd);

                // Only the first generic service found is kept for the visible list; the second
                // goes only to the master data.
                if(!addedService) {
                    mGenericAccessService = services;
                    mGattServiceData.add(currentDataForAdd);
                    addedService=true;
                }

            }else {
                currentDataForAdd.put(LIST_UUID, services);
                mGattServiceData.add(currentDataForAdd);
                mBluetoothGattDBServices.add(services);
            }

        }
        // The application receives the generic-service list for use by other screens, such as
        // GattDbService.
        bleApplication.setGattServiceMasterData(mGattdbServiceData);
        // The first generic service is listed after all other services
        mBluetoothGattDBServices.add(mGenericAccessService);
        // The adapter is replaced only when at least one generic service has been collected.
        if (mGattdbServiceData.size() > 0) {
            adapter = new ServiceListRecycleViewAdapter(mBluetoothGattDBServices, ServiceListActivity.this);
            adapter.setOnItemClickLisener(this);
            mRecyclerView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            Log.v(TAG, "Service discovery success");
        }
    }

    @Override
    public void onLeServiceDiscovered(boolean serviceDiscoveryStat) {
        Log.e("onServiceDiscoveryStat", serviceDiscoveryStat + "");
        if (serviceDiscoveryStat) {
            // Services are taken from BLEConnection and sorted into the OTAU service or the list
            // to display.
            List<BluetoothGattService> mService = BLEConnection.getSupportedGattServices();
            this.mBluetoothGattServices.clear();
            for (BluetoothGattService services : mService) {
                if (services.getUuid().toString().equalsIgnoreCase("00001800-0000-1000-8000-00805f9b34fb")
                        && services.getUuid().toString().equalsIgnoreCase("00001801-0000-1000-8000-00805f9b34fb")) {
                    Log.v(TAG, services.getUuid() + "");
                    this.mBluetoothGattServices.add(services);
                } else if (services.getUuid().toString().equalsIgnoreCase("8b698d5b-04e1-48b1-9617-ac80aa64e0d0")) {
                    bleApplication.setBluetoothOTAGattService(services);

                    // Each known characteristic is stored in its singleton holder. Only the
                    // indicate characteristic sets otaAvailableFlag, so a service without it does
                    // not enable the OTAU menu or the update check.
                    for (BluetoothGattCharacteristic characteristic : services.getCharacteristics()) {
                        switch (characteristic.getUuid().toString()) {
                            case "8b698d5b-04e1-48b1-9617-ac80aa64e0e0":
                                OTAUCharacteristic1Indicate.getInstance().setOTAUCharacteristic1Indicate(characteristic);
                                otaAvailableFlag = true;
                                break;
                            case "8b698d5b-04e1-48b1-9617-ac80aa64e0e5":
                                OTAUCharacteristic2Write.getInstance().setOTAUCharacteristic2Write(characteristic);
                                break;
                            case "8b698d5b-04e1-48b1-9617-ac80aa64e0ea":
                                OTAUCharacteristic3Read.getInstance().setOTAUCharacteristic3Read(characteristic);
                        }
                    }
                } else {
                    Log.v(TAG, services.getUuid() + "");
                    this.mBluetoothGattServices.add(services);
                }
            }
            // The list is built before the flag loop below; the flags change reconnection and
            // row-click behaviour but not the rows.
            prepareGattData();
            // Each service matches at most one branch. equalsIgnoreCase lets the upper-case
            // constants here match the lower-case form that UUID.toString returns.
            int mServiceSize = mBluetoothGattServices != null ? mBluetoothGattServices.size() : 0;
            for (int i = 0; i < mServiceSize; i++) {
                if (mBluetoothGattServices.get(i).getUuid().toString().equalsIgnoreCase("00001809-0000-1000-8000-00805f9b34fb")) {
                    mHtpDetected = true;
                } else if (mBluetoothGattServices.get(i).getUuid().toString().equalsIgnoreCase("00001802-0000-1000-8000-00805f9b34fb")) {
                    if (!mProximityDetected) {
                        mIsFromFindMe = true;
                    }
                    mReconnectionRequired = true;
                } else if (mBluetoothGattServices.get(i).getUuid().toString().equalsIgnoreCase("00001803-0000-1000-8000-00805f9b34fb")) {
                    mProximityDetected = true;
                    mReconnectionRequired = true;
                    if (mIsFromFindMe) {
                        mIsFromFindMe = false;
                    }
                } else if (mBluetoothGattServices.get(i).getUuid().toString().equalsIgnoreCase("00001804-0000-1000-8000-00805f9b34fb")) {
                    mReconnectionRequired = true;
                } else if (mBluetoothGattServices.get(i).getUuid().toString().equalsIgnoreCase("0000180e-0000-1000-8000-00805f9b34fb")) {
                    mReconnectionRequired = true;
                    mServerReconnection = true;
                } else if (mBluetoothGattServices.get(i).getUuid().toString().equalsIgnoreCase("00002a40-0000-1000-8000-00805f9b34fb")) {
                    mReconnectionRequired = true;
                    mServerReconnection = true;
                } else if (mBluetoothGattServices.get(i).getUuid().toString().equalsIgnoreCase("00002a41-0000-1000-8000-00805f9b34fb")) {
                    mServerReconnection = true;
                    mReconnectionRequired = true;
                } else if (mBluetoothGattServices.get(i).getUuid().toString().equalsIgnoreCase("00002a3f-0000-1000-8000-00805f9b34fb")) {
                    mServerReconnection = true;
                    mReconnectionRequired = true;
                } else if (mBluetoothGattServices.get(i).getUuid().toString().equalsIgnoreCase("00001805-0000-1000-8000-00805f9b34fb")) {
                    mServerReconnection = true;
                    mReconnectionRequired = true;
                } else if (mBluetoothGattServices.get(i).getUuid().toString().equalsIgnoreCase("00002A2B-0000-1000-8000-00805f9b34fb")) {
                    mServerReconnection = true;
                    mReconnectionRequired = true;
                } else if (mBluetoothGattServices.get(i).getUuid().toString().equalsIgnoreCase("00002A11-0000-1000-8000-00805f9b34fb")) {
                    mServerReconnection = true;
                    mReconnectionRequired = true;
                } else if (mBluetoothGattServices.get(i).getUuid().toString().equalsIgnoreCase("00001806-0000-1000-8000-00805f9b34fb")) {
                    mServerReconnection = true;
                    mReconnectionRequired = true;
                } else if (mBluetoothGattServices.get(i).getUuid().toString().equalsIgnoreCase("00001811-0000-1000-8000-00805f9b34fb")) {
                    mServerReconnection = true;
                    mReconnectionRequired = true;
                } else if (mBluetoothGattServices.get(i).getUuid().toString().equalsIgnoreCase("00002A46-0000-1000-8000-00805f9b34fb")) {
                    mServerReconnection = true;
                    mReconnectionRequired = true;
                } else if (mBluetoothGattServices.get(i).getUuid().toString().equalsIgnoreCase("00002A45-0000-1000-8000-00805f9b34fb")) {
                    mServerReconnection = true;
                    mReconnectionRequired = true;
                } else if (mBluetoothGattServices.get(i).getUuid().toString().equalsIgnoreCase("fd5abba1-3935-11e5-85a6-0002a5d5c51b")) {
                    isSerialPort = true;
                    bleApplication.setmBluetoothGattService(mBluetoothGattServices.get(i));
                    mReconnectionRequired = true;
                    if (otaAvailableFlag){
                        SPPService.doNotRequestMtu = true;
                    }else {
                        SPPService.doNotRequestMtu = false;
                    }
                    SPPService.initialize(this);
                } else if (mBluetoothGattServices.get(i).getUuid().toString().equalsIgnoreCase("fd5abba0-3935-11e5-85a6-0002a5d5c51b")) {
                    isSerialPort = true;
                    bleApplication.setmBluetoothGattService(mBluetoothGattServices.get(i));
                    mReconnectionRequired = true;
                    if (otaAvailableFlag){
                        SPPService.doNotRequestMtu = true;
                    }else {
                        SPPService.doNotRequestMtu = false;
                    }
                    SPPService.initialize(this);
                }
            }

            try {
                // A completed rediscovery ends a reconnection, so the alert shown on disconnect is
                // closed; an exception from the alert is caught.
                mReconnectionAlert.dismissAlert();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // A failed discovery closes the screen.
            finish();
        }

        // With OTAU present, the menu is rebuilt so onPrepareOptionsMenu shows the item, the check
        // is started, and the checking dialog shows for up to 5 seconds or until the first
        // progress callback closes it.
        if (otaAvailableFlag) {
            invalidateOptionsMenu();
            OTAUManager.getInstance().startOTAU();

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mUpdateCheckProgressDialog.setMessage(getString(R.string.checking_update));
                    mUpdateCheckProgressDialog.show();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mUpdateCheckProgressDialog.isShowing()) {
                                mUpdateCheckProgressDialog.dismiss();
                            }
                        }
                    }, 5000);
                }
            });
        }
    }

    /**
     * Used for server roles. The given list becomes the adapter's data as it is, without the
     * sorting that prepareGattData applies.
     */
    public void addCustomServiceToList(List<BluetoothGattService> mServices){
        adapter = new ServiceListRecycleViewAdapter(mServices, ServiceListActivity.this);
        adapter.setOnItemClickLisener(this);
        mRecyclerView.setAdapter(adapter);
    }

    /**
     * Dispatches on the status string, compared without regard to case. The named strings open
     * setup or a dialog, "No Update" does nothing, and any other string counts as progress. UI
     * work goes through runOnUiThread, which runs directly on the main thread or posts there
     * otherwise.
     */
    @Override
    public void OTAUProgressUpdater(final String mOTAProgress, final float fileCompleted) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mUpdateCheckProgressDialog.isShowing()) {
                    mUpdateCheckProgressDialog.dismiss();
                }
            }
        });

        // Sets up the OTAU service and turns on indications; initialiseOTAUSevices reads the OTA
        // service stored during discovery.
        if (mOTAProgress.equalsIgnoreCase("initialize ota")) {
            initialiseOTAUSevices();
        } else if (mOTAProgress.equalsIgnoreCase("Resume and Update Available")) {
            // Three choices: resume the pending image, start a fresh upgrade to the loaded file,
            // or cancel. Both action buttons reset the saved progress to 0 and open the status
            // screen.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ServiceListActivity.this, R.style.AppCompatAlertDialogStyle);
                    builder.setTitle("Pending Update");
                    builder.setMessage("An Update with firmware version " + OTAUCommandGetDeviceInformation.PENDING_FIRMWARE_VERSION_MAJOR
                            + "." + OTAUCommandGetDeviceInformation.PENDING_FIRMWARE_VERSION_MINOR
                            + "(" + OTAUCommandGetDeviceInformation.PENDING_FIRMWARE_VERSION_BUILD + ")"
                            + " is pending. Please choose an action.");

                    builder.setPositiveButton("RESUME", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            OTAUManager.getInstance().startResumeUpdate();
                            AppUtils.setIntSharedPreference(ServiceListActivity.this, "PREF_OTAU_PROGRESS", 0);
                            Intent mServiceStatusIntent = new Intent(ServiceListActivity.this, OTAUServiceStatus.class);
                            startActivity(mServiceStatusIntent);
                        }
                    });
                    builder.setNegativeButton("UPGRADE to " + FileReader.mFile.fwMajor + "." + FileReader.mFile.fwMinor + "(" + FileReader.mFile.fwBuild + ")", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The ongoing flag is cleared before the fresh upgrade starts, so the
                            // pending session is not treated as still running.
                            OTAUManager.getInstance().mOTAUOngoingFlag = false;
                            AppUtils.setIntSharedPreference(ServiceListActivity.this, "PREF_OTAU_PROGRESS", 0);
                            OTAUManager.getInstance().startOTAUUpdate();
                            Intent mServiceStatusIntent = new Intent(ServiceListActivity.this, OTAUServiceStatus.class);
                            startActivity(mServiceStatusIntent);
                        }
                    });

                    builder.setNeutralButton("CANCEL", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                }
            });

        } else if (mOTAProgress.equalsIgnoreCase("Update Available")) {
            // YES starts the update and opens the status screen. NO clears the ongoing flag and
            // the saved progress, so the toolbar shows no update.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ServiceListActivity.this, R.style.AppCompatAlertDialogStyle);
                    builder.setTitle("Firmware Update available!");
                    builder.setMessage("Update firmware from " + OTAUCommandGetDeviceInformation.FIRMWARE_VERSION_MAJOR + "." +
                            OTAUCommandGetDeviceInformation.FIRMWARE_VERSION_MINOR + "(" + OTAUCommandGetDeviceInformation.FIRMWARE_VERSION_BUILD + ")" +
                            " to " + FileReader.mFile.fwMajor + "." + FileReader.mFile.fwMinor + "(" + FileReader.mFile.fwBuild + ")");

                    builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            OTAUManager.getInstance().startOTAUUpdate();
                            AppUtils.setIntSharedPreference(ServiceListActivity.this, "PREF_OTAU_PROGRESS", 0);
                            Intent mServiceStatusIntent = new Intent(ServiceListActivity.this, OTAUServiceStatus.class);
                            startActivity(mServiceStatusIntent);
                        }
                    });
                    builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            OTAUManager.getInstance().mOTAUOngoingFlag = false;
                            AppUtils.setIntSharedPreference(ServiceListActivity.this, "PREF_OTAU_PROGRESS", 0);
                        }
                    });
                    builder.show();
                }
            });
        } else if (mOTAProgress.equalsIgnoreCase("Resume Available")) {
            // Both answers clear the pause preference. YES resumes and opens the status screen; NO
            // also resets the saved progress.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ServiceListActivity.this, R.style.AppCompatAlertDialogStyle);
                    builder.setTitle("Resume Update!");
                    builder.setMessage("Would you like to resume the pending update?");

                    builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Utils.setBooleanSharedPreference(ServiceListActivity.this, Constants.OTAU_PAUSE_STATUS_NAME_KEY, false);
                            OTAUManager.getInstance().startResumeUpdate();
                            Intent mServiceStatusIntent = new Intent(ServiceListActivity.this, OTAUServiceStatus.class);
                            startActivity(mServiceStatusIntent);
                        }
                    });
                    builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Utils.setBooleanSharedPreference(ServiceListActivity.this, Constants.OTAU_PAUSE_STATUS_NAME_KEY, false);
                            AppUtils.setIntSharedPreference(ServiceListActivity.this, "PREF_OTAU_PROGRESS", 0);
                        }
                    });
                    builder.show();
                }
            });
        } else if (!mOTAProgress.equalsIgnoreCase("No Update")) {
            // Example: a fileCompleted of 0.25 gives mOTAUProgress 25 and the text "25 %".
            mOTAUStatusText = mOTAProgress;
            mOTAUProgress = (int) (fileCompleted * 100);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Progress that arrives before the menu is inflated is not drawn, but
                    // mOTAUProgress still holds it.
                    if (mOtauPercentage == null || mOTAUProgressBar == null)
                        return;
                    mOtauPercentage.setText(mOTAUProgress + " %");
                    // The bar's max is the total image size set in onResume and onCreateOptionsMenu. For example, 0.5 of a
                    // 200000-byte image gives 100000.
                    mOTAUProgressBar.setProgress((int) (fileCompleted * BinModel.getTotalImagesize()));
                    // Saved so the value survives beyond this activity, under the same key that
                    // the dialogs reset to 0.
                    AppUtils.setIntSharedPreference(ServiceListActivity.this, "PREF_OTAU_PROGRESS", mOTAUProgress);
                }
            });
        }
    }

    /**
     * Builds a new OTAUService around the OTA GATT service stored during discovery, stores it in
     * the application, reads it back and turns on indications for the first characteristic. The
     * OTA service must have been found, because it is the only source of that value.
     */
    public void initialiseOTAUSevices() {
        bleApplication = (BLEApplication) getApplication();
        mBluetoothGattService = bleApplication.getmBluetoothGattService();
        mBluetoothOTAGATTService = bleApplication.getBluetoothOTAGattService();

        mOTAUService = new OTAUService(mBluetoothOTAGATTService);
        bleApplication.setOTAUService(mOTAUService);
        mOTAUService = bleApplication.getOTAUService();
        mOTAUService.getOTAUCharacteristic1Indicate();
        mOTAUService.startIndicateOTAUCharacteristic();
    }
    
    @Override
    public void onItemClicked(BluetoothGattService service, int position) {

        // Rows are chosen by the service UUID string; a service without a UUID is ignored.
        if (service.getUuid() == null)
            return;

        // The switch compares exact lower-case strings as UUID.toString produces them. Most cases
        // store the service with setmBluetoothGattService before opening the screen; the cases
        // that open AlertNotification and PhoneAlert use setBluetoothGattAdvService instead.
        switch (service.getUuid().toString()) {
            case "00001807-0000-1000-8000-00805f9b34fb":
                bleApplication.setmBluetoothGattService(service);
                startActivity(new Intent(this, CurrentTime.class));
                break;
            case "00001811-0000-1000-8000-00805f9b34fb":
                bleApplication.setBluetoothGattAdvService(service);
                Intent mAlertIntent = new Intent(this, AlertNotification.class);
                // mAnsLaunched is passed to AlertNotification as ANS_FIRST_TIME_LAUNCH.
                mAlertIntent.putExtra("ANS_FIRST_TIME_LAUNCH", mAnsLaunched);
                startActivity(mAlertIntent);
                break;
            case "00001803-0000-1000-8000-00805f9b34fb":
                Log.v(TAG, "Link loss service ");
                bleApplication.setmBluetoothGattService(service);
                startActivity(new Intent(this, LinkLossAlert.class));
                break;
            case "00001804-0000-1000-8000-00805f9b34fb":
                Log.v(TAG, "Transmission power service ");
                bleApplication.setmBluetoothGattService(service);
                startActivity(new Intent(this, TxPower.class));
                break;
            case "0000180f-0000-1000-8000-00805f9b34fb":
                bleApplication.setmBluetoothGattService(service);
                startActivity(new Intent(this, BatteryService.class));
                break;

            case "00001802-0000-1000-8000-00805f9b34fb":
                Log.v(TAG, "Immediate service ");
                bleApplication.setmBluetoothGattService(service);
                // The choice comes from the flags set during discovery.
                if (mIsFromFindMe) {
                    Intent intent = new Intent(this, FindMe.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(this, ImmediateAlert.class);
                    startActivity(intent);
                }
                break;
            case "0000180d-0000-1000-8000-00805f9b34fb":
                Log.v(TAG, "Heart Rate service ");
                bleApplication.setmBluetoothGattService(service);
                startActivity(new Intent(this, HeartRate.class));
                break;
            case "00001809-0000-1000-8000-00805f9b34fb":
                Log.v(TAG, "Health service ");
                bleApplication.setmBluetoothGattService(service);
                startActivity(new Intent(this, HealthThermometer.class));
                break;
            case "0000180a-0000-1000-8000-00805f9b34fb":
                Log.v(TAG, "Transmission power service ");
                bleApplication.setmBluetoothGattService(service);
                startActivity(new Intent(this, DeviceInformation.class));
                break;
            case "0000180e-0000-1000-8000-00805f9b34fb":
                bleApplication.setBluetoothGattAdvService(service);
                startActivity(new Intent(this, PhoneAlert.class));
                break;
            case "00001805-0000-1000-8000-00805f9b34fb":
                bleApplication.setmBluetoothGattService(service);
                startActivity(new Intent(this, CurrentTime.class));
                break;
            case "00001813-0000-1000-8000-00805f9b34fb":
                bleApplication.setmBluetoothGattService(service);
                startActivity(new Intent(this, ScanParameter.class));
                break;
            case "00001810-0000-1000-8000-00805f9b34fb":
                Log.v(TAG, "Blood Pressure service ");
                bleApplication.setmBluetoothGattService(service);
                startActivity(new Intent(this, BloodPressure.class));
                break;
            case "00001806-0000-1000-8000-00805f9b34fb":
                bleApplication.setmBluetoothGattService(service);
                startActivity(new Intent(this, CurrentTime.class));
                break;
            case "00001800-0000-1000-8000-00805f9b34fb":

                // The generic service opens GattDbService only when no OTA service was found;
                // otherwise an information dialog is shown and nothing opens.
                if(bleApplication.getBluetoothOTAGattService()==null){
                    bleApplication.setmBluetoothGattService(service);
                    startActivity(new Intent(this, GattDbService.class));
                }else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(ServiceListActivity.this, R.style.AppCompatAlertDialogStyle);
                            builder.setTitle("OTAU Service detected!");
                            builder.setMessage("Generic Information feature is disabled for OTAU service");
                            builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                            builder.show();
                        }
                    });
                } 
                break;
            case "fd5abba0-3935-11e5-85a6-0002a5d5c51b":
                bleApplication.setmBluetoothGattService(service);
                startActivity(new Intent(this, SerialPort.class));
                break;
            default:
                // Any service without its own screen is still stored, so GattDbService can show it
                // if the user answers YES.
                bleApplication.setmBluetoothGattService(service);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ServiceListActivity.this, R.style.AppCompatAlertDialogStyle);
                        builder.setTitle("No UI available!");
                        builder.setMessage("Would you like to access Generic Information?");
                        builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(ServiceListActivity.this, GattDbService.class);
                                startActivity(intent);
                            }
                        });
                        builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        builder.show();
                    }
                });
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Item visibility follows the static flag; invalidateOptionsMenu after discovery makes
        // this run again.
        MenuItem menuItem = menu.findItem(R.id.action_otau);
        if (otaAvailableFlag) {
            menuItem.setVisible(true);
        } else {
            menuItem.setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.otau_menu, menu);
        // The menu item uses a custom action view that holds the percentage text and progress bar
        // filled by OTAUProgressUpdater.
        mOtaView = menu.findItem(R.id.action_otau).getActionView();

        mOtauPercentage = (TextView) mOtaView.findViewById(R.id.otau_text);
        mOTAUProgressBar = (ProgressBar) mOtaView.findViewById(R.id.otau_progress);
        // With no image loaded this throws, and the exception is caught, as in onResume.
        try {
            mOTAUProgressBar.setMax(BinModel.getTotalImagesize());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A tap opens the status screen while an update runs, and the setup screen otherwise.
        mOtaView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (OTAUManager.getInstance().mOTAUOngoingFlag) {
                    Intent mServiceStatusIntent = new Intent(ServiceListActivity.this, OTAUServiceStatus.class);
                    startActivity(mServiceStatusIntent);
                } else {
                    Intent mOTAUSetupIntent = new Intent(ServiceListActivity.this, OTAUHomeScreen.class);
                    startActivity(mOTAUSetupIntent);
                }
            }
        });

        // Sets the starting visibility the same way changeToolbarProgress does.
        if (otauManager.mOTAUOngoingFlag) {
            mOTAUProgressBar.setVisibility(View.VISIBLE);
            mOtauPercentage.setVisibility(View.VISIBLE);
        } else {
            mOtauPercentage.setVisibility(View.GONE);
            mOTAUProgressBar.setVisibility(View.GONE);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                // The toolbar up button takes the same disconnect path as the back key.
                backPressed();
                return true;

            default:
                // If we got here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                return super.onOptionsItemSelected(item);

        }
    }

    @Override
    public void onBackPressed() {
        // Back does not simply close the screen; it disconnects first, and the screen closes later
        // from a callback or timeout.
        backPressed();
    }

    /**
     * Back is ignored while the bond state reads BOND_BONDING. Otherwise it sets mBackPressed, so disconnect
     * callbacks go to the exit path.
     */
    private void backPressed() {
        if (BLEConnection.getmBondstate() == BluetoothDevice.BOND_BONDING) {
            Toast.makeText(this, "Cancel pairing request or already cancelled please wait ...", Toast.LENGTH_SHORT).show();
            return;
        } else {
            mBackPressed = true;
        }
        disconnection();
    }

    private void disconnection() {
        // The pair alert shows "Disconnecting ..." and the timeout runnable is armed before the
        // link is dropped, so a disconnect that never reports back still ends the screen.
        if (mPairAlert != null) {
            mPairAlert.showAlert();
            mPairAlert.setMessage("Disconnecting ...");
            mDisconnectionTimeoutHandler = new Handler();
            mDisconnectionTimeoutHandler.postDelayed(runnable, DISCONNECTION_TIME_OUT);
        }
        // Client roles drop the client connection, and server roles close the GATT server.
        switch (mGattProfile) {
            case DEFAULT:
            case SERIAL_PORT:
                BLEConnection.disconnect();
                break;
            case TIME:
            case PHONE_ALERT:
            case ANS:
                BLEConnection.disconnectGattServer();
                break;
        }
        // Only a device where the HealthThermometer service was found loses its bond here.
        unPairDevice();
        // Each role stops its own background service; DEFAULT has none to stop.
        switch (mGattProfile) {
            case SERIAL_PORT:
                stopService(new Intent(ServiceListActivity.this, SPPService.class));
                break;
            case TIME:
                stopService(new Intent(ServiceListActivity.this, TimeService.class));
                break;
            case PHONE_ALERT:
                stopService(new Intent(ServiceListActivity.this, PAService.class));
                break;
            case ANS:
                stopService(new Intent(ServiceListActivity.this, AnsService.class));
                break;
        }
    }

    @Override
    public void onLeBluetoothStatusChanged() {
        Log.e("onLeBluetoothStatus", "onLeBluetoothStatusChanged");
        // A Bluetooth on or off change follows the same path: the adapter is turned on if it is
        // off, and on the back-pressed path the screen closes.
        goToHomeAfterRestartingBT();
    }

    private void goToHomeAfterRestartingBT() {
        if (mBluetoothAdapter != null) {
            // Turns Bluetooth back on after the forced disable in the timeout runnable, or after
            // the user turned it off.
            if (!mBluetoothAdapter.isEnabled()) {
                mBluetoothAdapter.enable();
            }
        }
        // Without a back press this method only re-enables the adapter. With one, it cancels the
        // timeout, detaches both listeners so later callbacks do not reach the closing screen, and
        // finishes after BLUETOOTHON_TIME_OUT.
        if (mBackPressed) {
            Log.e("waiting for handle", "handler");
            try {
                if (mDisconnectionTimeoutHandler != null && runnable != null) {
                    mDisconnectionTimeoutHandler.removeCallbacks(runnable);
                }
            } catch (Exception e) {

            }
            setGattListener(null);
            setConnectionListener(null);
            Handler h = new Handler();
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.e("inside handle", "handler");
                    try {
                        if (mPairAlert != null)
                            mPairAlert.dismissAlert();
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                    finish();
                    Toast.makeText(ServiceListActivity.this, R.string.disconnected_alert,
                            Toast.LENGTH_SHORT).show();
                }
            }, BLUETOOTHON_TIME_OUT);
        }
    }

    @Override
    public void onLeDeviceDisconnected() {

        if (otauManager != null) {
            // Each disconnect ends the OTAU session and takes a new instance from getInstance.
            otauManager.clear();
            // the next update check runs on a new engine: this list takes its progress
            otauManager = OTAUManager.getInstance();
            otauManager.otauProgressInfoListener = this;
        }
        Log.d("Device", "Disconnected called in ServiceList");
        // Example: no back press, Bluetooth on, reconnection required and enabled, no server
        // reconnection and isSerialPort true leads to connectSPP. With Bluetooth off or no
        // reconnection required, the screen closes with a toast.
        if (!mBackPressed) {
            if (isBluetoothDisable()) {
                Toast.makeText(ServiceListActivity.this, R.string.disconnected_alert, Toast.LENGTH_SHORT).show();
                setConnectionListener(null);
                finish();
            } else {
                if (mReconnectionRequired) {
                    try {
                        // The reconnection alert stays up until onLeDeviceConnected or the next
                        // discovery dismisses it.
                        mReconnectionAlert.showAlert();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (BLEConnection.mReconnectionEnabled) {
                        if (mServerReconnection) {
                            BLEConnection.gattServerAutoConnect(ServiceListActivity.this);
                            // The server path clears mReconnectionEnabled after one auto-connect,
                            // so another disconnect does not retry until something sets it again.
                            BLEConnection.mReconnectionEnabled = false;
                        } else if (!mAutoConnectTriggered) {
                            if (isSerialPort) {
                                BLEConnection.connectSPP(ServiceListActivity.this);
                            } else {
                                BLEConnection.autoConnect(ServiceListActivity.this);
                            }
                        }
                    }
                } else {
                    unPairDevice();
                    Toast.makeText(ServiceListActivity.this, R.string.disconnected_alert, Toast.LENGTH_SHORT).show();
                    setConnectionListener(null);
                    finish();
                }
            }

        } else {
            // When SDK_INT is 22, nothing happens here on the back-pressed path, and the exit is
            // left to other paths such as the disconnect timeout runnable.
            if (22 != android.os.Build.VERSION.SDK_INT) {
                goToHomeAfterRestartingBT();
            }
        }
    }

    @Override
    public void onLeDeviceConnected(String deviceName) {
        try {
            // Both branches rediscover. Serial-port devices keep the reconnection alert until
            // discovery dismisses it; others close it at once.
            if (isSerialPort) {
                BLEConnection.discoverServices();
            } else {
                BLEConnection.discoverServices();
                mReconnectionAlert.dismissAlert();
            }
            // Re-allows the client reconnect path for the next disconnect.
            mAutoConnectTriggered = false;

            if (mGattProfile == AppConstants.ADV_CATEGORY.ANS) {
                // For ANS, both unread counters are reset to -1 and the service is marked for a
                // first-time pass after reconnection.
                AppUtils.setIntSharedPreference(ServiceListActivity.this, "ANS_SMS_UNREAD_COUNT", -1);
                AppUtils.setIntSharedPreference(ServiceListActivity.this, "ANS_MISSEDCALL_UNREAD_COUNT", -1);
                AnsService.mFirstTimeActivity = true;
            }

            // A connect event while Bluetooth reports off still sends the user home; exceptions,
            // for example from a null alert, are caught.
            bluetoothCheck();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true when either scanner that exists reports Bluetooth off, and false when neither
     * reports it or neither scanner exists.
     */
    public boolean isBluetoothDisable() {
        if (mBleKitkatScanner != null) {
            if (!mBleKitkatScanner.getBluetoothStatus()) {
                return true;
            }
        }
        if (mBleLollipopScanner != null) {
            if (!mBleLollipopScanner.getBluetoothStatus()) {
                return true;
            }
        }
        return false;
    }

    private void unPairDevice() {
        // The bond is removed only when the HealthThermometer service was found and the device is
        // bonded.
        if (mHtpDetected) {
            if (BLEConnection.isBonded()) {
                BLEConnection.unPairDevice();
            }
        }
    }

    @Override
    public void onLePairingRequest() {
        // Switches the shared pair alert to its in-progress state and shows it; a missing alert is
        // caught.
        try {
            mPairAlert.pairingInProgress();
            mPairAlert.showAlert();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLePairingDoneStatus(boolean status) {
        try {
            // The status argument is not used. The alert shows the done state and is dismissed 500
            // ms later if it still exists.
            mPairAlert.pairingDone();
            Handler h = new Handler();
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mPairAlert != null)
                        mPairAlert.dismissAlert();
                }
            }, 500);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLePairingFailedStatus(boolean status) {
        try {
            // A failed pairing just closes the alert; any exception is caught.
            mPairAlert.dismissAlert();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLePairingProgressStatus(boolean status) {
        try {
            // Shows the in-progress alert only if it is not already showing, so repeated progress
            // callbacks do not open it again.
            if (mPairAlert != null && !mPairAlert.isShowing()) {
                mPairAlert.pairingInProgress();
                mPairAlert.showAlert();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {

        // Dismissing the showing dialogs before the window goes away avoids Android's
        // leaked-window error.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        if (mUpdateCheckProgressDialog != null && mUpdateCheckProgressDialog.isShowing()) {
            mUpdateCheckProgressDialog.dismiss();
        }
        super.onDestroy();
    }
}
