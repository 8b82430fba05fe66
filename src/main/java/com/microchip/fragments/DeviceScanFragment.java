/*
 * Scans for Bluetooth LE devices, lists them, and drives the connection to the device the user
 * picks. onCreateView chooses one of two static scanner singletons by SDK level. Scan results
 * arrive through leDeviceDetected into the adapter. The first result slides the intro scan layout
 * away to show the swipe-refresh list. Picking a device sorts its advertised UUIDs into a
 * category, may open a local GATT server, and registers that category's services on the
 * application before connecting. Connection and pairing callbacks then drive a PairingAlert dialog
 * and a 10 s timeout, and end by opening ServiceListActivity with the category.
 */
package com.microchip.fragments;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelUuid;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.calrotec.blecommunicator.com.calrotec.Connection.BLEConnection;
import com.calrotec.blecommunicator.com.calrotec.Connection.BLEKitKatScanner;
import com.calrotec.blecommunicator.com.calrotec.Connection.BLELollipopScanner;
import com.calrotec.wearable.interfaces.BLEDetector;
import com.calrotec.blecommunicator.com.calrotec.Services.AlertNotificationService;
import com.calrotec.blecommunicator.com.calrotec.Services.CurrentTimeService;
import com.calrotec.blecommunicator.com.calrotec.Services.NextDstChangeService;
import com.calrotec.blecommunicator.com.calrotec.Services.PhoneAlertService;
import com.calrotec.blecommunicator.com.calrotec.Services.ReferenceTimeUpdateService;
import com.calrotec.blecommunicator.com.calrotec.Services.SerialPortService;
import com.google.android.material.snackbar.Snackbar;
import com.microchip.R;
import com.microchip.adapters.RecyclerViewBleDeviceAdapter;
import com.microchip.animations.FadeInAnimator;
import com.microchip.bleanalyser.AppConstants;
import com.microchip.bleanalyser.BLEApplication;
import com.microchip.bleanalyser.HomeScreen;
import com.microchip.bleanalyser.ServiceListActivity;
import com.microchip.communicators.BLEDataReceiver;
import com.microchip.services.AnsService;
import com.microchip.services.PAService;
import com.microchip.services.SPPService;
import com.microchip.services.TimeService;
import com.microchip.utils.AppUtils;
import com.microchip.utils.PairingAlert;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * One instance acts as the scanner listener, the BLEDataReceiver connection listener, the
 * adapter's selection listener, the listener for both slide animations and the HomeScreen
 * search-text listener, so every UI path below runs through this object.
 */
