/*
 * Lets the phone act as a BLE peripheral: it binds LePeripheralService, builds the GATT table,
 * advertises with legacy or extended parameters, and hands the first central that connects to
 * TabbarActivity. onCreate calls EnableAdvertising, which prepares the advertiser and its callback
 * and binds the service; the start menu item then runs startAdvertising. Advertising results
 * arrive in the AdvertisingSetCallback, and connections arrive in GattServerListener. The steps
 * share state through fields: mAdvertisingSet marks an active set, mStartPending defers a start
 * until the service binds, and connectDevice admits one connection at a time.
 */
package com.microchip.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertisingSet;
import android.bluetooth.le.AdvertisingSetCallback;
import android.bluetooth.le.AdvertisingSetParameters;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.microchip.R;
import com.microchip.impl.GattServer;
import com.microchip.impl.LePeripheralService;
import com.microchip.impl.LeService;
import com.microchip.util.Log;
import com.microchip.util.Util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.UUID;

public class AdvertisingActivity extends AppCompatActivity {
	/**
	 * Used both as the progress dialog id and as the request code for the Bluetooth enable
	 * request.
	 */
	private static final int ADV_DIALOG = 1;
	/**
	 * Cap on entries kept in mLogBuf; older entries are dropped first.
	 */
	private static final int MAX_LINES = 50;

	/*! Service data / service UUID */
	public static UUID ADV_ServiceData_UUID = UUID.fromString("0000feda-0000-1000-8000-00805f9b34fb");

	public static UUID MCHP_OTA_SERVICE = UUID.fromString("4D434850-253D-46B3-9923-E61B8E8215D7");

	public static UUID MCHP_TRANSPARENT_SERVICE = UUID.fromString("49535343-FE7D-4AE5-8FA9-9FAFD205E455");

	private TextView mAdvLog;
	private Button mSetButton;
	private EditText mInput;
	private ArrayList<CharSequence> mLogBuf;
	private ProgressDialog mAdvertisingDialog = null;
	private BluetoothDevice mDevice = null;
	/**
	 * Set true only on a successful set start and false when the set stops.
	 */
	private boolean IsAdvertising = false;
	/**
	 * Set when the listener was removed on connect, so that onResume adds it back once.
	 */
	private boolean isRegisterClientRequired = false;
	/**
	 * True means legacy PDUs. It is recomputed from adapter support in EnableAdvertising and by
	 * the extended menu item.
	 */
	private boolean LegacyAdvertising = true;
	private boolean AutoAdvertising = true;
	private String mBLEDeviceName = "";
	private boolean connectDevice = false;
	private boolean securedConnection = false;

	private AdvertisingSet mAdvertisingSet;
	private BluetoothLeAdvertiser mBluetoothLeAdvertiser;
	private AdvertisingSetCallback mAdvertiseCallback;


	private LePeripheralService mPeripheralService;
	private PeripheralServiceConnection mPeripheralServiceConnection;
	private GattServer.Listener mGattServerListener;
	/**
	 * Records a start request made before the service bound; onServiceConnected consumes it.
	 */
	private boolean mStartPending = false;

