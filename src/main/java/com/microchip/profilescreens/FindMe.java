/*
 * Lets the user pick an alert level for the device and shows the device's signal strength, which
 * is polled by repeated remote RSSI reads. onCreate binds the views, hands the application's
 * current GATT service to the shared ImmediateAlertService and restores the last chosen level.
 * onResume registers for connection and GATT callbacks, loads the proximity range and starts the
 * first read. Each RSSI result schedules the next read on mRssiHandler, and onPause cancels it, so
 * polling runs only while the screen is in front. A toolbar item shows OTAU progress from
 * OTAUManager's callbacks and the shared pause flag.
 */
package com.microchip.profilescreens;

import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.calrotec.bleanalyser.R;
import com.calrotec.blecommunicator.com.calrotec.Attributes.Constants;
import com.calrotec.blecommunicator.com.calrotec.Connection.BLEConnection;
import com.calrotec.blecommunicator.com.calrotec.Utils.Utils;
import com.calrotec.blecommunicator.com.calrotec.otau.commands.OTAUManager;
import com.calrotec.blecommunicator.com.calrotec.otau.fileread.BinModel;
import com.calrotec.blecommunicator.com.calrotec.Services.ImmediateAlertService;
import com.microchip.bleanalyser.BLEApplication;
import com.microchip.bleanalyser.BLEBaseActivity;
import com.microchip.bleanalyser.ProximitySettingsActivity;
import com.microchip.bleanalyser.ServiceListActivity;
import com.microchip.profilescreens.OTAU.OTAUHomeScreen;
import com.microchip.profilescreens.OTAU.OTAUServiceStatus;
import com.microchip.views.FindMeDevice;
import com.microchip.utils.AppUtils;

/**
 * Find Me screen (an Immediate Alert service without Link Loss): the chosen alert level is
 * written to the device, and the device's RSSI, read every 2 s, moves it within the proximity
 * range.
 */
public class FindMe extends BLEBaseActivity implements RadioGroup.OnCheckedChangeListener, OTAUManager.OTAUProgressInfoListener {

    /**
     * The alert level chosen on this connection (0, 1, 2); 4, set by the scan screen, is none.
     */
    private static final String SELECTION_PREFERENCE = "Find Me Selection";
    /**
     * The index in this array is the level byte that is written and stored: no alert 0, mild 1,
     * high 2. onCreate and onCheckedChanged both map between buttons and levels through it.
     */
    private static final int[] LEVEL_BUTTONS = {R.id.noAlertRadio, R.id.mildAlertRadio, R.id.highAlertRadio};

    private ImmediateAlertService mImmediateAlertService;
    private FindMeDevice mFindMeDevice;
    private TextView mRssiTextView;
    private TextView mRssiRangeTextView;
    private RadioGroup mAlertLevelGroup;
    /**
     * The handler is created with the activity on the main thread, so the reads posted to it run
     * on the UI looper.
     */
    private final Handler mRssiHandler = new Handler();
    /**
     * A single Runnable instance lets removeCallbacks cancel exactly the read that is pending.
     */
    private final Runnable mReadRssi = new Runnable() {
        @Override
        public void run() {
            BLEConnection.readRemoteRssi();
        }
    };