public class DeviceScanFragment extends Fragment implements BLEDetector, BLEDataReceiver.BLEConnection
        , RecyclerViewBleDeviceAdapter.OnDeviceConnectionListener, Animation.AnimationListener, HomeScreen.OnTextListener {
    RecyclerViewBleDeviceAdapter adapter;
    public RecyclerView mRecyclerView;
    LinearLayoutManager mLayoutManager;
    private ArrayList<BluetoothDevice> mDevices;
    /**
     * In milliseconds, and used twice: it is passed to the scanners as the scan length, and it is
     * the delay after which a pull-to-refresh clears the spinner and restores the start label.
     */
    private static final long SCAN_PERIOD = 5500;
    private BluetoothAdapter mBluetoothAdapter;
    View scanLayout;
    Animation rotationAnimation, mUPanimation, mDownAnimation;
    boolean isBleSupported = false, isLollipopDevice = false;
    /**
     * The scanners are static, so they outlive this fragment's view. onPause detaches the listener
     * and onResume attaches it again, which keeps detections from reaching views that are not in
     * the foreground.
     */
    static BLEKitKatScanner mBleKitkatScanner;
    static BLELollipopScanner mBleLollipopScanner;
    public SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Tells onAnimationEnd which slide just finished. It is true for slide_out, which reveals the
     * list, and false for slide_down, which brings the intro back when Bluetooth turns off.
     */
    boolean isAnimationUp = true;
    public boolean backButtonPressed = false;
    private static Boolean mReScan = false;
    /**
     * Read from the "DISONNECTED" argument in onCreateView. While it is true, every onResume
     * starts a fresh scan.
     */
    private boolean restarted;
    HomeScreen home;
    /**
     * Reset to DEFAULT for each selected device and then set by addServiceToGattServer. It is
     * later read by the service registration, the background service start, the discovery callback
     * and the bundle passed to ServiceListActivity.
     */
    AppConstants.ADV_CATEGORY category = AppConstants.ADV_CATEGORY.DEFAULT;
    View mCoordinatorLayoutView;
    private static final int PERMISSION_REQUEST_CODE = 123;
    private BLEApplication bleApplication;
    int count = 0;
    public String mAddress = null;
    public String mName = null;
    PairingAlert mProgressDialog;
    /**
     * Set by the pairing request and pairing progress callbacks. It is cleared when a device is
     * selected, when pairing fails, or when pairing is done. While it is set, the 1500 ms task
     * posted by onLeDeviceConnected does not open the service list.
     */
    boolean mPairRequestInitiated = false;
    private List<ParcelUuid> mUuids;
    /**
     * Kept so onLePairingDoneStatus can show the connected message for the device named in the
     * earlier onLeDeviceConnected call.
     */
    String mDeviceName = "";

    public static boolean getRestartScanParameter() {
        return mReScan;
    }

    public static void setRestartScanParameter(boolean scanParamenter) {
        mReScan = scanParamenter;
    }

    /**
     * Returns at once with the Bluetooth snackbar if there is no adapter or it is off. The refresh
     * spinner is turned on only once the list is showing, that is when the intro layout is GONE.
     * Each branch empties mDevices and the adapter before scanning, so results from the previous
     * scan never mix in. When isBleSupported is false, no scan is started.
     */
    public void scanStart() {
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            showSnackBar();
            return;
        }
        if (scanLayout.getVisibility() == View.GONE) {
            mSwipeRefreshLayout.setRefreshing(true);
        }
        if (isBleSupported) {

            if (isLollipopDevice) {
                mDevices.clear();
                adapter.clearList();
                adapter.removeCustomList();
                adapter.notifyDataSetChanged();
                if (mBleLollipopScanner != null) {
                    // A filtered scan runs only when the HomeScreen filter is selected and its
                    // UUID array has at least one entry. A selected filter with a null or empty
                    // array falls back to an unfiltered scan.
                    if (home.mFilterSelected) {
                        if (home.UUIDs != null && home.UUIDs.length > 0)
                            mBleLollipopScanner.startLEScanWithFilters(SCAN_PERIOD, home.UUIDs);
                        else
                            mBleLollipopScanner.startLEScan(SCAN_PERIOD);
                    } else
                        mBleLollipopScanner.startLEScan(SCAN_PERIOD);
                } else {
                    // If the static scanner was never created, it is obtained here and this
                    // fragment is registered before the scan, so results still come back to this
                    // instance.
                    mBleLollipopScanner = BLELollipopScanner.getInstance(getActivity());
                    BLELollipopScanner.setScanListner(this);
                    if (home.mFilterSelected) {
                        if (home.UUIDs != null && home.UUIDs.length > 0)
                            mBleLollipopScanner.startLEScanWithFilters(SCAN_PERIOD, home.UUIDs);
                        else
                            mBleLollipopScanner.startLEScan(SCAN_PERIOD);
                    } else
                        mBleLollipopScanner.startLEScan(SCAN_PERIOD);
                }
            } else {
                mDevices.clear();
                adapter.clearList();
                adapter.removeCustomList();
                adapter.notifyDataSetChanged();
                if (mBleKitkatScanner != null) {
                    if (home.mFilterSelected) {
                        if (home.UUIDs != null && home.UUIDs.length > 0)
                            mBleKitkatScanner.startLEScanWithFilter(SCAN_PERIOD, home.UUIDs);
                        else
                            mBleKitkatScanner.startLEScan(SCAN_PERIOD);
                    } else
                        mBleKitkatScanner.startLEScan(SCAN_PERIOD);
                } else {
                    mBleKitkatScanner = BLEKitKatScanner.getInstance(getActivity());
                    BLEKitKatScanner.setScanListner(this);
                    if (home.mFilterSelected) {
                        if (home.UUIDs != null && home.UUIDs.length > 0)
                            mBleKitkatScanner.startLEScanWithFilter(SCAN_PERIOD, home.UUIDs);
                        else
                            mBleKitkatScanner.startLEScan(SCAN_PERIOD);
                    } else
                        mBleKitkatScanner.startLEScan(SCAN_PERIOD);
                }
            }
            // The button label switches to "stop", while leScanStopped or stopLeScan switch it
            // back.
            home.setCosmeticChanges(getString(R.string.stop_scan));
        }
    }

    /**
     * Stops whichever scanner matches the SDK branch, creating it first if it is null so the stop
     * call is always issued. It then clears the spinner and restores the start label. The loader
     * rotation is cleared only while the intro layout is visible, because that is the only place
     * startProgress runs it.
     */
    public void stopLeScan() {
        if (scanLayout.getVisibility() == View.VISIBLE)
            mAnimationImageView.clearAnimation();
        if (isBleSupported) {

            if (isLollipopDevice) {
                if (mBleLollipopScanner != null) {
                    mBleLollipopScanner.stopLEScan();
                } else {
                    mBleLollipopScanner = BLELollipopScanner.getInstance(getActivity());
                    BLELollipopScanner.setScanListner(this);
                    mBleLollipopScanner.stopLEScan();
                }
            } else {

                if (mBleKitkatScanner != null) {
                    mDevices.clear();
                    adapter.clearList();
                    mBleKitkatScanner.stopLEScan();
                } else {
                    mBleKitkatScanner = BLEKitKatScanner.getInstance(getActivity());
                    BLEKitKatScanner.setScanListner(this);
                    mBleKitkatScanner.stopLEScan();
                }
            }

        }
        if (mSwipeRefreshLayout.isRefreshing())
            mSwipeRefreshLayout.setRefreshing(false);
        home.setCosmeticChanges(getString(R.string.start_scan));

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the host application to be BLEApplication. Its advertising list holds
        // the GATT services registered for the selected device.
        bleApplication = (BLEApplication) getActivity().getApplication();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The host activity is cast to HomeScreen here and in several callbacks, so this fragment
        // only works inside that activity. The view starts with the list and swipe layout hidden
        // and the intro scan layout showing.
        View view = inflater.inflate(R.layout.device_list, container, false);
        home = (HomeScreen) getActivity();
        mRecyclerView = (RecyclerView) view.findViewById(R.id.device_recycler_view);
        scanLayout = view.findViewById(R.id.scaniningLayout);
        mAnimationImageView = (ImageView) view.findViewById(R.id.animationImageView);
        mCoordinatorLayoutView = scanLayout.findViewById(R.id.snackbarPosition);
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe);

        mDevices = new ArrayList<>();
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setItemAnimator(new FadeInAnimator());
        home.setonTexatChangeListener(this);

        mRecyclerView.setVisibility(View.GONE);
        // slide_out plays on the first detected device and slide_down plays when Bluetooth goes
        // off. Both report back to onAnimationEnd through this fragment.
        mUPanimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out);
        mUPanimation.setAnimationListener(this);
        mDownAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down);
        mDownAnimation.setAnimationListener(this);
        isAnimationUp = true;
        adapter = new RecyclerViewBleDeviceAdapter(mDevices, getActivity());
        adapter.setonDeviceConnectedLisetener(this);
        mRecyclerView.setAdapter(adapter);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.colorPrimary,R.color.colorPrimary);
        mProgressDialog = new PairingAlert(getActivity());
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        mSwipeRefreshLayout.setVisibility(View.GONE);
        // The SDK check fixes isLollipopDevice for the life of the fragment. Every later branch
        // picks the scanner by this flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mBleLollipopScanner = BLELollipopScanner.getInstance(getActivity());
            BLELollipopScanner.setScanListner(this);
            isLollipopDevice = true;
        } else {
            mBleKitkatScanner = BLEKitKatScanner.getInstance(getActivity());
            BLEKitKatScanner.setScanListner(this);
            isLollipopDevice = false;
        }

        // isBleSupported becomes true only if Bluetooth is on at this point and the scanner
        // reports BLE support. If Bluetooth is off, the flag stays false until
        // BlueToothOnorOFFUIChange checks again after Bluetooth comes back on.
        if (isLollipopDevice) {
            if (!mBleLollipopScanner.getBluetoothStatus()) {
                showSnackBar();
            } else {
                if (mBleLollipopScanner.checkBLESupport()) {
                    isBleSupported = true;
                    mDevices.clear();
                    adapter.clearList();
                    adapter.removeCustomList();
                } else
                    isBleSupported = false;
            }
        } else {

            if (!mBleKitkatScanner.getBluetoothStatus()) {
                showSnackBar();
            } else {
                if (mBleKitkatScanner.checkBLESupport()) {
                    isBleSupported = true;
                    mDevices.clear();
                    adapter.clearList();
                    adapter.removeCustomList();
                } else
                    isBleSupported = false;
            }
        }
        // getArguments() must not be null here. A bundle without the key yields false, so no
        // automatic rescan happens on resume.
        restarted = getArguments().getBoolean("DISONNECTED");

        return view;
    }

    /**
     * Shows a {@link Snackbar} to user when Bluetooth on the user device is disabled.
     */
    public void showSnackBar() {
        // The snackbar is anchored to the snackbarPosition view inside the intro scan layout. Its
        // action button calls enable() on the default adapter.
        Snackbar.make(mCoordinatorLayoutView, getString(R.string.bluetooth_message), Snackbar.LENGTH_LONG)
                .setAction(getString(R.string.turn_on), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mBluetoothAdapter.enable();
                    }
                }).show();
    }

    @Override
    public void onResume() {
        super.onResume();

        // This runs only while the list is showing. If Bluetooth is off on return, the same
        // delayed handling as a status change slides the intro back down.
        if (scanLayout.getVisibility() != View.VISIBLE) {
            if (isLollipopDevice) {
                if (!mBleLollipopScanner.getBluetoothStatus())
                    onLeBluetoothStatusChanged();
            } else {
                if (!mBleKitkatScanner.getBluetoothStatus())
                    onLeBluetoothStatusChanged();
            }
        }
        backButtonPressed = false;
        // This re-attaches the listeners that onPause cleared. It does so only for scanners that
        // exist, which on a given device means the one matching its SDK level.
        if (mBleKitkatScanner != null)
            BLEKitKatScanner.setScanListner((BLEDetector) this);
        if (mBleLollipopScanner != null) {
            BLELollipopScanner.setScanListner((BLEDetector) this);
        }
        if (restarted) {
            scanStart();
        }
        // These preference values are reset on every resume: the three profile flags to false,
        // "First Time" to true, and the Find Me selection to 4. Profile screens opened from the
        // service list therefore start fresh each time the user returns here.
        AppUtils.setBooleanSharedPreference(getActivity(), "Thermometer value", false);
        AppUtils.setBooleanSharedPreference(getActivity(), "Heart Rate value", false);
        AppUtils.setBooleanSharedPreference(getActivity(), "Blood Pressure value", false);
        AppUtils.setBooleanSharedPreference(getActivity(), "First Time", true);
        AppUtils.setBooleanSharedPreference(getActivity(), "STATUS_NOTIFY", false);
        AppUtils.setIntSharedPreference(getActivity(), "Find Me Selection", 4);
        // The connection listener is set on every resume and cleared only in onDestroy, so
        // connection callbacks keep arriving while the fragment is paused.
        BLEDataReceiver.setBLEConnectionListener(this);
        if (mPairRequestInitiated) {
            // While pairing is pending, the dialog is dismissed when the server connection state
            // reads STATE_DISCONNECTED and shown again while bonding or bonded. When both hold, it ends up showing.
            if (BLEConnection.getmServerConnectionState() == BluetoothProfile.STATE_DISCONNECTED) {
                try {
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.dismissAlert();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (BLEConnection.isBonding() || BLEConnection.isBonded()) {
                try {
                    if (mProgressDialog != null)
                        mProgressDialog.showAlert();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Builds the service singleton that matches the current category and adds it to the
     * application's advertising list. Null results are skipped, and DEFAULT registers nothing.
     * This must run after addServiceToGattServer, which empties that list and sets the category.
     */
    private void doServicesInitialization() {
        switch (category) {
            case TIME:
                BluetoothGattService mCurrentTimeService = CurrentTimeService.getInstance().initialize();
                if (mCurrentTimeService != null) {
                    bleApplication.addAdvertisingService(mCurrentTimeService);
                }
                break;
            case PHONE_ALERT:
                BluetoothGattService blueToothGattService = PhoneAlertService.getInstance().getBlueToothGattService();
                if (blueToothGattService != null)
                    bleApplication.addAdvertisingService(blueToothGattService);
                break;

            case ANS:
                BluetoothGattService bluetoothGattService = AlertNotificationService.getInstance().initialize();
                if (bluetoothGattService != null)
                    bleApplication.addAdvertisingService(bluetoothGattService);
                break;

            case SERIAL_PORT:
                BluetoothGattService bluetoothGattService1 = SerialPortService.getInstance().initialize();
                if (bluetoothGattService1 != null)
                    bleApplication.addAdvertisingService(bluetoothGattService1);
                break;

            default:
                break;
        }
    }

    /**
     * Carries both the connection timeout runnable and the post-connect 1500 ms task. Each connect
     * path assigns a new Handler, and onDestroy removes everything still pending on the current
     * one.
     */
    private Handler mDeviceConnectionLossHandler;

    /**
     * First the dialog is shown, the name is stored and the connection timeout is cancelled. Then
     * a task is posted that opens the service list 1500 ms later unless pairing started in the
     * meantime. If pairing did start, onLePairingDoneStatus opens the list instead.
     */
    @Override
    public void onLeDeviceConnected(final String deviceName) {
        mProgressDialog.showAlert();
        mDeviceName = deviceName;
        if (mDeviceConnectionLossHandler != null && runnable != null)
            mDeviceConnectionLossHandler.removeCallbacks(runnable);
        if (mDeviceConnectionLossHandler == null)
            mDeviceConnectionLossHandler = new Handler();
        mDeviceConnectionLossHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!mPairRequestInitiated)
                        showMessage(deviceName);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 1500);
    }

    /**
     * Changes the dialog text, then after 500 ms dismisses it and starts ServiceListActivity with
     * the category under "GATT SERVER PROFILES". On a plain connect, the activity opens about 2000
     * ms after onLeDeviceConnected (1500 ms plus 500 ms). Setting backButtonPressed stops a
     * pending pull-to-refresh task from touching the spinner.
     */
    private void showMessage(final String deviceName) {
        try {
            mProgressDialog.setMessage(deviceName + " Connected successfully");
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mProgressDialog.dismissAlert();
                    mPairDone = false;
                    Bundle tempBundle = new Bundle();
                    tempBundle.putSerializable("GATT SERVER PROFILES", category);
                    Intent advPackageInputIntent = new Intent(getActivity(), ServiceListActivity.class);
                    advPackageInputIntent.putExtra("GATT SERVER PROFILES", tempBundle);
                    startActivity(advPackageInputIntent);
                    backButtonPressed = true;

                }
            }, 500);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void leDeviceDetected(final BluetoothDevice mDevice, final int rssi, final List<ParcelUuid> uuids) {

        // All view work is posted with runOnUiThread, so the adapter and views are updated on the
        // UI thread whichever thread the scanner reports from.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // isFirstTime makes slide_out start only once per intro display.
                // BlueToothOnorOFFUIChange resets it when the intro is brought back.
                if (scanLayout.getVisibility() == View.VISIBLE && !isFirstTime) {
                    scanLayout.startAnimation(mUPanimation);
                    isFirstTime = true;
                    isAnimationUp = true;
                }

                adapter.addDevices(mDevice, rssi, uuids);
                int count = adapter.getItemCount();
                if (getActivity() instanceof HomeScreen) {
                    ((HomeScreen) getActivity()).setSmallProgress(count);
                }
            }
        });
    }

    /**
     * Restores the idle look when the scanner ends on its own. The progress bar, device count text
     * and loader rotation are cleared, and HomeScreen gets the final number of listed devices.
     */
    @Override
    public void leScanStopped() {
        home.setScanProgressbar(false, View.GONE);
        if (mSwipeRefreshLayout.isRefreshing())
            mSwipeRefreshLayout.setRefreshing(false);
        home.setCosmeticChanges(getString(R.string.start_scan));
        home.mDeviceCountTextView.setVisibility(View.GONE);
        mAnimationImageView.clearAnimation();
        home.setSmallProgress(adapter.getItemCount());

    }

    /**
     * Runs when the user picks a device in the adapter, before any connection exists. It stores
     * the address, name and UUIDs and clears the pairing state and count. It sets the category to
     * DEFAULT because addServiceToGattServer changes it only on a UUID match. It closes any
     * previous GATT server, since addServiceToGattServer reopens one only for a non-DEFAULT
     * category.
     */
    @Override
    public void onDeviceConnected(String address, String name, List<ParcelUuid> mUuids) {
        if (mProgressDialog != null) {
            mProgressDialog.setMessage(getResources().getString(R.string.connecting_alert));
            mProgressDialog.showAlert();
        }
        mPairFailed = false;
        mPairRequestInitiated = false;
        count = 0;
        this.mUuids = mUuids;
        mAddress = address;
        mName = name;
        category = AppConstants.ADV_CATEGORY.DEFAULT;
        BLEConnection.closeGattServer();
        category = addServiceToGattServer(mUuids);
        permissionList.clear();
        permissionCheckBasedOnCategory(category);
        // permissionList is a field that is cleared for each connection. checkPermission removes
        // granted entries and adds denied ones, so an empty list means every permission this
        // category needs is granted.
        if (permissionList.size() == 0) {
            // This path, taken when no permissions are missing, and the grant path in
            // onRequestPermissionsResult do the same work. Both register the category's services
            // and reset the ANS and phone-alert counters: unread counts to -1, new counts to 0 and
            // the stored SMS text to null.
            doServicesInitialization();
            AppUtils.setIntSharedPreference(getActivity(), "ANS_SMS_UNREAD_COUNT", -1);
            AppUtils.setIntSharedPreference(getActivity(), "ANS_MISSEDCALL_UNREAD_COUNT", -1);
            AppUtils.setBooleanSharedPreference(getActivity(), "ANS_READ_NOTIFICATION_STATUS", false);
            AppUtils.setBooleanSharedPreference(getActivity(), "ANS_UNREAD_NOTIFICATION_STATUS", false);
            AppUtils.setBooleanSharedPreference(getActivity(), "Phone Alert Notification", false);
            AppUtils.setIntSharedPreference(getActivity(), "ANS_SMS_NEW_COUNT", 0);
            AppUtils.setStringSharedPreference(getActivity(), "ANS_SMS_NEW_TEXT", null);
            AppUtils.setIntSharedPreference(getActivity(), "ANS_MISSEDCALL_NEW_COUNT", 0);
            // Only DEFAULT connects here, starting a 10 s timeout. Other categories connect from
            // onLeServicesDiscovered once the GATT server reports its services.
            if (category == AppConstants.ADV_CATEGORY.DEFAULT) {
                BLEConnection.connect(address, name, getActivity());
                mDeviceConnectionLossHandler = new Handler();
                mDeviceConnectionLossHandler.postDelayed(runnable, CONNECTION_TIME_OUT);
            }
        } else {
            // The request uses PERMISSION_REQUEST_CODE, and the answer comes back in
            // onRequestPermissionsResult. The connecting dialog stays up until then.
            requestPermissions(permissionList.toArray(new String[permissionList.size()]), PERMISSION_REQUEST_CODE);
        }
    }

    /**
     * While the intro layout is visible, this also spins the loader image, which stopLeScan,
     * leScanStopped or the slide_down ending clear. Once the list is showing, it only starts the
     * scan.
     */
    public void startProgress() {
        if (scanLayout.getVisibility() == View.VISIBLE) {
            scanStart();
            mAnimationImageView.setImageResource(R.drawable.bg_loader_white_img);
            rotationAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotation);
            mAnimationImageView.startAnimation(rotationAnimation);

        } else
            scanStart();
    }

    @Override
    public void onAnimationStart(android.view.animation.Animation animation) {
    }

    /**
     * The slide_out ending reveals the list, hooks up pull-to-refresh and shows the stop label and
     * progress, because a scan is running when the first device appears. The slide_down ending
     * restores the intro, empties every list and zeroes the count. It also sets isAnimationUp back
     * to true, so the next slide_out ends in the reveal branch.
     */
    @Override
    public void onAnimationEnd(android.view.animation.Animation animation) {
        if (isAnimationUp) {
            mSwipeRefreshLayout.setVisibility(View.VISIBLE);
            mSwipeRefreshLayout.setOnRefreshListener(onRefreshListener);
            scanLayout.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
            HomeScreen mHomeScreen = (HomeScreen) getActivity();
            mHomeScreen.setMenuVisibility(true);
            mHomeScreen.setCosmeticChanges(getString(R.string.stop_scan));
            mHomeScreen.setScanProgressbar(true, View.VISIBLE);

        } else {
            isAnimationUp = true;
            mSwipeRefreshLayout.setVisibility(View.GONE);
            scanLayout.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.GONE);
            mAnimationImageView.clearAnimation();
            HomeScreen mHomeScreen = (HomeScreen) getActivity();
            mHomeScreen.setMenuVisibility(false);
            mHomeScreen.setCosmeticChanges(getString(R.string.start_scan));
            mHomeScreen.setScanProgressbar(false, View.GONE);
            mHomeScreen.setSmallProgress(0);
            mDevices.clear();
            adapter.clearList();
            adapter.removeCustomList();

        }
    }

    /**
     * A pull is ignored while the search box is visible, so a filtered list is not wiped by a
     * rescan. Otherwise the lists are cleared and a scan starts. After SCAN_PERIOD (5500 ms) the
     * spinner and label are reset, unless showMessage has already opened the service list.
     */
    SwipeRefreshLayout.OnRefreshListener onRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {

        @Override
        public void onRefresh() {
            if (home.mSearchEditText.getVisibility() != View.VISIBLE) {
                try {
                    home.setCosmeticChanges(getString(R.string.stop_scan));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mDevices.clear();
                adapter.clearList();
                adapter.removeCustomList();
                adapter.notifyDataSetChanged();
                home.mDeviceCountTextView.setVisibility(View.GONE);
                scanStart();
                try {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!backButtonPressed) {
                                mSwipeRefreshLayout.setRefreshing(false);
                                try {
                                    home.setCosmeticChanges(getString(R.string.start_scan));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }, SCAN_PERIOD);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                mSwipeRefreshLayout.setRefreshing(false);

            }
        }
    };

    private ImageView mAnimationImageView = null;

    @Override
    public void onAnimationRepeat(android.view.animation.Animation animation) {
    }

    /**
     * Each search change is passed to adapter.search, which filters the list, and the HomeScreen
     * progress bar is shown while filtering.
     */
    @Override
    public void onTextChanged(String s, int count) {
        home.setScanProgressbar(true, View.VISIBLE);
        adapter.search(s);

    }

    /**
     * Detaching from the static scanners means results arriving while paused are not delivered to
     * this fragment. onResume registers it again.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (mBleKitkatScanner != null)
            BLEKitKatScanner.setScanListner(null);
        if (mBleLollipopScanner != null)
            BLELollipopScanner.setScanListner(null);
    }

    /**
     * Marks pairing as under way, so the 1500 ms post-connect task does not open the service list.
     * The dialog then shows the pairing-in-progress text.
     */
    @Override
    public void onLePairingProgressStatus(boolean mPairingProgressStatus) {
        mPairRequestInitiated = true;
        try {
            if (mProgressDialog != null) {
                mProgressDialog.setMessage(getResources().getString(R.string.pair_progress));
                mProgressDialog.showAlert();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the paired text, then dismisses it 500 ms later. Only if a pairing flow was flagged
     * does it open the service list, about 1000 ms after this callback (500 ms here plus 500 ms in
     * showMessage).
     */
    @Override
    public void onLePairingDoneStatus(boolean mPairingDoneStatus) {

        mProgressDialog.showAlert();
        mProgressDialog.setMessage(getResources().getString(R.string.pair_done));
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {

                    if (mProgressDialog != null) {
                        mProgressDialog.dismissAlert();
                        // The pending 1500 ms runnable from onLeDeviceConnected is removed before
                        // showMessage, so the service list opens only once. Clearing the flag
                        // stops onResume re-showing the pairing dialog.
                        if (mPairRequestInitiated) {
                            if (mDeviceConnectionLossHandler != null)
                                mDeviceConnectionLossHandler.removeCallbacksAndMessages(null);
                            mPairRequestInitiated = false;
                            showMessage(mDeviceName);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 500);
    }

    /**
     * Clearing the flag means the pairing dialog is not shown again on resume. The failure text
     * stays for 500 ms before the dialog closes.
     */
    @Override
    public void onLePairingFailedStatus(boolean mPairingFailedStatus) {
        mPairRequestInitiated = false;
        try {
            mProgressDialog.showAlert();
            mProgressDialog.setMessage(getResources().getString(R.string.pair_none));
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mProgressDialog.dismissAlert();
                }
            }, 500);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Only the dialog is closed here. The listed devices and the scan state stay as they are.
     */
    @Override
    public void onLeDeviceDisconnected() {
        try {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismissAlert();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * new Handler() binds to the calling thread's Looper, so this callback must arrive on a thread
     * that has one. Bluetooth state is read again 2000 ms later, so the UI follows the state at
     * that time and not at the moment of the callback.
     */
    @Override
    public void onLeBluetoothStatusChanged() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                BlueToothOnorOFFUIChange();
            }
        }, 2000);
    }

    @Override
    public void onLeServiceDiscovered(boolean mServiceDiscoveryStatus) {
    }

    /**
     * Flags the pairing flow and shows the dialog with whatever message it last had.
     */
    @Override
    public void onLePairingRequest() {
        mPairRequestInitiated = true;
        mProgressDialog.showAlert();
    }

    private boolean mPairProgress = false, mPairDone = false, mPairFailed = false;
    private Handler mHandler = null;
    private Runnable mHandlerTask = null;
    private boolean isFirstTime = false;
    private ProgressBar mProgressBar = null;
    private Handler mProgressBarHandler = null;
    private Timer mTimer = null;
    private TimerTask mTimerTask = null;
    private int i = 0;

    /**
     * If Bluetooth is off, this flags the down slide, resets isFirstTime and plays slide_down,
     * whose end restores the intro, and then shows the snackbar. If Bluetooth is on, it only
     * re-checks BLE support so scanStart can work again. It never starts a scan itself.
     */
    private void BlueToothOnorOFFUIChange() {
        if (isLollipopDevice) {

            if (!mBleLollipopScanner.getBluetoothStatus()) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        isAnimationUp = false;
                        isFirstTime = false;
                        scanLayout.startAnimation(mDownAnimation);
                        showSnackBar();
                    }
                });


            } else {
                isBleSupported = mBleLollipopScanner.checkBLESupport();
            }
        } else {

            if (!mBleKitkatScanner.getBluetoothStatus()) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        isAnimationUp = false;
                        isFirstTime = false;
                        scanLayout.startAnimation(mDownAnimation);
                        showSnackBar();
                    }
                });
            } else {
                isBleSupported = mBleKitkatScanner.checkBLESupport();
            }
        }
    }

    /**
     * Removing all callbacks and messages cancels both the connection timeout and any post-connect
     * task, so neither runs against a destroyed fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        BLEDataReceiver.setBLEConnectionListener(null);
        if (mHandler != null)
            mHandler.removeCallbacks(mHandlerTask);
        if (mDeviceConnectionLossHandler != null)
            mDeviceConnectionLossHandler.removeCallbacksAndMessages(null);
    }

    /**
     * In milliseconds. If the dialog is still showing after 10 s, runnable reports failure and
     * disconnects.
     */
    private long CONNECTION_TIME_OUT = 10000;
    private String TAG = "DeviceScanFragment";

    /**
     * First it empties the application's advertising list so the previous device's services do not
     * carry over. It then gathers the non-null UUIDs and compares their string forms
     * case-insensitively against four fixed values. A later match overwrites an earlier one: a
     * list that matches TIME and then ANS ends as ANS. With no match, the category is left as it
     * was, DEFAULT when called from onDeviceConnected. A GATT server is opened only for a
     * non-DEFAULT result.
     */
    public synchronized AppConstants.ADV_CATEGORY addServiceToGattServer(List<ParcelUuid> mUuids) {
        List<UUID> mUUIDs = new ArrayList<>();
        bleApplication.removeAdvertisingList();
        if (mUuids != null && mUuids.size() > 0) {
            for (int i = 0; i < mUuids.size(); i++) {
                if (mUuids.get(i) != null)
                    mUUIDs.add(mUuids.get(i).getUuid());
            }
        }
        if (mUUIDs.size() > 0) {
            for (int i = 0; i < mUUIDs.size(); i++) {
                if (mUUIDs.get(i) != null) {
                    if (mUUIDs.get(i).toString().equalsIgnoreCase("00001805-0000-1000-8000-00805f9b34fb"))
                        category = AppConstants.ADV_CATEGORY.TIME;
                    else if (mUUIDs.get(i).toString().equalsIgnoreCase("0000180e-0000-1000-8000-00805f9b34fb"))
                        category = AppConstants.ADV_CATEGORY.PHONE_ALERT;
                    else if (mUUIDs.get(i).toString().equalsIgnoreCase("00001811-0000-1000-8000-00805f9b34fb"))
                        category = AppConstants.ADV_CATEGORY.ANS;
                    else if (mUUIDs.get(i).toString().equalsIgnoreCase("fd5abba0-3935-11e5-85a6-0002a5d5c51b"))
                        category = AppConstants.ADV_CATEGORY.SERIAL_PORT;
                }
            }
        }
        if (category != AppConstants.ADV_CATEGORY.DEFAULT) {
            BLEConnection.openGattServer();
        }

        return category;
    }

    /**
     * The timeout acts only if the dialog is still showing, meaning the connect or pair flow did
     * not reach the service list. It then shows a toast, closes the dialog and disconnects.
     * Exceptions are caught and printed.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    Toast.makeText(getActivity(), "Unable to connect the device ..", Toast.LENGTH_SHORT).show();
                    mProgressDialog.dismissAlert();
                    BLEConnection.disconnect();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * This acts only on successful discovery, and first starts the category's background service.
     * For TIME, one reported service UUID adds the next-DST service and another adds the
     * reference-time service; a third connects as a GATT server. SERIAL_PORT and DEFAULT connect
     * as a client, and ANS and PHONE_ALERT connect through the GATT server. Every connect here
     * starts a fresh 10 s timeout.
     */
    @Override
    public void onLeServicesDiscovered(boolean mServiceDiscoveryStatus, String service) {
        if (mServiceDiscoveryStatus) {
            startService();
            if (category == AppConstants.ADV_CATEGORY.TIME) {
                if (service.equalsIgnoreCase("00001805-0000-1000-8000-00805f9b34fb")) {
                    BluetoothGattService mNextdstService = NextDstChangeService.getInstance().initialize();
                    if (mNextdstService != null)
                        bleApplication.addAdvertisingService(mNextdstService);
                } else if (service.equalsIgnoreCase("00001807-0000-1000-8000-00805f9b34fb")) {
                    BluetoothGattService mReferenceService = ReferenceTimeUpdateService.getInstance().innitialize();
                    if (mReferenceService != null)
                        bleApplication.addAdvertisingService(mReferenceService);
                } else if (service.equalsIgnoreCase("00001806-0000-1000-8000-00805f9b34fb")) {
                    BLEConnection.connectGattServer(mAddress, mName, getActivity());
                    mDeviceConnectionLossHandler = new Handler();
                    mDeviceConnectionLossHandler.postDelayed(runnable, CONNECTION_TIME_OUT);
                }
            } else if (category == AppConstants.ADV_CATEGORY.SERIAL_PORT) {
                BLEConnection.connect(mAddress, mName, getActivity());
                mDeviceConnectionLossHandler = new Handler();
                mDeviceConnectionLossHandler.postDelayed(runnable, CONNECTION_TIME_OUT);
            } else if (category == AppConstants.ADV_CATEGORY.DEFAULT) {
                BLEConnection.connect(mAddress, mName, getActivity());
                mDeviceConnectionLossHandler = new Handler();
                mDeviceConnectionLossHandler.postDelayed(runnable, CONNECTION_TIME_OUT);
            } else {
                BLEConnection.connectGattServer(mAddress, mName, getActivity());
                mDeviceConnectionLossHandler = new Handler();
                mDeviceConnectionLossHandler.postDelayed(runnable, CONNECTION_TIME_OUT);
            }
        }
    }

    /**
     * Starts the Service class that matches the category. DEFAULT starts none.
     */
    private void startService() {
        if (category == AppConstants.ADV_CATEGORY.SERIAL_PORT) {
            Intent intent = new Intent(getActivity(), SPPService.class);
            getActivity().startService(intent);
        } else if (category == AppConstants.ADV_CATEGORY.ANS) {
            Intent intentANS = new Intent(getActivity(), AnsService.class);
            getActivity().startService(intentANS);
        } else if (category == AppConstants.ADV_CATEGORY.TIME) {
            Intent intentTIME = new Intent(getActivity(), TimeService.class);
            getActivity().startService(intentTIME);
        } else if (category == AppConstants.ADV_CATEGORY.PHONE_ALERT) {
            Intent intentPA = new Intent(getActivity(), PAService.class);
            getActivity().startService(intentPA);
        }
    }

    private void notifyCustomSerialChat() {
        if (category == AppConstants.ADV_CATEGORY.SERIAL_PORT) {
            SPPService.sendNotifyCharacteristic();
        }
    }

    private ArrayList<String> permissionList = new ArrayList<>();

    /**
     * ANS needs the call log and SMS permissions and PHONE_ALERT needs the call log permission.
     * Every other category needs none, which leaves the list empty so onDeviceConnected goes ahead
     * at once.
     */
    private void permissionCheckBasedOnCategory(AppConstants.ADV_CATEGORY category) {
        String[] permissions = new String[0];
        switch (category) {
            case ANS:
                permissions = new String[]{Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_SMS};
                break;
            case PHONE_ALERT:
                permissions = new String[]{Manifest.permission.READ_CALL_LOG};
                break;
            default:
                break;
        }
        for (String permission : permissions) {
            checkPermission(permission);
        }
    }

    private void checkPermission(String permission) {
        if (ContextCompat.checkSelfPermission(getActivity(), permission) == PackageManager.PERMISSION_GRANTED)
            permissionList.remove(permission);
        else
            permissionList.add(permission);
    }

    /**
     * The literal 123 equals PERMISSION_REQUEST_CODE. On a grant, this repeats the setup from
     * onDeviceConnected and connects right away only for DEFAULT. On a denial or an empty result,
     * it only dismisses the connecting dialog, so no connection is attempted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 123) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                doServicesInitialization();
                AppUtils.setIntSharedPreference(getActivity(), "ANS_SMS_UNREAD_COUNT", -1);
                AppUtils.setIntSharedPreference(getActivity(), "ANS_MISSEDCALL_UNREAD_COUNT", -1);
                AppUtils.setBooleanSharedPreference(getActivity(), "ANS_READ_NOTIFICATION_STATUS", false);
                AppUtils.setBooleanSharedPreference(getActivity(), "ANS_UNREAD_NOTIFICATION_STATUS", false);
                AppUtils.setBooleanSharedPreference(getActivity(), "Phone Alert Notification", false);
                AppUtils.setIntSharedPreference(getActivity(), "ANS_SMS_NEW_COUNT", 0);
                AppUtils.setStringSharedPreference(getActivity(), "ANS_SMS_NEW_TEXT", null);
                AppUtils.setIntSharedPreference(getActivity(), "ANS_MISSEDCALL_NEW_COUNT", 0);
                if (category == AppConstants.ADV_CATEGORY.DEFAULT) {
                    BLEConnection.connect(mAddress, mName, getActivity());
                    mDeviceConnectionLossHandler = new Handler();
                    mDeviceConnectionLossHandler.postDelayed(runnable, CONNECTION_TIME_OUT);
                }
            } else if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismissAlert();
            }
        }
    }

}
