/*
 * Sends Wi-Fi credentials to a Bluetooth LE peripheral over GATT and shows the access points that
 * the peripheral scanned. onCreate wires up the entry fields, the security spinner and the
 * buttons, then binds BLEManager. Once bound, the service connects to the address from the
 * launching intent, and all later progress arrives as broadcasts handled by mGattUpdateReceiver.
 * After service discovery, DiscoverServices records the scan, count and credential characteristics
 * and schedules a read of the count. Each count or entry broadcast then reads the next scan
 * characteristic until mApCount entries are listed. The provision button writes a serialised
 * AccessPointProvData, and the success or failure broadcasts end the screen through a dialog.
 */
package com.elvorix.microchip.wifiprovisioner;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Its state is shared by the broadcast receivers, the click listeners, the delayed read and the
 * lifecycle callbacks. All of these run on the main thread, so the fields need no locking.
 */
public class ProvisioningActivity extends Activity {
	private final static String TAG = ProvisioningActivity.class.getSimpleName();
	// Access Point (AP) scanning
	private final ArrayList<BluetoothGattCharacteristic> mScannedApArray = new ArrayList<BluetoothGattCharacteristic>();
	/**
	 * mApIndex is the list position of the entry read last; mApCount is widened from a signed byte
	 * extra, so a raw byte above 127 arrives negative and no entries are read.
	 */
	private int mApIndex, mApCount;
	/**
	 * Set when the bind completes and nulled on disconnect or destroy. DiscoverServices and the
	 * data-ready branch use it unchecked, while the delayed read and the success and failure
	 * branches test it first.
	 */
	private BLEManager mBleService;
	/**
	 * Stays null until discovery finds the service with the scan-status UUID; while it is null, a
	 * scan click only logs.
	 */
	private BluetoothGattService mBleScanGattService;
	// Access Point data & security views
	private EditText mSsidTextEntry, mKeyTextEntry;
	private Button mProvisionButton, mScanButton;
	private Spinner mSpinner;
	private ArrayAdapter<String> mSecurityAdapter;
	private ApListAdapter mApListAdapter;
	/**
	 * Read two seconds after discovery; the receiver treats a data-ready broadcast without AP data
	 * as carrying the count that follows.
	 */
	private BluetoothGattCharacteristic mApCountChar;
	/**
	 * Target of every credentials write in doProvisioning; discovery must have set it before the
	 * provision button is pressed.
	 */
	private BluetoothGattCharacteristic mApProvCharacteristic;
	/**
	 * Cached in each row's tag so that recycled rows skip findViewById.
	 */
	static class ViewHolder {
		TextView ssid;
		ImageView security;
	}
	/**
	 * Intent extra keys: the name becomes the action bar title and the address is the connect
	 * target.
	 */
	public static final String EXTRAS_DEV_NAME = "DEV_NAME";
	public static final String EXTRAS_DEV_ADDR = "DEV_ADDR";
	private String mDeviceAddress, mDeviceName;
	private CheckBox mCheckbox;
	private Context mContext;
	/**
	 * Only the newest bonding dialog is referenced, because showProgressDialog dismisses the old
	 * one before replacing it.
	 */
	private AlertDialog progressDialog;
	private final ServiceConnection
			mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			mBleService = ((BLEManager.LocalBinder)iBinder).getService();
			if (!mBleService.initialise()) {
				Log.e(TAG, "onServiceConnected(): Unable to initialise Bluetooth");
				requestBleScan();
				finish();
				return;
			}
			Log.d(TAG, "onServiceConnected(): OK. Attempting to connect to dev " + mDeviceAddress);
			mBleService.connect(mDeviceAddress);
		}
		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			mBleService = null;
		}
	};
	// Handles the events fired by the BLE service.
	private final BroadcastReceiver
			mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.calrotec.bleprov.ACTION_GATT_CONNECTED".equals(action)) {
				Log.i(TAG, "GATT CONNECTED");
				Toast toast = Toast.makeText(context, R.string.message_connecting_device, Toast.LENGTH_SHORT);
				toast.show();
			} else if ("com.calrotec.bleprov.ACTION_GATT_DISCONNECTED".equals(action)) {
				// A missing status extra reads as 0, and 0 matches neither branch below, so such a
				// disconnect changes nothing on screen.
				int state = intent.getIntExtra("status", 0);
				Log.i(TAG, "GATT DISCONNECT! " + state);
				// Statuses 62, 133 and 8 retry the connection without telling the user; any other
				// nonzero status shows a dialog whose OK sets the result and closes the screen.
				if (state == 62 | state == 133 | state == 8) {
					Log.i(TAG, "TRYING TO RECONNECT");
					mBleService.connect(mDeviceAddress);
				} else if (state != 0) {
					Log.i(TAG, "PEER DISCONNECT");
					AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
					builder.setMessage(R.string.bledisconnected);
					builder.setCancelable(false);
					builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							requestBleScan();
							finish();
						}
					});
					AlertDialog dialog = builder.create();
					dialog.show();
				}
			} else if ("com.calrotec.bleprov.ACTION_GATT_SERV_DISC".equals(action)) {
				Log.i(TAG, "onReceive(): Services have been discovered");
				// Fired once the service has finished discovery; the characteristic lookups and
				// the count read start from here.
				DiscoverServices();
			} else if ("com.calrotec.bleprov.ACTION_GATT_DATA_READY".equals(action)) {
				// A data-ready broadcast comes in one of two kinds: with AP data it is one scanned
				// entry, and without it the count is read from the AP_COUNT extra.
				AccessPointScanData apData = intent.getParcelableExtra("com.calrotec.bleprov.AP_DATA");
				if (apData != null) {
					// addDevice drops an entry equal to one already listed, but mApIndex still
					// advances, so duplicates still count toward mApCount.
					mApListAdapter.addDevice(apData);
					Log.i(TAG, ">> data for index " + mApIndex + " of " + mScannedApArray.size() + " is " + apData);
					mApIndex++;
					// Example with a count of 3: the count broadcast reads index 0, and the
					// entries at 0 and 1 move the index to 1 and 2 and read on; the entry at 2
					// makes the index 3, the loop stops and scanning is re-enabled.
					if (mApIndex < mApCount) {
						mBleService.readCharacteristic(mScannedApArray.get(mApIndex));
					} else {
						mScanButton.setEnabled(true);
						invalidateOptionsMenu();
					}
				} else {
					// The default of 0 for a missing extra ends the scan at once and re-enables
					// the button.
					mApCount = intent.getByteExtra("com.calrotec.bleprov.AP_COUNT", (byte)0);
					if (mApCount > 0) {
						// Starts at the index that DiscoverServices reset to 0; mScannedApArray
						// must hold at least mApCount characteristics, or get throws
						// IndexOutOfBoundsException partway through.
						mBleService.readCharacteristic(mScannedApArray.get(mApIndex));
					} else {
						mScanButton.setEnabled(true);
					}
				}
			} else if ("com.calrotec.bleprov.ACTION_PROVISIONING_DONE".equals(action)) {
				Toast.makeText(context, R.string.message_press_button, Toast.LENGTH_LONG).show();
			} else if ("com.calrotec.bleprov.ACTION_SCANLIST_UPDATED".equals(action)) {
				// Rediscovers and reads the count again; the clearing for a fresh list happens in
				// the scanning branch below, not here.
				DiscoverServices();
				return;
			} else if ("com.calrotec.bleprov.ACTION_SCANLIST_SCANNING".equals(action)) {
				// Empties both the characteristic list and the shown list so the next discovery
				// pass rebuilds them from nothing.
				mScannedApArray.clear();
				mApListAdapter.clear();
				Toast.makeText(context, R.string.message_scanning_ap, Toast.LENGTH_LONG).show();
			} else if ("com.calrotec.bleprov.ACTION_WIFI_CONNECT_SUCCESS".equals(action)) {
				Log.i(TAG, "PROVISIONING COMPLETE.................");
				// Success disconnects if the service is still bound. Its OK only finishes, without
				// calling requestBleScan, unlike the failure path.
				if(mBleService!=null){
					mBleService.disconnect();
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setMessage(R.string.message_provisioning_complete);
				builder.setCancelable(false);
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						finish();
					}
				});
				AlertDialog dialog = builder.create();
				dialog.show();
			}
			else if ("com.calrotec.bleprov.ACTION_WIFI_CONNECT_INPROGRESS".equals(action)) {
                Toast.makeText(context, R.string.message_connecting_to_wifi, Toast.LENGTH_LONG).show();
            }
            else if ("com.calrotec.bleprov.ACTION_WIFI_CONNECT_FAIL".equals(action)) {
				// Failure runs the same disconnect and dialog, but its OK also calls
				// requestBleScan before finish.
				Log.i(TAG, "PROVISIONING COMPLETE.................");
				if(mBleService!=null){
					mBleService.disconnect();
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setMessage(R.string.message_provisioning_failed);
				builder.setCancelable(false);
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						requestBleScan();
						finish();
					}
				});
				AlertDialog dialog = builder.create();
				dialog.show();
			}
		}
	};
	/**
	 * Lists exactly the ten actions that mGattUpdateReceiver handles; a new branch there needs a
	 * matching addAction here.
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.calrotec.bleprov.ACTION_GATT_CONNECTED");
		intentFilter.addAction("com.calrotec.bleprov.ACTION_GATT_DISCONNECTED");
		intentFilter.addAction("com.calrotec.bleprov.ACTION_GATT_SERV_DISC");
		intentFilter.addAction("com.calrotec.bleprov.ACTION_GATT_DATA_READY");
		intentFilter.addAction("com.calrotec.bleprov.ACTION_PROVISIONING_DONE");
		intentFilter.addAction("com.calrotec.bleprov.ACTION_SCANLIST_UPDATED");
		intentFilter.addAction("com.calrotec.bleprov.ACTION_SCANLIST_SCANNING");
		intentFilter.addAction("com.calrotec.bleprov.ACTION_WIFI_CONNECT_SUCCESS");
		intentFilter.addAction("com.calrotec.bleprov.ACTION_WIFI_CONNECT_FAIL");
		intentFilter.addAction("com.calrotec.bleprov.ACTION_WIFI_CONNECT_INPROGRESS");
		return intentFilter;
	}
	/*
     * Walk the discovered GATT services and pick out the provisioning characteristics,
     * then start reading the access point count.
     */
	private void DiscoverServices() {
		List<BluetoothGattCharacteristic> gattCharacteristics;
		// Matching compares lowercase UUID strings, the form UUID.toString returns, against the
		// constants below.
		List<BluetoothGattService> ls = mBleService.getSupportedGattServices();
		for (BluetoothGattService gs : ls) {
			gattCharacteristics = gs.getCharacteristics();
			// Kept so the scan button can look up its scan-control characteristic in this service.
			if (gs.getUuid().toString().equals("fb8c0001-d224-11e4-85a1-0002a5d5c51b")) {
				Log.i(TAG, "AP ScanStatus characteristic found..");
				mBleScanGattService = gs;
			}
			Log.i(TAG, "onReceive(): service found: " + gs.getUuid());
			Log.i(TAG, "onReceive(): with " + gattCharacteristics.size() + " characteristics");
			for (BluetoothGattCharacteristic gc : gattCharacteristics) {
				Log.d(TAG, "characteristic found: " + gc.getUuid().toString());
				if (gc.getUuid().toString().equals("fb8c0100-d224-11e4-85a1-0002a5d5c51b")) {
					Log.i(TAG, "AP ScanInfo characteristic found..");
					// Every characteristic with this UUID is appended, so the list length caps how
					// many scan entries can be read.
					mScannedApArray.add(gc);
				}
				if (gc.getUuid().toString().equals("fb8c0002-d224-11e4-85a1-0002a5d5c51b")) {
					// Notifications are enabled here so the peripheral can push changes without a
					// read request.
					mBleService.setCharacteristicNotification(gc, true);
				}
				if (gc.getUuid().toString().equals("fb8c0003-d224-11e4-85a1-0002a5d5c51b")) {
					mApCountChar = gc;
				}
				if (gc.getUuid().toString().equals("77880002-d229-11e4-8689-0002a5d5c51b")) {
					mBleService.setCharacteristicNotification(gc, true);
				}
				if (gc.getUuid().toString().equals("77880003-d229-11e4-8689-0002a5d5c51b")) {
					Log.i(TAG, "AP Cred characteristic found..");
					mApProvCharacteristic = gc;
				}
			}
		}
		// Rebuilds the options menu after discovery.
		invalidateOptionsMenu();
		// The count read is only scheduled when at least one scan-entry characteristic was found;
		// otherwise the pass just logs.
		if (mScannedApArray.size() > 0) {
			mApIndex = 0;
			Log.i(TAG, "kicking off read of first Scanned AP characteristic: ");
			if (mScannedApArray.get(mApIndex) == null) {
				Log.i(TAG, "!NULL!");
			} else {
				// The Handler binds to the main looper and the read waits 2000 ms. mBleService is
				// tested again inside the runnable because onDestroy may null it during the wait.
				final Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (mBleService != null) {
							mBleService.readCharacteristic(mApCountChar);
						}
					}
				}, 2000);
			}
		} else {
			Log.e(TAG, "HAVEN'T FOUND ANY ACCESS POINTS....");
		}
	}
	/**
	 * Is the provisioning information entered by the user
	 * ok, and if so should the provisioning button be enabled?
	 */
	private boolean isProvisioningOk() {
		// Can't press the button while scanning
		if (!(mScanButton.isEnabled())) {
			// The scan button is disabled during a scan, while entries are read and after onPause,
			// so provisioning is blocked for all of those.
			return false;
		}
		// No SSID, can't provision
		if (mSsidTextEntry.getText().length() == 0) {
			return false;
		}
		// Counts UTF-16 chars, not bytes; a 32-char SSID passes and a 33-char SSID is refused.
		if (mSsidTextEntry.getText().length() > 32) {
			return false;
		}
		// The key should be either 5, 10, 13 or 26 chars for WEP and 8 to 63 chars for WPA
		if ((mSpinner.getSelectedItem().equals("WEP") &&
				(mKeyTextEntry.getText().length() != 5 &&
						mKeyTextEntry.getText().length() != 10 &&
						mKeyTextEntry.getText().length() != 13 &&
						mKeyTextEntry.getText().length() != 26))) {
			return false;
		}
		if ((mSpinner.getSelectedItem().equals("WPA") &&
				(mKeyTextEntry.getText().length() < 8 || mKeyTextEntry.getText().length() > 63))) {
			return false;
		}
		return true;
	}
	/**
	 * Check if the provisioning information entered by the user
	 * is ok, and if so activate the provisioning button
	 */
	private void updateProvisionButton() {
		// Called by both text watchers, the spinner listener and the list click, so the button
		// tracks every edit.
		if (isProvisioningOk()) {
			mProvisionButton.setEnabled(true);
		} else {
			mProvisionButton.setEnabled(false);
		}
	}
	/**
	 * Write the provisioning information to the AP credentials characteristic
	 */
	private void doProvisioning( AccessPointProvData data) {
		// An unbonded device only gets a warning toast; the write still goes ahead.
		if (!(mBleService.isBonded())) {
			Toast toast = Toast.makeText(getApplicationContext(), R.string.warning_ble_pairing, Toast.LENGTH_SHORT);
			toast.show();
		}
		// Writes the bytes from serialise to the credentials characteristic; completion is
		// reported later by the WIFI_CONNECT broadcasts.
		mBleService.writeCharacteristicBytes(mApProvCharacteristic, data.serialise());
	}
	/**
	 * Access point list adapter. The custom adapter is required to display
	 * both the AP SSID (text) and status information (icon).
	 */
	private class ApListAdapter extends BaseAdapter {
		/**
		 * Entries in arrival order; the position doubles as the item id.
		 */
		private final ArrayList<AccessPointScanData> mAccessPoints;
		private final LayoutInflater mInflater;
		public ApListAdapter() {
			super();
			mAccessPoints = new ArrayList<AccessPointScanData>();
			// mContext must already be set, which holds because onResume builds the adapter after
			// onCreate assigned it.
			mInflater = ((Activity)mContext).getLayoutInflater();
		}
		@Override
		public int getCount() {
			return mAccessPoints.size();
		}
		@Override
		public Object getItem(int i) {
			return mAccessPoints.get(i);
		}
		@Override
		public long getItemId(int i) {
			return i;
		}
		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			ViewHolder viewHolder;
			// General ListView optimization code.
			if (view == null) {
				view = mInflater.inflate(R.layout.access_point_listitem, viewGroup, false);
				viewHolder = new ViewHolder();
				viewHolder.security = (ImageView)view.findViewById(R.id.aplist_secure);
				viewHolder.ssid = (TextView)view.findViewById(R.id.aplist_ssid);
				view.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder)view.getTag();
			}
			AccessPointScanData ap = mAccessPoints.get(i);
			String deviceName = ap.getSsid();
			int security = ap.getSecurity();
			ap.getRssi();
			viewHolder.ssid.setText(deviceName);
			// A security value of 1 gets the partial-secure icon; every other value gets the
			// secure icon.
			if (security != 1) {
				viewHolder.security.setImageResource(android.R.drawable.ic_secure);
			} else {
				viewHolder.security.setImageResource(android.R.drawable.ic_partial_secure);
			}
			return view;
		}
		public void addDevice(AccessPointScanData node) {
			// Equality comes from AccessPointScanData.equals, so its definition decides what
			// counts as a duplicate.
			if (!mAccessPoints.contains(node)) { // only add if not already present
				mAccessPoints.add(node);
				mApListAdapter.notifyDataSetChanged();
			}
		}
		/**
		 * Used by the list click; the position must come from this adapter's current contents.
		 */
		public AccessPointScanData getDevice(int position) {
			return mAccessPoints.get(position);
		}
		public void clear() {
			mAccessPoints.clear();
			mApListAdapter.notifyDataSetChanged();
		}
	}
	/**
	 * Sets RESULT_OK with one int extra on this activity, or on its parent when embedded; the
	 * caller only sees it after finish.
	 */
	private void requestBleScan() {
		Intent i = new Intent();
		i.putExtra("WiFiProvidioningActivity", 0);
		if (getParent() == null) {
			setResult(RESULT_OK, i);
		} else {
			getParent().setResult(RESULT_OK, i);
		}
	}
	/**
	 * Each BONDING event dismisses the previous dialog, then builds a new one.
	 */
	private void showProgressDialog() {
		dismissProgressDialog();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(R.layout.progress_dialog);
		builder.setCancelable(false);
		progressDialog = builder.create();
		progressDialog.show();
	}
	private void dismissProgressDialog() {
		// Dismisses only a dialog that is showing; the reference itself is kept.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}
	/**
	 * Reacts to bond changes for any device, not just mDeviceAddress, by showing or hiding the
	 * bonding dialog.
	 */
	private final BroadcastReceiver mBondReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, android.content.Intent intent) {
			final String action = intent.getAction();
			if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
				final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// A missing bond-state extra counts as BOND_NONE and just hides the dialog.
				final int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
				switch (state) {
				case BluetoothDevice.BOND_BONDING:
					Log.i(TAG, "Bonding in progress");
					showProgressDialog();
					break;
				case BluetoothDevice.BOND_BONDED:
					Log.i(TAG, "Bonding successful");
					dismissProgressDialog();
					// Once bonded, asks the service for an MTU of 512 bytes.
					mBleService.setMtuSize(512);
					break;
				case BluetoothDevice.BOND_NONE:
					Log.i(TAG, "Bonding failed or bond broken");
					dismissProgressDialog();
					break;
				}
			}
		}
	};
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_provisioning);
		mContext = this;
		Intent intent = getIntent();
		mDeviceAddress = intent.getStringExtra(EXTRAS_DEV_ADDR);
		mDeviceName = getIntent().getStringExtra(EXTRAS_DEV_NAME);
		// Setup references to our views
		mSsidTextEntry = ((EditText)findViewById(R.id.wifiprovisioning_ssid_entry));
		mKeyTextEntry = ((EditText)findViewById(R.id.wifiprovisioning_key_entry));
		mSpinner = ((Spinner)findViewById(R.id.spinner));
		mProvisionButton = ((Button)findViewById(R.id.wifiprovisioning_go));
		mScanButton = ((Button)findViewById(R.id.wifiprovisioning_rescan));
		mCheckbox = ((CheckBox)findViewById(R.id.chkpwd));
		getActionBar().setTitle(mDeviceName);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		// Can't do provisioning until the SSID has been entered
		mProvisionButton.setEnabled(false);
		// Keyboard shows a Done action
		mSsidTextEntry.setImeOptions(EditorInfo.IME_ACTION_DONE);
		mSsidTextEntry.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				updateProvisionButton();
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// not needed
			}
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// not needed
			}
		});
		// Keyboard shows a Done action
		mKeyTextEntry.setImeOptions(EditorInfo.IME_ACTION_DONE);
		mKeyTextEntry.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				updateProvisionButton();
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// not needed
			}
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// not needed
			}
		});
		// Security spinner drop down list
		mSecurityAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, new ArrayList<String>());
		mSecurityAdapter.setDropDownViewResource(
				android.R.layout.simple_spinner_dropdown_item);
		mSecurityAdapter.add("open");
		mSecurityAdapter.add("WEP");
		mSecurityAdapter.add("WPA");
		mSecurityAdapter.add("WPA Enterprise");
		mSpinner.setAdapter(mSecurityAdapter);
		// Index 2 is "WPA" because of the add order above: open, WEP, WPA, WPA Enterprise.
		mSpinner.setSelection(2); // Select WPA as default selected item in spinner
		mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onNothingSelected(AdapterView<?> parent) {
				updateProvisionButton();
			}
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				updateProvisionButton();
			}
		});
		// CLEAR button, clear the SSID passphrase and reset the security level
		{
			Button clearButton = (Button)findViewById(R.id.wifiprovisioning_clear);
			// Setting the text to null fires the text watchers, which re-run the button check;
			// index 0 selects "open".
			clearButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Log.i(TAG, "CLEAR button pressed");
					mSsidTextEntry.setFocusable(true);
					mSsidTextEntry.setText(null);
					mKeyTextEntry.setText(null);
					mSpinner.setSelection(0);
				}
			});
		}
		// PROVISION button
		{
			mProvisionButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(final View v) {
					// Hides the soft keyboard for both entry fields before the work below.
					InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(mKeyTextEntry.getWindowToken(), 0);
					imm.hideSoftInputFromWindow(mSsidTextEntry.getWindowToken(), 0);
					// Build up our provisioning information
					final String ssid = mSsidTextEntry.getText().toString();
					final String key = mKeyTextEntry.getText().toString();
					final String security = mSpinner.getSelectedItem().toString();
					// Converts the spinner label to the numeric security code that
					// AccessPointProvData carries.
					Integer _secint = AccessPointScanData.SecurityStringToInteger(security);
					Log.i(TAG, "Provisioning button clicked: ssid=\"" + ssid + "\" security=\"" + security +
							"\"");
					final AccessPointProvData apProv = new AccessPointProvData(ssid, key, _secint);
					// Both buttons are disabled here, before the checks below run.
					mProvisionButton.setEnabled(false);
					mScanButton.setEnabled(false);
					// Double check the entries before provisioning
					if (ssid.length() == 0) {
						Log.i(TAG, "Dialog:No SSID entry");
						return;
					}
					// Check if key length is valid if key is entered
					if (security.equals("WEP") && ((key.length() != 5) && (key.length() != 10) && (key.length() != 13) && (key.length() != 26))) {
						Log.i(TAG, "Dialog: Invalid Passphrase");
						Toast.makeText(getApplicationContext(), R.string.warning_passphrase_len, Toast.LENGTH_SHORT).show();
						return;
					}
					if (security.equals("WPA") && (key.length() < 8 || key.length() > 63)) {
						Log.i(TAG, "Dialog: Invalid Passphrase");
						Toast.makeText(getApplicationContext(), R.string.warning_passphrase_len, Toast.LENGTH_SHORT).show();
						return;
					}
					// Open networks need the user to confirm, and the write happens only from the
					// OK button; the check below keeps the two paths apart.
					if (security.equals("open")) {
						AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
						builder.setMessage(R.string.warning_open_connection);
						builder.setCancelable(false);
						builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Log.i(TAG, "Dialog:Cancel");
								// Cancel re-enables both the provision and scan buttons.
								mScanButton.setEnabled(true);
								mProvisionButton.setEnabled(true);
							}
						});
						builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Log.i(TAG, "Dialog:OK");
								doProvisioning(apProv);
							}
						});
						AlertDialog dialog = builder.create();
						dialog.show();
					}
					// Secured networks are provisioned without confirmation
					if (!security.equals("open"))
						doProvisioning(apProv);
				}
			});
		}
		// SCAN button
		{
			mScanButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(final View v) {
					Log.i(TAG, "Scan button clicked!");
					InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(mKeyTextEntry.getWindowToken(), 0);
					imm.hideSoftInputFromWindow(mSsidTextEntry.getWindowToken(), 0);
					// This UUID names a characteristic inside the scan-status service, the same
					// one discovery enables notifications on.
					UUID serviceUuid = UUID.fromString("fb8c0002-d224-11e4-85a1-0002a5d5c51b");
					BluetoothGattCharacteristic c = mBleScanGattService == null ? null : mBleScanGattService.getCharacteristic(serviceUuid);
					if (c == null) {
						Log.e(TAG, "char not found!");
					} else {
						// Writing 1 to the scan characteristic starts an access point scan
						byte[] value = new byte[1];
						// Writing the single byte 1 to the scan characteristic starts an access
						// point scan. The scan button stays disabled until the count reads finish
						// or a count of 0 arrives.
						value[0] = (byte)1;
						c.setValue(value);
						mBleService.writeCharacteristicBytes(c, value);
						mScanButton.setEnabled(false);
						invalidateOptionsMenu();
					}
				}
			});
		}
		// CHECKBOX
		{
			mCheckbox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						// Toggles the key field's input type. The cursor is moved back to the end
						// and the typeface reset afterwards, because setInputType can change both.
						mKeyTextEntry.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
					} else {
						mKeyTextEntry.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					}
					mKeyTextEntry.setSelection(mKeyTextEntry.getText().length());
					mKeyTextEntry.setTypeface(Typeface.DEFAULT);
				}
			});
		}
		// Helper to make scanned access point list clickable
		{
			ListView listView = ((ListView)findViewById(R.id.wifiprovisioning_ap_list));
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Fills the SSID and selects the spinner entry whose label matches
					// getSecurityString among the four added labels.
					AccessPointScanData device = mApListAdapter.getDevice(position);
					Log.i(TAG, "User selected access point SSID " + device.getSsid() + " with sec type " + device.getSecurityString());
					mSsidTextEntry.setText(device.getSsid());
					mSpinner.setSelection(mSecurityAdapter.getPosition(device.getSecurityString()));
					updateProvisionButton();
				}
			});
		}
		Log.i(TAG, "Attempting to start BleService.");
		Intent gattServiceIntent = new Intent(this, BLEManager.class);
		// BIND_AUTO_CREATE creates the service if needed; onDestroy undoes this binding.
		bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
	}
	@Override
	public void onStart() {
		super.onStart();
		Log.i(TAG, "onStart()");
		// Registered here and unregistered in onStop, so broadcasts are handled only while the
		// screen is visible; RECEIVER_NOT_EXPORTED admits only broadcasts from this app.
		registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(), RECEIVER_NOT_EXPORTED);
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		// The bond receiver is registered with the highest priority that apps may use and without
		// the not-exported flag, so it receives the system's bond broadcasts.
		filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
		registerReceiver(mBondReceiver, filter);
	}
	@Override
	public void onResume() {
		super.onResume();
		Log.i(TAG, "onResume()");
		// Binding finishes asynchronously, so on the first resume mBleService is still null and
		// the connect happens in onServiceConnected; later resumes reconnect here.
		if (mBleService != null) {
			final boolean result = mBleService.connect(mDeviceAddress);
			Log.d(TAG, "Connect request result=" + result);
			if (result == false) {
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setMessage("Fail to connect BLE service");
				builder.setCancelable(false);
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						finish();
					}
				});
				AlertDialog dialog = builder.create();
				dialog.show();
			} else {
				// A successful connect request re-enables the scan button that onPause disabled.
				mScanButton.setEnabled(true);
			}
		}
		invalidateOptionsMenu();
		// The adapter is created only once, on the first resume, and kept after that.
		if (mApListAdapter == null) {
			mApListAdapter = new ApListAdapter();
			ListView lv = (ListView)findViewById(R.id.wifiprovisioning_ap_list);
			lv.setAdapter(mApListAdapter);
			this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		}
		// Hides the keyboard for both fields each time the screen returns.
		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mKeyTextEntry.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(mSsidTextEntry.getWindowToken(), 0);
	}
	@Override
	public void onPause() {
		super.onPause();
		Log.i(TAG, "onPause()");
		// Disabling scan also blocks provisioning through isProvisioningOk until onResume connects
		// again.
		mScanButton.setEnabled(false);
		invalidateOptionsMenu();
	}
	@Override
	public void onStop() {
		super.onStop();
		Log.i(TAG, "onStop()");
		unregisterReceiver(mGattUpdateReceiver);
		unregisterReceiver(mBondReceiver);
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "onDestroy()");
		// Ends the binding from onCreate; clearing mBleService makes the null-checked paths skip
		// the service afterwards.
		unbindService(mServiceConnection);
		mBleService = null;
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Log.i(TAG, "onCreateOptionsMen()");
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The action bar's up arrow behaves like the back key.
			case android.R.id.home:
				onBackPressed();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
