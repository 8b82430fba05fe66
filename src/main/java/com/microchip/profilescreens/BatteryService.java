/*
 * Reads the Battery Level characteristic on each resume while the link is up, and shows every
 * successful read or notification as a percentage in the text and on the bar. The switch stores
 * its state in a preference and turns notifications on or off. That preference restores the switch
 * on reopening. On reconnection it decides whether notifications are enabled again or the level is
 * read once. The connection and GATT listeners are set in onResume and cleared in onPause, so
 * results that arrive while paused are not shown. The toolbar OTAU item follows OTAUManager's
 * progress.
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
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.calrotec.bleanalyser.R;
import com.calrotec.blecommunicator.com.calrotec.Attributes.Constants;
import com.calrotec.blecommunicator.com.calrotec.Connection.BLEConnection;
import com.calrotec.blecommunicator.com.calrotec.Utils.Utils;
import com.calrotec.blecommunicator.com.calrotec.otau.commands.OTAUManager;
import com.calrotec.blecommunicator.com.calrotec.otau.fileread.BinModel;
import androidx.appcompat.widget.SwitchCompat;

import com.calrotec.blecommunicator.com.calrotec.parsers.BatteryLevelParser;
import com.microchip.bleanalyser.BLEApplication;
import com.microchip.bleanalyser.BLEBaseActivity;
import com.microchip.bleanalyser.ServiceListActivity;
import com.microchip.profilescreens.OTAU.OTAUHomeScreen;
import com.microchip.profilescreens.OTAU.OTAUServiceStatus;
import com.microchip.utils.AppUtils;

import java.util.UUID;

/**
 * Battery screen: the battery level read on opening and, while the switch is on, each level the
 * device notifies (parsed by the library into BatteryLevelParser).
 */
public class BatteryService extends BLEBaseActivity implements CompoundButton.OnCheckedChangeListener, OTAUManager.OTAUProgressInfoListener {

    /**
     * The standard Battery Level characteristic (0x2A19) in the Bluetooth base UUID.
     */
    private static final UUID BATTERY_LEVEL = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    /**
     * The state of the notification switch; the scan screen clears it.
     */
    private static final String NOTIFY_PREFERENCE = "STATUS_NOTIFY";

    /**
     * Taken once from BLEApplication in onCreate; every lookup of the level characteristic goes
     * through this service.
     */
    private BluetoothGattService mBluetoothGattService;
    private TextView mBatteryLevelValue;
    private ProgressBar mBatteryProgress;
    private SwitchCompat mNotifySwitch;

    //OTAU Progress
    public String mOTAUStatusText;
    public int mOTAUProgress;
    private View mOtaView;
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
        setContentView(R.layout.activity_battery);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        mBatteryLevelValue = findViewById(R.id.batteryLevelValue);
        mBatteryProgress = findViewById(R.id.batteryProgress);
        mNotifySwitch = findViewById(R.id.batteryNotifySwitch);
        mBluetoothGattService = ((BLEApplication) getApplication()).getmBluetoothGattService();
        BluetoothGattCharacteristic level = mBluetoothGattService.getCharacteristic(BATTERY_LEVEL);
        // A missing or non-notifiable characteristic only hides the switch; it is still restored
        // and wired below.
        if (level == null || !BLEConnection.isCharacteristicNotifiable(level)) {
            mNotifySwitch.setVisibility(View.GONE);
        }
        // The stored state is set before the listener is attached, so restoring it doesn't call
        // onCheckedChanged or write the descriptor again.
        mNotifySwitch.setChecked(AppUtils.getBooleanSharedPreference(this, NOTIFY_PREFERENCE));
        mNotifySwitch.setOnCheckedChangeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        OTAUManager.getInstance().otauProgressInfoListener = this;
        setConnectionListener(this);
        setGattListener(this);
        // Every resume while connected reads the level again, so the screen is current even when
        // notifications are off.
        if (BLEConnection.getmConnectionState() == BluetoothProfile.STATE_DISCONNECTED) {
            onLeDeviceDisconnected();
        } else {
            readLevel();
        }
        changeToolbarProgress();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared on pause, so reads and notifications that arrive while the screen is hidden are
        // not shown.
        setConnectionListener(null);
        setGattListener(null);
    }

    private void readLevel() {
        // Without the characteristic no read is sent, no callback comes, and the views keep their
        // last text.
        BluetoothGattCharacteristic level = mBluetoothGattService.getCharacteristic(BATTERY_LEVEL);
        if (level != null) {
            BLEConnection.readCharacteristic(level);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        // Every change, whether from the user or from onLeDeviceConnected's path, stores the new
        // state first and then asks the library to turn notifications on or off.
        AppUtils.setBooleanSharedPreference(this, NOTIFY_PREFERENCE, checked);
        BLEConnection.setCharacteristicNotification(mBluetoothGattService.getCharacteristic(BATTERY_LEVEL), checked);
    }

    @Override
    public void onLeCharacteristicRead(boolean status) {
        // A failed read leaves the last shown level in place.
        if (status) {
            showLevel();
        }
    }

    @Override
    public void onLeCharacteristicChanged(boolean status) {
        if (status) {
            showLevel();
        }
    }

    private void showLevel() {
        // Both the text and the bar use the parser's last parsed level: 87 shows as "87 %" and
        // sets the bar to 87.
        int level = BatteryLevelParser.getBatteryLevel();
        mBatteryLevelValue.setText(level + " %");
        mBatteryProgress.setProgress(level);
    }

    /**
     * After a reconnection the level is read again and, with the switch on, notifications are
     * turned on again.
     */
    @Override
    public void onLeDeviceConnected(String deviceName) {
        super.onLeDeviceConnected(deviceName);
        // With the switch on, notifications are turned on again instead of reading, so the next
        // level appears only with the next notification.
        if (mNotifySwitch.isChecked()) {
            BLEConnection.setCharacteristicNotification(mBluetoothGattService.getCharacteristic(BATTERY_LEVEL), true);
        } else {
            readLevel();
        }
    }

    /**
     * Shows the OTAU text and bar only while an update runs. The Paused text is set afterwards and
     * replaces the percentage.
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
        mOtaView = menu.findItem(R.id.action_otau).getActionView();
        mOtauPercentage = mOtaView.findViewById(R.id.otau_text);
        mOTAUProgressBar = mOtaView.findViewById(R.id.otau_progress);
        try {
            // The bar's maximum is the total image size. Any exception is printed, and the bar
            // keeps its old maximum.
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
                    startActivity(new Intent(BatteryService.this, OTAUServiceStatus.class));
                } else {
                    startActivity(new Intent(BatteryService.this, OTAUHomeScreen.class));
                }
            }
        });
        // Repeats the resume-time check, which was skipped if the menu did not exist yet.
        changeToolbarProgress();
        return true;
    }

    @Override
    public void OTAUProgressUpdater(String statusText, final float progress) {
        mOTAUStatusText = statusText;
        // Truncated percent: 0.5 gives 50.
        mOTAUProgress = (int) (progress * 100);
        Log.e("Progress>>", "Status " + mOTAUStatusText + "Progress " + mOTAUProgress + " " + progress);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Before the menu exists only the fields change.
                if (mOtauPercentage == null || mOTAUProgressBar == null) {
                    return;
                }
                mOtauPercentage.setText(mOTAUProgress + " %");
                // The fraction is scaled to the bar's maximum, the total image size.
                mOTAUProgressBar.setProgress((int) (progress * BinModel.getTotalImagesize()));
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow finishes the screen; super still handles the item.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
