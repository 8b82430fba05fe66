/*
 * Shows how close a connected Bluetooth LE device is by polling its signal strength (RSSI) about
 * every two seconds and mapping the absolute value onto safe, mid and danger zones read from
 * shared preferences. When a reading moves into a different zone, it writes that zone's alert
 * level (0x00, 0x01 or 0x02) through ImmediateAlertService. onResume and onLeDeviceConnected
 * reload the zone settings and start the RSSI loop, and each RSSI callback schedules the next
 * read. The toolbar's OTAU menu item mirrors firmware update progress reported through
 * OTAUManager. Pairing callbacks drive a progress dialog, and disconnects either return to the
 * home screen or start reconnecting.
 */
package com.microchip.profilescreens;

import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.calrotec.bleanalyser.R;
import com.calrotec.blecommunicator.com.calrotec.Attributes.Constants;
import com.calrotec.blecommunicator.com.calrotec.Connection.BLEConnection;
import com.calrotec.blecommunicator.com.calrotec.Connection.BLEKitKatScanner;
import com.calrotec.blecommunicator.com.calrotec.Connection.BLELollipopScanner;
import com.calrotec.blecommunicator.com.calrotec.Services.ImmediateAlertService;
import com.calrotec.blecommunicator.com.calrotec.Utils.Utils;
import com.calrotec.blecommunicator.com.calrotec.otau.commands.OTAUManager;
import com.calrotec.blecommunicator.com.calrotec.otau.fileread.BinModel;
import com.microchip.bleanalyser.BLEApplication;
import com.microchip.bleanalyser.BLEBaseActivity;
import com.microchip.bleanalyser.HomeScreen;
import com.microchip.bleanalyser.ProximitySettingsActivity;
import com.microchip.bleanalyser.ServiceListActivity;
import com.microchip.profilescreens.OTAU.OTAUHomeScreen;
import com.microchip.profilescreens.OTAU.OTAUServiceStatus;
import com.microchip.utils.AppUtils;
import com.microchip.utils.PairingAlert;
import com.microchip.views.AnimatingCircle;
import com.microchip.views.CircleView;

import java.util.Timer;
import java.util.TimerTask;

public class ImmediateAlert extends BLEBaseActivity implements View.OnClickListener, OTAUManager.OTAUProgressInfoListener {
    private static final String TAG = ImmediateAlert.class.getSimpleName();
    BLEApplication bleApplication;
    BluetoothGattService mBluetoothGattService;
    ImmediateAlertService mImmediateAlertService;
    static BLEKitKatScanner mBleKitkatScanner;
    static BLELollipopScanner mBleLollipopScanner;
    /**
     * Each zone has three flags, and at most one of them is set by setDefaultValues. The RSSI
     * handler tests the no-alert flag first (0x00), then the mild flag (0x01), and falls back to
     * 0x02, so the high flags are never read directly.
     */
    Boolean danger_no_alert = false;
    Boolean danger_mid_alert = false;
    Boolean danger_high_alert = false;
    Boolean mid_no_alert_mid = false;
    Boolean mid_mild_alert_mid = false;
    Boolean mid_high_alert_mid = false;
    Boolean safe_no_alert_safe = false;
    Boolean safe_mid_alert_safe = false;
    Boolean safe_high_alert_safe = false;

    AnimatingCircle mAnimatingCircle = null;
    private ImageView mSettingsImageView = null;
    private CircleView mCircleView = null;
    private TextView mRssiTextView = null;
    private Timer timer = null;
    private TimerTask timerTask=null;
    private int oldRssi = 0;
    /**
     * Absolute value of the last RSSI reading, compared with the zone bounds to detect a zone
     * change.
     */
    private int mPrevRssiValue = 0;
    /**
     * Set in onResume so that the next RSSI reading compares against 0 instead of a value left
     * from before the pause.
     */
    private Boolean mResumed = false;
    /**
     * Zone bounds are positive numbers compared with Math.abs(rssi), so a reading of -60 dBm is
     * tested as 60.
     */
    private int mSafeMin = 0;
    private int mSafeMax = 0;
    private int mMidMin = 0;
    private int mMidMax = 0;
    private int mDangerMin = 0;
    private int mDangerMax = 0;

