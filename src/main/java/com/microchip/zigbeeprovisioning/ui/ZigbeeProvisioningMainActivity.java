/*
 * Scans for Bluetooth LE devices through the shared BleZigbeeManager, lists them, connects to the
 * tapped device and opens ZigbeeDeviceInfoActivity once the link is up. The manager reports back
 * through the DeviceScanCallbacks methods: scan results fill scanResultDevices, and scan and
 * connection states drive two progress dialogs. mSelectedDeviceId links the tapped row to later
 * connection events, and -1 means no connect is pending. If Bluetooth is off, the screen asks the
 * system to enable it and finishes when the user refuses. The static INSTANCE, set at the end of
 * onCreate, decides whether onDestroy may tear down the manager.
 */
package com.microchip.zigbeeprovisioning.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.microchip.mchpblelib.BleZigbeeManager;
import com.microchip.mchpblelib.DeviceScanCallbacks;
import com.microchip.zigbeeprovisioning.R;
import com.microchip.zigbeeprovisioning.adapter.ChimeraDeviceListAdapter;
import com.microchip.zigbeeprovisioning.model.ScanResultDevice;

import java.util.ArrayList;

public class ZigbeeProvisioningMainActivity extends AppCompatActivity implements DeviceScanCallbacks {

  public  static final String TAG = ZigbeeProvisioningMainActivity.class.getSimpleName();

  /**
   * Request code used by both enable requests and matched in onActivityResult.
   */
  private static final int REQUEST_ENABLE_BT = 1;

  /**
   * Points to the most recently created screen. It serves as the dialog context in
   * displayBluetoothDisconnection and as the ownership check in onDestroy.
   */
  private static com.microchip.zigbeeprovisioning.ui.ZigbeeProvisioningMainActivity INSTANCE;

  private BluetoothAdapter mBluetoothAdapter;
  private ProgressDialog mConnectDialog;
  private ProgressDialog mScanDialog;
  private ListView listview;

  private BleZigbeeManager bleZigbeeManager;


  /**
   * Backs the list adapter. ScanResults updates it in place, and each change is followed by
   * notifyDataSetChanged on the UI thread.
   */
  private final ArrayList<ScanResultDevice> scanResultDevices = new ArrayList<>();
  private ChimeraDeviceListAdapter mHomeAdapter;

  /**
   * Position in scanResultDevices of the tapped row. handleConnect resets it to -1 so that later
   * link events are not treated as a pending connect.
   */
  private int mSelectedDeviceId;

  private Toolbar toolbar;

  public static synchronized com.microchip.zigbeeprovisioning.ui.ZigbeeProvisioningMainActivity getInstance() {
    return INSTANCE;
  }

