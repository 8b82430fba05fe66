/*
 * Shows the connected device's identity and firmware, lets the user choose a firmware file, and
 * starts the over-the-air update. Device values are read from static fields of
 * OTAUCommandGetDeviceInformation once, when the screen is created. Tapping the file selector
 * opens OTAUFilesListingActivity for a result. The returned path is passed to
 * FileReader.setFileSelected, and the upgrade type is kept for the upgrade button. Pressing that
 * button resets the saved progress, opens OTAUServiceStatus, gives the upgrade type to
 * OTAUManager, starts the update and closes this screen. Listener registration and the
 * Bluetooth-off check follow the same pattern as the file listing screen.
 */
package com.microchip.profilescreens.OTAU;

import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.calrotec.bleanalyser.R;
import com.calrotec.blecommunicator.com.calrotec.Connection.BLEConnection;
import com.calrotec.blecommunicator.com.calrotec.Connection.BLEKitKatScanner;
import com.calrotec.blecommunicator.com.calrotec.Connection.BLELollipopScanner;
import com.calrotec.blecommunicator.com.calrotec.Services.OTAUService;
import com.calrotec.blecommunicator.com.calrotec.otau.commands.OTAUCommandGetDeviceInformation;
import com.calrotec.blecommunicator.com.calrotec.otau.commands.OTAUManager;
import com.calrotec.blecommunicator.com.calrotec.otau.fileread.FileReader;
import com.microchip.bleanalyser.BLEApplication;
import com.microchip.bleanalyser.BLEBaseActivity;
import com.microchip.bleanalyser.HomeScreen;
import com.microchip.utils.AppUtils;

import java.io.File;

public class OTAUHomeScreen extends BLEBaseActivity {

    private static final String TAG = "OTAUHomeScreen";
    /**
     * Request code for the file picker; onActivityResult handles only this code.
     */
    public static final int SELECT_FILE_REQ_CODE = 1;
    private BLELollipopScanner mBleLollipopScanner;
    private BLEKitKatScanner mBleKitkatScanner;

    private Toolbar mToolBar;
    private TextView mProductIdView;
    private TextView mVendorIdView;
    private TextView mFirmwareVersionView;
    private TextView mHardwareVersionView;
    private TextView mHardwareRevisionView;
    private LinearLayout mSelectFileLayout;
    private TextView mFileName;
    private TextView mFileSize;
    private TextView mFileFirmwareVersion;
    private BLEApplication mBleApplication;
    private Button mUpgradeButton;
    private OTAUService mOTAUService;
    private TextView mOTAUProgressText;
    private TextView mOTAUStatusTextView;
    public int mOTAUProgress;
    public String mOTAUStatusText;
    /**
     * Upgrade type returned by the file picker; it is null until a file has been picked and is
     * handed to OTAUManager when the upgrade starts.
     */
    private String upgradetype;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (AppUtils.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_otau_home);
        mProductIdView = (TextView) findViewById(R.id.product_id);
        mVendorIdView = (TextView) findViewById(R.id.vendor_id);
        mFirmwareVersionView = (TextView) findViewById(R.id.firmware_version);
        mHardwareVersionView = (TextView) findViewById(R.id.hardware_version);
        mHardwareRevisionView = (TextView) findViewById(R.id.hardware_revision);
        mSelectFileLayout = (LinearLayout) findViewById(R.id.otau_file_selector);
        //Populate header
        mProductIdView.setText("0x" + String.format("%02X", (byte) OTAUCommandGetDeviceInformation.PRODUCT_ID) + String.format("%02X", (byte) (OTAUCommandGetDeviceInformation.PRODUCT_ID >> 8)));
        mVendorIdView.setText("0x" + String.format("%02X", (byte) OTAUCommandGetDeviceInformation.VENDOR_ID) + String.format("%02X", (byte) (OTAUCommandGetDeviceInformation.VENDOR_ID >> 8)));
        // Each part is cast to byte, so only its low 8 bits are shown, as a signed number: 1, 2
        // and 3 give "1.2(3)", while 200 shows as -56.
        mFirmwareVersionView.setText((byte) OTAUCommandGetDeviceInformation.FIRMWARE_VERSION_MAJOR + "." + (byte) OTAUCommandGetDeviceInformation.FIRMWARE_VERSION_MINOR + "(" + (byte) OTAUCommandGetDeviceInformation.FIRMWARE_VERSION_BUILD + ")");
        mHardwareVersionView.setText((byte) OTAUCommandGetDeviceInformation.HARDWARE_VERSION_MAJOR + "." + (byte) OTAUCommandGetDeviceInformation.HARDWARE_VERSION_MINOR);
        // Adding "" turns the revision into text; setText with a plain int would treat it as a
        // string resource id.
        mHardwareRevisionView.setText(OTAUCommandGetDeviceInformation.HARDWARE_REVISION + "");
        mFileName = (TextView) findViewById(R.id.file_name);
        mFileSize = (TextView) findViewById(R.id.otau_file_size);
        mFileFirmwareVersion = (TextView) findViewById(R.id.otau_update_firm_version);

        mUpgradeButton = (Button) findViewById(R.id.otau_upgrade_start);

