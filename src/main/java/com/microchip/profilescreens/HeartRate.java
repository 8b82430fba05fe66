/*
 * Shows heart rate data from a sensor that sends it by notification. Requests run in a chain: on
 * resume or reconnection the body sensor location is read first, and only its answer in
 * onLeCharacteristicRead turns on Heart Rate Measurement notifications, at most once per
 * connection through a boolean shared preference. Each notification's values come from HRMParser's
 * static getters, and the RR intervals are parsed from the characteristic value. A reset button
 * writes to the control point and clears the energy value the parser holds. A toolbar item shows
 * OTAU progress from OTAUManager's callbacks.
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
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.calrotec.bleanalyser.R;
import com.calrotec.blecommunicator.com.calrotec.Attributes.Constants;
import com.calrotec.blecommunicator.com.calrotec.Connection.BLEConnection;
import com.calrotec.blecommunicator.com.calrotec.Utils.Utils;
import com.calrotec.blecommunicator.com.calrotec.otau.commands.OTAUManager;
import com.calrotec.blecommunicator.com.calrotec.otau.fileread.BinModel;
import com.calrotec.blecommunicator.com.calrotec.parsers.HRMParser;
import com.microchip.bleanalyser.BLEApplication;
import com.microchip.bleanalyser.BLEBaseActivity;
import com.microchip.bleanalyser.ServiceListActivity;
import com.microchip.profilescreens.OTAU.OTAUHomeScreen;
import com.microchip.profilescreens.OTAU.OTAUServiceStatus;
import com.microchip.utils.AppUtils;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Heart Rate screen: the rate, energy expended and RR intervals of each Heart Rate Measurement
 * notification (parsed by the library into HRMParser), and the body sensor location read once.
 */
public class HeartRate extends BLEBaseActivity implements OTAUManager.OTAUProgressInfoListener {

    private static final UUID HEART_RATE_MEASUREMENT = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");
    private static final UUID BODY_SENSOR_LOCATION = UUID.fromString("00002a38-0000-1000-8000-00805f9b34fb");
    /**
     * Used only by the reset button.
     */
    private static final UUID HEART_RATE_CONTROL_POINT = UUID.fromString("00002a39-0000-1000-8000-00805f9b34fb");
    /**
     * Set once notifications are on for this connection; the scan screen clears it.
     */
    private static final String NOTIFY_PREFERENCE = "Heart Rate value";

    /**
     * Taken from the application once, in onCreate.
     */
    private BluetoothGattService mBluetoothGattService;
    private TextView mHeartRateValue;
    private TextView mEnergyExpendedValue;
    private TextView mRRIntervalValue;
    private TextView mSensorLocationValue;

