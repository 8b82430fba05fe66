/*
 * Shows the progress of an over-the-air firmware update and lets the user pause or resume it. The
 * activity registers itself as the listener of the OTAUManager singleton in onCreate and again in
 * onResume. The manager's OTAUProgressUpdater callbacks then drive the circular progress bar, the
 * status text and the pause/resume control on the UI thread. The last reported percentage and the
 * paused flag are kept in shared preferences, so the screen can redraw its state after it is
 * recreated or resumed. onResume also sends the user back to the home screen when Bluetooth is
 * off, and runs the disconnect handling when the link is already down.
 */
package com.microchip.profilescreens.OTAU;

import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.calrotec.bleanalyser.R;
import com.calrotec.blecommunicator.com.calrotec.Attributes.Constants;
import com.calrotec.blecommunicator.com.calrotec.Connection.BLEConnection;
import com.calrotec.blecommunicator.com.calrotec.Connection.BLEKitKatScanner;
import com.calrotec.blecommunicator.com.calrotec.Connection.BLELollipopScanner;
import com.calrotec.blecommunicator.com.calrotec.Services.OTAUService;
import com.calrotec.blecommunicator.com.calrotec.Utils.Utils;
import com.calrotec.blecommunicator.com.calrotec.otau.commands.OTAUCommandGetDeviceInformation;
import com.calrotec.blecommunicator.com.calrotec.otau.commands.OTAUManager;
import com.microchip.bleanalyser.BLEApplication;
import com.microchip.bleanalyser.BLEBaseActivity;
import com.microchip.bleanalyser.HomeScreen;
import com.microchip.utils.AppUtils;
import com.mikhaellopez.circularprogressbar.CircularProgressBar;

public class OTAUServiceStatus extends BLEBaseActivity implements OTAUManager.OTAUProgressInfoListener {

