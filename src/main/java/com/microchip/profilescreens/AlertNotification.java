/*
 * Shows the counts of new and unread SMS and missed calls, the latest SMS and call text, and the
 * two alert switches the device sets. Each resume, and each NOTIFICATION_CHANGE_REQUEST broadcast,
 * reads all of them from shared preferences; the other broadcasts overwrite single views from
 * their string extras in between. The receiver lives from onCreate to onDestroy, while the
 * connection listener lives from onResume to onStop. A lost server connection either returns to
 * the home screen when Bluetooth is off, or shows the reconnection alert and may start the
 * server's auto connect. The toolbar's OTAU item follows OTAUManager's progress through the
 * listener set in onResume.
 */
package com.microchip.profilescreens;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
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
import com.calrotec.blecommunicator.com.calrotec.Utils.Utils;
import com.calrotec.blecommunicator.com.calrotec.otau.commands.OTAUManager;
import com.calrotec.blecommunicator.com.calrotec.otau.fileread.BinModel;
import com.microchip.bleanalyser.BLEBaseActivity;
import com.microchip.bleanalyser.HomeScreen;
import com.microchip.bleanalyser.ServiceListActivity;
import com.microchip.profilescreens.OTAU.OTAUHomeScreen;
import com.microchip.profilescreens.OTAU.OTAUServiceStatus;
import com.microchip.utils.AppUtils;

/**
 * Alert Notification screen (the phone hosts the service): the new and unread SMS and missed
 * calls that AnsService counts and sends to the device, and whether the device has asked for
 * them. The values stored by AnsService show on resuming and when the device changes what it asks
 * for; AnsService's broadcasts update them in between.
 */
public class AlertNotification extends BLEBaseActivity implements OTAUManager.OTAUProgressInfoListener {

    /**
     * Found once in onCreate, then written only by showStoredValues and mAnsReceiver.
     */
    private TextView mNewSmsCount;
    private TextView mNewSmsText;
    private TextView mNewMissedCallCount;
    private TextView mNewMissedCallText;
    private TextView mUnreadSmsCount;
    private TextView mUnreadMissedCallCount;
    private TextView mNewAlertNotifyStatus;
    private TextView mUnreadAlertNotifyStatus;

    //OTAU Progress
    public String mOTAUStatusText;
    /**
     * Whole percent, truncated from the 0..1 progress fraction: 0.427 gives 42.
     */
    public int mOTAUProgress;
    /**
     * These three stay null until onCreateOptionsMenu runs, which can be after onResume, so every
     * use checks them first.
     */
    private View mOtaView;
    private TextView mOtauPercentage;
    private ProgressBar mOTAUProgressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tablets may rotate; phones stay in portrait.
        if (AppUtils.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_alert_notification);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        mNewSmsCount = findViewById(R.id.newSmsCount);
        mNewSmsText = findViewById(R.id.newSmsText);
        mNewMissedCallCount = findViewById(R.id.newMissedCallCount);
        mNewMissedCallText = findViewById(R.id.newMissedCallText);
        mUnreadSmsCount = findViewById(R.id.unreadSmsCount);
        mUnreadMissedCallCount = findViewById(R.id.unreadMissedCallCount);
        mNewAlertNotifyStatus = findViewById(R.id.newAlertNotifyStatus);
        mUnreadAlertNotifyStatus = findViewById(R.id.unreadAlertNotifyStatus);

        // The five actions match the five cases in mAnsReceiver; an action added here without a
        // case there is received and ignored.
        IntentFilter filter = new IntentFilter();
        filter.addAction("ANS_NEW_SMS_RECEIVED");
        filter.addAction("ANS_UNREAD_SMS_UPDATE");
        filter.addAction("ANS_NEW_MISSED_CALL");
        filter.addAction("ANS_UNREAD_MISSED_CALL_UPDATE");
        filter.addAction("NOTIFICATION_CHANGE_REQUEST");
        // Registered here and removed in onDestroy, not onStop, so broadcasts that arrive while
        // the screen is hidden still update its views.
        LocalBroadcastManager.getInstance(this).registerReceiver(mAnsReceiver, filter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The manager has one listener field, so each resume takes it back from whichever screen
        // set it last; it is not cleared when this screen stops.
        OTAUManager.getInstance().otauProgressInfoListener = this;
        setConnectionListener(this);
        // Rereads every value, because broadcasts sent before this screen existed never reached
        // it.
        showStoredValues();
        // Checks the server connection state, not the client state that the other profile screens
        // check.
        if (BLEConnection.getmServerConnectionState() == BluetoothProfile.STATE_DISCONNECTED) {
            onLeDeviceDisconnected();
        }
        changeToolbarProgress();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Only the connection listener is dropped; the receiver and the OTAU listener stay set.
        setConnectionListener(null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mAnsReceiver);
    }

    /**
     * The counts AnsService has stored (an unread count of -1: not counted yet on this
     * connection) and whether the device asked for alerts.
     */
    private void showStoredValues() {
        mNewSmsCount.setText(String.valueOf(AppUtils.getIntSharedPreference(this, "ANS_SMS_NEW_COUNT")));
        mNewSmsText.setText(AppUtils.getStringSharedPreference(this, "ANS_SMS_NEW_TEXT"));
        mNewMissedCallCount.setText(String.valueOf(AppUtils.getIntSharedPreference(this, "ANS_MISSEDCALL_NEW_COUNT")));
        int unreadSms = AppUtils.getIntSharedPreference(this, "ANS_SMS_UNREAD_COUNT");
        // Any negative count shows the no_value string instead of a number.
        mUnreadSmsCount.setText(unreadSms < 0 ? getString(R.string.no_value) : String.valueOf(unreadSms));
        int unreadCalls = AppUtils.getIntSharedPreference(this, "ANS_MISSEDCALL_UNREAD_COUNT");
        mUnreadMissedCallCount.setText(unreadCalls < 0 ? getString(R.string.no_value) : String.valueOf(unreadCalls));
        // Each status reads its own boolean preference: true shows enabled, false shows disabled.
        mNewAlertNotifyStatus.setText(AppUtils.getBooleanSharedPreference(this, "ANS_READ_NOTIFICATION_STATUS")
                ? R.string.enabled : R.string.disabled);
        mUnreadAlertNotifyStatus.setText(AppUtils.getBooleanSharedPreference(this, "ANS_UNREAD_NOTIFICATION_STATUS")
                ? R.string.enabled : R.string.disabled);
    }

