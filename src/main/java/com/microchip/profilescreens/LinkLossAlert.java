/*
 * Shows and sets the level the device uses when its link is lost, through a single Alert Level
 * characteristic. On resume, when connected, the level is read. onLeCharacteristicRead shows it
 * and checks the matching button with the change listener detached. Choosing a button writes that
 * level, records it in mWrittenLevel, and onLeCharacteristicWrite shows it once the write
 * succeeds. A toolbar item shows OTAU progress from OTAUManager's callbacks and the shared pause
 * flag.
 */
package com.microchip.profilescreens;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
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
import com.microchip.bleanalyser.BLEApplication;
import com.microchip.bleanalyser.BLEBaseActivity;
import com.microchip.bleanalyser.ServiceListActivity;
import com.microchip.profilescreens.OTAU.OTAUHomeScreen;
import com.microchip.profilescreens.OTAU.OTAUServiceStatus;
import com.microchip.utils.AppUtils;

import java.util.UUID;

/**
 * Link Loss screen: the alert level the device raises when the link is lost, read on opening and
 * written when another one is chosen.
 */
public class LinkLossAlert extends BLEBaseActivity implements RadioGroup.OnCheckedChangeListener, OTAUManager.OTAUProgressInfoListener {

    /**
     * The same characteristic is looked up for every read and every write.
     */
    private static final UUID ALERT_LEVEL = UUID.fromString("00002a06-0000-1000-8000-00805f9b34fb");
    private static final int[] LEVEL_BUTTONS = {R.id.noAlertRadio, R.id.mildAlertRadio, R.id.highAlertRadio};
    /**
     * Runs parallel to LEVEL_BUTTONS, and both arrays are indexed by the alert level value.
     */
    private static final int[] LEVEL_NAMES = {R.string.no_alert, R.string.mild_alert, R.string.high_alert};

    private BluetoothGattService mBluetoothGattService;
    private TextView mAlertLevelValue;
    private RadioGroup mAlertLevelGroup;
    /**
     * Stays -1 until a level is first chosen, and successful writes do not show anything before
     * then.
     */
    private int mWrittenLevel = -1;