	@Override
	protected void onCreate(Bundle savedBundleState) {
		super.onCreate(savedBundleState);
		setContentView(R.layout.activity_advertising);

		mAdvLog = (TextView) findViewById(R.id.text_advertising);

		mSetButton = (Button) findViewById(R.id.SetDeviceName);
		mSetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BLE_SetName();

			}
		});
		mInput = (EditText) findViewById(R.id.DeviceNameEdit);

		if (getSupportActionBar() != null) {
			getSupportActionBar().setTitle("BLE Peripheral");
		} else {
			AppCompatActivity activity = this;
			activity.setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
			if (activity.getSupportActionBar() != null) {
				activity.getSupportActionBar().setTitle("BLE Peripheral");
			}
		}

		mLogBuf = new ArrayList<CharSequence>();

		// Runs before the name field is filled because it reads mBLEDeviceName from the adapter.
		// If Bluetooth is off it returns early, so nothing is bound yet.
		EnableAdvertising();
		mInput.setText(mBLEDeviceName);
		//read secured connection parameters
		SharedPreferences preferences = getSharedPreferences("SecuredConnect", 0);
		// Shares the "SecuredConnect"/"Encrypted" preference with the menu toggle, so the choice
		// survives restarts.
		securedConnection = preferences.getBoolean("Encrypted", false);
		if(securedConnection)
		{
			appendMsg("Secured connection enable\n");
		}
		else
		{
			appendMsg("Secured connection disable\n");
		}
		Log.d("onCreate AdvertisingActivity. securedConnection = " + securedConnection);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d("onDestroy AdvertisingActivity");
		if (mPeripheralService != null) {
			mPeripheralService.rmListener(mGattServerListener);
			Log.d("AdvertisingActivity.rmListener");
		}
		// not bound when Bluetooth was off in onCreate
		if (mPeripheralServiceConnection != null)
			unbindService(mPeripheralServiceConnection);
	}


	@Override
	protected void onResume() {
		super.onResume();
		Log.d("onResume AdvertisingActivity");
		// Re-adds the listener after returning from TabbarActivity, since the connect handler
		// removed it.
		if (mPeripheralService != null && isRegisterClientRequired) {
			mPeripheralService.addListener(mGattServerListener);
			isRegisterClientRequired = false;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d("onPause AdvertisingActivity");
		if (mAdvertisingDialog != null && mAdvertisingDialog.isShowing()) {
			// cancel() fires the OnCancelListener even though the dialog is not cancelable, so
			// leaving the screen also stops advertising.
			mAdvertisingDialog.cancel();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_adv_setting, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if ( id == R.id.adv_start) {
			startAdvertising();
			return true;
		}
		if ( id == R.id.adv_stop) {
			stopAdvertising();
			return true;
		}

		if (id == R.id.adv_legacy) {
			if (!LegacyAdvertising) {
				appendMsg("Set Legacy advertising\n");
				LegacyAdvertising = true;
			}
			return true;
		}
		if (id == R.id.adv_extended) {
			// SupportExtendedAdv returns true when extended advertising is missing, so this falls
			// back to legacy on such adapters.
			LegacyAdvertising = SupportExtendedAdv();
			return true;
		}

		if (id == R.id.adv_changed) {
			if (mAdvertisingSet != null) {
				// Disabling triggers onAdvertisingEnabled with enable false. In extended mode that
				// rotates the service UUID and re-enables the set; in legacy mode the set stays
				// disabled.
				mAdvertisingSet.enableAdvertising(false, 1, 1);
			}
			return true;
		}
		if (id == R.id.adv_secured_conn)
		{
			// The new value is used by the next startAdvertising when it builds the GATT table.
			securedConnection = !securedConnection;
			Log.d("secured connection = " + securedConnection);
			if(securedConnection)
			{
				appendMsg("Secured connection enable\n");
			}
			else
			{
				appendMsg("Secured connection disable\n");
			}
			//store secured connect para
			SharedPreferences preferences = getSharedPreferences("SecuredConnect", 0);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean("Encrypted", securedConnection);
			editor.apply();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {

		if (id == ADV_DIALOG) {

			mAdvertisingDialog = new ProgressDialog(this);
			mAdvertisingDialog.setMessage(getString(R.string.advertising));

			mAdvertisingDialog.setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {

							stopAdvertising();
						}
					});
			mAdvertisingDialog.setCancelable(false);
			mAdvertisingDialog.setButton(
					DialogInterface.BUTTON_NEGATIVE, "Cancel",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// dismiss() does not fire the cancel listener, so stopAdvertising runs
							// once here.
							dialog.dismiss();
							stopAdvertising();
						}
					});

			return mAdvertisingDialog;
		}

		return null;
	}

	private void ClearMessage() {
		mLogBuf.clear();
		mAdvLog.setText("");
		mAdvLog.scrollTo(0, 0);
		Log.d("Clear message");
	}

	private void appendMsg(final CharSequence msg) {
		// Callbacks arrive off the UI thread, so the buffer and TextView are touched only inside
		// this Runnable.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				StringBuffer sb = new StringBuffer().append(msg);
				mLogBuf.add(sb);
				// reduce msg if possible
				if (mLogBuf.size() > MAX_LINES) mLogBuf.remove(0);

				sb = new StringBuffer();
				Iterator<CharSequence> iter = mLogBuf.iterator();
				while (iter.hasNext()) {
					sb.append(iter.next());
				}

				mAdvLog.setText(sb);
			}
		});

	}

	/**
	 * Logs 2M PHY support, which is informational only. The return value is true when legacy mode
	 * must be used.
	 */
	private boolean SupportExtendedAdv() {
		BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		BluetoothAdapter bLEAdapter = bluetoothManager.getAdapter();

		if (!bLEAdapter.isLe2MPhySupported()) {
			appendMsg("2M PHY not supported!\n");
		} else {
			appendMsg("2M PHY supported!\n");
		}

		if (!bLEAdapter.isLeExtendedAdvertisingSupported()) {
			appendMsg("LE Extended Advertising not supported!\n");
			return true;
		} else {
			appendMsg("LE Extended Advertising supported!\n");
		}

		return false;
	}

	private boolean BTIsOn() {
		BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		BluetoothAdapter bLEAdapter = bluetoothManager.getAdapter();
		if (!bLEAdapter.isEnabled()) {
			Log.d("BT is off!");
			return false;
		}
		return true;
	}


	private void EnableAdvertising() {
		BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		BluetoothAdapter bLEAdapter = bluetoothManager.getAdapter();
		if (!bLEAdapter.isEnabled()) {
			Log.d("BluetoothAdapter. State is Off");
			return;
		}
		Log.d("Init BLE Advertiser");
		mBLEDeviceName = bLEAdapter.getName();
		Log.d(mBLEDeviceName);
		// Decides legacy versus extended once per enable.
		LegacyAdvertising = SupportExtendedAdv();

		if (bLEAdapter != null) {
			// getBluetoothLeAdvertiser is used by startAdvertising and stopAdvertising.
			mBluetoothLeAdvertiser = bLEAdapter.getBluetoothLeAdvertiser();

			// Maximum advertising data length, in bytes.
			int MaximumAdvertisingDataLength = bLEAdapter.getLeMaximumAdvertisingDataLength();
			Log.d("MaximumAdvertisingDataLength = " + MaximumAdvertisingDataLength);

			// Define the AdvertisingSetCallback to record the status of advertised packet and write it on UI.
			mAdvertiseCallback = new AdvertisingSetCallback() {

				// On advertising starts result have to check.
				@Override
				public void onAdvertisingSetStarted(AdvertisingSet advertisingSet, int txPower, int status) {
					super.onAdvertisingSetStarted(advertisingSet, txPower, status);
					if (status != AdvertisingSetCallback.ADVERTISE_SUCCESS) {
						Log.d("onAdvertisingSetStarted. status = " + status);
						appendMsg("Start Advertising failed!\n");

					} else {

						Log.d("time = " + Util.getTimeFormatStr(Calendar.getInstance()));
						Log.d("onAdvertisingSetStarted. success");
						appendMsg("Success\n");
						IsAdvertising = true;
						// Only the first started set is stored; it is cleared in
						// onAdvertisingSetStopped.
						if (mAdvertisingSet == null) {
							mAdvertisingSet = advertisingSet;
							if (LegacyAdvertising == true) {
								// Legacy advertising data carries only the service data, so the
								// name and Tx power go in the scan response.
								AdvertiseData adv_data = SetScanResponseData();
								mAdvertisingSet.setScanResponseData(adv_data);
							}
						}

					}
				}


				@Override
				public void onAdvertisingEnabled(AdvertisingSet advertisingSet, boolean enable, int status) {
					if (status == AdvertisingSetCallback.ADVERTISE_SUCCESS) {
						if (enable == false) {
							Log.d("onAdvertisingEnabledCallback.Disable");
							// extended advertising: change the service UUID and enable again
							if (LegacyAdvertising == false) {
								ModifyAdvertisingSet();
							}
						}
					}
				}

				// On advertising stops result have to check.
				@Override
				public void onAdvertisingSetStopped(AdvertisingSet advertisingSet) {
					Log.d("onAdvertisingSetStopped.");
					appendMsg("Advertising stop.\n");
					IsAdvertising = false;
					// Clearing the set lets the next startAdvertising create a new set instead of
					// being skipped.
					mAdvertisingSet = null;
				}

				@Override
				public void onAdvertisingDataSet(AdvertisingSet advertisingSet, int status) {
					if (status != AdvertisingSetCallback.ADVERTISE_SUCCESS)
						Log.d("Error,onAdvertisingDataSet().status: " + status);
					else
						Log.d("onAdvertisingDataSet().success");
				}

				@Override
				public void onScanResponseDataSet(AdvertisingSet advertisingSet, int status) {
					if (status != AdvertisingSetCallback.ADVERTISE_SUCCESS)
						Log.d("Error,onScanResponseDataSet().status: " + status);
					else
						Log.d("onScanResponseDataSet().success");

				}
			};

			mGattServerListener = new GattServerListener("test");

			mPeripheralServiceConnection = new PeripheralServiceConnection();
			// Bind service
			Intent intent1 = new Intent(AdvertisingActivity.this, LePeripheralService.class);
			// onServiceConnected completes setup by assigning mPeripheralService and registering
			// the listener.
			AdvertisingActivity.this.bindService(intent1, mPeripheralServiceConnection,
					Context.BIND_AUTO_CREATE);

			Log.d("EnableAdvertising.");

		} else {
			Log.d("Can't get the BluetoothAdapter ");

		}
	};



	private AdvertiseData SetAdvertisingData() {
		// The legacy payload holds only the 2-byte service data. The extended payload adds the
		// name, Tx power and the transparent service UUID.
		if (LegacyAdvertising == true) {
			AdvertiseData data = new AdvertiseData.Builder()
					.addServiceData(new ParcelUuid(ADV_ServiceData_UUID), new byte[]{(byte) 0xFF, 0x01}).build();
			appendMsg("SetAdvertisingData, Add ServiceData\n");
			return data;
		} else {
			AdvertiseData data = new AdvertiseData.Builder()
					.setIncludeDeviceName(true).setIncludeTxPowerLevel(true)
					.addServiceData(new ParcelUuid(ADV_ServiceData_UUID), new byte[]{(byte) 0xFF, 0x01})
					.addServiceUuid(new ParcelUuid(MCHP_TRANSPARENT_SERVICE))
					.build();
			appendMsg("SetAdvertisingData,ServiceData,ServiceUUID\n");
			appendMsg("Device name = " + mBLEDeviceName + "\n");
			return data;
		}
	};


	private void BLE_SetName() {
		if(!BTIsOn())
		{
			return;
		}
		BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		BluetoothAdapter bLEAdapter = bluetoothManager.getAdapter();
		mBLEDeviceName = mInput.getText().toString();
		// Renames the adapter itself; the new name appears in advertising and scan responses built
		// afterwards.
		bLEAdapter.setName(mBLEDeviceName);
		appendMsg("Set Device name: " + mBLEDeviceName +"\n");

		mInput.setText("");
	}

	private AdvertiseData SetScanResponseData() {
		AdvertiseData adv = new AdvertiseData.Builder()
				.setIncludeDeviceName(true).setIncludeTxPowerLevel(true).build();
		appendMsg("SetScanResponseData, device name and Tx power level\n");
		appendMsg("Set Device name: " + mBLEDeviceName + "\n");
		return adv;
	}

	private void startAdvertising() {
		if(!BTIsOn())
		{
			// Starts the system enable prompt and returns; the user must start again once
			// Bluetooth is on.
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBtIntent, ADV_DIALOG);
			return;
		}
		// A non-null set means advertising is already running, so the request does nothing.
		if (mAdvertisingSet == null) {
			if (mPeripheralService == null) {
				mStartPending = true;
				// A null connection means onCreate ran with Bluetooth off; binding now lets
				// onServiceConnected resume the start.
				if (mPeripheralServiceConnection == null)
					EnableAdvertising();
				return;
			}
			mStartPending = false;
			showDialog(ADV_DIALOG);
			BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			// The GATT table is rebuilt on each start with the current secured-connection setting.
			mPeripheralService.CreateGattServiceTable(bluetoothManager, this, securedConnection);
			ClearMessage();
			if(securedConnection)
			{
				appendMsg("Secured connection: true\n");
			}
			else
			{
				appendMsg("Secured connection: false\n");
			}

			if (mDevice != null) {
				mDevice = null;
			}
			// Resets the guard so that the next incoming connection is accepted.
			connectDevice = false;


			AdvertiseData adv_data = SetAdvertisingData();

			if (LegacyAdvertising == true) {
				AdvertisingSetParameters.Builder parameters = (new AdvertisingSetParameters.Builder())
						.setConnectable(true)
						.setScannable(true)
						.setLegacyMode(true);
				mBluetoothLeAdvertiser.startAdvertisingSet(parameters.build(), adv_data,
						null, null, null, mAdvertiseCallback);
			} else {
				// Not scannable, because extended parameters cannot be both connectable and
				// scannable. The primary PHY is 1M and the secondary is 2M.
				AdvertisingSetParameters.Builder parameters = (new AdvertisingSetParameters.Builder())
						.setConnectable(true)
						.setLegacyMode(false)
						.setPrimaryPhy(BluetoothDevice.PHY_LE_1M)
						.setSecondaryPhy(BluetoothDevice.PHY_LE_2M);

				mBluetoothLeAdvertiser.startAdvertisingSet(parameters.build(), adv_data, null, null, null, mAdvertiseCallback);
			}
			Log.d("startAdvertising");
			if(LegacyAdvertising)
				appendMsg("Legacy advertising\n");
			else
				appendMsg("Extended advertising\n");
			appendMsg("time : " + Util.getTimeFormatStr(Calendar.getInstance()) + "\n");
		}
	};


	private void stopAdvertising() {
		if(!BTIsOn())
		{
			return;
		}
		if (mBluetoothLeAdvertiser != null) {
			if (mAdvertiseCallback != null) {
				Log.d("mBluetoothLeAdvertiser");

				// The set is matched by its callback; the outcome is reported in
				// onAdvertisingSetStopped.
				mBluetoothLeAdvertiser.stopAdvertisingSet(mAdvertiseCallback);
			}
		}
	}


	/**
	 * Called only from onAdvertisingEnabled in extended mode, when mAdvertisingSet is set.
	 */
	private void ModifyAdvertisingSet() {
		if(!BTIsOn())
		{
			return;
		}
		// A random UUID each time, so every rotation advertises a different service UUID.
		ParcelUuid serviceuuid = new ParcelUuid(UUID.randomUUID());
		AdvertiseData adv_data = new AdvertiseData.Builder()
				.setIncludeDeviceName(true)
				.setIncludeTxPowerLevel(true)
				.addServiceData(new ParcelUuid(ADV_ServiceData_UUID), new byte[] {(byte) 0xFF, 0x01})
				.addServiceUuid(serviceuuid)
				.build();
		mAdvertisingSet.setAdvertisingData(adv_data);
		Log.d("ModifyAdvertisingSet. Modify Service UUID");
		appendMsg("Modify Service UUID. New uuid = " + serviceuuid.toString() + "\n");

		// The set is enabled again with no duration or event limit.
		mAdvertisingSet.enableAdvertising(true, 0, 0);
	}

	class PeripheralServiceConnection implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is assumed to be the service's LocalBinder, meaning a local, in-process
			// bind.
			mPeripheralService = ((LePeripheralService.LocalBinder) service).getService();
			Log.d("Le Peripheral Service connected");
			Log.d("onServiceConnected. service:" + service.toString());
			Log.d("ComponentName = " + name.getClassName());
			// Register the GATT server listener

			mPeripheralService.addListener(mGattServerListener);
			// Completes a start that was requested before the bind finished.
			if (mStartPending) {
				mStartPending = false;
				startAdvertising();
			}

			Log.d("AutoAdvertising...");
			if (IsAdvertising == false) {
				if (AutoAdvertising) {
				}
			}

		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.d("OtaService disconnected");
		}
	}


	class GattServerListener extends GattServer.ListenerHelper {
		public GattServerListener(String name) {
			super("GattServerCallback");
		}

		@Override
		public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
			Log.d("[AdvertisingActivity]onConnectionStateChange called.....");
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				Log.d("BluetoothDevice Connected: " + device);
				// Only the first connection is handled until a disconnect resets connectDevice.
				if (connectDevice == false) {
					mDevice = device;
					connectDevice = true;
					if (mAdvertisingDialog != null && mAdvertisingDialog.isShowing()) {
						mAdvertisingDialog.cancel();
					}

					mPeripheralService.Connect(device);
					// Advertising stops once a central connects. The listener is removed so that
					// TabbarActivity's session does not reach this screen.
					stopAdvertising();

					if (mPeripheralService != null) {
						mPeripheralService.rmListener(mGattServerListener);
						isRegisterClientRequired = true;
					}
					appendMsg("Stop advertising, connected\n");
					// Static SettingsActivity state is reset to UART defaults before the next
					// screen reads it.
					SettingsActivity.setSelectedModeFile(LeService.Modes.UART);
					SettingsActivity.initDefaultValues();
					SettingsActivity.IsSettingsRead = false;
					SettingsActivity.sContext = AdvertisingActivity.this.getApplicationContext();
					Intent tabbarIntent = new Intent(AdvertisingActivity.this, TabbarActivity.class);
					Log.d("BLE Device = " + mDevice);
					// The extra keys must match what TabbarActivity reads.
					tabbarIntent.putExtra("the_device_been_choosen", mDevice);
					tabbarIntent.putExtra("Device Name", mBLEDeviceName);
					startActivity(tabbarIntent);
					Log.d("start TabbarActivity.");
				}

			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				Log.d("BluetoothDevice Disconnected: " + device);
				mDevice = null;
				connectDevice = false;
			}
			else if(newState == BluetoothAdapter.STATE_OFF)
			{
				appendMsg("Bluetooth is Off\n");

			}
		}

		@Override
		public void onServiceAdded(int status, BluetoothGattService service) {
			Log.d("onServiceAdded, uuid= " + service.getUuid().toString());
		}

		@Override
		public void onMtuChanged(BluetoothDevice device, int mtu) {
			// Logs the ATT payload size, which is the MTU minus the 3-byte ATT header; for
			// example, 247 is logged as 244.
			Log.d("MTU = " + (mtu-3));
		}
	}
}
