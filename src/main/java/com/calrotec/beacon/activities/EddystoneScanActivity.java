/*
 * Runs a Bluetooth LE scan, lists only devices that advertise the service UUID held in
 * EDDYSTONE_CONF_SERVICE_UUID, and connects to a tapped device before opening
 * BeaconConfigActivity. onCreate picks the Lollipop or KitKat scanner by SDK level and registers
 * this activity as its listener, and onResume re-registers it after a location-permission check.
 * Scanner callbacks (leDeviceDetected, leScanStopped) feed the adapter and the count and progress
 * bar. An adapter tap leads to onDeviceConnected and BLEConnection.connect, and the
 * BLEDataReceiver callbacks then move the PairingAlert through its connecting, pairing and success
 * states. The connection timeout, connect-success and pairing tasks all post to one shared Handler
 * from connectionHandler, so one removeCallbacksAndMessages call cancels all of them together.
 */
package com.calrotec.beacon.activities;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelUuid;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.calrotec.beacon.R;
import com.calrotec.beacon.adapters.RecyclerViewEddystoneAdapter;
import com.microchip.communicators.BLEDataReceiver;
import com.microchip.utils.PairingAlert;
import com.calrotec.wearable.interfaces.AdapterCallBack;
import com.microchip.utils.AppUtils;
import com.calrotec.blecommunicator.com.calrotec.Connection.BLEConnection;
import com.calrotec.blecommunicator.com.calrotec.Connection.BLEKitKatScanner;
import com.calrotec.blecommunicator.com.calrotec.Connection.BLELollipopScanner;
import com.calrotec.wearable.interfaces.BLEDetector;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The activity is the listener for scanner results (BLEDetector), for adapter taps
 * (OnDeviceConnectionListener and AdapterCallBack), for connection and pairing events from
 * BLEDataReceiver, and for clicks on the start/stop label.
 */
public class EddystoneScanActivity extends AppCompatActivity implements BLEDetector, AdapterCallBack, BLEDataReceiver.BLEConnection, RecyclerViewEddystoneAdapter.OnDeviceConnectionListener, View.OnClickListener {

    /**
     * Scan length in milliseconds, passed to startLEScan; the pull-to-refresh spinner is hidden
     * after the same delay.
     */
    private static final long SCAN_PERIOD = 5500;
    /**
     * Matched in onRequestPermissionsResult to recognise the reply to the location permission
     * request.
     */
    private static final int PERMISSION_REQUEST_CODE = 1;
    /**
     * Static references set from getInstance in onCreate; the scan listener is set through a
     * static method, so onPause clears it and onResume sets it again.
     */
    private static BLEKitKatScanner mBleKitkatScanner;
    public BLEDataReceiver mBLEDataReceiver;
    View mCoordinatorLayoutView;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * True from scanStart until stopScan or leScanStopped runs; onClick uses it to decide whether
     * the label starts or stops a scan.
     */
    private boolean mScanning;
    private RecyclerView mRecyclerView;
    private ArrayList<BluetoothDevice> mDevices;
    private LinearLayoutManager mLayoutManager;
    private RecyclerViewEddystoneAdapter mRecyclerViewEddystoneAdapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Set to true once BeaconConfigActivity is started, so the delayed refresh task leaves the
     * spinner alone; permissionCheck sets it back to false on return.
     */
    private boolean backButtonPressed = false;
    private String mAddress = null;
    private String mName = null;
    private PairingAlert mProgressDialog;
    private boolean isBleSupported = false;
    /**
     * Created lazily by connectionHandler; it is shared by the connection timeout, the
     * connect-success delay and the pairing-done delay.
     */
    private Handler mDeviceConnectionLossHandler;
    private boolean isLollipopDevice = false;
    private static BLELollipopScanner mBleLollipopScanner;
    private boolean isAnimationUp = true;
    private int count = 0;
    /**
     * Set to true when pairing progress is reported; while true, the 1500 ms task from
     * onLeDeviceConnected does not open the config screen, and the pairing-done path opens it
     * instead.
     */
    private boolean mPairRequestInitiated = false;
    /**
     * Name kept from onLeDeviceConnected so that onLePairingDoneStatus can pass it to showMessage.
     */
    private String mDeviceName = "";

