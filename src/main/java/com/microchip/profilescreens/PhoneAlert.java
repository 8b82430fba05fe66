/*
 * Shows a connected device's phone alert state: ringer, vibrate and silent labels, plus ringer
 * setting and control point text. Initial values are read from fields stored on PAService, and
 * later values come from local broadcasts with the actions "Normal Action" and "Control Point". On
 * each resume the screen checks Bluetooth and the connection. If Bluetooth is off it goes to the
 * home screen; if the link is down it shows the reconnection alert and starts one auto-connect. A
 * toolbar action view shows OTAU progress fed by OTAUManager callbacks, and pairing callbacks
 * drive a PairingAlert dialog.
 */
package com.microchip.profilescreens;

import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calrotec.bleanalyser.R;
import com.calrotec.blecommunicator.com.calrotec.Attributes.Constants;
import com.calrotec.blecommunicator.com.calrotec.Connection.BLEConnection;
import com.calrotec.blecommunicator.com.calrotec.Connection.BLEKitKatScanner;
import com.calrotec.blecommunicator.com.calrotec.Connection.BLELollipopScanner;
import com.calrotec.blecommunicator.com.calrotec.Utils.Utils;
import com.calrotec.blecommunicator.com.calrotec.otau.commands.OTAUManager;
import com.calrotec.blecommunicator.com.calrotec.otau.fileread.BinModel;
import com.microchip.bleanalyser.BLEBaseActivity;
import com.microchip.bleanalyser.HomeScreen;
import com.microchip.bleanalyser.ServiceListActivity;
import com.microchip.profilescreens.OTAU.OTAUHomeScreen;
import com.microchip.profilescreens.OTAU.OTAUServiceStatus;
import com.microchip.services.PAService;
import com.microchip.utils.AppUtils;
import com.microchip.utils.PairingAlert;

/**
 * The activity is set as the OTAUManager progress listener on each resume. BLE connection events
 * arrive through the listener that init registers.
 */
public class PhoneAlert extends BLEBaseActivity implements OTAUManager.OTAUProgressInfoListener {

	TextView ringerStatusTextView;
	TextView silentTextviView;
	TextView vibrateStatusTV;
	TextView mRingerStatus;
	TextView mControlPoint;

	/**
	 * Alert status codes accepted by setRingerStatus; any other value, including 0, leaves the
	 * labels and flags unchanged.
	 */
	final int isRing = 0x01;
	final int isVibrate = 0x02;
	final int isSilent = 0x03;
	int silent = 0;
	int vibrate = 0;
	int normal = 0;
	int display = 1;

	private BLEKitKatScanner mBleKitkatScanner;
	private BLELollipopScanner mBleLollipopScanner;

	private PairingAlert mProgressDialog;

	/**
	 * Maps an alert status code onto the three state labels and the silent, vibrate and normal
	 * flags. For example, 0x02 marks both silent and vibrate active and the ringer inactive, while
	 * 0x03 marks only silent active. The text views must already be found in onCreate, since every
	 * case writes to them.
	 */
	private void setRingerStatus(int val) {
		switch (val) {
		case isRing:

			silentTextviView.setText(getString(R.string.silent_inactive));
			vibrateStatusTV.setText(getString(R.string.vibrate_inactive));
			ringerStatusTextView.setText(getString(R.string.ringer_active));

			silent = 0;
			vibrate = 0;
			normal = 1;
			break;
		case isVibrate:
			silentTextviView.setText(getString(R.string.silent_active));
			vibrateStatusTV.setText(getString(R.string.vibrate_active));
			ringerStatusTextView.setText(getString(R.string.ringer_inactive));

			silent = 1;
			vibrate = 1;
			normal = 0;
			break;
		case isSilent:
			silentTextviView.setText(getString(R.string.silent_active));
			vibrateStatusTV.setText(getString(R.string.vibrate_inactive));
			ringerStatusTextView.setText(getString(R.string.ringer_inactive));

			silent = 1;
			vibrate = 0;
			normal = 0;
			break;
		default:
			break;
		}
	}

