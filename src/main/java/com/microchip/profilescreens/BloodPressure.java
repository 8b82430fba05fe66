/*
 * Sends its GATT requests one at a time. On resume while connected, or after a reconnection, it
 * reads the feature characteristic and shows one supported or not supported line per flag. It then
 * turns on measurement indications, and once that descriptor write completes, intermediate cuff
 * pressure notifications. A preference marks that indications were requested, so later resumes
 * only read the feature again; a reconnection clears the mark first. Each changed value fills the
 * four readings with the parser's unit, taking the mean arterial pressure straight from the
 * measurement's raw bytes.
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
import com.calrotec.blecommunicator.com.calrotec.parsers.BloodPressureParser;
import com.microchip.bleanalyser.BLEApplication;
import com.microchip.bleanalyser.BLEBaseActivity;
import com.microchip.bleanalyser.ServiceListActivity;
import com.microchip.profilescreens.OTAU.OTAUHomeScreen;
import com.microchip.profilescreens.OTAU.OTAUServiceStatus;
import com.microchip.utils.AppUtils;

import java.util.UUID;

/**
 * Blood Pressure screen: systolic, diastolic, mean arterial pressure and pulse rate of each
 * measurement (indicated) or intermediate cuff pressure (notified), parsed by the library into
 * BloodPressureParser, and the status flags the device supports (Blood Pressure Feature, read
 * first).
 */
public class BloodPressure extends BLEBaseActivity implements OTAUManager.OTAUProgressInfoListener {

    /**
     * The standard Blood Pressure Measurement (0x2A35), Intermediate Cuff Pressure (0x2A36) and
     * Blood Pressure Feature (0x2A49) characteristics in the Bluetooth base UUID.
     */
    private static final UUID BLOOD_PRESSURE_MEASUREMENT = UUID.fromString("00002a35-0000-1000-8000-00805f9b34fb");
    private static final UUID INTERMEDIATE_CUFF_PRESSURE = UUID.fromString("00002a36-0000-1000-8000-00805f9b34fb");
    private static final UUID BLOOD_PRESSURE_FEATURE = UUID.fromString("00002a49-0000-1000-8000-00805f9b34fb");
    /**
     * Set once indications are on for this connection; the scan screen clears it.
     */
    private static final String INDICATE_PREFERENCE = "Blood Pressure value";