    private Handler mHandler = null;
    private Runnable mHandlerTask = null;
    private boolean isFirstTime = false;
    private Timer mTimer = null;
    private TimerTask mTimerTask = null;
    private int i = 0;
    /**
     * Delay in milliseconds after BLEConnection.connect before the timeout runnable checks whether
     * the connecting dialog is still up.
     */
    private long CONNECTION_TIME_OUT = 10000;
    /**
     * Set to true in onPause and back to false in permissionCheck once the activity resumes with a
     * non-empty list.
     */
    private static Boolean mReScan = false;
    private String TAG = "EddystoneScanActivity";
    /**
     * Parsed on each leDeviceDetected call; only devices whose advertised UUID list contains
     * exactly this value reach the adapter.
     */
    private String EDDYSTONE_CONF_SERVICE_UUID = "ee0c2080-8786-40ba-ab96-99b91ac981d8";
    private ProgressBar mProgressBar;
    private TextView mStartStopTextView;
    private TextView mCountTextview;
    private RelativeLayout mScandetailsLayout;


    /**
     * Pull-to-refresh clears both the backing device list and the adapter's own lists before it
     * scans again, so results from the earlier scan do not stay on screen.
     */
    private SwipeRefreshLayout.OnRefreshListener onRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            mDevices.clear();
            mRecyclerViewEddystoneAdapter.clearList();
            mRecyclerViewEddystoneAdapter.removeCustomList();
            mRecyclerViewEddystoneAdapter.notifyDataSetChanged();