    public int mOTAUProgress;
    public String mOTAUStatusText;
    private ProgressBar mOTAUProgressBar;
    private View mOtaView;
    private TextView mOtauPercentage;
    private PairingAlert mProgressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Tablets may rotate, but phones are locked to portrait.
        super.onCreate(savedInstanceState);
        if (AppUtils.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_immediatealert);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mProgressDialog = new PairingAlert(this);
        mProgressDialog.setMessage(getResources().getString(R.string.pair_inprogress));
        bleApplication = (BLEApplication) getApplication();
        mBluetoothGattService = bleApplication.getmBluetoothGattService();
        mImmediateAlertService = ImmediateAlertService.getInstance();
        mImmediateAlertService.setImmediateAlertService(mBluetoothGattService);
        mSettingsImageView = findViewById(R.id.settingsmageView);
        mSettingsImageView.setOnClickListener(this);
        mCircleView = findViewById(R.id.circleButton);
        mAnimatingCircle = findViewById(R.id.animatingCircle);
        mRssiTextView = findViewById(R.id.rssiValueTextView);

        // Only the scanner matching the running API level is created, and the Bluetooth checks
        // below only test scanners that are non-null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            mBleLollipopScanner = BLELollipopScanner.getInstance(this);
        }else {
            mBleKitkatScanner = BLEKitKatScanner.getInstance(this);
        }

    }


    @Override
    protected void onResume() {
        super.onResume();
        // Registers this screen for OTAU progress callbacks, so the toolbar shows progress while
        // it is visible.
        OTAUManager.getInstance().otauProgressInfoListener = this;
        mResumed = true;
        // Reloads zones and alert levels on every resume, so changes made in
        // ProximitySettingsActivity take effect on return.
        setDefaultValues();
        checkingBluetoothStatus();
        setConnectionListener(this);
        setGattListener(this);
        // If the link dropped while the screen was in the background, the disconnect path runs
        // now, because listeners were detached during the pause.
        if (BLEConnection.getmConnectionState() == BluetoothProfile.STATE_DISCONNECTED) {
            onLeDeviceDisconnected();
        }
        changeToolbarProgress();
        // Starts the RSSI polling loop; each onLeReadRemoteRssi callback schedules the next read.
        BLEConnection.readRemoteRssi();
    }

    /**
     * Called from both onResume and onCreateOptionsMenu, because the menu views may not exist yet
     * at resume; mOtaView stays null until the menu is inflated.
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
        // A stored pause state overrides the percentage text with "Paused", even while the
        // progress views are hidden.
        if (Utils.getBooleanSharedPreference(this, Constants.OTAU_PAUSE_STATUS_NAME_KEY)) {
            if (mOtauPercentage != null) {
                mOtauPercentage.setText("Paused");
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem otauItem = menu.findItem(R.id.action_otau);
        // Visibility follows a static flag held by ServiceListActivity, so the item appears only
        // when that screen marked OTAU as available.
        if (ServiceListActivity.otaAvailableFlag) {
            otauItem.setVisible(true);
        } else {
            otauItem.setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(com.calrotec.bleanalyser.R.menu.otau_menu, menu);
        mOtaView = menu.findItem(R.id.action_otau).getActionView();
        mOtauPercentage = mOtaView.findViewById(R.id.otau_text);
        mOTAUProgressBar = mOtaView.findViewById(com.calrotec.bleanalyser.R.id.otau_progress);
        try {
            // The bar's maximum is the total image size, so progress is later set as fraction
            // times size rather than as a percentage. Any exception is only printed, leaving the
            // default maximum.
            mOTAUProgressBar.setMax(BinModel.getTotalImagesize());
        } catch (Exception e) {
            e.printStackTrace();
        }
        mOtaView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While an update is running, tapping the item opens the status screen; otherwise
                // it opens the OTAU home screen.
                if (OTAUManager.getInstance().mOTAUOngoingFlag) {
                    Intent intent = new Intent(ImmediateAlert.this, OTAUServiceStatus.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(ImmediateAlert.this, OTAUHomeScreen.class);
                    startActivity(intent);
                }
            }
        });
        changeToolbarProgress();
        return true;

    }

    @Override
    public void OTAUProgressUpdater(final String status, final float progress) {
        mOTAUStatusText = status;
        // progress is used as a fraction; for example, 0.456 becomes 45 after multiplying by 100
        // and truncating.
        mOTAUProgress = (int) (progress * 100);
        Log.e("Progress>>", "Status " + status + "Progress " + mOTAUProgress + " " + progress);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The callback can arrive before the menu has been created, and the views are set
                // only in onCreateOptionsMenu.
                if (mOtauPercentage == null || mOTAUProgressBar == null) {
                    return;
                }
                mOtauPercentage.setText(mOTAUProgress + " %");
                mOTAUProgressBar.setProgress((int) (progress * BinModel.getTotalImagesize()));
            }
        });
    }

    /**
     * If Bluetooth is off, it shows a toast and sends the user to the home screen, clearing this
     * task.
     */
    private void checkingBluetoothStatus() {
        if (mBleKitkatScanner != null && !mBleKitkatScanner.getBluetoothStatus()) {
            Toast.makeText(this, R.string.bluetooth_off, Toast.LENGTH_SHORT).show();
            goToHome();
        }
        if (mBleLollipopScanner != null && !mBleLollipopScanner.getBluetoothStatus()) {
            Toast.makeText(this, R.string.bluetooth_off, Toast.LENGTH_SHORT).show();
            goToHome();
        }
    }
    private void goToHome() {
        Intent intent = new Intent(this, HomeScreen.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // HomeScreen receives the "DISONNECTED" extra to learn that the user was sent back because
        // of a lost connection.
        intent.putExtra("DISONNECTED", true);
        startActivity(intent);
        finish();
    }

    /**
     * Performs the same scanner tests as checkingBluetoothStatus but only reports the result, so
     * the caller chooses between going home and reconnecting.
     */
    public boolean isBluetoothDisable() {
        if(mBleKitkatScanner!=null && !mBleKitkatScanner.getBluetoothStatus()){
            return true;
        }
        if(mBleLollipopScanner!=null && !mBleLollipopScanner.getBluetoothStatus()){
            return true;
        }
        return  false;
    }

    private void init() {
        timer = new Timer();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Detaching both listeners stops connection, RSSI and write callbacks from reaching this
        // screen while it is paused.
        setConnectionListener(null);
        setGattListener(null);
        stopTimer();
    }


    private void stopTimer(){
        if (timer != null) {
            timer.cancel();
        }
    }

    @Override
    public void onClick(View v) {

        int id = v.getId();
        if (id == R.id.settingsmageView) {
            showSettings();
        }
    }

    private void showSettings() {
        // Detached before opening settings; onResume attaches it again and reloads the ranges.
        setGattListener(null);
        Intent mIntent = new Intent(this, ProximitySettingsActivity.class);
        startActivity(mIntent);

    }

    // Parses whitespace-separated hex tokens such as "0x01" and writes them as the alert level
    private void alertValue(String alertvalue) {
        // The array has one entry per token, and tokens of two characters or fewer stay 0.
        byte[] b;
        String[] strValues = alertvalue.split("\\s+");
        b = new byte[strValues.length];
        for (int i = 0; i < strValues.length; i++) {
            if (strValues[i].length() > 2) {
                String alertValueTemp = strValues[i].split("x")[1];
                // The text after the 'x' is parsed as hex, so "0x02" gives 2. Values above 0x7F
                // wrap when cast, so "ff" becomes -1.
                b[i] = (byte) (convertStringtoByte(alertValueTemp));
            }
        }
        mImmediateAlertService.writeAlertLevelCharacteristic(b);
    }

    private int convertStringtoByte(String alertValue) {
        return Integer.parseInt(alertValue, 16);

    }

    @Override
    public void onLeCharacteristicWrite(boolean status) {
        // Write results are only logged, and a failed alert write is not retried.
        Log.v(TAG, "Write status" + status);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onLeReadRemoteRssi(int rssi) {
        if (oldRssi != rssi) {
            mRssiTextView.setText(rssi + " dBm");
            oldRssi = rssi;
        }
        mRssiTextView.setText(rssi + " dBm");
        // Zone logic works on the magnitude only: -72 dBm becomes 72.
        int newPrjValue = Math.abs(rssi);

        if (mResumed) {
            mPrevRssiValue = 0;
            mResumed = false;
        }
        // An alert is written only when the zone changes. With example bounds safe 0..50 and mid
        // 51..75, a move from 40 to 60 writes the mid level once, and further readings of 60 write
        // nothing.
        if ((newPrjValue >= mSafeMin  && newPrjValue <= mSafeMax)) {
            if (!(mPrevRssiValue >= mSafeMin && mPrevRssiValue <= mSafeMax)) {
                if (safe_no_alert_safe) {
                    alertValue("0x00");
                } else if (safe_mid_alert_safe) {
                    alertValue("0x01");
                } else {
                    alertValue("0x02");
                }
            }
        }
        else if ((newPrjValue >= mMidMin && newPrjValue <= mMidMax)) {
            if (!(mPrevRssiValue >= mMidMin && mPrevRssiValue <= mMidMax)) {
                if (mid_no_alert_mid) {
                    alertValue("0x00");
                } else if (mid_mild_alert_mid) {
                    alertValue("0x01");
                } else {
                    alertValue("0x02");
                }
            }
        } else {
            // The reading lies outside both the safe and mid ranges. Below mSafeMin it counts as
            // safe, and the safe level is written only if the previous reading was not also below
            // mSafeMin.
            if (newPrjValue < mSafeMin) {
                if (mPrevRssiValue >= mSafeMin) {
                    if (safe_no_alert_safe) {
                        alertValue("0x00");
                    } else if (safe_mid_alert_safe) {
                        alertValue("0x01");
                    } else {
                        alertValue("0x02");
                    }

                }
            } else {

                // Any other out-of-range value is treated as danger. The danger level is written
                // only when the previous reading was below mDangerMin, so mDangerMax is not
                // checked here.
                if (mPrevRssiValue < mDangerMin) {
                    if (danger_no_alert) {
                        alertValue("0x00");
                    } else if (danger_mid_alert) {
                        alertValue("0x01");
                    } else {
                        alertValue("0x02");
                    }

                }
            }

        }
        // Stored after the zone checks, so the next callback compares against this reading.
        mAnimatingCircle.setProgress(newPrjValue);
        mPrevRssiValue = newPrjValue;

        // Scheduling the next read from inside the callback keeps readings about two seconds
        // apart; the loop continues only as long as RSSI callbacks keep arriving.
        new Handler().postDelayed(new Runnable(){
            @Override
            public void run() {
                BLEConnection.readRemoteRssi();
            }
        }, 2000);
    }

    @Override
    public void onLeDeviceConnected(String deviceName) {
        try {
            // The reconnection alert shown on disconnect is closed here; a failure is only
            // printed.
            mReconnectionAlert.dismissAlert();
        }catch (Exception e){
            e.printStackTrace();
        }
        // Reloads settings and restarts RSSI polling, because the loop stops when no callbacks
        // arrive during a disconnect.
        setDefaultValues();
        checkingBluetoothStatus();
        BLEConnection.readRemoteRssi();

    }

    @Override
    public void onLeDeviceDisconnected() {
        // Cancels the timer only if one exists.
        stopTimer();
        if(isBluetoothDisable()){
            Toast.makeText(this, R.string.bluetooth_off, Toast.LENGTH_SHORT).show();
            goToHome();
        }else {
            try {
                // With Bluetooth still on, it shows the reconnection alert and asks BLEConnection
                // to reconnect automatically; onLeDeviceConnected later dismisses the alert.
                mReconnectionAlert.showAlert();
            }catch (Exception e){
                e.printStackTrace();
            }
            BLEConnection.autoConnect(getApplicationContext());
        }
    }

    private void setDefaultValues() {
        String danger = AppUtils.getStringSharedPreference(this, "Danger");
        // An empty preference selects the default: high alert for danger, mild for mid and no
        // alert for safe. A non-empty value that matches none of the three names leaves the flags
        // unchanged.
        if (danger.length() > 0) {
            if (danger.equalsIgnoreCase("HIEGH_ALERT")) {
                danger_no_alert = false;
                danger_high_alert = true;
                danger_mid_alert = false;
            } else if (danger.equalsIgnoreCase("MILD_ALERT")) {
                danger_no_alert = false;
                danger_high_alert = false;
                danger_mid_alert = true;
            } else if (danger.equalsIgnoreCase("NO_ALERT")) {
                danger_no_alert = true;
                danger_high_alert = false;
                danger_mid_alert = false;
            }
        } else {
            danger_no_alert = false;
            danger_high_alert = true;
            danger_mid_alert = false;
        }

        String mid = AppUtils.getStringSharedPreference(this, "Mid");
        if (mid.length() > 0) {
            if (mid.equalsIgnoreCase("HIEGH_ALERT")) {
                mid_no_alert_mid = false;
                mid_high_alert_mid = true;
                mid_mild_alert_mid = false;
            } else if (mid.equalsIgnoreCase("MILD_ALERT")) {
                mid_no_alert_mid = false;
                mid_high_alert_mid = false;
                mid_mild_alert_mid = true;
            } else if (mid.equalsIgnoreCase("NO_ALERT")) {
                mid_no_alert_mid = true;
                mid_high_alert_mid = false;
                mid_mild_alert_mid = false;
            }
        } else {
            mid_no_alert_mid = false;
            mid_high_alert_mid = false;
            mid_mild_alert_mid = true;
        }

        String safe = AppUtils.getStringSharedPreference(this, "Safe");
        if (safe.length() > 0) {
            if (safe.equalsIgnoreCase("HIEGH_ALERT")) {
                safe_no_alert_safe = false;
                safe_high_alert_safe = true;
                safe_mid_alert_safe = false;
            } else if (safe.equalsIgnoreCase("MILD_ALERT")) {
                safe_no_alert_safe = false;
                safe_high_alert_safe = false;
                safe_mid_alert_safe = true;
            } else if (safe.equalsIgnoreCase("NO_ALERT")) {
                safe_no_alert_safe = true;
                safe_high_alert_safe = false;
                safe_mid_alert_safe = false;
            }
        } else {
            safe_no_alert_safe = true;
            safe_high_alert_safe = false;
            safe_mid_alert_safe = false;
        }

        // The mid range is read from the "Mild" keys. Both circle views get the same six bounds
        // that the RSSI handler uses. Until the settings are first saved, the default zones apply.
        ProximitySettingsActivity.storeDefaultRanges(this);
        mSafeMin = AppUtils.getIntSharedPreference(this, "Safe MinValue");
        mSafeMax = AppUtils.getIntSharedPreference(this, "Safe MaxValue");
        mMidMin = AppUtils.getIntSharedPreference(this, "Mild MinValue");
        mMidMax = AppUtils.getIntSharedPreference(this, "Mild MaxValue");
        mDangerMin = AppUtils.getIntSharedPreference(this, "DANGER MinValue");
        mDangerMax = AppUtils.getIntSharedPreference(this, "DANGER MaxValue");

        mCircleView.setRange(mSafeMin, mSafeMax, mMidMin, mMidMax, mDangerMin, mDangerMax);
        mAnimatingCircle.setRange(mSafeMin, mSafeMax, mMidMin, mMidMax, mDangerMin, mDangerMax);
    }

    @Override
    public void onLePairingDoneStatus(boolean success) {
        // On success, the dialog shows the done message for 500 ms before closing.
        mProgressDialog.setMessage(getResources().getString(R.string.pair_done));
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mProgressDialog != null) {
                        mProgressDialog.dismissAlert();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 500L);
    }

    @Override
    public void onLePairingFailedStatus(boolean status) {
        try {
            // On failure, the message is set and the dialog is closed immediately, so the user may
            // not see the message.
            mProgressDialog.setMessage(getResources().getString(R.string.pair_none));
            mProgressDialog.dismissAlert();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLePairingProgressStatus(boolean status) {
        try {
            // The dialog opens, or stays open, while pairing is in progress and closes in the done
            // or failed callbacks.
            if (mProgressDialog != null) {
                mProgressDialog.setMessage(getResources().getString(R.string.pair_progress));
                mProgressDialog.showAlert();
            }
        }catch (Exception e) {
            e.printStackTrace();
        }

    }
}