    private BluetoothGattService mBluetoothGattService;
    /**
     * Set when the indication request goes out and the cuff characteristic exists. It is consumed
     * by the next descriptor write callback, whichever descriptor that was for.
     */
    private boolean mCuffNotifyPending = false;
    private TextView mSystolicValue;
    private TextView mDiastolicValue;
    private TextView mMeanArterialValue;
    private TextView mPulseRateValue;
    /**
     * Six views whose order must match the six parser getters in onLeCharacteristicRead, because
     * index i pairs them.
     */
    private TextView[] mFeatureValues;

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
        setContentView(R.layout.activity_blood_pressure);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        mSystolicValue = findViewById(R.id.systolicValue);
        mDiastolicValue = findViewById(R.id.diastolicValue);
        mMeanArterialValue = findViewById(R.id.meanArterialValue);
        mPulseRateValue = findViewById(R.id.pulseRateValue);
        mFeatureValues = new TextView[]{findViewById(R.id.bodyMovementValue), findViewById(R.id.cuffFitValue),
                findViewById(R.id.irregularPulseValue), findViewById(R.id.pulseRateRangeValue),
                findViewById(R.id.measurementPositionValue), findViewById(R.id.multipleBondValue)};
        // Taken once in onCreate; every characteristic lookup goes through this service.
        mBluetoothGattService = ((BLEApplication) getApplication()).getmBluetoothGattService();
    }

    @Override
    protected void onResume() {
        super.onResume();
        OTAUManager.getInstance().otauProgressInfoListener = this;
        setConnectionListener(this);
        setGattListener(this);
        if (BLEConnection.getmConnectionState() == BluetoothProfile.STATE_DISCONNECTED) {
            onLeDeviceDisconnected();
        } else {
            // Each resume reads the feature again; indications are requested again only when the
            // preference is false.
            readFeature();
        }
        changeToolbarProgress();
    }

    @Override
    protected void onPause() {
        super.onPause();
        setConnectionListener(null);
        setGattListener(null);
    }

    /**
     * One request at a time: the feature is read, then the measurement indications are turned
     * on, and after that descriptor write the intermediate cuff pressure notifications.
     */
    private void readFeature() {
        BluetoothGattCharacteristic feature = mBluetoothGattService.getCharacteristic(BLOOD_PRESSURE_FEATURE);
        if (feature != null) {
            BLEConnection.readCharacteristic(feature);
        } else {
            startIndicate();
        }
    }

    private void startIndicate() {
        // A true preference means indications were already requested on this connection, so both
        // steps are skipped and mCuffNotifyPending stays false.
        if (!AppUtils.getBooleanSharedPreference(this, INDICATE_PREFERENCE)) {
            // Set before the indication request so that the descriptor write callback finds it
            // already set.
            mCuffNotifyPending = mBluetoothGattService.getCharacteristic(INTERMEDIATE_CUFF_PRESSURE) != null;
            BLEConnection.setCharacteristicIndication(mBluetoothGattService.getCharacteristic(BLOOD_PRESSURE_MEASUREMENT), true);
            // Marked as soon as the request is sent, whether or not the write later succeeds.
            AppUtils.setBooleanSharedPreference(this, INDICATE_PREFERENCE, true);
        }
    }

    @Override
    public void onLeCharacteristicRead(boolean status) {
        if (status) {
            // The parser's feature flags, in the same order as mFeatureValues.
            Boolean[] features = {BloodPressureParser.getBodyMovementStatus(), BloodPressureParser.getCuffFitStatus(),
                    BloodPressureParser.getIrregularPulseStatus(), BloodPressureParser.getPulsRateStatus(),
                    BloodPressureParser.getMeasurementPositionStatus(), BloodPressureParser.getMultipleBondStatus()};
            for (int i = 0; i < features.length; i++) {
                mFeatureValues[i].setText(features[i] ? R.string.supported : R.string.not_supported);
            }
        }
        // Runs even after a failed read, so a failed feature read still leads on to the
        // indications.
        startIndicate();
    }

    @Override
    public void onLeDescriptorWrite(boolean status) {
        if (mCuffNotifyPending) {
            // Cleared before the request, so the notification's own descriptor write does not
            // start another one.
            mCuffNotifyPending = false;
            BLEConnection.setCharacteristicNotification(mBluetoothGattService.getCharacteristic(INTERMEDIATE_CUFF_PRESSURE), true);
        }
    }

    /**
     * The mean arterial pressure is the measurement's third value; an intermediate cuff pressure
     * carries only the current cuff pressure, so diastolic and mean show no value.
     */
    @Override
    public void onLeCharacteristicChanged(boolean status) {
        // A null unit means no measurement has been parsed yet, so nothing is shown.
        String unit = BloodPressureParser.getBloodPressureUnit();
        if (!status || unit == null) {
            return;
        }
        // The parser's cuff flag decides whether the last value was an intermediate cuff pressure
        // or a full measurement.
        boolean cuff = BloodPressureParser.ismIsIntermediateCuff();
        mSystolicValue.setText(BloodPressureParser.getSystolicBloodPressure() + " " + unit);
        // For a measurement, a diastolic of "80" shows as "80", a space and the unit; a cuff value
        // or a null diastolic shows no_value.
        String diastolic = cuff ? null : BloodPressureParser.getDiastolicBloodPressure();
        mDiastolicValue.setText(diastolic == null ? getString(R.string.no_value) : diastolic + " " + unit);
        BluetoothGattCharacteristic measurement = mBluetoothGattService.getCharacteristic(BLOOD_PRESSURE_MEASUREMENT);
        if (cuff) {
            mMeanArterialValue.setText(R.string.no_value);
        } else if (measurement != null && measurement.getValue() != null) {
            mMeanArterialValue.setText(String.format("%3.1f",
                    measurement.getFloatValue(BluetoothGattCharacteristic.FORMAT_SFLOAT, 5)) + " " + unit);
        }
        // A null pulse rate shows no_value; otherwise %.0f rounds to whole beats: 72.4 gives "72
        // bpm".
        Float pulseRate = BloodPressureParser.getPulseRate();
        mPulseRateValue.setText(pulseRate == null ? getString(R.string.no_value) : String.format("%.0f bpm", pulseRate));
    }

    /**
     * After a reconnection the device has forgotten its indications, so they are turned on again.
     */
    @Override
    public void onLeDeviceConnected(String deviceName) {
        super.onLeDeviceConnected(deviceName);
        // Clearing the mark lets startIndicate request indications again after the feature read.
        AppUtils.setBooleanSharedPreference(this, INDICATE_PREFERENCE, false);
        readFeature();
    }

    /**
     * Shows the OTAU text and bar only while an update runs; Paused replaces the percentage when
     * the pause preference is set.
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
                    startActivity(new Intent(BloodPressure.this, OTAUServiceStatus.class));
                } else {
                    startActivity(new Intent(BloodPressure.this, OTAUHomeScreen.class));
                }
            }
        });
        // Repeats the resume-time check, which was skipped while mOtaView was null.
        changeToolbarProgress();
        return true;
    }

    @Override
    public void OTAUProgressUpdater(String statusText, final float progress) {
        mOTAUStatusText = statusText;
        // Truncated percent: 0.999 gives 99.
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
        // The Up arrow finishes the screen; super still receives the item.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