    //OTAU Progress
    public String mOTAUStatusText;
    public int mOTAUProgress;
    /**
     * Stays null until the options menu is created, so every toolbar update guards against it.
     */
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
        setContentView(R.layout.activity_heart_rate);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        mHeartRateValue = findViewById(R.id.heartRateValue);
        mEnergyExpendedValue = findViewById(R.id.energyExpendedValue);
        mRRIntervalValue = findViewById(R.id.rrIntervalValue);
        mSensorLocationValue = findViewById(R.id.sensorLocationValue);
        findViewById(R.id.resetEnergyButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetEnergyExpended();
            }
        });
        mBluetoothGattService = ((BLEApplication) getApplication()).getmBluetoothGattService();
        // Clears the parser's energy value when the screen opens, so the energy shown starts
        // empty.
        HRMParser.resetEnergyExpended();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Takes over OTAUManager's single progress listener for this screen.
        OTAUManager.getInstance().otauProgressInfoListener = this;
        setConnectionListener(this);
        setGattListener(this);
        // When disconnected, only the base class handler runs and the request chain is not
        // started.
        if (BLEConnection.getmConnectionState() == BluetoothProfile.STATE_DISCONNECTED) {
            onLeDeviceDisconnected();
        } else {
            readSensorLocation();
        }
        // This may run before the menu is built, in which case only the guarded pause check acts.
        changeToolbarProgress();
    }

    @Override
    protected void onPause() {
        super.onPause();
        setConnectionListener(null);
        // While these are null, reads and notifications no longer reach this screen's views.
        setGattListener(null);
    }

    /**
     * The location is read first; notifications are turned on after its answer (or at once when
     * the device has no location), so that only one request is outstanding at a time.
     */
    private void readSensorLocation() {
        // The location characteristic may be absent, and then notifications are turned on straight
        // away.
        BluetoothGattCharacteristic location = mBluetoothGattService.getCharacteristic(BODY_SENSOR_LOCATION);
        if (location != null) {
            BLEConnection.readCharacteristic(location);
        } else {
            startNotify();
        }
    }

    private void startNotify() {
        // Because of the flag, returning to this screen does not send the notification request
        // again. The flag is set when the request is made, not when the device confirms it.
        if (!AppUtils.getBooleanSharedPreference(this, NOTIFY_PREFERENCE)) {
            BLEConnection.setCharacteristicNotification(mBluetoothGattService.getCharacteristic(HEART_RATE_MEASUREMENT), true);
            AppUtils.setBooleanSharedPreference(this, NOTIFY_PREFERENCE, true);
        }
    }

    /**
     * Asks the sensor to restart its energy count (control point value 1) and clears the shown
     * value until a measurement carries it again.
     */
    private void resetEnergyExpended() {
        BluetoothGattCharacteristic controlPoint = mBluetoothGattService.getCharacteristic(HEART_RATE_CONTROL_POINT);
        if (controlPoint != null) {
            // WRITE_TYPE_DEFAULT asks for a response, but the local reset below does not wait for
            // it.
            BLEConnection.writeCharacteristic(controlPoint, new byte[]{1}, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        }
        // The local reset happens even when the device has no control point.
        HRMParser.resetEnergyExpended();
        mEnergyExpendedValue.setText(R.string.no_value);
    }

    @Override
    public void onLeCharacteristicRead(boolean status) {
        // The only read this screen starts is the location read, so this handler treats every read
        // result as that one.
        BluetoothGattCharacteristic location = mBluetoothGattService.getCharacteristic(BODY_SENSOR_LOCATION);
        // The location text is updated only for a successful, non-empty read.
        if (status && location != null && location.getValue() != null && location.getValue().length > 0) {
            mSensorLocationValue.setText(HRMParser.getBodySensorLocation(location));
        }
        // Runs even when the read failed, so a failed location read does not hold back
        // notifications.
        startNotify();
    }

    /**
     * RR intervals come in 1/1024 s and are shown in milliseconds.
     */
    @Override
    public void onLeCharacteristicChanged(boolean status) {
        BluetoothGattCharacteristic measurement = mBluetoothGattService.getCharacteristic(HEART_RATE_MEASUREMENT);
        // Failed notifications, and calls made while the characteristic is missing or has no
        // value, change nothing.
        if (!status || measurement == null || measurement.getValue() == null) {
            return;
        }
        mHeartRateValue.setText(HRMParser.getHeartRate() + " bpm");
        Integer energy = HRMParser.getEnergyExpended();
        // The energy is null when the measurement left it out or after a reset, and then the
        // no-value text is shown.
        mEnergyExpendedValue.setText(energy == null ? getString(R.string.no_value) : energy + " kJ");
        // The intervals are parsed from the current value, while the other fields come from the
        // parser's last parse.
        ArrayList<Integer> intervals = HRMParser.getRRInterval(measurement);
        StringBuilder text = new StringBuilder();
        for (Integer interval : intervals) {
            if (text.length() > 0) {
                text.append(", ");
            }
            // The float divisor avoids integer truncation: 1000 gives 976.5625, which rounds to
            // 977 rather than 976. A measurement carrying 1000 and 512 shows "977 ms, 500 ms".
            text.append(Math.round(interval * 1000 / 1024f)).append(" ms");
        }
        // A measurement with no intervals shows the no-value text.
        mRRIntervalValue.setText(text.length() == 0 ? getString(R.string.no_value) : text.toString());
    }

    /**
     * After a reconnection the device has forgotten its notifications, so they are turned on again.
     */
    @Override
    public void onLeDeviceConnected(String deviceName) {
        super.onLeDeviceConnected(deviceName);
        // The flag must be cleared before the chain restarts, because startNotify would otherwise
        // skip the request.
        AppUtils.setBooleanSharedPreference(this, NOTIFY_PREFERENCE, false);
        readSensorLocation();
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
        // The OTAU item's visibility follows the static flag each time the menu is prepared.
        menu.findItem(R.id.action_otau).setVisible(ServiceListActivity.otaAvailableFlag);
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.otau_menu, menu);
        // The action view's text and bar are kept in fields so that progress callbacks can reach
        // them.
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
                    startActivity(new Intent(HeartRate.this, OTAUServiceStatus.class));
                } else {
                    startActivity(new Intent(HeartRate.this, OTAUHomeScreen.class));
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