    //OTAU Progress
    public String mOTAUStatusText;
    public int mOTAUProgress;
    private View mOtaView;
    /**
     * Stays null until the options menu is created, so every toolbar update guards against it.
     */
    private TextView mOtauPercentage;
    private ProgressBar mOTAUProgressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (AppUtils.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_link_loss);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        mAlertLevelValue = findViewById(R.id.alertLevelValue);
        mAlertLevelGroup = findViewById(R.id.alertLevelGroup);
        // The listener is attached before any read. onLeCharacteristicRead detaches it only while
        // it checks a button.
        mAlertLevelGroup.setOnCheckedChangeListener(this);
        mBluetoothGattService = ((BLEApplication) getApplication()).getmBluetoothGattService();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Takes over OTAUManager's single progress listener for this screen.
        OTAUManager.getInstance().otauProgressInfoListener = this;
        setConnectionListener(this);
        setGattListener(this);
        if (BLEConnection.getmConnectionState() == BluetoothProfile.STATE_DISCONNECTED) {
            onLeDeviceDisconnected();
        } else if (mBluetoothGattService.getCharacteristic(ALERT_LEVEL) != null) {
            BLEConnection.readCharacteristic(mBluetoothGattService.getCharacteristic(ALERT_LEVEL));
        }
        changeToolbarProgress();
    }

    @Override
    protected void onPause() {
        super.onPause();
        setConnectionListener(null);
        // While detached, read and write results no longer reach this screen.
        setGattListener(null);
    }

    /**
     * The level read is shown and its button checked, without writing it back.
     */
    @Override
    public void onLeCharacteristicRead(boolean status) {
        BluetoothGattCharacteristic alertLevel = mBluetoothGattService.getCharacteristic(ALERT_LEVEL);
        if (!status || alertLevel == null || alertLevel.getValue() == null || alertLevel.getValue().length == 0) {
            return;
        }
        // The first byte is signed, so 1 gives the mild level and 0xFF gives -1.
        int level = alertLevel.getValue()[0];
        showLevel(level);
        // A value outside 0 to 2 is shown as a number by showLevel and leaves the buttons as they
        // were.
        if (level >= 0 && level < LEVEL_BUTTONS.length) {
            // Detaching the listener stops check from firing onCheckedChanged, which would write
            // the level just read back to the device.
            mAlertLevelGroup.setOnCheckedChangeListener(null);
            mAlertLevelGroup.check(LEVEL_BUTTONS[level]);
        }
        // The listener is reattached on every path that gets past the early return.
        mAlertLevelGroup.setOnCheckedChangeListener(this);
    }

    /**
     * Written with response, so the level shown is the one the device took.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        BluetoothGattCharacteristic alertLevel = mBluetoothGattService.getCharacteristic(ALERT_LEVEL);
        for (int level = 0; level < LEVEL_BUTTONS.length; level++) {
            // A cleared group (checkedId -1) or a missing characteristic writes nothing and leaves
            // mWrittenLevel unchanged.
            if (LEVEL_BUTTONS[level] == checkedId && alertLevel != null) {
                mWrittenLevel = level;
                BLEConnection.writeCharacteristic(alertLevel, new byte[]{(byte) level}, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            }
        }
    }

    @Override
    public void onLeCharacteristicWrite(boolean status) {
        // A failed write leaves the previous text in place. A successful write shows the level
        // that was requested last.
        if (status && mWrittenLevel >= 0) {
            showLevel(mWrittenLevel);
        }
    }

    private void showLevel(int level) {
        // For example, 2 shows the high alert name, while 5 or -1 is shown as the bare number.
        if (level >= 0 && level < LEVEL_NAMES.length) {
            mAlertLevelValue.setText(LEVEL_NAMES[level]);
        } else {
            mAlertLevelValue.setText(String.valueOf(level));
        }
    }

    private void changeToolbarProgress() {
        if (mOtaView != null) {
            // The bar and the percentage are shown only while an update is running.
            if (OTAUManager.getInstance().mOTAUOngoingFlag) {
                mOTAUProgressBar.setVisibility(View.VISIBLE);
                mOtauPercentage.setVisibility(View.VISIBLE);
            } else {
                mOtauPercentage.setVisibility(View.GONE);
                mOTAUProgressBar.setVisibility(View.GONE);
            }
        }
        // The pause flag replaces the percentage text with "Paused".
        if (Utils.getBooleanSharedPreference(this, Constants.OTAU_PAUSE_STATUS_NAME_KEY) && mOtauPercentage != null) {
            mOtauPercentage.setText("Paused");
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The OTAU item's visibility follows the static flag each time the menu is prepared.
        menu.findItem(R.id.action_otau).setVisible(ServiceListActivity.otaAvailableFlag);
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.otau_menu, menu);
        // The action view's text and bar are kept in fields for the progress callback.
        mOtaView = menu.findItem(R.id.action_otau).getActionView();
        mOtauPercentage = mOtaView.findViewById(R.id.otau_text);
        mOTAUProgressBar = mOtaView.findViewById(R.id.otau_progress);
        // Any exception is printed, and the bar keeps its previous maximum.
        try {
            mOTAUProgressBar.setMax(BinModel.getTotalImagesize());
        } catch (Exception e) {
            e.printStackTrace();
        }
        mOtaView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap opens the status screen during an update, and the OTAU home screen
                // otherwise.
                if (OTAUManager.getInstance().mOTAUOngoingFlag) {
                    startActivity(new Intent(LinkLossAlert.this, OTAUServiceStatus.class));
                } else {
                    startActivity(new Intent(LinkLossAlert.this, OTAUHomeScreen.class));
                }
            }
        });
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
                // Progress that arrives before the menu exists is dropped.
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
