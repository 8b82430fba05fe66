/*
 * Shows the readings of a thermometer that sends them by indication. On resume, when connected, it
 * turns on indications for the Temperature Measurement characteristic at most once per connection,
 * guarded by a boolean shared preference. onLeDeviceConnected clears that flag so that a
 * reconnection enables them again. Each onLeCharacteristicChanged reads the values through
 * HTMParser's static getters rather than from the characteristic itself. A toolbar item shows OTAU
 * progress from OTAUManager's callbacks and the shared pause flag.
 */
package com.microchip.profilescreens;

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
import com.calrotec.blecommunicator.com.calrotec.parsers.HTMParser;
import com.microchip.bleanalyser.BLEApplication;
import com.microchip.bleanalyser.BLEBaseActivity;
import com.microchip.bleanalyser.ServiceListActivity;
import com.microchip.profilescreens.OTAU.OTAUHomeScreen;
import com.microchip.profilescreens.OTAU.OTAUServiceStatus;
import com.microchip.utils.AppUtils;

import java.util.Locale;
import java.util.UUID;

/**
 * Health Thermometer screen: the temperature, its unit and the body location of each Temperature
 * Measurement indication (parsed by the library into HTMParser).
 */
public class HealthThermometer extends BLEBaseActivity implements OTAUManager.OTAUProgressInfoListener {

    /**
     * Used to look up the measurement characteristic in the service held by the application.
     */
    private static final UUID TEMPERATURE_MEASUREMENT = UUID.fromString("00002a1c-0000-1000-8000-00805f9b34fb");
    /**
     * Set once indications are on for this connection; the scan screen clears it.
     */
    private static final String INDICATE_PREFERENCE = "Thermometer value";

    /**
     * Taken from the application once in onCreate and not fetched again on resume.
     */
    private BluetoothGattService mBluetoothGattService;
    private TextView mTemperatureValue;
    private TextView mTemperatureTypeValue;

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
        setContentView(R.layout.activity_health_thermometer);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        mTemperatureValue = findViewById(R.id.temperatureValue);
        mTemperatureTypeValue = findViewById(R.id.temperatureTypeValue);
        mBluetoothGattService = ((BLEApplication) getApplication()).getmBluetoothGattService();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Takes over OTAUManager's single progress listener for as long as this screen is in
        // front.
        OTAUManager.getInstance().otauProgressInfoListener = this;
        setConnectionListener(this);
        setGattListener(this);
        // When disconnected, only the base class handler runs and indications are not requested.
        if (BLEConnection.getmConnectionState() == BluetoothProfile.STATE_DISCONNECTED) {
            onLeDeviceDisconnected();
        } else {
            startIndicate();
        }
        // This may run before the menu exists, in which case only the guarded pause check acts.
        changeToolbarProgress();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Without these listeners, indications that arrive while the screen is hidden do not reach
        // its views.
        setConnectionListener(null);
        setGattListener(null);
    }

    private void startIndicate() {
        // The flag keeps a return to this screen from sending the request again. It is set as soon
        // as the request is made, without waiting for the device to confirm it.
        if (!AppUtils.getBooleanSharedPreference(this, INDICATE_PREFERENCE)) {
            BLEConnection.setCharacteristicIndication(mBluetoothGattService.getCharacteristic(TEMPERATURE_MEASUREMENT), true);
            AppUtils.setBooleanSharedPreference(this, INDICATE_PREFERENCE, true);
        }
    }

    @Override
    public void onLeCharacteristicChanged(boolean status) {
        // A failed notification is ignored, and so is any call made while HTMParser has no unit
        // yet.
        if (!status || HTMParser.getTemperatureUnit() == null) {
            return;
        }
        // Shows one decimal in the default locale: 36.84 becomes "36.8" (or "36,8" where the comma
        // is the decimal sign), followed by the unit as the parser gives it.
        mTemperatureValue.setText(String.format(Locale.getDefault(), "%.1f", HTMParser.getTemperature())
                + " " + HTMParser.getTemperatureUnit());
        String type = HTMParser.getTemperatureType();
        // The temperature type is optional, and when it is absent the no-value text is shown.
        mTemperatureTypeValue.setText(type == null ? getString(R.string.no_value) : type);
    }

    /**
     * After a reconnection the device has forgotten its indications, so they are turned on again.
     */
    @Override
    public void onLeDeviceConnected(String deviceName) {
        super.onLeDeviceConnected(deviceName);
        // The flag must be cleared before startIndicate, which would otherwise skip the request.
        AppUtils.setBooleanSharedPreference(this, INDICATE_PREFERENCE, false);
        startIndicate();
    }

    private void changeToolbarProgress() {
        // The bar and the percentage are visible only while an update is running.
        if (mOtaView != null) {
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
                    startActivity(new Intent(HealthThermometer.this, OTAUServiceStatus.class));
                } else {
                    startActivity(new Intent(HealthThermometer.this, OTAUHomeScreen.class));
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