            // scanStart may show a Bluetooth snackbar instead of scanning; the spinner is still
            // cleared by the delayed task below.
            scanStart();
            try {
                Handler handler = new Handler();
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        /** Stop Scan if the Scan is Not Stopped */
                        if (!backButtonPressed) {
                            // Example: a pull at t=0 hides the spinner at t=5500 ms, unless the
                            // config screen was opened during that time.
                            mScanning = false;
                            mSwipeRefreshLayout.setRefreshing(false);
                        }
                    }
                };

                handler.postDelayed(runnable, SCAN_PERIOD);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tablets follow the sensor and phones are locked to portrait; this is set before
        // setContentView so the layout is inflated for that orientation.
        if (AppUtils.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.eddystone_list);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        try {
            if (getSupportActionBar() != null)
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The Handler is created on the UI thread in onCreate, so it is bound to the main Looper.
        mBLEDataReceiver = new BLEDataReceiver(new Handler());

        /** Register the data receiver with the BLE connection */
        BLEConnection.setBLEDataReceiver(mBLEDataReceiver);

        /** Recycler view and Coordination layout view */
        mRecyclerView = findViewById(R.id.device_recycler_view);
        mCoordinatorLayoutView = findViewById(R.id.snackbarPosition);
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe);
        mProgressBar = (ProgressBar) findViewById(R.id.progressBarSmall);
        mCountTextview = (TextView) findViewById(R.id.deviceCountView);
        mStartStopTextView = (TextView) findViewById(R.id.startStopView);
        mScandetailsLayout = (RelativeLayout) findViewById(R.id.scandetails_layout);


        mCoordinatorLayoutView = findViewById(R.id.snackbarPosition);
        mStartStopTextView.setOnClickListener(this);

        mDevices = new ArrayList<BluetoothDevice>();

        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setHasFixedSize(true);

        /** Initialize Device View Adapter */
        mRecyclerViewEddystoneAdapter = new RecyclerViewEddystoneAdapter(mDevices, this);
        mRecyclerViewEddystoneAdapter.setonDeviceConnectedListener(this);
        mRecyclerView.setAdapter(mRecyclerViewEddystoneAdapter);
        /** Add Color Scheme */
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.colorPrimaryDark, R.color.colorAccent);
        mSwipeRefreshLayout.setOnRefreshListener(onRefreshListener);
        mProgressDialog = new PairingAlert(this);

        /** Initialize the Bluetooth Adapter to Enable Le Scan */
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        /** Check the current device version, to use either Lollipop Scan compatibility or Kitkat Scan Compatibility */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Each getInstance call returns the scanner object, and setScanListner is static, so
            // the activity is registered on the scanner class rather than on this one reference.
            mBleLollipopScanner = BLELollipopScanner.getInstance(this);
            BLELollipopScanner.setScanListner(this);
            isLollipopDevice = true;
        } else {
            mBleKitkatScanner = BLEKitKatScanner.getInstance(this);
            BLEKitKatScanner.setScanListner(this);
            isLollipopDevice = false;
        }

        /** Check the Bluetooth is turned ON */
        if (isLollipopDevice) {
            // isBleSupported is only worked out while Bluetooth is on; when it is off, the flag
            // stays false until BlueToothOnorOFFUIChange sets it after Bluetooth comes back.
            if (!mBleLollipopScanner.getBluetoothStatus()) {
                showSnackBar();
            } else {
                isBleSupported = mBleLollipopScanner.checkBLESupport();
                if (isBleSupported) {
                    mDevices.clear();
                    mRecyclerViewEddystoneAdapter.clearList();
                    mRecyclerViewEddystoneAdapter.removeCustomList();
                }
            }
        } else {
            if (!mBleKitkatScanner.getBluetoothStatus()) {
                showSnackBar();
            } else {
                isBleSupported = mBleKitkatScanner.checkBLESupport();
                if (isBleSupported) {
                    mDevices.clear();
                    mRecyclerViewEddystoneAdapter.clearList();
                    mRecyclerViewEddystoneAdapter.removeCustomList();
                }
            }
        }
        // When Bluetooth is off this only shows the enable snackbar; onResume reaches scanStart
        // again through permissionCheck while the list is empty.
        scanStart();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * This is to start the scan for both Kitkat and Lollipop.
     */
    private void scanStart() {
        // The checks run in order: a missing or disabled adapter shows the enable snackbar, a
        // false isBleSupported shows the unsupported snackbar, and only otherwise are the lists
        // cleared and a scan started.
        if ((mBluetoothAdapter == null) || (!mBluetoothAdapter.isEnabled())) {
            showSnackBar();
        } else {
            if (isBleSupported) {
                mScanning = true;
                mScandetailsLayout.setVisibility(View.VISIBLE);
                mDevices.clear();
                mRecyclerViewEddystoneAdapter.clearList();
                mRecyclerViewEddystoneAdapter.removeCustomList();
                mRecyclerViewEddystoneAdapter.notifyDataSetChanged();
                mRecyclerView.setVisibility(View.VISIBLE);
                // Visibility 0 is View.VISIBLE: the progress bar spins, the label switches to the
                // stop text, and the count view is hidden.
                setScanProgressbar(true, 0, R.string.stop_scan);

                if (isLollipopDevice) {
                    scanLollipopDevice();
                } else {
                    scanNonLollipopDevices();
                }
            } else {
                showSnackBarBleunsupported();
            }
        }

        // Asks the framework to rebuild the options menu after the scanning state changes.
        invalidateOptionsMenu();

    }

    /**
     * This is to scan for Lollipop devices.
     */
    private void scanLollipopDevice() {
        if (mBleLollipopScanner != null) {
            // The scan length goes to the scanner, which ends the scan there; the end is reported
            // to leScanStopped.
            mBleLollipopScanner.startLEScan(SCAN_PERIOD);
        }
    }

    /**
     * This is to scan for Non lollipop devices.
     */
    private void scanNonLollipopDevices() {
        if (mBleKitkatScanner != null) {
            mBleKitkatScanner.startLEScan(SCAN_PERIOD);
        } else {
            mBleKitkatScanner.startLEScan(SCAN_PERIOD);
        }
    }

    /**
     * This is to stop the Scan.
     */
    private void stopScan() {
        // mScanning is cleared first, so a later leScanStopped callback for this scan skips its UI
        // update, which has already been done here.
        mScanning = false;
        setScanProgressbar(false, View.GONE, R.string.start_scan);
        setCountView();
        if (isBleSupported) {
            if (isLollipopDevice) {
                if (mBleLollipopScanner != null) {
                    mBleLollipopScanner.stopLEScan();
                } else {
                    // If the static reference is null, the scanner is fetched again and the
                    // listener is registered before stopLEScan is called.
                    mBleLollipopScanner = BLELollipopScanner.getInstance(this);
                    BLELollipopScanner.setScanListner(this);
                    mBleLollipopScanner.stopLEScan();
                }

            } else {
                if (mBleKitkatScanner != null) {
                    mBleKitkatScanner.stopLEScan();
                } else {
                    mBleKitkatScanner = BLEKitKatScanner.getInstance(this);
                    BLEKitKatScanner.setScanListner(this);
                    mBleKitkatScanner.stopLEScan();
                }
            }
        }
        // Covers a stop that happens while a pull-to-refresh is still showing its spinner.
        if (mSwipeRefreshLayout.isRefreshing()) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * This is to Show the snack bar to enable Bluetooth. **
     */
    private void showSnackBar() {
        // The list is hidden while Bluetooth is off; scanStart makes it visible again on the next
        // successful start.
        mRecyclerView.setVisibility(View.GONE);
        Snackbar
                .make(mCoordinatorLayoutView,
                        getString(R.string.bluetooth_message), Snackbar.LENGTH_LONG)
                .setAction(getString(R.string.turn_on), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Turns Bluetooth on from the snackbar action; the status change then
                        // comes back through onLeBluetoothStatusChanged.
                        mBluetoothAdapter.enable();
                    }
                }).show();
    }

    /**
     * This is to Show the snack bar when BLE is unsupported. **
     */
    private void showSnackBarBleunsupported() {
        Snackbar
                .make(mCoordinatorLayoutView,
                        getString(R.string.bluetooth_unsupported_message), Snackbar.LENGTH_LONG).show();
    }

    /**
     * On resume of the ScanActivity, Bluetooth status is checked for turning ON/OFF. '
     * The BLE Scanner is again scanned.
     */
    @Override
    public void onResume() {
        // The connection listener is set on each resume because onDestroy clears it.
        super.onResume();
        BLEDataReceiver.setBLEConnectionListener(this);
        permissionCheck();

    }

    /**
     * Without permission it only sends the request. With permission, an empty list starts a scan;
     * otherwise the list is redrawn, Bluetooth is checked again, and the scan listeners cleared in
     * onPause are registered again.
     */
    private void permissionCheck() {
        // check if we have permission
        if (!checkPermission()) {
            // request permission from the user
            requestPermission();
        } else {
            if (mDevices.isEmpty()) {
                scanStart();
            } else {
                mRecyclerViewEddystoneAdapter.notifyDataSetChanged();
                if (isLollipopDevice) {
                    // A Bluetooth-off state found here goes through the same 2000 ms delayed path
                    // as a live status change.
                    if (!mBleLollipopScanner.getBluetoothStatus()) {
                        onLeBluetoothStatusChanged();
                    }
                } else {
                    if (!mBleKitkatScanner.getBluetoothStatus()) {
                        onLeBluetoothStatusChanged();
                    }
                }
                backButtonPressed = false;

                if (mBleKitkatScanner != null) {
                    // The listeners were set to null in onPause, so without this the scanner would
                    // not report results to the resumed activity.
                    BLEKitKatScanner.setScanListner(this);
                }
                if (mBleLollipopScanner != null) {
                    BLELollipopScanner.setScanListner(this);
                }
                if (mDevices.isEmpty()) {
                    mReScan = false;
                    scanStart();
                }
                mReScan = false;
            }
        }
    }

    private void requestPermission() {
        // Requests coarse location with PERMISSION_REQUEST_CODE; the user's choice comes back in
        // onRequestPermissionsResult.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
            ActivityCompat.requestPermissions(EddystoneScanActivity.this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_REQUEST_CODE);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_REQUEST_CODE);
        }
    }

    private boolean checkPermission() {
        // Returns true only for PERMISSION_GRANTED; any other result leads permissionCheck to
        // request the permission.
        int result = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        if (result == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                // An empty grantResults array, as when the request is cancelled, is handled as a
                // denial. On a grant, Bluetooth is only checked here and no scan is started.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Snackbar
                            .make(mCoordinatorLayoutView,
                                    "Permission Granted, Now you can access location data.", Snackbar.LENGTH_LONG).show();
                    if ((mBluetoothAdapter != null) && (!mBluetoothAdapter.isEnabled())) {
                        showSnackBar();
                    }
                } else {
                    Snackbar
                            .make(mCoordinatorLayoutView,
                                    "Permission Denied, You cannot access location data.", Snackbar.LENGTH_LONG).show();
                    Handler handler = new Handler();
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                        }
                    };

                    handler.postDelayed(runnable, 1000);
                }
                break;
        }
    }

    @Override
    public void onLeDeviceConnected(final String deviceName) {
        // The connecting dialog stays visible while the connect-success message is prepared.
        mProgressDialog.showAlert();
        mDeviceName = deviceName;
        if (mDeviceConnectionLossHandler != null) {
            // This refers to the timeout runnable field, because the local variable of the same
            // name is only declared below; removing it stops the 10000 ms timeout from reporting a
            // failure after a successful connect.
            if (runnable != null)
                mDeviceConnectionLossHandler.removeCallbacks(runnable);
        }
        // The task goes on the shared handler, so the removeCallbacksAndMessages call in
        // onLePairingDoneStatus cancels it if pairing finishes first.
        Handler handler = connectionHandler();
        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                try {
                    if (!mPairRequestInitiated) {
                        showMessage(deviceName);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        // Example: a connect reported at t=0 opens the config screen at t=2000 ms (1500 + 500 in
        // showMessage), unless onLePairingProgressStatus set mPairRequestInitiated during that
        // time.
        handler.postDelayed(runnable, 1500);
    }

    /**
     * Shows that the connection is established and opens the configuration screen.
     **/
    private void showMessage(final String deviceName) {
        try {
            // The success text is shown for 500 ms before the dialog is dismissed and the next
            // screen starts.
            mProgressDialog.setMessage(getResources().getString(R.string.connect_success));
            Handler handler = connectionHandler();
            Runnable runnable = new Runnable() {

                @Override
                public void run() {
                    mProgressDialog.dismissAlert();
                    Bundle bundle = new Bundle();
                    mScandetailsLayout.setVisibility(View.GONE);
                    Intent intent = new Intent(EddystoneScanActivity.this, BeaconConfigActivity.class);
                    startActivity(intent);
                    // Marks that the config screen was opened, which stops the pending refresh
                    // task from changing the spinner.
                    backButtonPressed = true;
                }
            };

            handler.postDelayed(runnable, 500);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Detected devices advertising the Eddystone configuration service are added to the Device Adapter.
     **/


    @Override
    public void leDeviceDetected(final BluetoothDevice mDevice, final int rssi, final List<ParcelUuid> uuids) {
        // A null uuids list leaves filteredList empty, so the device is ignored. Example:
        // advertised [X, conf-UUID] gives [conf-UUID], and the device is added with its rssi.
        List<ParcelUuid> filteredList = new ArrayList<ParcelUuid>();
        ParcelUuid parcelUuidEddystone = ParcelUuid.fromString(EDDYSTONE_CONF_SERVICE_UUID);
        if (uuids != null)
            for (int i = 0; i < uuids.size(); i++) {
                 if (uuids.get(i).equals(parcelUuidEddystone)) {
                    filteredList.add(uuids.get(i));
                }
            }
        if (!filteredList.isEmpty()) {
            // Scanner callbacks may come on another thread, so the adapter and count view are only
            // changed on the UI thread.
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mRecyclerViewEddystoneAdapter.addDevices(mDevice, rssi, filteredList);
                    // setCountView also hides the progress bar, so the count replaces the spinner
                    // as soon as the first matching device arrives.
                    setCountView();
                }
            });
        }
    }

    /**
     * The BLE Scan is stopped from the Interface and the callback is received here to perform the respective stop Scan actions.
     **/
    @Override
    public void leScanStopped() {
        // The guard makes this do nothing when stopScan already handled the stop, so the UI update
        // runs once per scan.
        if (mScanning) {
            mScanning = false;
            setScanProgressbar(false, View.GONE, R.string.start_scan);
            setCountView();
            if (mSwipeRefreshLayout.isRefreshing()) {
                mSwipeRefreshLayout.setRefreshing(false);
            }
        }
    }


    /**
     * Pair Request has been received as we connect the device. **
     */
    @Override
    public void onLePairingRequest() {

    }

    /**
     * We get the Callback from the RecyclerViewAdapter while clicking on the Device to connect.
     * Scan is stopped and the progress bar is shown.
     **/
    @Override
    public void onDeviceConnected(String address, String devicename, List<ParcelUuid> uuids) {

        if (mProgressDialog != null) {
            // The scan is stopped before connecting, and the dialog shows the connecting text
            // until a connection or pairing callback replaces it.
            stopScan();
            BLEDataReceiver.setBLEConnectionListener(this);
            mProgressDialog.setMessage(getResources().getString(R.string.connecting_alert));
            mProgressDialog.showAlert();
        }
        // The pairing flag is reset so the 1500 ms task in onLeDeviceConnected opens the config
        // screen unless this connection starts pairing.
        count = 0;
        mPairRequestInitiated = false;
        mAddress = address;


        mName = devicename;

        BLEConnection.connect(address);
        mDeviceConnectionLossHandler = connectionHandler();
        // Example: with no onLeDeviceConnected within 10000 ms and the dialog still showing, the
        // timeout shows a toast, dismisses the dialog, and calls BLEConnection.disconnect.
        mDeviceConnectionLossHandler.postDelayed(runnable, CONNECTION_TIME_OUT);

    }

    /**
     * Creates the Handler on first use and returns the same instance afterwards, so every
     * connection-related task shares one queue that can be cleared at once.
     */
    private Handler connectionHandler() {
        if (mDeviceConnectionLossHandler == null)
            mDeviceConnectionLossHandler = new Handler();
        return mDeviceConnectionLossHandler;
    }


    /**
     * Timeout check: a dialog that is still showing means neither a connect nor a failure path has
     * dismissed it, so the attempt is given up.
     */
    private Runnable runnable = new Runnable() {
        public void run() {
            try {
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mScanning = false;
                    Toast.makeText(EddystoneScanActivity.this, "Unable to connect the device ..", Toast.LENGTH_SHORT).show();
                    mProgressDialog.dismissAlert();
                    BLEConnection.disconnect();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public void onLeServiceDiscovered(boolean found) {
    }

    @Override
    public void onLeServicesDiscovered(boolean servicefound, String message) {
    }

    /**
     * Android OS calls this method when the Activity is paused.
     * It removes the scan listener added by this Class.
     */
    @Override
    public void onPause() {
        // The scan listeners are cleared so scanner callbacks do not reach a paused activity;
        // permissionCheck in onResume sets them again.
        super.onPause();
        if (mBleKitkatScanner != null) {
            BLEKitKatScanner.setScanListner(null);
        }
        if (mBleLollipopScanner != null) {
            BLELollipopScanner.setScanListner(null);
        }
        mReScan = true;
    }

    @Override
    public void onLeBluetoothStatusChanged() {
        // The Handler binds to the Looper of the thread that calls this; the 2000 ms delay comes
        // before the Bluetooth state is read again.
        Handler handler = new Handler();

        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                BlueToothOnorOFFUIChange();
            }
        };

        handler.postDelayed(runnable, 2000);
    }

    /**
     * Bluetooth off shows the snackbar on the UI thread; Bluetooth on only works out
     * isBleSupported again, and the next scanStart uses that value. No scan is started here.
     */
    private void BlueToothOnorOFFUIChange() {
        if (isLollipopDevice) {
            if (!mBleLollipopScanner.getBluetoothStatus()) {
                this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showSnackBar();
                    }
                });

            } else {
                isBleSupported = mBleLollipopScanner.checkBLESupport();
            }
        } else {
            if (!mBleKitkatScanner.getBluetoothStatus()) {
                this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        isAnimationUp = false;
                        isFirstTime = false;
                        showSnackBar();
                    }
                });

            } else {
                isBleSupported = mBleKitkatScanner.checkBLESupport();
            }
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disconnects and clears the static listener so connection callbacks stop reaching this
        // destroyed activity.
        BLEConnection.disconnect();
        BLEDataReceiver.setBLEConnectionListener(null);
        if (mHandler != null)
            mHandler.removeCallbacks(mHandlerTask);
        if (mDeviceConnectionLossHandler != null)
            mDeviceConnectionLossHandler.removeCallbacksAndMessages(null);
    }


    @Override
    public void onLeDeviceDisconnected() {
       // Shows the scan bar again, dismisses any open dialog, and starts a new scan so the user
       // can choose a device again.
       mScandetailsLayout.setVisibility(View.VISIBLE);
        try {
            if (mProgressDialog != null && mProgressDialog.isShowing())
                mProgressDialog.dismissAlert();
        } catch (Exception e) {
            e.printStackTrace();
        }
        scanStart();
    }

    @Override
    public void onLePairingProgressStatus(boolean status) {
        // Setting the flag here stops the 1500 ms connect task from opening the config screen,
        // because the pairing-done path opens it instead.
        mPairRequestInitiated = true;
        try {
            if (mProgressDialog != null) {
                mProgressDialog.setMessage(getResources().getString(R.string.eddystone_pair_inprogress));
                mProgressDialog.showAlert();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLePairingDoneStatus(boolean status) {
        // The dialog is shown in case an earlier path dismissed it, and the done text stays
        // visible for 500 ms.
        mProgressDialog.showAlert();
        mProgressDialog.setMessage(getResources().getString(R.string.eddystone_pair_done));
        Handler handler = connectionHandler();
        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                try {
                    if (mProgressDialog != null) {
                        mProgressDialog.dismissAlert();
                        // The pending 1500 ms runnable from onLeDeviceConnected is removed before
                        // calling showMessage. The config screen is therefore opened once per
                        // pairing.
                        if (mPairRequestInitiated) {
                            // Clearing the queue before showMessage matters: showMessage posts its
                            // own 500 ms task afterwards, so that task survives, while the timeout
                            // and connect tasks are removed.
                            connectionHandler().removeCallbacksAndMessages(null);
                            mPairRequestInitiated = false;
                            showMessage(mDeviceName);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        handler.postDelayed(runnable, 500);
    }

    @Override
    public void onLePairingFailedStatus(boolean status) {
        try {
            // mPairRequestInitiated stays true after a failure, so the pending 1500 ms connect
            // task does not open the config screen.
            mProgressDialog.setMessage(getResources().getString(R.string.eddystone_pair_none));
            mProgressDialog.dismissAlert();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onMethodCallback() {
        // Opens the config screen straight away, without connect, timeout or pairing steps.
        goIfAlreadyConnected();
    }


    private void goIfAlreadyConnected() {
        Bundle bundle = new Bundle();
        Intent intent = new Intent(EddystoneScanActivity.this, BeaconConfigActivity.class);
        startActivity(intent);
        backButtonPressed = true;
    }

    /**
     * Called with an indeterminate spin and visibility 0 when a scan starts, and with no spin and
     * View.GONE when it stops; the count view is only hidden in the spinning case.
     */
    public void setScanProgressbar(boolean indeterminate, int visibility, int label) {
        mStartStopTextView.setText(label);
        mProgressBar.setIndeterminate(indeterminate);
        mProgressBar.setVisibility(visibility);
        if (indeterminate)
            mCountTextview.setVisibility(View.GONE);
    }

    public void setCountView() {
        // This local count hides the field of the same name. Example: 3 adapter items give "3 "
        // followed by the device_found string, and 0 items give the no_device_found text.
        int count = mRecyclerViewEddystoneAdapter.getItemCount();
        mCountTextview.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.GONE);
        if (count == 0) {
            mCountTextview.setText(getString(R.string.no_device_found));
        } else {
            mCountTextview.setText(count + " " + getString(R.string.device_found));
        }

    }

    /**
     * Action to Start or Stop Scan.
     **/
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.startStopView:
                // The label toggles between stopping and starting based on mScanning, which
                // matches the text set by setScanProgressbar.
                if (mScanning) {
                    stopScan();
                } else {
                    scanStart();
                }
                break;
        }
    }
}
