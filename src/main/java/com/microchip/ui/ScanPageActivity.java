/*
 * Scans for Bluetooth LE devices and lists those whose raw advertisement, as hex text, contains a
 * fixed substring. Tapping a row connects to that device through the bound LeService. The steps
 * then run in order: connect, request an MTU of 247, discover services, and start
 * TransparentActivityTab with the device. GattListener and mBondReceiver drive these steps through
 * shared fields: mDevice, mState, prevBondState, connectionAttemptCountdown and
 * isParingInProgress. Failed disconnects are retried up to CONNECTION_RETRY_COUNT times. A
 * 2-second timer armed after each MTU request restarts connectToDevice unless onDiscovered cancels
 * it first.
 */
package com.microchip.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.microchip.BluetoothConfig;
import com.microchip.R;
import com.microchip.gatt.Gatt;
import com.microchip.gatt.GattService;
import com.microchip.impl.LeService;
import com.microchip.util.Log;
import com.microchip.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScanPageActivity extends AppCompatActivity {

    private static final int MENU_DETAIL = 0;
    private static final int MENU_CHOOSE = 1;

    /**
     * Dialog ids passed to showDialog, onCreateDialog and dismissDialog; each id gets its own
     * ProgressDialog.
     */
    private static final int SCAN_DIALOG = 1;
    private static final int CONNECT_DIALOG = 2;
    private static final int DISCOVERY_DIALOG = 3;

    private static final int REQUEST_CONNECT_DEVICE = 0x0201;

    /**
     * Created only when onCreateDialog first runs for SCAN_DIALOG, so onPause must check for null
     * before a scan has ever started.
     */
    private ProgressDialog mScanningDialog = null;
    private ProgressDialog mConnectDialog;
    private ProgressDialog mDiscoveringDialog;

    private Button mBtnScan;
    /**
     * Device from the last list tap; connect, MTU, discovery and disconnect calls all target it
     * rather than the device reported in a callback.
     */
    private BluetoothDevice mDevice = null;
    private ListView mListView;
    private BaseAdapter mAdapter;
    private LeService mService;


    /**
     * Keys of each record map in mRecords: sAddr is used for duplicate checks, and sDevice and
     * sRssi are read back by DeviceListAdapter.getView.
     */
    private static final String sName = "_name";
    private static final String sAddr = "_address";
    private static final String sExtra = "_come_from";
    private static final String sDevice = "_bluetooth_device";
    private static final String sRssi = "_rssi";

    private Gatt.Listener mListener;
    /**
     * The same list object is held by DeviceListAdapter and is changed only inside runOnUiThread,
     * so a notifyDataSetChanged after each change keeps the list view in step.
     */
    private List<Map<String, Object>> mRecords;
    private SrvConnection mConn;
    /**
     * Last newState seen by onConnectionStateChange, which onMtuChanged reads to choose between
     * discovery and teardown; being static, it is shared by every instance of this activity.
     */
    private static int mState;
    /**
     * Reconnect attempts left after an unsuccessful disconnect. connectToDevice sets it to
     * CONNECTION_RETRY_COUNT, and a successful connect, a pairing connect or stopConnect sets it
     * to zero.
     */
    private int connectionAttemptCountdown = 0;

    private BluetoothLeScanner mBLEScanner;
    private ScanCallback mLeScanCallback;
    private ScanSettings settings;
    private List<ScanFilter> filters;

    /**
     * Bond state captured just before connectGatt, so onConnectionStateChange can recognise a
     * device that was BONDED and is now NONE.
     */
    private int prevBondState = BluetoothDevice.BOND_NONE;
    private static int CONNECTION_RETRY_COUNT = 5;
    /**
     * Set by unRegClients so that the next onResume adds mListener back to the service.
     */
    private boolean isRegisterClientRequired = false;
    /**
     * Built on the thread that creates the activity, so the timeout runnable runs on that thread's
     * looper.
     */
    private Handler mConectTimeoutHandler = new Handler();
    /**
     * Set when a connection arrives during pairing; mBondReceiver then takes over the MTU request
     * once the bond completes.
     */
    private boolean isParingInProgress = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_page);

        boolean fakemode = getIntent().getBooleanExtra("USE_FAKE", false);
        Intent i = new Intent(this, LeService.class);
        i.putExtra("USE_FAKE", fakemode);

        // Uses the action bar the theme provides if there is one; otherwise it installs the
        // layout's Toolbar as the action bar.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(" Devices");
        } else {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);

            // Get a support ActionBar corresponding to this toolbar
            ActionBar ab = getSupportActionBar();
            if (ab != null) {
                ab.setTitle(" Devices");
            }
        }

        mListView = (ListView) findViewById(R.id.devices_list);
        mListView.setOnItemClickListener(new ItemClickListener());
        registerForContextMenu(mListView);

        BluetoothConfig.board_id = 70;
        mListener = new GattListener();
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // May hold null here; startScan fetches the scanner again and gives up quietly if it is
        // still null.
        mBLEScanner = bluetoothManager.getAdapter().getBluetoothLeScanner();

        // Below API 26, settings only sets the scan mode. setLegacy(false) also admits extended
        // advertising reports.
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
        // Device selection is not done by this filter but in onScanResult, by the content of the
        // advertisement.
        ScanFilter filter = new ScanFilter.Builder().setDeviceName(null).build();
        filters = new ArrayList<>();
        filters.add(filter);

        mLeScanCallback =
                new ScanCallback() {
                    @Override
                    public void onScanResult(int callbackType, ScanResult result) {
                        Log.i("Result + RSSI", result.toString() + result.getRssi());
                        // The whole advertisement is turned into hex text, and only a record whose
                        // text contains ChkString is listed, with an empty origin string.
                        byte[] scanRecord = result.getScanRecord().getBytes();
                        String string = Util.BytesToHex(scanRecord);

                        String ChkString = "dafe";
                        if (string.contains(ChkString)) {
                            appendDevice(result.getDevice(), result.getRssi(), "");
                        }
                    }

                    @Override
                    public void onBatchScanResults(List<ScanResult> results) {
                    }

                    @Override
                    public void onScanFailed(int errorCode) {
                    }
                };
        // Must run before bindService, because onServiceConnected calls resetList, which uses
        // mRecords and mAdapter.
        initAdapter();
        mConn = new SrvConnection();
        // Binding is asynchronous: mService stays null until SrvConnection.onServiceConnected
        // runs.
        bindService(new Intent(this, LeService.class), mConn, Context.BIND_AUTO_CREATE);
        IntentFilter bondFilter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        bondFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        // Bond changes feed mBondReceiver, which continues a connection that was paused while
        // pairing.
        registerReceiver(mBondReceiver, bondFilter);
    }

    protected void onDestroy() {
        super.onDestroy();
        // unRegClients runs before unbindService so that the listener is removed and the pending
        // timeout cancelled while the service is still bound.
        unregisterReceiver(mBondReceiver);
        unRegClients();
        unbindService(mConn);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("onResume ScanPageActivity");
        // On the first resume the service is usually not bound yet, and onServiceConnected
        // registers the listener instead. Later resumes re-add it only if unRegClients removed it,
        // then clear the list of stale results.
        if (null != mService) {
            if (isRegisterClientRequired) {
                mService.addListener(mListener);
                isRegisterClientRequired = false;
            }
            resetList();
        }
    }

    void unRegClients() {
        Log.d(" unRegClients");
        // Cancels any pending timeout reconnect so it cannot fire once this screen stops
        // listening.
        mConectTimeoutHandler.removeCallbacksAndMessages(null);
        if (mService != null) {
            mService.rmListener(mListener);
        }
        isRegisterClientRequired = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d("onPause ScanPageActivity");

        if (mScanningDialog != null && mScanningDialog.isShowing()) {
            // cancel(), unlike dismiss(), invokes the OnCancelListener, so the scan is stopped
            // too; setCancelable(false) does not block this programmatic cancel.
            mScanningDialog.cancel();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_scan, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The menu scan item and onClickBtnScan take the same path into startScan.
        if (id == R.id.menuscan_btn) {
            System.out.println("Scan button clicked");
            startScan();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void initAdapter() {
        String[] from = { sName, sAddr, sExtra };
        int[] to = { R.id.row_title, R.id.row_description, R.id.row_extra };
        mRecords = new ArrayList<Map<String, Object>>();
        // The adapter gets the mRecords reference itself, so changes to the list show up after
        // notifyDataSetChanged.
        mAdapter = new DeviceListAdapter(this, mRecords);
        mListView.setAdapter(mAdapter);
        // The empty view is shown whenever mRecords has no entries, for example right after
        // resetList.
        mListView.setEmptyView(findViewById(R.id.empty));
    }

    public void onClickBtnScan(View v) {
        startScan();
    }

    /**
     * Called through showDialog the first time each id is shown; the activity then keeps and
     * reuses that dialog, so each builder runs once per id.
     */
    protected Dialog onCreateDialog(int id, Bundle save) {
        if (id == SCAN_DIALOG) {
            mScanningDialog = new ProgressDialog(this);
            mScanningDialog.setMessage(getString(R.string.scanning));
            mScanningDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    stopScan();
                }
            });

            // Back cannot close the scan dialog. The Cancel button calls stopScan itself because
            // dismiss() does not trigger the OnCancelListener.
            mScanningDialog.setCancelable(false);
            mScanningDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                    "Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            dialog.dismiss();
                            stopScan();
                        }
                    });
            return mScanningDialog;
        } else if (id == DISCOVERY_DIALOG) {
            mDiscoveringDialog = new ProgressDialog(this);
            mDiscoveringDialog.setMessage(getString(R.string.discovering));
            mDiscoveringDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {

                }
            });
            return mDiscoveringDialog;
        } else if (id == CONNECT_DIALOG) {
            mConnectDialog = new ProgressDialog(this);
            mConnectDialog.setMessage(getString(R.string.connecting));
            // The connect dialog stays cancelable, so closing it with Back aborts the attempt
            // through stopConnect.
            mConnectDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    stopConnect();
                }
            });
            return mConnectDialog;
        }
        return null;
    }

    private void startScan() {
        Log.d("Scanning Devices");
        // Looks up the scanner again in case it was unavailable in onCreate; if it is still null,
        // no dialog is shown and no scan starts.
        if (mBLEScanner == null) {
            mBLEScanner = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().getBluetoothLeScanner();
            if (mBLEScanner == null) {
                return;
            }
        }
        // The scan has no time limit; it runs until the dialog is cancelled by its button or by
        // onPause.
        showDialog(SCAN_DIALOG);
        Log.d("SCANNING DEVI");
        resetList();
        // The same callback instance must reach stopScan, because the scanner identifies the scan
        // by that callback.
        mBLEScanner.startScan(filters, settings, mLeScanCallback);
    }

    /*
     * Used to stop current scan
     */
    private void stopScan() {
        Log.d("Stop scanning");
        mBLEScanner.stopScan(mLeScanCallback);
    }
    /*
     * Reset the list view
     */

    private void resetList() {
        // Posted to the UI thread because it is also reached from the service connection callback,
        // and mRecords may only change there.
        runOnUiThread(new Runnable() {

            public void run() {
                mRecords.clear();
                mAdapter.notifyDataSetChanged();
            }
        });
    }
    /*
     * Used to append device to the list with it's information
     */

    private void appendDevice(final BluetoothDevice device, final int rssi, final String comeFrom) {
        runOnUiThread(new Runnable() {
            public void run() {
                uiAppendDevice(device, rssi, comeFrom);
            }
        });
    }

    private void uiAppendDevice(final BluetoothDevice device, final int rssi,
                                String comeFrom) {
        // Duplicates are matched by address, so later results for a device already listed are
        // dropped and its first RSSI stays: a device seen at -80 and then at -55 keeps showing
        // -80.
        if (uiIsInList(device)) {
            return;
        }
        final Map<String, Object> item = new HashMap<String, Object>();
        item.put(sName, device.getName());
        item.put(sAddr, device.getAddress());
        item.put(sDevice, device);
        item.put(sExtra, comeFrom);
        item.put(sRssi, rssi);
        Log.d("device name " + device.getName() + ", device address" + device.getAddress() + " ,device" + device + " ,type" + comeFrom);
        mRecords.add(item);
        mAdapter.notifyDataSetChanged();
    }

    /*
     * Used to check whether device is already in list or not
     */
    private boolean uiIsInList(final BluetoothDevice device) {
        // Linear search comparing each stored address string with the device's address.
        for (Map<String, Object> i : mRecords) {
            if (i.get(sAddr).toString().equals(device.getAddress())) {
                return true;
            }
        }
        return false;
    }

    class ItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position,
                                long id) {
            // position indexes mRecords directly; this works because the adapter shows that same
            // list in the same order.
            mDevice = (BluetoothDevice) mRecords.get(position).get(sDevice);

            connectToDevice();
        }

    }

    private void connectToDevice() {
        // Reset the settings to their defaults on every connection attempt
        SettingsActivity.setSelectedModeFile(LeService.Modes.UART);
        SettingsActivity.setSelectedModeRaw(LeService.Modes.UART);
        SettingsActivity.initDefaultValues();
        SettingsActivity.IsSettingsRead = false;
        SettingsActivity.sContext = getApplicationContext();
        // Recorded before connectGatt so the bond-removed case in onConnectionStateChange can
        // compare against the state before this attempt.
        prevBondState = mDevice.getBondState();
        Log.d("connectToDevice connectGatt will be called now , prevBondState = " + prevBondState);
        // The retry budget is reset here on every call, including the calls made by the 2-second
        // timeout.
        mService.connectGatt(this, false, mDevice);
        connectionAttemptCountdown = CONNECTION_RETRY_COUNT;

        // If the service already reports a connection, discovery is started only when no services
        // are cached; otherwise the flow jumps straight to onDiscovered. Any other state waits for
        // GattListener callbacks behind the connect dialog.
        if (mService.getConnectionState(mDevice) == BluetoothGatt.STATE_CONNECTED) {
            Log.d("already connected to device");
            List<GattService> srvList = mService.getServices(mDevice);
            if (srvList == null || srvList.size() == 0) {
                displayConnecting();
                Log.d("start discovering services");
                mService.discoverServices(mDevice);
            } else {
                onDiscovered(mDevice);
            }
        } else {
            Log.d("Trying to connect to device");
            displayConnecting();
        }
    }

    private void stopConnect() {
        if (mService != null) {
            mService.disconnect(mDevice);
            mService.closeGatt(mDevice);
            // Zeroing the countdown stops onConnectionStateChange from retrying the disconnect
            // this method causes.
            connectionAttemptCountdown = 0;
        }
    }

    private void onDiscovered(BluetoothDevice device) {
        Log.d("on discovered:");

        if (mService != null) {
            List<GattService> list = mService.getServices(device);
            Log.d("discovered result:" + list.size());
            for (GattService srv : list) {
            }

            // Removes this screen's listener and cancels the pending timeout before the next
            // activity takes over the still-open connection.
            unRegClients();

            Intent i = new Intent(ScanPageActivity.this,
                    TransparentActivityTab.class);
            Log.d("Bluebit.CHOSEN_DEVICE" + "the_device_been_choosen");
            Log.d("DEVICE" + mDevice);
            // TransparentActivityTab must read the device back under this exact key.
            i.putExtra("the_device_been_choosen", mDevice);
            Log.d("Bluebit.CHOSEN_DEVICE" + "the_device_been_choosen");
            startActivity(i);
        }

    }

    private void displayConnecting() {
        runOnUiThread(new Runnable() {

            public void run() {
                showDialog(CONNECT_DIALOG);
            }
        });
    }

    private void dismissConnect() {
        runOnUiThread(new Runnable() {

            public void run() {
                // dismissDialog fails for an id that was never shown, so the dialog is dismissed
                // only when it exists and is visible.
                if (mConnectDialog != null && mConnectDialog.isShowing()) {
                    dismissDialog(CONNECT_DIALOG);
                }
            }
        });
    }

    private void onDisconnected() {
        if (mService != null) {
            mService.disconnect(mDevice);
            mService.closeGatt(mDevice);
        }
        // Result code 2 tells a caller that started this activity for a result that the connection
        // ended.
        setResult(2);
    }


    class SrvConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName comp, IBinder binder) {
            // The cast needs LeService's local binder, so the service must run in this app's
            // process.
            mService = ((LeService.LocalBinder) binder).getService();
            // The first listener registration; onResume handles later ones.
            mService.addListener(mListener);
            runOnUiThread(new Runnable() {

                public void run() {
                    resetList();
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName comp) {
            Log.e("Gatt Service disconnected");
        }
    }

    class GattListener extends Gatt.ListenerHelper {

        GattListener() {
            super("ActivityDevciesList");
        }

        /**
         * Closes the connect dialog and hands off to onDiscovered, which starts the next screen.
         */
        @Override
        public void onServicesDiscovered(Gatt gatt, int status) {
            dismissConnect();
            onDiscovered(gatt.getDevice());

        }

        @Override
        public void onMtuChanged(Gatt gatt, int mtu, int status) {
            Log.d("onMtuChanged called newState: " + mState);
            Log.d("MTU changed MTU " + mtu);
            // Stores the negotiated MTU in BluetoothConfig for other code to read. The timeout
            // armed after requestMtu is cancelled only when onDiscovered calls unRegClients, so
            // the MTU exchange and discovery must finish within 2 seconds or connectToDevice runs
            // again.
            BluetoothConfig.mtu = mtu;
            if (mState == BluetoothProfile.STATE_CONNECTED) {
                Log.d("onMtuChanged Discover services ");
                mService.discoverServices(mDevice);
            } else if (mState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.d("connection state changed to disconnected in function picker");
                onDisconnected();
            }
        }

        @Override

        public void onConnectionStateChange(Gatt gatt, int status, int newState) {
            Log.d("onConnectionStateChange called newState: " + newState + "Bond state = " + gatt.getDevice().getBondState() + " status" + status);

            // Stored before any checks so onMtuChanged always sees the latest state.
            mState = newState;
            if (mService == null) {
                Log.d("There is no Gatt to be used, skip");
            } else {
                // A connection that arrives while pairing is still under way stops retries and
                // skips the MTU request; mBondReceiver requests the MTU once it sees BOND_BONDED.
                if (gatt.getDevice().getBondState() == BluetoothDevice.BOND_BONDING) {
                    if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                        Log.d("Connect after Bonding");
                        isParingInProgress = true;
                        connectionAttemptCountdown = 0;
                        return;
                    }
                } else if (gatt.getDevice().getBondState() == BluetoothDevice.BOND_NONE) {
                    if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS && prevBondState == BluetoothDevice.BOND_BONDED) {
                        Log.d("Connect after Bonding remote challenge");
                        isParingInProgress = true;
                        connectionAttemptCountdown = 0;
                        return;
                    }
                }
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        // Only a successful connect clears the retry budget; a connect with an
                        // error status still moves on to the MTU request.
                        connectionAttemptCountdown = 0;
                    }
                    Log.d("connected to device, start discovery");
                    Log.d("connected to device, Request MTU");
                    // A true return means the request was issued, so the 2-second timeout is armed
                    // to restart the attempt if no discovery follows.
                    if (true == mService.requestMtu(mDevice, 247)) {
                        Log.d("RequestMTU return TRUE");
                        setConnectionTimeoutHandler();
                    } else {
                        Log.d("RequestMTU return FALSE");
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // An unsuccessful disconnect is retried while attempts remain: starting from
                    // 5, reconnects run at 5, 4, 3, 2 and 1, and the sixth failing disconnect
                    // falls through to teardown.
                    if (status != BluetoothGatt.GATT_SUCCESS && connectionAttemptCountdown > 0) {
                        mService.connectGatt(ScanPageActivity.this, false, mDevice);
                        connectionAttemptCountdown--;
                        Log.d(" ABC Retry Gatt connection connectionAttemptCountdown = " + connectionAttemptCountdown);
                    } else {
                        Log.d("connection state changed to disconnected in function picker");
                        // A clean disconnect, or one with no attempts left, closes the dialog and
                        // releases the GATT.
                        dismissConnect();
                        onDisconnected();
                    }
                }
            }
        }
    }

    /**
     * Static nested adapter that reads the shared record list; each row shows the device name and
     * its RSSI with a signal icon.
     */
    public static class DeviceListAdapter extends BaseAdapter {
        private List<Map<String, Object>> data;
        private LayoutInflater inflater = null;
        private Activity activity;


        public DeviceListAdapter(Activity a, List<Map<String, Object>> d ) {
            activity = a;
            data = d;
            // Each adapter keeps its own inflater.
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View element = convertView;
            // Reuses a recycled row when one is given and inflates a new one only otherwise.
            if (element == null)
                element = inflater.inflate(R.layout.listitem_device_1, null);

            TextView deviceName = (TextView) element.findViewById(R.id.device_name);
            TextView rssi = (TextView) element.findViewById(R.id.rssi);
            ImageView imageView = (ImageView) element.findViewById(R.id.image_rssi);
            // The name is read from the stored BluetoothDevice, not from the sName entry.
            deviceName.setText(((BluetoothDevice) data.get(position).get(sDevice)).getName());
            rssi.setText("" + ((int) data.get(position).get(sRssi)));

            final int rssiVal = (int) data.get(position).get(sRssi);

            // The RSSI ranges do not overlap: at most -90 gives signal0, -89 to -70 signal1, -69
            // to -60 signal2, -59 to -50 signal3, and above -50 signal4. For example, -65 passes
            // only the third test and gets signal2.
            if (rssiVal <= -90) {
                imageView.setImageDrawable(element.getResources().getDrawable(R.drawable.signal0));
            }
            if (rssiVal <= -70 && rssiVal > -90) {
                imageView.setImageDrawable(element.getResources().getDrawable(R.drawable.signal1));
            }
            if (rssiVal <= -60 && rssiVal > -70) {
                imageView.setImageDrawable(element.getResources().getDrawable(R.drawable.signal2));
            }
            if (rssiVal <= -50 && rssiVal > -60) {
                imageView.setImageDrawable(element.getResources().getDrawable(R.drawable.signal3));
            }
            if (rssiVal > -50) {
                imageView.setImageDrawable(element.getResources().getDrawable(R.drawable.signal4));
            }
            return element;
        }
    }


    private synchronized void setConnectionTimeoutHandler() {
        // Removing pending callbacks first keeps a single timeout pending, even when requestMtu
        // succeeds twice.
        mConectTimeoutHandler.removeCallbacksAndMessages(null);
        mConectTimeoutHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d("Connection Timeout");
                // Runs after 2000 ms and calls connectToDevice, which calls connectGatt again and
                // resets the retry budget to CONNECTION_RETRY_COUNT.
                connectToDevice();
            }
        }, 2 * 1000);
    }

    private final BroadcastReceiver mBondReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            Log.d("onReceive " + action);

            if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
                // If the extra is missing, the state defaults to BluetoothDevice.ERROR and matches
                // no branch below.
                final int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE,
                        BluetoothDevice.ERROR);
                if (state == BluetoothDevice.BOND_BONDING) {
                    Log.d("Bonding...");
                    final BluetoothDevice device = mDevice;
                } else if (state == BluetoothDevice.BOND_BONDED) {
                    Log.d("Bonded!!!");
                    // Resumes the MTU step that onConnectionStateChange skipped during pairing.
                    // Clearing the flag makes later bond broadcasts leave the connection alone.
                    if (isParingInProgress) {
                        Log.d("connected to device, start discovery");
                        Log.d("connected to device, Request MTU");
                        if (true == mService.requestMtu(mDevice, 247)) {
                            Log.d("RequestMTU return TRUE");
                            setConnectionTimeoutHandler();
                        } else {
                            Log.d("RequestMTU return FALSE");
                        }
                        isParingInProgress = false;
                    }
                } else if (state == BluetoothDevice.BOND_NONE) {
                    Log.d("Not Bonded");
                    // A failed or removed bond only clears the flag; the connection is not torn
                    // down here.
                    if (isParingInProgress) {
                        isParingInProgress = false;
                    }
                }
            }
        }
    };

}
