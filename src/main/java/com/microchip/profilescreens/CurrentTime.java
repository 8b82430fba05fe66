/*
 * Shows the phone's local time, date, AM/PM, time zone, daylight-saving offset and time source,
 * and keeps them current with a Handler task that re-posts itself every mRefreshInterval ms. The
 * same task calls notifyConnectedDevices on the shared CurrentTimeService when the saved
 * notification preference is on. onCreate finds the views and starts the loop, and onDestroy
 * removes it. onResume registers the screen for OTAU progress and checks Bluetooth and the
 * connection state. The toolbar's OTAU action view shows progress, pairing callbacks drive a
 * PairingAlert, and a disconnect shows a reconnection alert or returns to HomeScreen.
 */
package com.microchip.profilescreens;

import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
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
import com.calrotec.blecommunicator.com.calrotec.Services.CurrentTimeService;
import com.calrotec.blecommunicator.com.calrotec.Utils.Utils;
import com.calrotec.blecommunicator.com.calrotec.otau.commands.OTAUManager;
import com.calrotec.blecommunicator.com.calrotec.otau.fileread.BinModel;
import com.microchip.bleanalyser.BLEBaseActivity;
import com.microchip.bleanalyser.HomeScreen;
import com.microchip.bleanalyser.ServiceListActivity;
import com.microchip.profilescreens.OTAU.OTAUHomeScreen;
import com.microchip.profilescreens.OTAU.OTAUServiceStatus;
import com.microchip.utils.AppUtils;
import com.microchip.utils.PairingAlert;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class CurrentTime extends BLEBaseActivity implements OTAUManager.OTAUProgressInfoListener {

    /**
     * Only one of these two static scanners is assigned in onCreate, chosen by SDK level;
     * bluetoothCheck and isBluetoothDisable null-check both, so whichever one is set decides the
     * Bluetooth state.
     */
    private static BLEKitKatScanner mBleKitkatScanner = null;
    private static BLELollipopScanner mBleLollipopScanner = null;

    /**
     * Delay in milliseconds between runs of mHandlerTask, so 1000 refreshes the screen and
     * notifies devices about once per second.
     */
    private long mRefreshInterval = 1000;

    private CurrentTimeService mCurrentTimeService = null;
    /**
     * Shared by the two DST runnables in each tick: each writes its offset in milliseconds and the
     * getDst string here before setting its own row.
     */
    private String mUtc = null;
    private int mUtcValue = 0;
    private TextView mTimeValue = null;
    private TextView mDateValue = null;
    private TextView mAmPmValue = null;
    private TextView mTimezoneValue = null;
    private TextView mDaylighttimeValue = null;
    private TextView mTimesourceValue = null;
    private TextView mNotification = null;
    private TextView mNextDstTimeValue = null;
    private TextView mNextDstDateValue = null;
    private TextView mNextDstOffsetValue = null;
    private ImageView mNotificationImage = null;
    private Handler mHandler = null;
    private Runnable mHandlerTask = null;
    /**
     * Read from shared preferences once in onCreate; nothing in this class reloads it, so a change
     * takes effect on the next onCreate.
     */
    private boolean mNotificationStatus = false;

    /**
     * Daylight-saving offsets in milliseconds, matched in getDst against Calendar.DST_OFFSET and
     * TimeZone.getDSTSavings values.
     */
    private static final int STD_TIME = 0;
    private static final int HALF_DAYLIGHT_TIME = 1800000;
    private static final int DAYLIGHT_TIME = 3600000;
    private static final int DOUBLE_DAYLIGHT_TIME = 7200000;
    private int mDstValue = 0;
    /**
     * Built once in onCreate; the pairing callbacks only swap its message and show or dismiss it.
     */
    private PairingAlert mProgressDialog;

    //OTAU Progress
    public String mOTAUStatusText;
    /**
     * Whole percent derived from the fractional progress passed to OTAUProgressUpdater, truncated;
     * for example 0.756 becomes 75.
     */
    public int mOTAUProgress;
    /**
     * These three stay null until onCreateOptionsMenu inflates the menu, so every method that
     * touches them checks for null first.
     */
    private View mOtaView;
    private TextView mOtauPercentage;
    private ProgressBar mOTAUProgressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Tablets may rotate freely; phones are locked to portrait.
        if (AppUtils.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.activity_time);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Needs the activity context, so it is created here rather than at field initialisation.
        mProgressDialog = new PairingAlert(this);
        mProgressDialog.setMessage(getResources().getString(R.string.pair_inprogress));
        mTimeValue = (TextView) findViewById(R.id.timeValue);
        mDateValue = (TextView) findViewById(R.id.dateValue);
        mAmPmValue = (TextView) findViewById(R.id.amPmValue);
        mTimezoneValue = (TextView) findViewById(R.id.timezoneValue);
        mDaylighttimeValue = (TextView) findViewById(R.id.daylighttimeValue);
        mTimesourceValue = (TextView) findViewById(R.id.timesourceValue);
        mNotification = (TextView) findViewById(R.id.notification);
        mNotificationImage = (ImageView) findViewById(R.id.notificationImage);
        mNextDstTimeValue = (TextView) findViewById(R.id.nextDstTimeValue);
        mNextDstDateValue = (TextView) findViewById(R.id.nextDstDateValue);
        mNextDstOffsetValue = (TextView) findViewById(R.id.nextDstOffsetValue);
        mCurrentTimeService = CurrentTimeService.getInstance();
        // API 21 is Lollipop; devices from 21 up use the Lollipop scanner, older ones the KitKat
        // scanner.
        if (Build.VERSION.SDK_INT >= 21) {
            mBleLollipopScanner = BLELollipopScanner.getInstance(this);
        } else {
            mBleKitkatScanner = BLEKitKatScanner.getInstance(this);
        }
        mNotificationStatus = AppUtils.getBooleanSharedPreference(this, "CURRENT_TIME_NOTIFICATION ENABLE DISABLE INFO");
        // Must come after mNotification and mNotificationImage are found, since it writes to both.
        setNotificationDetails();
        mHandler = new Handler();
        // Each run notifies devices if enabled, writes every label from one Calendar snapshot,
        // queues per-view refreshes, then schedules itself again.
        mHandlerTask = new Runnable() {
            @Override
            public void run() {
                if (mNotificationStatus) {
                    mCurrentTimeService.notifyConnectedDevices();
                }
                // The time-zone and daylight runnables below reuse this snapshot; the time, AM/PM
                // and date runnables each take a fresh one.
                Calendar calendar = Calendar.getInstance();
                int mAmPm = calendar.get(Calendar.AM_PM);
                String strMin = String.format("%02d", calendar.get(Calendar.MINUTE));
                // The hour is shown on the 12-hour clock (1..12), and the AM/PM label is set
                // separately. For example, 14:05 shows as "2:05" with PM, 12:05 as "12:05".
                mTimeValue.setText(hour12(calendar) + ":" + strMin);
                // The numeric AM_PM value is written first and then replaced by the localized AM
                // or PM label below.
                mAmPmValue.setText(String.valueOf(calendar.get(Calendar.AM_PM)));
                String amPm = null;
                if (mAmPm == Calendar.AM) {
                    amPm = (String) getResources().getText(R.string.am);
                    mAmPmValue.setText(getResources().getText(R.string.am));
                } else {
                    amPm = (String) getResources().getText(R.string.pm);
                    mAmPmValue.setText(getResources().getText(R.string.pm));
                }
                // Both names use the default locale; the date line reads as full day name, a
                // comma, the day number, the full month name and the year.
                String month_name = new SimpleDateFormat("MMMM").format(calendar.getTime());
                String day_name = new SimpleDateFormat("EEEE").format(calendar.getTime());
                mDateValue.setText(day_name + " , " + calendar.get(Calendar.DAY_OF_MONTH) + " " + month_name + " " + calendar.get(Calendar.YEAR));
                // The next-DST rows receive the same current date and time as the main rows.
                mNextDstDateValue.setText(day_name + " , " + calendar.get(Calendar.DAY_OF_MONTH) + " " + month_name + " " + calendar.get(Calendar.YEAR));
                String strMin1 = String.format("%02d", calendar.get(Calendar.MINUTE));
                mNextDstTimeValue.setText(hour12(calendar) + ":" + strMin1 + " " + amPm);
                // Each View.post queues its runnable to run later on the UI thread, so these
                // rewrite the labels once more after this run returns.
                mTimesourceValue.post(new Runnable() {
                    @Override
                    public void run() {
                        Calendar calendar = Calendar.getInstance();
                        String strMin = String.format("%02d", calendar.get(Calendar.MINUTE));
                        mTimeValue.setText(hour12(calendar) + ":" + strMin);
                    }
                });
                mAmPmValue.post(new Runnable() {
                    @Override
                    public void run() {
                        Calendar calendar = Calendar.getInstance();
                        int amPm = calendar.get(Calendar.AM_PM);
                        mAmPmValue.setText(String.valueOf(calendar.get(Calendar.AM_PM)));
                        if (amPm == Calendar.AM) {
                            mAmPmValue.setText(getResources().getText(R.string.am));
                        } else {
                            mAmPmValue.setText(getResources().getText(R.string.pm));
                        }
                    }
                });
                mDateValue.post(new Runnable() {
                    @Override
                    public void run() {
                        Calendar calendar = Calendar.getInstance();
                        String month_name = new SimpleDateFormat("MMMM").format(calendar.getTime());
                        String day_name = new SimpleDateFormat("EEEE").format(calendar.getTime());
                        mDateValue.setText(day_name + " , " + calendar.get(Calendar.DAY_OF_MONTH) + " " + month_name + " " + calendar.get(Calendar.YEAR));
                    }
                });
                mTimezoneValue.post(new Runnable() {
                    @Override
                    public void run() {
                        // getDisplayName with no arguments gives the long name of the default zone
                        // in the default locale.
                        mTimezoneValue.setText(calendar.getTimeZone().getDisplayName());
                    }
                });
                mDaylighttimeValue.post(new Runnable() {
                    @Override
                    public void run() {
                        // DST_OFFSET is in milliseconds. getDst recognises only 0, 1800000 (30
                        // min), 3600000 (1 h) and 7200000 (2 h); any other offset yields null.
                        mUtcValue = calendar.get(Calendar.DST_OFFSET);
                        mUtc = getDst(mUtcValue);
                        mDaylighttimeValue.setText(mUtc);
                    }
                });
                mTimesourceValue.post(new Runnable() {
                    @Override
                    public void run() {
                        boolean autoTimeEnabled = false;
                        try {
                            // AUTO_TIME equal to 1 means the device takes its time from the
                            // network; getInt throws if the setting is absent, and the catch
                            // leaves the label as it was.
                            autoTimeEnabled = Settings.Global.getInt(getContentResolver(), Settings.Global.AUTO_TIME) == 1;
                            if (autoTimeEnabled) {
                                mTimesourceValue.setText(getResources().getString(R.string.time_source_cellular_network));
                            } else {
                                mTimesourceValue.setText(getResources().getString(R.string.time_source_manual));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                mNextDstOffsetValue.post(new Runnable() {
                    @Override
                    public void run() {
                        // UTC has no daylight saving, so getDSTSavings returns 0 here and getDst
                        // gives the standard-time string.
                        mUtcValue = TimeZone.getTimeZone("UTC").getDSTSavings();
                        mUtc = getDst(mUtcValue);
                        mNextDstOffsetValue.setText(mUtc);
                    }
                });
                // Keeps the loop alive; onDestroy removes this callback, and without that removal
                // the task would keep re-posting itself after the screen closes.
                mHandler.postDelayed(mHandlerTask, mRefreshInterval);
            }
        };
        // Runs the first tick at once instead of waiting one interval, so the labels are filled as
        // soon as the screen appears.
        mHandlerTask.run();
        // Fills the time, AM/PM and date labels once more with a new snapshot right after the
        // first tick.
        getTime();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // OTAUManager holds one listener reference, so OTAU progress goes to whichever screen set
        // it last on resume.
        OTAUManager.getInstance().otauProgressInfoListener = CurrentTime.this;

        // Repeated on every resume so a Bluetooth switch-off while paused is caught and the
        // connection listener points back at this screen.
        init();
        boolean conn_check;
        try {
            // A throw while reading the state counts as disconnected, which leads to the reconnect
            // path below.
            conn_check = (BLEConnection.getmServerConnectionState() != BluetoothProfile.STATE_DISCONNECTED);
        } catch (Exception e) {
            conn_check = false;
            e.printStackTrace();
        }
        if (!conn_check) {
            onLeDeviceDisconnected();
        }
        // On the first resume the menu may not exist yet; changeToolbarProgress skips the toolbar
        // views in that case.
        changeToolbarProgress();
    }

    private void changeToolbarProgress() {
        // The progress bar and percentage show only while an OTAU update is ongoing.
        if (mOtaView != null) {
            if (OTAUManager.getInstance().mOTAUOngoingFlag) {
                mOTAUProgressBar.setVisibility(View.VISIBLE);
                mOtauPercentage.setVisibility(View.VISIBLE);
            } else {
                mOtauPercentage.setVisibility(View.GONE);
                mOTAUProgressBar.setVisibility(View.GONE);
            }

        }
        // The pause preference wins: when set, the percentage label reads Paused regardless of the
        // last progress.
        if (Utils.getBooleanSharedPreference(this, Constants.OTAU_PAUSE_STATUS_NAME_KEY) && mOtauPercentage != null)
            mOtauPercentage.setText("Paused");
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem otaMenuItem = menu.findItem(R.id.action_otau);
        // Runs each time the menu is prepared, so the OTAU entry follows the current value of the
        // static flag.
        if (ServiceListActivity.otaAvailableFlag) {
            otaMenuItem.setVisible(true);
        } else {
            otaMenuItem.setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.otau_menu, menu);
        MenuItem otauItem = menu.findItem(R.id.action_otau);
        // The OTAU item uses a custom action view; its text and progress bar are kept here for
        // later progress updates.
        mOtaView = otauItem.getActionView();
        mOtauPercentage = (TextView) mOtaView.findViewById(R.id.otau_text);
        mOTAUProgressBar = (ProgressBar) mOtaView.findViewById(R.id.otau_progress);
        try {
            // Setting max to the total image size lets OTAUProgressUpdater pass progress times
            // that size; if reading the size throws, the bar keeps its default max of 100.
            mOTAUProgressBar.setMax(BinModel.getTotalImagesize());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A tap opens the status screen while an update is running, otherwise the OTAU home
        // screen.
        mOtaView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (OTAUManager.getInstance().mOTAUOngoingFlag) {
                    Intent intent = new Intent(CurrentTime.this, OTAUServiceStatus.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(CurrentTime.this, OTAUHomeScreen.class);
                    startActivity(intent);
                }
            }
        });
        // The toolbar views only now exist, so their visibility and paused text are applied here.
        changeToolbarProgress();
        return true;
    }

    //OTAU Status and Progress updated here
    @Override
    public void OTAUProgressUpdater(String statusText, final float progress) {
        // progress is a fraction where 1 means complete; it is stored as a percentage for the
        // label.
        mOTAUStatusText = statusText;
        mOTAUProgress = (int) (progress * 100);
        Log.e("Progress>>", "Status " + mOTAUStatusText + "Progress " + mOTAUProgress + " " + progress);

        // Posting through runOnUiThread allows this callback to be made from any thread while the
        // views change on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // If the menu is not inflated yet this update is dropped; the next one fills the
                // views.
                if (mOtauPercentage == null || mOTAUProgressBar == null) {
                    return;
                }
                mOtauPercentage.setText(mOTAUProgress + " %");
                // Scales the fraction to the bar's max; with a total image size of 200000,
                // progress 0.5 sets 100000.
                mOTAUProgressBar.setProgress((int) (progress * BinModel.getTotalImagesize()));

            }
        });
    }

    private void init() {
        // If Bluetooth is off this leaves for HomeScreen, but the connection listener below is
        // still registered.
        bluetoothCheck();
        setConnectionListener(CurrentTime.this);
    }

    /**
     * method to check bluetooth is enabled or not
     */
    private void bluetoothCheck() {
        // Both checks can show the toast and navigate only if both scanners happen to be set.
        if (mBleKitkatScanner != null && !mBleKitkatScanner.getBluetoothStatus()) {
            Toast.makeText(this, R.string.bluetooth_off, Toast.LENGTH_SHORT).show();
            goToHome();
        }
        if (mBleLollipopScanner != null && !mBleLollipopScanner.getBluetoothStatus()) {
            Toast.makeText(this, R.string.bluetooth_off, Toast.LENGTH_SHORT).show();
            goToHome();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The Up arrow just finishes this activity, returning to whatever screen is below it.
        if (id == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onLeDeviceConnected(String deviceName) {
        // mReconnectionAlert comes from the base class; it is dismissed before init re-checks
        // Bluetooth and reattaches the listener.
        mReconnectionAlert.dismissAlert();
        init();
    }

    @Override
    public void onLeDeviceDisconnected() {

        // With Bluetooth off there is nothing to reconnect to, so the screen returns home.
        if (isBluetoothDisable()) {
            Toast.makeText(this, R.string.bluetooth_off, Toast.LENGTH_SHORT).show();
            goToHome();
        } else {
            try {
                // Showing the alert can throw, for example while the activity is going away; that
                // is caught so the reconnect step still runs.
                mReconnectionAlert.showAlert();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (BLEConnection.mReconnectionEnabled) {
                // Starts a GATT server auto-connect at most once: the flag is cleared right after,
                // so later disconnects only show the alert until something sets it again.
                BLEConnection.gattServerAutoConnect(this); // If the service is not connected the system will reconnect
                BLEConnection.mReconnectionEnabled = false;
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops future ticks; runnables already queued with View.post may still run once.
        if (mHandler != null && mHandlerTask != null) {
            mHandler.removeCallbacks(mHandlerTask);
        }
    }

    /**
     * Maps a daylight-saving offset in milliseconds to a display string, and records its Bluetooth
     * DST offset code in mDstValue (0 standard, 2 +0.5 h, 4 +1 h, 8 +2 h). Any value outside the four constants returns null and leaves mDstValue
     * unchanged.
     */
    public String getDst(int dstValue) {
        String dst = null;
        // There is no default branch, so any other offset returns null, and a TextView given null
        // shows empty text.
        switch (dstValue) {
            case STD_TIME:
                dst = getResources().getString(R.string.dst_standard);
                mDstValue = 0;
                break;
            case HALF_DAYLIGHT_TIME:
                dst = getResources().getString(R.string.dst_half);
                mDstValue = 2;
                break;
            case DAYLIGHT_TIME:
                dst = getResources().getString(R.string.dst_one);
                mDstValue = 4;
                break;
            case DOUBLE_DAYLIGHT_TIME:
                dst = getResources().getString(R.string.dst_double);
                mDstValue = 8;
                break;
        }
        return dst;
    }

    /**
     * The hour on the 12-hour clock: Calendar.HOUR runs 0..11, and its 0 (noon, midnight) reads 12.
     */
    private static int hour12(Calendar calendar) {
        int hour = calendar.get(Calendar.HOUR);
        return hour == 0 ? 12 : hour;
    }

    /**
     * Same time, AM/PM and date logic as one tick, without notification, rescheduling or the other
     * rows.
     */
    public void getTime() {
        Calendar calendar = Calendar.getInstance();
        int mAmPm = calendar.get(Calendar.AM_PM);
        String strMin = String.format("%02d", calendar.get(Calendar.MINUTE));
        mTimeValue.setText(hour12(calendar) + ":" + strMin);
        mAmPmValue.setText(String.valueOf(calendar.get(Calendar.AM_PM)));
        if (mAmPm == Calendar.AM) {
            mAmPmValue.setText(getResources().getText(R.string.am));
        } else {
            mAmPmValue.setText(getResources().getText(R.string.pm));
        }
        String month_name = new SimpleDateFormat("MMMM").format(calendar.getTime());
        String day_name = new SimpleDateFormat("EEEE").format(calendar.getTime());
        mDateValue.setText(day_name + " , " + calendar.get(Calendar.DAY_OF_MONTH) + " " + month_name + " " + calendar.get(Calendar.YEAR));
    }

    public void setNotificationDetails() {
        // The label text, colour and icon all follow mNotificationStatus; the enabled colour comes
        // from com.microchip.R, the others from the app's R.
        if (mNotificationStatus) {
            mNotification.setText(getResources().getText(R.string.notification_enabled));
            mNotification.setTextColor(getResources().getColor(com.microchip.R.color.colorPrimary));
            mNotificationImage.setImageResource(R.drawable.notification_enabled_icon);
        } else {
            mNotification.setText(getResources().getText(R.string.notification_disabled));
            mNotificationImage.setImageResource(R.drawable.notification_disable_icon);
            mNotification.setTextColor(getResources().getColor(R.color.gray_light));
        }
    }

    @Override
    public void onLePairingDoneStatus(boolean status) {
        // The done message stays visible for 500 ms before the delayed runnable dismisses the
        // dialog.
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
        }, 500);
    }

    @Override
    public void onLePairingFailedStatus(boolean status) {
        try {
            // On failure the message is replaced and the dialog dismissed at once, with no delay.
            mProgressDialog.setMessage(getResources().getString(R.string.pair_none));
            mProgressDialog.dismissAlert();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLePairingProgressStatus(boolean status) {
        try {
            // Shows the dialog with the in-progress message; the done or failed callback later
            // dismisses it.
            if (mProgressDialog != null) {
                mProgressDialog.setMessage(getResources().getString(R.string.pair_progress));
                mProgressDialog.showAlert();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Navigate back to HomeScreen
     */
    private void goToHome() {
        Intent intent = new Intent(CurrentTime.this, HomeScreen.class);
        // NEW_TASK with CLEAR_TASK empties the task's back stack, so HomeScreen starts as its new
        // root and finish removes this screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("DISONNECTED", true);
        startActivity(intent);
        finish();
    }

    /**
     * To find bluetooth state
     */
    public boolean isBluetoothDisable() {
        // Returns true if whichever scanner is set reports Bluetooth off, and false when neither
        // scanner is set.
        if (mBleKitkatScanner != null && !mBleKitkatScanner.getBluetoothStatus()) {
            return true;
        }
        if (mBleLollipopScanner != null && !mBleLollipopScanner.getBluetoothStatus()) {
            return true;
        }
        return false;
    }
}