    //OTAU Progress
    public String mOTAUStatusText;
    /**
     * Holds the percentage (0 to 100) from the last progress callback.
     */
    public int mOTAUProgress;
    /**
     * Stays null until onCreateOptionsMenu inflates the toolbar item, which is why every toolbar
     * update checks it or the views inside it.
     */
    private View mOtaView;
    private TextView mOtauPercentage;
    private ProgressBar mOTAUProgressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tablets keep the default orientation, and phones are locked to portrait.
        if (AppUtils.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_find_me);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        mFindMeDevice = findViewById(R.id.findMeDevice);
        mRssiTextView = findViewById(R.id.rssiValueTextView);
        mRssiRangeTextView = findViewById(R.id.rssiRangeTextView);
        mAlertLevelGroup = findViewById(R.id.alertLevelGroup);
        BluetoothGattService service = ((BLEApplication) getApplication()).getmBluetoothGattService();
        // The service is a shared instance and is pointed at the application's current GATT
        // service before any level can be written.
        mImmediateAlertService = ImmediateAlertService.getInstance();
        mImmediateAlertService.setImmediateAlertService(service);
        // A stored 1 checks the mild button. The value 4, or any other value outside 0 to 2,
        // leaves no button checked.
        int selection = AppUtils.getIntSharedPreference(this, SELECTION_PREFERENCE);
        if (selection >= 0 && selection < LEVEL_BUTTONS.length) {
            mAlertLevelGroup.check(LEVEL_BUTTONS[selection]);
        }
        // The listener is attached only after the stored level is restored, so restoring it does
        // not write it to the device again.
        mAlertLevelGroup.setOnCheckedChangeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // OTAUManager holds a single listener, so each resume takes it over and progress reaches
        // whichever screen is in front.
        OTAUManager.getInstance().otauProgressInfoListener = this;
        setConnectionListener(this);
        setGattListener(this);
        // Runs before the two range keys are read, on every resume.
        ProximitySettingsActivity.storeDefaultRanges(this);
        int safeMin = AppUtils.getIntSharedPreference(this, "Safe MinValue");
        int dangerMax = AppUtils.getIntSharedPreference(this, "DANGER MaxValue");
        mFindMeDevice.setRange(safeMin, dangerMax);
        mRssiRangeTextView.setText(getString(R.string.rssi_range, safeMin, dangerMax));
        // When disconnected, the base class handler runs and no poll starts. Otherwise this one
        // read starts the chain that onLeReadRemoteRssi keeps going.
        if (BLEConnection.getmConnectionState() == BluetoothProfile.STATE_DISCONNECTED) {
            onLeDeviceDisconnected();
        } else {
            BLEConnection.readRemoteRssi();
        }
        // This can run before the menu exists, in which case only the guarded pause-text check
        // applies.
        changeToolbarProgress();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Detaching the listeners and dropping the pending read stops polling while the screen is
        // hidden. onResume starts it again.
        setConnectionListener(null);
        setGattListener(null);
        mRssiHandler.removeCallbacks(mReadRssi);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // A checkedId of -1 (group cleared) matches no button, so nothing is stored or written.
        for (int level = 0; level < LEVEL_BUTTONS.length; level++) {
            if (LEVEL_BUTTONS[level] == checkedId) {
                AppUtils.setIntSharedPreference(this, SELECTION_PREFERENCE, level);
                mImmediateAlertService.writeAlertLevelCharacteristic(new byte[]{(byte) level});
            }
        }
    }

    /**
     * Shows the reading and schedules the next one 2 s later, while the screen is in front.
     */
    @Override
    public void onLeReadRemoteRssi(int rssi) {
        mRssiTextView.setText(rssi + " dBm");
        // The bar takes the magnitude, so -65 dBm becomes 65 and a weaker signal gives a larger
        // value within the range set in onResume.
        mFindMeDevice.setProgress(Math.abs(rssi));
        // Removing the pending read first keeps at most one read queued, even when reads are
        // started from both onResume and onLeDeviceConnected.
        mRssiHandler.removeCallbacks(mReadRssi);
        mRssiHandler.postDelayed(mReadRssi, 2000);
    }

    @Override
    public void onLeDeviceConnected(String deviceName) {
        super.onLeDeviceConnected(deviceName);
        // Starts a new poll chain after a reconnection.
        BLEConnection.readRemoteRssi();
    }

    private void changeToolbarProgress() {
        // The bar and the percentage are shown only while an update is running.
        if (mOtaView != null) {
            if (OTAUManager.getInstance().mOTAUOngoingFlag) {
                mOTAUProgressBar.setVisibility(View.VISIBLE);
                mOtauPercentage.setVisibility(View.VISIBLE);
            } else {
                mOtauPercentage.setVisibility(View.GONE);
                mOTAUProgressBar.setVisibility(View.GONE);
            }
        }
        // The pause flag replaces the percentage with "Paused". The null check covers the case
        // where the menu is not built yet.
        if (Utils.getBooleanSharedPreference(this, Constants.OTAU_PAUSE_STATUS_NAME_KEY) && mOtauPercentage != null) {
            mOtauPercentage.setText("Paused");
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The OTAU item is shown or hidden from the static flag each time the menu is prepared.
        menu.findItem(R.id.action_otau).setVisible(ServiceListActivity.otaAvailableFlag);
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.otau_menu, menu);
        // The action view holds the percentage text and the progress bar, and both are kept in
        // fields for later updates.
        mOtaView = menu.findItem(R.id.action_otau).getActionView();
        mOtauPercentage = mOtaView.findViewById(R.id.otau_text);
        mOTAUProgressBar = mOtaView.findViewById(R.id.otau_progress);
        // Any exception here is printed, and the bar keeps its previous maximum.
        try {
            mOTAUProgressBar.setMax(BinModel.getTotalImagesize());
        } catch (Exception e) {
            e.printStackTrace();
        }
        mOtaView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap opens the status screen while an update is running, and the OTAU home
                // screen otherwise.
                if (OTAUManager.getInstance().mOTAUOngoingFlag) {
                    startActivity(new Intent(FindMe.this, OTAUServiceStatus.class));
                } else {
                    startActivity(new Intent(FindMe.this, OTAUHomeScreen.class));
                }
            }
        });
        // Applies the current OTAU state to the views that were just created.
        changeToolbarProgress();
        return true;
    }

    @Override
    public void OTAUProgressUpdater(String statusText, final float progress) {
        mOTAUStatusText = statusText;
        mOTAUProgress = (int) (progress * 100);
        Log.e("Progress>>", "Status " + mOTAUStatusText + "Progress " + mOTAUProgress + " " + progress);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Updates that arrive before the menu exists are dropped.
                if (mOtauPercentage == null || mOTAUProgressBar == null) {
                    return;
                }
                mOtauPercentage.setText(mOTAUProgress + " %");
                mOTAUProgressBar.setProgress((int) (progress * BinModel.getTotalImagesize()));
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow closes the screen, and the event still goes to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