	/**
	 * Last percentage text and the progress scaled to 0..100, both from OTAUProgressUpdater.
	 */
	public String mOTAUStatusText;
	public int mOTAUProgress;
	/**
	 * Views inside the OTAU menu action view; they stay null until onCreateOptionsMenu runs, which
	 * is why the toolbar and progress code check them first.
	 */
	private View mOtaView;
	private ProgressBar mOTAUProgressBar;
	private TextView mOtauPercentage;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Tablets may rotate freely, while phones are held in portrait.
		if (AppUtils.isTablet(this)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		setContentView(R.layout.phone_alert_activity);

		Toolbar toolbar = findViewById(R.id.bp_toolbar);
		setSupportActionBar(toolbar);
		if (getSupportActionBar() != null)
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mProgressDialog = new PairingAlert(this);
		mProgressDialog.setMessage(getResources().getString(R.string.pair_inprogress));

		ringerStatusTextView = findViewById(R.id.ringer_state);
		vibrateStatusTV = findViewById(R.id.vibrator_state);
		silentTextviView = findViewById(R.id.silent_state);
		mRingerStatus = findViewById(R.id.ringerSettingStatus);
		mControlPoint = findViewById(R.id.ringerControl);
		// Only the scanner for the running API level is created, and the other stays null.
		// bluetoothCheck and isBluetoothDisable test whichever one is non-null.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			mBleLollipopScanner = BLELollipopScanner.getInstance(this);
		else
			mBleKitkatScanner = BLEKitKatScanner.getInstance(this);
		// The receiver is registered here and removed only in onDestroy, so it keeps updating the
		// views while the activity is stopped.
		IntentFilter filter = new IntentFilter();
		filter.addAction("Control Point");
		filter.addAction("Normal Action");
		LocalBroadcastManager.getInstance(this).registerReceiver(PASServiceReceiver, filter);
		Log.e("PAService.controlPoint", PAService.controlPoint + "");
		// Seeds the views from the values PAService last stored, because the broadcasts only carry
		// later changes.
		setRingerStatus(PAService.mAlertStatus);
		mRingerStatus.setText(PAService.mRingerStatus);
		mControlPoint.setText(PAService.controlPoint);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
		OTAUManager.getInstance().otauProgressInfoListener = this;
		init();
		boolean connectStatus = false;
		// Any state other than disconnected counts as connected. If reading the state throws,
		// connectStatus stays false and the screen is handled as disconnected.
		try {
			if (BLEConnection.getmServerConnectionState() != BluetoothProfile.STATE_DISCONNECTED)
				connectStatus = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (!connectStatus)
			onLeDeviceDisconnected();

		changeToolbarProgress();
	}

	/**
	 * The bar and percentage are visible only while OTAUManager reports an update in progress, and
	 * the pause preference then replaces the text with "Paused". This is called from both onResume
	 * and onCreateOptionsMenu because either may run first.
	 */
	private void changeToolbarProgress() {
		if (mOtaView != null) {
			if (OTAUManager.getInstance().mOTAUOngoingFlag) {
				mOTAUProgressBar.setVisibility(View.VISIBLE);
				mOtauPercentage.setVisibility(View.VISIBLE);
			} else {
				mOtauPercentage.setVisibility(View.GONE);
				mOTAUProgressBar.setVisibility(View.GONE);
			}
		}
		if (Utils.getBooleanSharedPreference(PhoneAlert.this, Constants.OTAU_PAUSE_STATUS_NAME_KEY)) {
			if (mOtauPercentage != null)
				mOtauPercentage.setText("Paused");
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The OTAU item is shown only when ServiceListActivity has set its OTA-available flag.
		MenuItem item = menu.findItem(R.id.action_otau);

		if (ServiceListActivity.otaAvailableFlag) {
			item.setVisible(true);
		} else {
			item.setVisible(false);
		}

		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.otau_menu, menu);
		MenuItem menuItem = menu.findItem(R.id.action_otau);

		mOtaView = menuItem.getActionView();
		mOtauPercentage = mOtaView.findViewById(R.id.otau_text);
		mOTAUProgressBar = mOtaView.findViewById(R.id.otau_progress);

		// The bar maximum is the total image size, so that OTAUProgressUpdater can set progress as
		// a fraction of it; a failure here is only logged.
		try {
			mOTAUProgressBar.setMax(BinModel.getTotalImagesize());
		} catch (Exception e) {
			e.printStackTrace();
		}

		// A tap opens the OTAU status screen while an update is running, and the OTAU home screen
		// otherwise.
		mOtaView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (OTAUManager.getInstance().mOTAUOngoingFlag) {
					Intent deviceDetail = new Intent(PhoneAlert.this, OTAUServiceStatus.class);
					startActivity(deviceDetail);
				} else {
					Intent deviceDetail = new Intent(PhoneAlert.this, OTAUHomeScreen.class);
					startActivity(deviceDetail);
				}
			}
		});

		changeToolbarProgress();

		return true;
	}

	@Override
	public void OTAUProgressUpdater(final String percent, final float progress) {
		mOTAUStatusText = percent;
		mOTAUProgress = (int) (progress * 100);
		Log.e("Progress>>", "Status " + mOTAUStatusText + "Progress " + mOTAUProgress + " " + progress);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mOtauPercentage == null || mOTAUProgressBar == null)
					return;
				mOtauPercentage.setText(mOTAUProgress + " %");
				mOTAUProgressBar.setProgress((int) (progress * BinModel.getTotalImagesize()));
			}
		});
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Runs on resume and on reconnection; it registers this activity for connection events, and
	 * onStop removes the registration.
	 */
	private void init() {
		bluetoothCheck();
		/** Call this method to initialize this class as Connection Listener */
		setConnectionListener(this);
	}

	/**
	 * If the scanner for this API level reports Bluetooth off, a toast is shown and the screen
	 * leaves for HomeScreen.
	 */
	private void bluetoothCheck() {
		if (mBleKitkatScanner != null && !mBleKitkatScanner.getBluetoothStatus()) {
			Toast.makeText(this, R.string.bluetooth_off, Toast.LENGTH_SHORT).show();
			goToHome();
		}

		if (mBleLollipopScanner != null && !mBleLollipopScanner.getBluetoothStatus()) {
			Toast.makeText(this, R.string.bluetooth_off, Toast.LENGTH_SHORT).show();
			goToHome();
		}
	}

	/** Method to return to the Home Activity, when Bluetooth is turned Off */
	private void goToHome() {
		// NEW_TASK with CLEAR_TASK starts HomeScreen as the root of a fresh task, so this screen
		// cannot be returned to with back. A boolean extra under the key "DISONNECTED", spelled as
		// written, marks the cause.
		Intent homeIntent = new Intent(this, HomeScreen.class);
		homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		homeIntent.putExtra("DISONNECTED", true);
		startActivity(homeIntent);
		finish();
	}

	/** This function checks whether Bluetooth is turned off */
	public boolean isBluetoothDisable() {
		// Returns true when the existing scanner reports Bluetooth off, and false if neither
		// scanner exists.
		if (mBleKitkatScanner != null && !mBleKitkatScanner.getBluetoothStatus()) {
			return true;
		}
		if (mBleLollipopScanner != null && !mBleLollipopScanner.getBluetoothStatus()) {
			return true;
		}
		return false;
	}

	/** When device is reconnected */
	@Override
	public void onLeDeviceConnected(String deviceName) {
		// Closes the reconnection alert from the base activity and registers again for events; any
		// exception is logged so the callback does not fail.
		try {
			mReconnectionAlert.dismissAlert();
			init();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Once device is disconnected */
	@Override
	public void onLeDeviceDisconnected() {
		// When Bluetooth is off the screen goes home. Otherwise the reconnection alert is shown,
		// the "Phone Alert Notification" preference is cleared, and a GATT server auto-connect is
		// started. mReconnectionEnabled is reset to false straight after, so later disconnects
		// start no new attempt until it is set again.
		if (isBluetoothDisable()) {
			Toast.makeText(this, R.string.bluetooth_off, Toast.LENGTH_SHORT).show();
			goToHome();
		} else {
			try {
				mReconnectionAlert.showAlert();
				AppUtils.setBooleanSharedPreference(this, "Phone Alert Notification", false);
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (BLEConnection.mReconnectionEnabled) {
				BLEConnection.gattServerAutoConnect(this);
				BLEConnection.mReconnectionEnabled = false;
			}
		}
	}

	boolean mNotificationEnable = true;

	private boolean mAutoConnectTriggered = false;

	@Override
	protected void onStop() {
		super.onStop();
		// Stops connection callbacks while the screen is hidden; onResume sets the listener again
		// through init.
		setConnectionListener(null);
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(PASServiceReceiver);
		super.onDestroy();
	}

	/**
	 * BroadCast receiver that updates the ringer state and control point
	 * views from the Phone Alert service broadcasts
	 */
	private BroadcastReceiver PASServiceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Both actions update the state labels and ringer text, and only "Control Point" also
			// updates the control point view. A missing "Alert Status" extra yields 0, which
			// setRingerStatus ignores.
			switch (intent.getAction()) {
			case "Normal Action":
				setRingerStatus(intent.getIntExtra("Alert Status", 0));
				mRingerStatus.setText(intent.getStringExtra("Ringer Status"));
				break;
			case "Control Point":
				setRingerStatus(intent.getIntExtra("Alert Status", 0));
				mRingerStatus.setText(intent.getStringExtra("Ringer Status"));
				mControlPoint.setText(intent.getStringExtra("Control Point"));
				break;
			}
		}
	};

	/** Override methods of BLE Connection Manger to handle the BLE events. */
	@Override
	public void onLeDescriptorWrite(boolean status) {
		super.onLeDescriptorWrite(status);
	}

	@Override
	public void onLePairingDoneStatus(boolean status) {
		// The done message is shown first, and the dialog is closed 500 ms later on the looper of
		// the calling thread.
		mProgressDialog.setMessage(getResources().getString(R.string.pair_done));
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					if (mProgressDialog != null)
						mProgressDialog.dismissAlert();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, 500);
	}

	@Override
	public void onLePairingFailedStatus(boolean status) {
		try {
			// On failure the dialog is closed at once, so the "none" message is set just before it
			// is dismissed.
			mProgressDialog.setMessage(getResources().getString(R.string.pair_none));
			mProgressDialog.dismissAlert();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onLePairingProgressStatus(boolean status) {
		try {
			if (mProgressDialog != null) {
				// Reuses the dialog created in onCreate, changing its message to the progress text
				// before showing it.
				mProgressDialog.setMessage(getResources().getString(R.string.pair_progress));
				mProgressDialog.showAlert();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