        //Toolbar initialization
        mToolBar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolBar);
        //To display up button
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The picker's answer comes back in onActivityResult under SELECT_FILE_REQ_CODE.
        mSelectFileLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(OTAUHomeScreen.this, OTAUFilesListingActivity.class);
                startActivityForResult(intent, SELECT_FILE_REQ_CODE);
            }
        });

        mUpgradeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stored progress is set to 0 before the status screen opens, so the new update
                // does not find a value left from a previous run.
                AppUtils.setIntSharedPreference(OTAUHomeScreen.this, "PREF_OTAU_PROGRESS",0);
                Intent intent = new Intent(OTAUHomeScreen.this, OTAUServiceStatus.class);
                startActivity(intent);
                // Set before startOTAUUpdateForced so the manager already has it when the update
                // begins; it is null if no file was picked on this screen.
                OTAUManager.getInstance().mUpgradeType = upgradetype;
                OTAUManager.getInstance().startOTAUUpdateForced();
                // This screen closes, and progress is shown on OTAUServiceStatus.
                finish();
            }
        });

        mBleApplication = (BLEApplication) getApplication();
        mBleApplication.getBluetoothOTAGattService();

        setGattListener(OTAUHomeScreen.this);
        setConnectionListener(OTAUHomeScreen.this);
        // Only one scanner is created, chosen by API level, and onResume checks whichever one
        // exists.
        if (Build.VERSION.SDK_INT >= 21) {
            mBleLollipopScanner = BLELollipopScanner.getInstance(this);
        } else {
            mBleKitkatScanner = BLEKitKatScanner.getInstance(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case SELECT_FILE_REQ_CODE:
                // The extras are the four keys that OTAUFilesListingActivity sets when a row is
                // tapped.
                if (resultCode == RESULT_OK) {
                    String fileName = data.getStringExtra("filename");
                    String filePath = data.getStringExtra("filepath");
                    String fileFirmware = data.getStringExtra("firmware");
                    upgradetype = data.getStringExtra("upgradetype");

                    Log.d("File Info>>> ", fileName+" "+filePath+" "+fileFirmware);
                    mFileName.setText(fileName);
                    mFileFirmwareVersion.setText(fileFirmware);
                    // The size is taken from the file on disk when the result arrives; File.length
                    // gives 0 if the file no longer exists.
                    mFileSize.setText(new File(filePath).length()+" bytes");
                    // The chosen path is registered with FileReader here, before any upgrade
                    // starts.
                    FileReader.setFileSelected(filePath);
                    // The button color follows the same case-insensitive labels as the file list:
                    // gray for Force Upgrade, red for Force Downgrade, and the primary color for
                    // anything else, including "Upgrade" and null.
                    if("force upgrade".equalsIgnoreCase(upgradetype)) {
                        mUpgradeButton.setVisibility(View.VISIBLE);
                        mUpgradeButton.setBackgroundColor(getResources().getColor(R.color.gray));
                        mUpgradeButton.setText(upgradetype);
                    }
                    else if("force downgrade".equalsIgnoreCase(upgradetype)) {
                        mUpgradeButton.setVisibility(View.VISIBLE);
                        mUpgradeButton.setBackgroundColor(getResources().getColor(com.microchip.R.color.red));
                        mUpgradeButton.setText(upgradetype);
                    }
                    else {
                        mUpgradeButton.setVisibility(View.VISIBLE);
                        mUpgradeButton.setBackgroundColor(getResources().getColor(com.microchip.R.color.colorPrimary));
                        mUpgradeButton.setText(upgradetype);
                    }
                }
                // Backing out of the picker hides the upgrade button even if a file was chosen
                // earlier. The path in FileReader and the upgradetype field keep their earlier
                // values.
                if (resultCode == RESULT_CANCELED) {
                    mUpgradeButton.setVisibility(View.GONE);
                }
                break;
        }
    }

    @Override
    public void onLeCharacteristicChanged(boolean value) {
        super.onLeCharacteristicChanged(value);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Only the up button is handled. The single case has no break, but nothing follows it, so
        // control reaches super either way.
        switch (id) {
            case android.R.id.home:
                finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared while paused so that callbacks do not reach this screen when it is not in front.
        setGattListener(null);
        setConnectionListener(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // If Bluetooth is off, return to HomeScreen as a new task with the "DISONNECTED" extra.
        // Only one of the two checks can apply, because only one scanner is set.
        if (mBleKitkatScanner != null && !mBleKitkatScanner.getBluetoothStatus()) {
            Toast.makeText(this, R.string.bluetooth_off, Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(this, HomeScreen.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("DISONNECTED", true);
            startActivity(intent);
            finish();
        }
        if (mBleLollipopScanner != null && !mBleLollipopScanner.getBluetoothStatus()) {
            Toast.makeText(this, R.string.bluetooth_off, Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(this, HomeScreen.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("DISONNECTED", true);
            startActivity(intent);
            finish();
        }
        setGattListener(OTAUHomeScreen.this);
        setConnectionListener(OTAUHomeScreen.this);
        // A connection that is already down on resume is handed to onLeDeviceDisconnected, after
        // the listeners are registered again.
        if (BLEConnection.getmConnectionState() == BluetoothProfile.STATE_DISCONNECTED) {
            onLeDeviceDisconnected();
        }
    }
}