  /*
   * Display pop-up when Bluetooth is turned off.
   * Give a button that asks the system to turn ON Bluetooth
   *
   */
  private void displayBluetoothDisconnection() {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // Uses INSTANCE rather than this as the context, so the dialog attaches to the
        // latest-created screen.
        new AlertDialog.Builder(
            com.microchip.zigbeeprovisioning.ui.ZigbeeProvisioningMainActivity.getInstance(),
            R.style.CustomDialogTheme).setTitle(R.string.app_name)
            .setMessage(R.string.bluetooth_off_message).setCancelable(false)
            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                Intent intent =
                    new Intent(android.bluetooth.BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // The outcome returns through onActivityResult with REQUEST_ENABLE_BT.
                startActivityForResult(intent, REQUEST_ENABLE_BT);
              }
            }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface arg0, int arg1) {
                Toast.makeText(com.microchip.zigbeeprovisioning.ui.ZigbeeProvisioningMainActivity.this,
                    R.string.bluetooth_off_message, Toast.LENGTH_SHORT).show();
                com.microchip.zigbeeprovisioning.ui.ZigbeeProvisioningMainActivity.this.finish(); // close the activity
              }
            }).show();
      }
    });
  }

  @Override
  protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    // User chose not to enable Bluetooth.
    if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_CANCELED) {
      Toast.makeText(this, R.string.bluetooth_off_message, Toast.LENGTH_SHORT).show();
      finish();
    }
    else {
      // Any other result, including an accepted enable, falls through here. onResume runs after it
      // and starts the scan.
      super.onActivityResult(requestCode, resultCode, data);
    }
  }


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_zigbee_provisioning_main);
    bleZigbeeManager = BleZigbeeManager.getInstance();
    // Registers this screen for the manager's callbacks; this must happen before onResume starts a
    // scan.
    bleZigbeeManager.initializeSensorScanCallback(this, this);
    toolbar = (Toolbar) findViewById(R.id.tool_bar);
    String product_name = getIntent().getStringExtra("ble_provisioner_product_name");
    toolbar.setTitle(product_name);
    setSupportActionBar(toolbar);

    final BluetoothManager bluetoothManager =
        (android.bluetooth.BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
    mBluetoothAdapter = bluetoothManager.getAdapter();
    initializeUI();
    // Set last; onDestroy compares against it to skip teardown once a newer screen exists.
    INSTANCE = com.microchip.zigbeeprovisioning.ui.ZigbeeProvisioningMainActivity.this;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the scan menu layout
    getMenuInflater().inflate(R.menu.menu_provision_scan, menu);

    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    int id = item.getItemId();

    if (id == R.id.menuscan_btn) {
      // Starts a fresh scan and empties the list, so rows are rebuilt only from new results.
      bleZigbeeManager.scanLeDevice(true, 16000);
      scanResultDevices.clear();
      mHomeAdapter.notifyDataSetChanged();
      return true;
    }

    return super.onOptionsItemSelected(item);
  }


  /*
   * Initialises UI
   * Set up Progress Dialog and initialise listview
   *
   *
   */
  private void initializeUI() {

    Log.d(TAG, "initializeUI");
    listview = (ListView) findViewById(R.id.chimeradevices);

    // Back cancels this dialog, and its cancel listener disconnects the selected device through
    // stopConnect.
    mConnectDialog = new ProgressDialog(this);
    mConnectDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    mConnectDialog.setMessage("Connecting. Please wait...");
    mConnectDialog.setIndeterminate(true);
    mConnectDialog.setCancelable(true);
    mConnectDialog.setCanceledOnTouchOutside(false);
    mConnectDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        Log.d(TAG, "Cancelling Connection");
        stopConnect();
      }
    });

    mScanDialog = new ProgressDialog(this);
    mScanDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    mScanDialog.setMessage("Scanning....");
    mScanDialog.setIndeterminate(true);
    mScanDialog.setCancelable(true);
    mScanDialog.setCanceledOnTouchOutside(false);
    mScanDialog.getWindow()
        .setBackgroundDrawableResource(R.drawable.list_item_gradient_drawable1);
    // Cancelling the scan dialog stops scanning but keeps the rows found so far.
    mScanDialog.setOnCancelListener((dialog) -> {
      bleZigbeeManager.scanLeDevice(false);
      mHomeAdapter.notifyDataSetChanged();
    });

    mHomeAdapter = new ChimeraDeviceListAdapter(this, scanResultDevices);
    listview.setAdapter(mHomeAdapter);
    // The row position indexes scanResultDevices directly, which relies on the adapter showing
    // that list in the same order. Scanning stops before the connect starts.
    listview.setOnItemClickListener((parent, view, position, id) -> {
      mSelectedDeviceId = position;
      bleZigbeeManager.scanLeDevice(false);
      displayConnecting();
      bleZigbeeManager.connectPeripheral(getApplicationContext(),
          false,
          scanResultDevices.get(mSelectedDeviceId).getDevice(),
          BluetoothProfile.STATE_CONNECTED);
    });
  }

  @Override
  protected void onResume() {
    Log.d(TAG, "On resume called");
    // Ensures Bluetooth is enabled on the device.
    // If Bluetooth is not currently enabled, fire an intent to display a dialog asking the user to grant permission to enable it.
    if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
      // Every resume, including the return from the device info screen, restarts the scan with an
      // empty list.
      bleZigbeeManager.scanLeDevice(true, 16000);
      scanResultDevices.clear();
      mHomeAdapter.notifyDataSetChanged();
    }
    else if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
      Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
      startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
    }

    super.onResume();
  }

  @Override
  protected void onPause() {
    Log.d(TAG, "On Pause Called");
    super.onPause();
  }


  /**
   * Each of these show and dismiss helpers posts to the UI thread, so callers on any thread can
   * use them.
   */
  private void dismissConnect() {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (mConnectDialog != null && mConnectDialog.isShowing()) {
          mConnectDialog.dismiss();
        }
      }
    });
  }

  private void dismissScanning() {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (mScanDialog != null && mScanDialog.isShowing()) {
          mScanDialog.dismiss();
        }
      }
    });
  }

  private void displayConnecting() {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (mConnectDialog != null) {
          mConnectDialog.show();
        }
      }
    });
  }

  private void displayScanning() {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (mScanDialog != null) {
          mScanDialog.show();
        }
      }
    });
  }

  /**
   * Runs only for a pending selection. Resetting to -1 afterwards keeps a later drop of this link
   * from showing "Connection failed" or opening a second info screen.
   */
  private void handleConnect() {
    bleZigbeeManager.scanLeDevice(false);
    final Intent intent = new Intent(this, ZigbeeDeviceInfoActivity.class);
    startActivity(intent);
    mSelectedDeviceId = -1;
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // A scan screen relaunched after a lost link (CLEAR_TASK) is created before this one is
    // destroyed, and now uses the shared manager: leave it to that screen.
    if (INSTANCE != this) {
      return;
    }

    if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
      Log.d(TAG, "Scan LE device is calling here2");
      bleZigbeeManager.scanLeDevice(false);
    }
    // Only the screen still held in INSTANCE stops the scan and destroys the shared manager.
    bleZigbeeManager.destroyInstance();
  }

  private void stopConnect() {
    if (bleZigbeeManager != null) {
      // Disconnects the device at the currently selected row.
      bleZigbeeManager.disconnect(scanResultDevices.get(mSelectedDeviceId).getDevice());
    }
  }

  @Override
  public void BluetoothAdapterUpdate(String state) {
    Log.d(TAG, "Ble Sensor Interface : " + state);
    // Only these two states, matched case-insensitively, raise the dialog; any other state is only
    // logged.
    if (state.equalsIgnoreCase("Bluetooth OFF") || state.equalsIgnoreCase("Bluetooth ERROR")) {
      displayBluetoothDisconnection();
    }
  }

  @Override
  public void DeviceConnectionUpdate(int status, int newState) {

    // States other than connected and disconnected are ignored.
    switch (newState) {
      case BluetoothProfile.STATE_DISCONNECTED:
        if (mConnectDialog != null && mConnectDialog.isShowing()) {
          dismissConnect();
        }
        // A disconnect while a selection is pending means the connect attempt failed.
        if (mSelectedDeviceId != -1) {
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              Toast.makeText(com.microchip.zigbeeprovisioning.ui.ZigbeeProvisioningMainActivity.this, "Connection failed", Toast.LENGTH_SHORT).show();
            }
          });
        }
        break;
      case BluetoothProfile.STATE_CONNECTED:
        Log.d(TAG, "STATE_CONNECTED");
        dismissConnect();
        // A connect with no pending selection only closes the dialog.
        if (mSelectedDeviceId != -1) {
          handleConnect();
        }
        break;
    }
  }

  @Override
  public void ScanResults(BluetoothDevice device, String name, int rssi) {
    // Rows are matched by BluetoothDevice equality (its address). A repeat sighting updates name
    // and RSSI in place instead of adding a row.
    boolean exists = false;
    for (ScanResultDevice scanResultDevice : scanResultDevices) {
      if (scanResultDevice.getDevice().equals(device)) {
        scanResultDevice.setDeviceName(name);
        scanResultDevice.setRssi(rssi);
        exists = true;
        break;
      }
    }
    if (!exists) {
      scanResultDevices.add(new ScanResultDevice(device, name, rssi));
    }

    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        mHomeAdapter.notifyDataSetChanged();
      }
    });

  }

  /**
   * This screen lists only device, name and RSSI, so the extended report is ignored.
   */
  @Override
  public void ScanResults(BluetoothDevice device, String name, int rssi, int ledState,
      double temperature, boolean isMultirole) {
  }

  @Override
  public void ScanningStatus(boolean flag) {
    // True shows the scanning dialog; false dismisses it.
    if (flag) {
      displayScanning();
    }
    else {
      dismissScanning();
    }
  }
}