    /**
     * AnsService sends the counts as strings.
     */
    private final BroadcastReceiver mAnsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The extras are shown exactly as sent; the counts arrive already formatted as
            // strings.
            switch (intent.getAction()) {
                case "ANS_NEW_SMS_RECEIVED":
                    mNewSmsCount.setText(intent.getStringExtra("ANS_NEW_SMS_RECEIVED_COUNT"));
                    mNewSmsText.setText(intent.getStringExtra("ANS_NEW_SMS_TEXT"));
                    break;
                case "ANS_UNREAD_SMS_UPDATE":
                    mUnreadSmsCount.setText(intent.getStringExtra("ANS_UNREAD_SMS_COUNT"));
                    break;
                case "ANS_NEW_MISSED_CALL":
                    mNewMissedCallCount.setText(intent.getStringExtra("ANS_NEW_MISSED_CALL_COUNT"));
                    mNewMissedCallText.setText(intent.getStringExtra("ANS_NEW_MISSED_CALL_TEXT"));
                    break;
                case "ANS_UNREAD_MISSED_CALL_UPDATE":
                    mUnreadMissedCallCount.setText(intent.getStringExtra("ANS_UNREAD_MISSED_CALL_COUNT"));
                    break;
                case "NOTIFICATION_CHANGE_REQUEST":
                    // A change request rereads all values, not only the two statuses.
                    showStoredValues();
                    break;
            }
        }
    };

    /**
     * The device connects to the phone's server: with Bluetooth on, the server waits for it once.
     */
    @Override
    public void onLeDeviceDisconnected() {
        // With no adapter (no Bluetooth hardware) this takes the same path as Bluetooth being off.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            Toast.makeText(this, R.string.bluetooth_off, Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(this, HomeScreen.class);
            // NEW_TASK with CLEAR_TASK leaves the home screen as the only screen in the task; the
            // extra key is spelled DISONNECTED.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("DISONNECTED", true);
            startActivity(intent);
            finish();
        } else {
            try {
                // Any exception from showing the alert is printed and ignored, so the auto connect
                // below still runs.
                mReconnectionAlert.showAlert();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The flag allows one auto connect call: it is cleared right after, so later
            // disconnect callbacks only show the alert until other code sets it again.
            if (BLEConnection.mReconnectionEnabled) {
                BLEConnection.gattServerAutoConnect(this);
                BLEConnection.mReconnectionEnabled = false;
            }
        }
    }

    /**
     * Shows the OTAU text and bar only while an update is running. The Paused text is written
     * after that, so it replaces the percentage but leaves visibility to the ongoing flag.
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
        if (Utils.getBooleanSharedPreference(this, Constants.OTAU_PAUSE_STATUS_NAME_KEY) && mOtauPercentage != null) {
            mOtauPercentage.setText("Paused");
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The OTAU item is visible only when ServiceListActivity's flag is set.
        menu.findItem(R.id.action_otau).setVisible(ServiceListActivity.otaAvailableFlag);
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.otau_menu, menu);
        // The action view holds both the percentage text and the bar; keeping them in fields lets
        // changeToolbarProgress and OTAUProgressUpdater reach them.
        mOtaView = menu.findItem(R.id.action_otau).getActionView();
        mOtauPercentage = mOtaView.findViewById(R.id.otau_text);
        mOTAUProgressBar = mOtaView.findViewById(R.id.otau_progress);
        try {
            // The bar's maximum is the total image size, so its progress is a share of that size.
            // Any exception here is printed, and the bar keeps its old maximum.
            mOTAUProgressBar.setMax(BinModel.getTotalImagesize());
        } catch (Exception e) {
            e.printStackTrace();
        }
        mOtaView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // During an update the tap opens the status screen; otherwise it opens the OTAU
                // home screen.
                if (OTAUManager.getInstance().mOTAUOngoingFlag) {
                    startActivity(new Intent(AlertNotification.this, OTAUServiceStatus.class));
                } else {
                    startActivity(new Intent(AlertNotification.this, OTAUHomeScreen.class));
                }
            }
        });
        // Needed because the call in onResume may run before the menu exists, when mOtaView is
        // still null.
        changeToolbarProgress();
        return true;
    }

    @Override
    public void OTAUProgressUpdater(String statusText, final float progress) {
        mOTAUStatusText = statusText;
        mOTAUProgress = (int) (progress * 100);
        Log.e("Progress>>", "Status " + mOTAUStatusText + "Progress " + mOTAUProgress + " " + progress);
        // runOnUiThread runs the update at once when called on the UI thread and posts it
        // otherwise.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Before the menu exists only the fields are updated, and the views are filled on
                // a later call.
                if (mOtauPercentage == null || mOTAUProgressBar == null) {
                    return;
                }
                mOtauPercentage.setText(mOTAUProgress + " %");
                // The fraction is scaled to the bar's maximum: 0.25 of a 40000 image gives 10000.
                mOTAUProgressBar.setProgress((int) (progress * BinModel.getTotalImagesize()));
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow finishes the screen; super still receives every item, and its result is
        // returned.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