    private BLEApplication mBleApplication ;
    private BluetoothGattService mBluetoothGattService;
    private BluetoothGattService mBluetoothOTAGATTService;
    /**
     * Only one of the two scanners is created, chosen by SDK level in onCreate; the other stays
     * null, and onResume checks Bluetooth through whichever one is set.
     */
    private BLELollipopScanner mBleLollipopScanner ;
    private BLEKitKatScanner mBleKitkatScanner ;
    private OTAUService mOTAUService;
    private TextView mProductIdView;
    private TextView mVendorIdView;
    private TextView mFirmwareVersionView;
    private TextView mHardwareVersionView;
    private TextView mHardwareRevisionView;
    private Toolbar mToolBar;
    private TextView mOTAUProgressText;
    private TextView mOTAUStatusTextView;
    private CircularProgressBar mCircularProgressBar;
    private ProgressBar mProgressBar;
    /**
     * Latest reported progress as a whole percentage, from 0 upward; it is written on the calling
     * thread and again inside the UI runnable.
     */
    public int mOTAUProgress;
    /**
     * Text for the status view; it starts as the reported status and may be replaced by another
     * label before it is displayed.
     */
    public String mOTAUStatusText;
    /**
     * Toolbar action whose current label, the pause or the resume string, is what the click
     * handler reads to decide between pausing and resuming.
     */
    private TextView mOTAUPauseResume;
    private Button mOtauUpgradePauseResume;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Tablets may rotate freely, while phones are held in portrait.
        if (AppUtils.isTablet(OTAUServiceStatus.this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.activity_otau_status);

        // OTAUManager keeps a single listener field, so only the screen that registered last
        // receives progress callbacks.
        OTAUManager.getInstance().otauProgressInfoListener = this;

        mOTAUProgressText = (TextView) findViewById(R.id.otau_circular_percentage);
        mOTAUStatusTextView = (TextView) findViewById(R.id.otau_status_text);
        mCircularProgressBar = (CircularProgressBar) findViewById(R.id.otau_cicular_progress);

        mProductIdView = (TextView) findViewById(R.id.product_id);
        mVendorIdView = (TextView) findViewById(R.id.vendor_id);
        mFirmwareVersionView = (TextView) findViewById(R.id.firmware_version);
        mHardwareVersionView = (TextView) findViewById(R.id.hardware_version);
        mHardwareRevisionView = (TextView) findViewById(R.id.hardware_revision);
        mOtauUpgradePauseResume = (Button) findViewById(R.id.otau_upgrade_pause);
        mProgressBar = (ProgressBar) findViewById(R.id.otau_small_progress);

        // The low byte is printed before the high byte; for example, a PRODUCT_ID of 0x1234 gives
        // "34" then "12", shown as "0x3412".
        mProductIdView.setText("0x" + String.format("%02X", (byte) OTAUCommandGetDeviceInformation.PRODUCT_ID) + String.format("%02X", (byte) (OTAUCommandGetDeviceInformation.PRODUCT_ID >> 8)));
        mVendorIdView.setText("0x" +String.format("%02X", (byte) OTAUCommandGetDeviceInformation.VENDOR_ID) + String.format("%02X", (byte) (OTAUCommandGetDeviceInformation.VENDOR_ID >> 8)));
        // Each part is cast to byte and concatenated in decimal; for example, major 1, minor 2 and
        // build 5 give "1.2(5)".
        mFirmwareVersionView.setText((byte) OTAUCommandGetDeviceInformation.FIRMWARE_VERSION_MAJOR + "." + (byte) OTAUCommandGetDeviceInformation.FIRMWARE_VERSION_MINOR
                                + "(" + (byte) OTAUCommandGetDeviceInformation.FIRMWARE_VERSION_BUILD + ")");
        mHardwareVersionView.setText( (byte) OTAUCommandGetDeviceInformation.HARDWARE_VERSION_MAJOR + "." + (byte) OTAUCommandGetDeviceInformation.HARDWARE_VERSION_MINOR);
        mHardwareRevisionView.setText("" +    OTAUCommandGetDeviceInformation.HARDWARE_REVISION);

        /* Get progress Pref */
        mCircularProgressBar.setProgressWithAnimation(AppUtils.getIntSharedPreference(this,
                "PREF_OTAU_PROGRESS"), 100L);
        // The bar and the label both start from the last percentage saved by OTAUProgressUpdater,
        // so reopening the screen shows where the update stood instead of zero.
        mOTAUProgressText.setText(AppUtils.getIntSharedPreference(this, "PREF_OTAU_PROGRESS") + "%");

        mToolBar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolBar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        mOTAUPauseResume = (TextView) findViewById(R.id.action_pause_resume);
        mOTAUPauseResume.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The label decides the action. Pausing leaves the label unchanged, because it
                // becomes the resume string only when the manager reports "Paused" for a
                // non-forced upgrade. Resuming sets the pause label at once.
                if (mOTAUPauseResume.getText().toString().equalsIgnoreCase(getResources().getString(R.string.otau_pause))) {
                    OTAUManager.getInstance().pauseOTAUUpdate();
                    // This flag is read back in onResume to restore the resume label and the
                    // paused display.
                    Utils.setBooleanSharedPreference(OTAUServiceStatus.this, Constants.OTAU_PAUSE_STATUS_NAME_KEY,true);
                }else {
                    mOTAUPauseResume.setText((CharSequence) getResources().getText(R.string.otau_pause));
                    OTAUManager.getInstance().resumeOTAUUpdate();
                    Utils.setBooleanSharedPreference(OTAUServiceStatus.this, Constants.OTAU_PAUSE_STATUS_NAME_KEY,false);
                }
            }
        });
        mBleApplication     = (BLEApplication) OTAUServiceStatus.this.getApplication();
        mBluetoothGattService     = mBleApplication.getmBluetoothGattService();
        mBluetoothOTAGATTService = mBleApplication.getBluetoothOTAGattService();

        // These listeners are cleared in onPause and registered again in onResume.
        setGattListener(OTAUServiceStatus.this);
        setConnectionListener(OTAUServiceStatus.this);

        /*Initialise scanning*/
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            // The scanner instance is only used later to ask whether Bluetooth is on.
            mBleLollipopScanner = BLELollipopScanner.getInstance(this);
        }else{
            mBleKitkatScanner = BLEKitKatScanner.getInstance(this);
        }

    }

    @Override
    public void onLeCharacteristicChanged(boolean status) {
        super.onLeCharacteristicChanged(status);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clears the listeners set in onCreate and onResume while this screen is not in the
        // foreground.
        setGattListener(null);
        setConnectionListener(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow only closes this screen; the item is still passed on to the
        // superclass.
        if(item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Claims the manager's listener field again, so callbacks come back here after another
        // screen held it.
        OTAUManager.getInstance().otauProgressInfoListener = OTAUServiceStatus.this;
        // A forced upgrade can never be paused, so the control is disabled and greyed out.
        if ("Force Upgrade".equalsIgnoreCase(OTAUManager.getInstance().mUpgradeType)) {
            mOTAUPauseResume.setEnabled(false);
            mOTAUPauseResume.setTextColor(getResources().getColor(R.color.textColour_ota));
        } else{
            // Pausing is offered only below 98 percent of the saved progress, the same threshold
            // at which OTAUProgressUpdater disables the control.
            if (AppUtils.getIntSharedPreference(this, "PREF_OTAU_PROGRESS") < 98) {
                mOTAUPauseResume.setEnabled(true);
                mOTAUPauseResume.setTextColor(getResources().getColor(R.color.white_ota));
            } else {
                mOTAUPauseResume.setEnabled(false);
                mOTAUPauseResume.setTextColor(getResources().getColor(R.color.textColour_ota));
            }
        }
        // When the update was left paused, this replays a "Paused" report with 0 progress. The
        // Paused branch redraws from the saved percentage, and 0 is neither saved nor shown, so
        // the stored value survives.
        if (Utils.getBooleanSharedPreference(this,Constants.OTAU_PAUSE_STATUS_NAME_KEY)) {
            mOTAUPauseResume.setText((CharSequence) getResources().getText(R.string.otau_resume));
            OTAUProgressUpdater("Paused", (float) 0.0);
        } else {
            mOTAUPauseResume.setText((CharSequence) getResources().getText(R.string.otau_pause));
        }

        // With Bluetooth off, the task is cleared and the home screen is started with the
        // "DISONNECTED" extra (key spelled as the home screen reads it). This screen then
        // finishes.
        if (mBleKitkatScanner != null) {

            if (!mBleKitkatScanner.getBluetoothStatus()) {

                Toast.makeText(OTAUServiceStatus.this, R.string.bluetooth_off, Toast.LENGTH_SHORT).show();

                Intent intent = new Intent(this, HomeScreen.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                // The extra key is spelled as written here and must match what HomeScreen reads.
                intent.putExtra("DISONNECTED", true);
                startActivity(intent);
                finish();
            }
        }
        if(mBleLollipopScanner != null){
            if (!mBleLollipopScanner.getBluetoothStatus()) {

                Toast.makeText(OTAUServiceStatus.this, R.string.bluetooth_off, Toast.LENGTH_SHORT).show();

                Intent intent = new Intent(this, HomeScreen.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("DISONNECTED", true);
                startActivity(intent);
                finish();
            }
        }

        setGattListener(OTAUServiceStatus.this);
        setConnectionListener(OTAUServiceStatus.this);
        // When the connection is already down on return, the disconnect handling runs at once
        // instead of waiting for an event that has already passed.
        if ((BLEConnection.getmConnectionState()) == BluetoothProfile.STATE_DISCONNECTED) {
            onLeDeviceDisconnected();
        }
    }

    @Override
    public void OTAUProgressUpdater(final String status, final float data) {
        mOTAUStatusText = status;
        // The fraction is scaled and truncated to a whole percentage; for example, 0.456 becomes
        // 45.
        mOTAUProgress = (int)(data * 100);
        Log.e("OTAUServiceStatus","Status " + status + "Progress " + mOTAUProgress + " " +AppUtils.getIntSharedPreference(this, "PREF_OTAU_PROGRESS"));

        // All view changes are posted to the UI thread, whichever thread the manager reports from.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mOTAUStatusText = status;
                mOTAUProgress = (int)(data * 100);

                // Status strings are compared ignoring case. "Upgrading..." is relabelled by
                // upgrade type, and any saved progress above 0 turns it into "Resuming...".
                if (status.equalsIgnoreCase("Upgrading...")) {
                    mProgressBar.setVisibility(View.VISIBLE);
                    if("Upgrade".equalsIgnoreCase(OTAUManager.getInstance().mUpgradeType))
                        mOTAUStatusText = "Upgrading...";
                    else if("Force Upgrade".equalsIgnoreCase(OTAUManager.getInstance().mUpgradeType))
                        mOTAUStatusText = "Force upgrading...";

                    // A saved percentage above 0 means an earlier run had already sent data, so
                    // this label overrides the upgrade-type label.
                    if (AppUtils.getIntSharedPreference(OTAUServiceStatus.this, "PREF_OTAU_PROGRESS") > 0) {
                        mOTAUStatusText = "Resuming...";
                    }
                } else if (status.equalsIgnoreCase("Resuming Update")) {
                    // On a "Resuming Update" report, this screen itself asks the manager to start
                    // sending again.
                    OTAUManager.getInstance().startOTAUUpdate();
                    mOTAUProgressText.setVisibility(View.VISIBLE);
                    mProgressBar.setVisibility(View.VISIBLE);
                } else if (!status.equalsIgnoreCase("Pausing...")
                                    && !status.equalsIgnoreCase("Resuming...")) {
                    // Reached for any status except "Upgrading...", "Resuming Update",
                    // "Pausing..." and "Resuming...". A "Paused" report redraws from the saved
                    // percentage, because the call from onResume carries 0 progress.
                    if (status.equalsIgnoreCase("Paused")) {
                        mOTAUProgressText.setText(AppUtils.getIntSharedPreference(OTAUServiceStatus.this,
                                "PREF_OTAU_PROGRESS") + "%");
                        mCircularProgressBar.setProgressWithAnimation(AppUtils.getIntSharedPreference(OTAUServiceStatus.this,
                                "PREF_OTAU_PROGRESS"), 100L);
                        mProgressBar.setVisibility(View.GONE);

                        if ("Force Upgrade".equalsIgnoreCase(OTAUManager.getInstance().mUpgradeType)) {
                            mOTAUPauseResume.setEnabled(false);
                            mOTAUPauseResume.setTextColor(getResources().getColor(R.color.textColour_ota));
                        } else {
                            mOTAUPauseResume.setEnabled(true);
                            // Only a non-forced upgrade gets the resume label, which is what makes
                            // the next click take the resume path.
                            mOTAUPauseResume.setText((CharSequence) getResources().getText(R.string.otau_resume));
                        }
                    } else if (status.equalsIgnoreCase("Resumed")) {
                        // The label is always replaced with "Resuming...", whatever the reported
                        // text was.
                        mOTAUProgressText.setText(AppUtils.getIntSharedPreference(OTAUServiceStatus.this,
                                                                          "PREF_OTAU_PROGRESS") + "%");
                        mCircularProgressBar.setProgressWithAnimation(AppUtils.getIntSharedPreference(OTAUServiceStatus.this,
                                                                "PREF_OTAU_PROGRESS"), 100L);
                        mProgressBar.setVisibility(View.VISIBLE);
                        mOTAUStatusText = "Resuming...";
                    } else if (status.equalsIgnoreCase("OTAU Completed")) {
                        // Completion only shows a message and hides the spinner; the percentage is
                        // handled by the common code below.
                        Toast.makeText(OTAUServiceStatus.this, "OTAU has been successfully completed", Toast.LENGTH_LONG).show();
                        mProgressBar.setVisibility(View.GONE);
                    } else {
                        // Any other status re-enables pausing, except during a forced upgrade.
                        if ("Force Upgrade".equalsIgnoreCase(OTAUManager.getInstance().mUpgradeType)) {
                            mOTAUPauseResume.setEnabled(false);
                            mOTAUPauseResume.setTextColor(getResources().getColor(R.color.textColour_ota));
                        } else
                            mOTAUPauseResume.setEnabled(true);
                    }
                } else {
                    // "Pausing..." and "Resuming..." are transitions, so the control stays
                    // disabled until the next status arrives.
                    mProgressBar.setVisibility(View.VISIBLE);
                    if ("Force Upgrade".equalsIgnoreCase(OTAUManager.getInstance().mUpgradeType)) {
                        mOTAUPauseResume.setEnabled(false);
                        mOTAUPauseResume.setTextColor(getResources().getColor(R.color.textColour_ota));
                    } else
                        mOTAUPauseResume.setEnabled(false);
                }

                // Shows the label chosen by the branches above, which may differ from the reported
                // status.
                mOTAUStatusTextView.setText(mOTAUStatusText);

                // Zero is never saved, so a report of 0 keeps the stored percentage. For example,
                // 0.62 saves and shows 62%.
                if (mOTAUProgress > 0) {
                    AppUtils.setIntSharedPreference(OTAUServiceStatus.this, "PREF_OTAU_PROGRESS", mOTAUProgress);
                    mOTAUProgressText.setText(mOTAUProgress + "%");
                    mCircularProgressBar.setProgressWithAnimation(mOTAUProgress, 100L);
                }
                // At 98 percent or more pausing is switched off, matching the threshold checked in
                // onResume.
                if(mOTAUProgress >= 98 ){
                    mOTAUPauseResume.setEnabled(false);
                    mOTAUPauseResume.setTextColor(getResources().getColor(R.color.textColour_ota));

                }
            }
        });
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


}
