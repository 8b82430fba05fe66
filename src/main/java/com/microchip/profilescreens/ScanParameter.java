/*
 * Activity screen where the user edits a scan interval and a scan window, picks seconds or
 * milliseconds for each field from a popup, and switches notifications of the scan parameter
 * service on or off. onCreate wires the fields and the singleton service, and onResume registers
 * GATT and connection listeners, restores the switch and saved values from preferences, and checks
 * the link. When a characteristic change arrives and the refresh value equals REQUIRED_REFRESH,
 * sendToPeripheral range-checks both fields, converts seconds to milliseconds, and sendValue
 * writes them as two 16-bit values. onPause saves the fields to preferences and unregisters the
 * listeners. The toolbar also shows OTAU progress pushed through OTAUProgressUpdater.
 */
package com.microchip.profilescreens;

import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.calrotec.bleanalyser.R;
import com.calrotec.blecommunicator.com.calrotec.Attributes.Constants;
import com.calrotec.blecommunicator.com.calrotec.Characteristics.ScanIntervalWindowCharacteristic;
import com.calrotec.blecommunicator.com.calrotec.Characteristics.ScanRefreshCharacteristics;
import com.calrotec.blecommunicator.com.calrotec.Connection.BLEConnection;
import com.calrotec.blecommunicator.com.calrotec.Connection.BLEKitKatScanner;
import com.calrotec.blecommunicator.com.calrotec.Connection.BLELollipopScanner;
import com.calrotec.blecommunicator.com.calrotec.Services.ScanParameterService;
import com.calrotec.blecommunicator.com.calrotec.Utils.Utils;
import com.calrotec.blecommunicator.com.calrotec.otau.commands.OTAUManager;
import com.calrotec.blecommunicator.com.calrotec.otau.fileread.BinModel;
import com.microchip.bleanalyser.BLEApplication;
import com.microchip.bleanalyser.BLEBaseActivity;
import com.microchip.bleanalyser.HomeScreen;
import com.microchip.bleanalyser.ServiceListActivity;
import com.microchip.profilescreens.OTAU.OTAUHomeScreen;
import com.microchip.profilescreens.OTAU.OTAUServiceStatus;
import com.microchip.utils.AppUtils;
import com.microchip.views.RobotoMediumEditText;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.TimeUnit;

public class ScanParameter extends BLEBaseActivity implements CompoundButton.OnCheckedChangeListener, View.OnTouchListener, PopupMenu.OnMenuItemClickListener,OTAUManager.OTAUProgressInfoListener {

    /**
     * These bounds go only to the fields' own validation through setMinValue and setMaxValue;
     * sendToPeripheral applies its own literal range checks separately.
     */
    private static final int SCAN_INTERVAL_MIN = 2500;
    private static final int SCAN_INTERVAL_MAX = 10240;
    private static final int SCAN_WINDOW_MIN = 2500;
    private static final int SCAN_WINDOW_MAX = 10240;
    /**
     * onLeCharacteristicChanged writes the parameters only when the refresh characteristic reports
     * this value.
     */
    private static final int REQUIRED_REFRESH = 0;
    private BluetoothGattService mBluetoothGattService;
    private ScanParameterService mScanParameterService;
    private SwitchCompat mScanNotifySwitch;
    private RobotoMediumEditText mScanWindowRobotoMediumEditText;
    private RobotoMediumEditText mScanIntervalasParamsRobotoMediumEditText;
    /**
     * Set in onTouch on touch-up, before the popup opens, so onMenuItemClick knows which field the
     * chosen unit belongs to.
     */
    boolean isTouchedScanInterval = false;
    /**
     * The last alert built is kept so that a new alert can first dismiss one still on screen.
     */
    AlertDialog.Builder alertDialogBuilder = null;
    AlertDialog alertDialog = null;
    private BLELollipopScanner mBleLollipopScanner;
    /**
     * Lookup table for bytesToHex, indexed by a nibble in the range 0 to 15.
     */
    protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();
    private ScanRefreshCharacteristics mScanRefreshCharacteristics;
    private ScanIntervalWindowCharacteristic mScanIntervalWindowCharacteristic;
    private BLEKitKatScanner mBleKitkatScanner;
    private Toolbar mToolBar;

    private TextView mOtauPercentage;
    private ProgressBar mOTAUProgressBar;
    /**
     * Percent value from the last OTAU callback, for example a progress of 0.42 gives 42.
     */
    public int mOTAUProgress;
    public String mOTAUStatusText;

    /**
     * Texts placed in the alert messages; they match the literal bounds checked in
     * sendToPeripheral.
     */
    private String MINIMUM_STRING_MILLISECONDS = "3";
    private String MAXIMUM_STRING_MILLISECONDS = "10240";
    private String MINIMUM_STRING_SECONDS = "1";
    private String MAXIMUM_STRING_SECONDS = "10";
    /**
     * Kept in a field so onMenuItemClick can dismiss the popup that touchDetect last built.
     */
    PopupMenu popup;
    private View mOtaView;
    private BLEApplication bleApplication;

    /**
     * Convert bytes to a hex string.
     *
     * @param bytes bytes to convert
     * @return upper-case hex string
     */
    public static String bytesToHex(byte[] bytes) {
        // Each byte becomes two characters, high nibble first, so the output is twice the input
        // length.
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // Masking with 0xFF stops negative bytes from sign-extending, so byte -1 gives 255 and
            // prints as "FF", and 0x0A prints as "0A".
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scanparams);

        mToolBar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolBar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        mScanNotifySwitch = (SwitchCompat) findViewById(R.id.scanNotifiyswitch);
        mScanWindowRobotoMediumEditText = (RobotoMediumEditText) findViewById(R.id.scanWindowParamsEditText);
        mScanIntervalasParamsRobotoMediumEditText = (RobotoMediumEditText) findViewById(R.id.scanIntervalParamsEditText);

        // Moves the cursor to the end of any text the layout already put in each field.
        mScanWindowRobotoMediumEditText.setSelection(mScanWindowRobotoMediumEditText.length());
        mScanIntervalasParamsRobotoMediumEditText.setSelection(mScanIntervalasParamsRobotoMediumEditText.length());
        mScanWindowRobotoMediumEditText.enableValidation(true);
        mScanIntervalasParamsRobotoMediumEditText.enableValidation(true);
        mScanWindowRobotoMediumEditText.setMinValue(SCAN_WINDOW_MIN);
        mScanWindowRobotoMediumEditText.setMaxValue(SCAN_WINDOW_MAX);

        // Unit type 2 is milliseconds, 1 is seconds
        mScanWindowRobotoMediumEditText.setTimeUnit(2);
        mScanIntervalasParamsRobotoMediumEditText.setTimeUnit(2);

        mScanWindowRobotoMediumEditText.append("3");
        mScanIntervalasParamsRobotoMediumEditText.append("3");
        mScanIntervalasParamsRobotoMediumEditText.setMinValue(SCAN_INTERVAL_MIN);
        mScanIntervalasParamsRobotoMediumEditText.setMaxValue(SCAN_INTERVAL_MAX);
        // Touches on either field go to onTouch, which opens the unit popup when the right-hand
        // icon is hit.
        mScanIntervalasParamsRobotoMediumEditText.setOnTouchListener(this);
        mScanWindowRobotoMediumEditText.setOnTouchListener(this);

        mScanNotifySwitch.setOnCheckedChangeListener(this);
        bleApplication = (BLEApplication) getApplication();
        // The GATT service held by the application is handed to the singleton service before any
        // characteristic is used.
        mBluetoothGattService = bleApplication.getmBluetoothGattService();
        mScanParameterService = ScanParameterService.getInstance();
        mScanParameterService.setScanParameterService(mBluetoothGattService);
        // Only one scanner is created, chosen by API level, and bluetoothChecking tests whichever
        // one is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mBleLollipopScanner = BLELollipopScanner.getInstance(this);
        } else {
            mBleKitkatScanner = BLEKitKatScanner.getInstance(this);
        }
        mScanRefreshCharacteristics = ScanRefreshCharacteristics.getInstance();
        mScanParameterService.getScanRefreshCharacteristics();


        // The listener is already attached, so if the switch was off this fires onCheckedChanged,
        // which stores the state and starts notifications.
        mScanNotifySwitch.setChecked(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers this screen so OTAU progress updates reach the toolbar views.
        OTAUManager.getInstance().otauProgressInfoListener = this;
        // If Bluetooth is off this starts the home screen and finishes, but the rest of this
        // method still runs in this call.
        bluetoothChecking();
        init();
        checkNotifyOn();


        // Check device state
        if (BLEConnection.getmConnectionState() == BluetoothProfile.STATE_DISCONNECTED) {
            onLeDeviceDisconnected();
        }
        changeToolbarProgress();

    }



    /**
     * mOtaView and the two progress views stay null until onCreateOptionsMenu runs, so a call from
     * onResume before that only reaches the paused-text check, which is null-guarded.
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
        // A stored pause state overrides the percentage text with "Paused".
        if (Utils.getBooleanSharedPreference(this, Constants.OTAU_PAUSE_STATUS_NAME_KEY)) {
            if (mOtauPercentage != null) {
                mOtauPercentage.setText("Paused");
            }
        }
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // The OTAU action is shown only when ServiceListActivity has set its availability flag.
        MenuItem menuItem = menu.findItem(R.id.action_otau);
        if (ServiceListActivity.otaAvailableFlag) {
            menuItem.setVisible(true);
        } else {
            menuItem.setVisible(false);
        }

        return true;
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu)


    {
        getMenuInflater().inflate(R.menu.otau_menu, menu);

        // Set up otau menu
        mOtaView = menu.findItem(R.id.action_otau).getActionView();

        mOtauPercentage = (TextView) mOtaView.findViewById(R.id.otau_text);
        mOTAUProgressBar = (ProgressBar) mOtaView.findViewById(R.id.otau_progress);
        try {

            // The bar maximum is the total image size, matching OTAUProgressUpdater, which sets
            // progress as fraction times that size; an exception leaves the previous maximum.
            mOTAUProgressBar.setMax(BinModel.getTotalImagesize());

        } catch (Exception e) {
            e.printStackTrace();
        }

        mOtaView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // While an update is running a tap opens the status screen, otherwise the OTAU
                // home screen.
                if (OTAUManager.getInstance().mOTAUOngoingFlag)
                {
                    Intent intent = new Intent(ScanParameter.this, OTAUServiceStatus.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(ScanParameter.this, OTAUHomeScreen.class);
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
        // progress is a fraction, so 0.42 becomes 42 here and the bar gets 0.42 times the total
        // image size.
        mOTAUProgress = (int) (progress * 100);
        Log.e("Progress>>", "Status " + status + "Progress " + mOTAUProgress + " " + progress);

        // View changes are posted to the UI thread because this callback may come from another
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // The callback can arrive before the menu has created the views.
                if (mOtauPercentage == null || mOTAUProgressBar == null) {
                    return;
                }
                mOtauPercentage.setText(mOTAUProgress + " %");
                mOTAUProgressBar.setProgress((int) (progress * BinModel.getTotalImagesize()));
            }
        });

    }

    private void checkNotifyOn() {
        // On the first-time path the switch state drives notifications and both flags are set, and
        // saved field values are not restored.
        if (AppUtils.getBooleanSharedPreference(ScanParameter.this, "First Time")) {


            if (mScanNotifySwitch.isChecked()) {

                mScanParameterService.startNotify(true);
            }

            AppUtils.setBooleanSharedPreference(ScanParameter.this, "First Time", false);
            AppUtils.setBooleanSharedPreference(ScanParameter.this, "Scan Params value", true);

        } else {

            if (AppUtils.getBooleanSharedPreference(ScanParameter.this, "Scan Params value")) {

                // When notifications were saved as on, the switch is forced on; setChecked(true)
                // also fires onCheckedChanged, so startNotify(true) can run twice.
                if (mScanNotifySwitch.isChecked()) {

                    mScanParameterService.startNotify(true);

                } else {

                    mScanNotifySwitch.setChecked(true);
                    mScanParameterService.startNotify(true);
                }

            } else {


                // If the switch was on, this fires onCheckedChanged, which stores false and calls
                // startNotify(false).
                mScanNotifySwitch.setChecked(false);

            }

            restoreData();

        }
    }


    /**
     * Reads back the four values savingValues wrote; the unit is set after the text, and the same
     * unit picks the drawable so the icon matches.
     */
    private void restoreData() {

        this.mScanIntervalasParamsRobotoMediumEditText.setText(AppUtils.getIntSharedPreference(ScanParameter.this, "Scan Intervel") + "");
        this.mScanIntervalasParamsRobotoMediumEditText.setTimeUnit(AppUtils.getIntSharedPreference(ScanParameter.this, "Scan Intervel Unit"));

        this.mScanWindowRobotoMediumEditText.setText(AppUtils.getIntSharedPreference(ScanParameter.this, "Scan Window") + "");
        this.mScanWindowRobotoMediumEditText.setTimeUnit(AppUtils.getIntSharedPreference(ScanParameter.this, "Scan Window Unit"));


        mScanWindowRobotoMediumEditText.setUnitDrawable(AppUtils.getIntSharedPreference(ScanParameter.this, "Scan Window Unit"));

        mScanIntervalasParamsRobotoMediumEditText.setUnitDrawable(AppUtils.getIntSharedPreference(ScanParameter.this, "Scan Intervel Unit"));

    }

    /**
     * Registers this activity for GATT and connection callbacks; onPause clears both.
     */
    private void init() {
        setGattListener(this);
        setConnectionListener(this);
    }

    /**
     * Check bluetooth status
     */
    private void bluetoothChecking() {

        // onCreate sets only one of the two scanners, so at most one of these checks does
        // anything.
        if (mBleKitkatScanner != null) {
            if (!mBleKitkatScanner.getBluetoothStatus()) {
                goToHome();
            }
        }
        if (mBleLollipopScanner != null) {
            if (!mBleLollipopScanner.getBluetoothStatus()) {
                goToHome();
            }
        }

    }

    private void goToHome() {
        Toast.makeText(this, R.string.bluetooth_off, Toast.LENGTH_SHORT).show();
        Intent intent1 = new Intent(ScanParameter.this, HomeScreen.class);
        // The flags clear the task so the home screen becomes its root and Back cannot return
        // here.
        intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent1.putExtra("DISONNECTED", true);
        startActivity(intent1);
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Values are saved from getFinalValue and getmUnitType before the listeners are removed,
        // for restoreData on the next resume.
        savingValues();
        setGattListener(null);
        setConnectionListener(null);

    }

    private void savingValues() {
        AppUtils.setIntSharedPreference(ScanParameter.this, "Scan Intervel", mScanIntervalasParamsRobotoMediumEditText.getFinalValue());
        AppUtils.setIntSharedPreference(ScanParameter.this, "Scan Intervel Unit", mScanIntervalasParamsRobotoMediumEditText.getmUnitType());
        AppUtils.setIntSharedPreference(ScanParameter.this, "Scan Window", mScanWindowRobotoMediumEditText.getFinalValue());
        AppUtils.setIntSharedPreference(ScanParameter.this, "Scan Window Unit", mScanWindowRobotoMediumEditText.getmUnitType());
    }

    @Override
    public void onLeCharacteristicChanged(boolean b) {
        super.onLeCharacteristicChanged(b);
        if (b) {
            if (mScanRefreshCharacteristics.getRefreshValue() == REQUIRED_REFRESH) {
                sendToPeripheral();
            }
        }
    }

    /**
     * Validates interval then window with the same rules, shows an alert for a value out of range,
     * resets that field, and sends the result in milliseconds through sendValue.
     */
    private void sendToPeripheral() {

        int mInterval = 0;
        int mWindow = 0;


        // Only the low 16 bits are kept, so 70000 becomes 4464 and -1 becomes 65535 before the
        // range checks.
        mInterval = mScanIntervalasParamsRobotoMediumEditText.getFinalValue() & 0xffff;
        mWindow = mScanWindowRobotoMediumEditText.getFinalValue() & 0xffff;
        if(mScanIntervalasParamsRobotoMediumEditText.getmUnitType() == 1 )
        {
            // In seconds, 1 to 10 is accepted and converted, so 5 becomes 5000 ms.
            if (mInterval>=1&&mInterval<=10) {
                long longInterval = TimeUnit.SECONDS.toMillis(mInterval);
                mInterval = (int) longInterval;
            }else {

                // Out of range in seconds, the field text is set to 1 and the value sent is 1 as
                // it stands, without the seconds-to-milliseconds conversion.
                if(mInterval>10){

                    if(alertDialog!=null&&alertDialog.isShowing()){
                        alertDialog.dismiss();
                    }
                    alert("Maximum should be less than or equal to "+MAXIMUM_STRING_SECONDS+" Second");

                    mScanIntervalasParamsRobotoMediumEditText.setText(""+1);

                    mInterval=1;

                }else {
                    if(alertDialog!=null&&alertDialog.isShowing()){
                        alertDialog.dismiss();
                    }
                    String minimum = getString(R.string.minimum_seconds_range);
                    alert(minimum+""+MINIMUM_STRING_SECONDS+" Second");
                    mScanIntervalasParamsRobotoMediumEditText.setText(""+1);
                    mInterval=1;

                }
            }
        }else{

            // In milliseconds the accepted range is 3 to 10240; a value below 3 and a value above
            // 10240 are both reset to 3.
            if(mInterval<3){

                if(alertDialog!=null&&alertDialog.isShowing()){
                    alertDialog.dismiss();
                }
                alert("Minimum should be greater than or equal to "+MINIMUM_STRING_MILLISECONDS+" Millisecond");
                mScanIntervalasParamsRobotoMediumEditText.setText(""+3);
                mInterval=3;

            }else{

                if(mInterval>10240){


                    if(alertDialog!=null&&alertDialog.isShowing()){
                        alertDialog.dismiss();
                    }
                    alert("Maximum should be less than or equal to "+MAXIMUM_STRING_MILLISECONDS+" Millisecond");
                    mScanIntervalasParamsRobotoMediumEditText.setText(""+3);
                    mInterval=3;

                }
            }


        }





        mWindow = mScanWindowRobotoMediumEditText.getFinalValue() & 0xffff;
        // The window follows the same rules as the interval; if both are out of range, the window
        // alert dismisses the interval alert, so only the last message stays visible.
        if(mScanWindowRobotoMediumEditText.getmUnitType() == 1 )
        {
            if (mWindow>=1&&mWindow<=10) {
                long longInterval = TimeUnit.SECONDS.toMillis(mWindow);
                mWindow = (int) longInterval;
            }else {

                if(mWindow>10){

                    if(alertDialog!=null&&alertDialog.isShowing()){
                        alertDialog.dismiss();
                    }
                    alert("Maximum should be less than or equal to "+MAXIMUM_STRING_SECONDS+" Second");
                    mScanWindowRobotoMediumEditText.setText(""+1);
                    mWindow=1;

                }else {

                    if(alertDialog!=null&&alertDialog.isShowing()){
                        alertDialog.dismiss();
                    }
                    alert("Minimum should be greater than or equal to "+MINIMUM_STRING_SECONDS+" Second");
                    mScanWindowRobotoMediumEditText.setText(""+1);
                    mWindow=1;

                }
            }
        }else{

            if(mWindow<3){

                if(alertDialog!=null&&alertDialog.isShowing()){
                    alertDialog.dismiss();
                }
                alert("Minimum should be greater than or equal to "+MINIMUM_STRING_MILLISECONDS+" Millisecond");
                mScanWindowRobotoMediumEditText.setText(""+3);
                mWindow=3;

            }else{

                if(mWindow>10240){


                    if(alertDialog!=null&&alertDialog.isShowing()){
                        alertDialog.dismiss();
                    }
                    alert("Maximum should be less than or equal to "+MAXIMUM_STRING_MILLISECONDS+" Millisecond");
                    mScanWindowRobotoMediumEditText.setText(""+3);
                    mWindow=3;

                }
            }


        }
        // Window comes first in the argument order and interval second.
        sendValue(mWindow, mInterval);

    }


    /**
     * Send the changed value to peripheral
     *
     * @param mWindow   Window
     * @param mInterval Interval
     */
    private void sendValue(int mWindow, int mInterval) {

        // Four bytes, with interval at offset 0 and window at offset 2, each a 16-bit value in the
        // device's native byte order; on a little-endian device 10240 (0x2800) is stored as 00 28.
        ByteBuffer bb = ByteBuffer.allocate(4);
        bb.order(ByteOrder.nativeOrder());
        // Absolute putShort calls leave the buffer position alone, and array() returns all four
        // bytes regardless of write order.
        bb.putShort(2, (short) mWindow);
        bb.putShort(0, (short) mInterval);

        mScanParameterService.writeScanIntervalWindowCharacteristic(bb.array());
    }

    private void alert(String message) {
        // A new dialog is built on every call and replaces the stored one; it can't be cancelled,
        // so only the Ok button closes it.
        alertDialogBuilder = new AlertDialog.Builder(ScanParameter.this);
        alertDialogBuilder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton("Ok",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                dialog.cancel();
                            }
                        });

        alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {


        // The stored state is what checkNotifyOn reads on the next resume to decide whether to
        // force the switch on.
        AppUtils.setBooleanSharedPreference(ScanParameter.this, "Scan Params value", b);

        if (b) {

            mScanParameterService.startNotify(true);
        } else {
            mScanParameterService.startNotify(false);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow closes this screen; the item is still passed to the base class.
        if(item.getItemId()==android.R.id.home){
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {

        // Only touch-up is handled, and the touched field is recorded before touchDetect so
        // onMenuItemClick updates the right one.
        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            if (view.getId() == mScanWindowRobotoMediumEditText.getId()) {
                isTouchedScanInterval = false;
                // true consumes the touch when the popup opened; false lets the field handle the
                // touch as normal text input.
                return touchDetect(motionEvent, mScanWindowRobotoMediumEditText);
            } else if (view.getId() == mScanIntervalasParamsRobotoMediumEditText.getId()) {
                isTouchedScanInterval = true;
                return touchDetect(motionEvent, mScanIntervalasParamsRobotoMediumEditText);



            }
        }

        return false;
    }

    /**
     * Show the unit popup when the touch lands on the right-hand drawable of the field.
     */
    private boolean touchDetect(MotionEvent motionEvent, RobotoMediumEditText mRobotoMediumTextView) {



            // A new popup is built on every touch-up, even when the touch misses the icon and
            // nothing is shown.
            popup = new PopupMenu(this, mRobotoMediumTextView);
            MenuInflater inflater = popup.getMenuInflater();
            inflater.inflate(R.menu.popup_menu, popup.getMenu());
            popup.setOnMenuItemClickListener(this);


            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                // Index 2 of the compound drawables is the right-hand one, so the field must have
                // a right drawable; the touch counts when raw X is at or past the right edge minus
                // that drawable's width.
                if (motionEvent.getRawX() >= (mRobotoMediumTextView.getRight() - mRobotoMediumTextView.getCompoundDrawables()[2].getBounds().width())) {

                    mRobotoMediumTextView.setTag(mRobotoMediumTextView.getId());

                    popup.show();


                    return true;
                }
            } else {
                if (mRobotoMediumTextView.getId() == R.id.scanWindowParamsEditText) {
                    // In landscape the window field uses a different threshold of left plus twice
                    // right minus drawable width, for example 20 + 300 + 300 - 40 = 580.
                    if (motionEvent.getRawX() >= (mRobotoMediumTextView.getLeft() + mRobotoMediumTextView.getRight() + mRobotoMediumTextView.getRight() - mRobotoMediumTextView.getCompoundDrawables()[2].getBounds().width())) {

                        mRobotoMediumTextView.setTag(mRobotoMediumTextView.getId());

                        popup.show();


                        return true;
                    }
                } else {
                    if (motionEvent.getRawX() >= (mRobotoMediumTextView.getRight() - mRobotoMediumTextView.getCompoundDrawables()[2].getBounds().width())) {

                        mRobotoMediumTextView.setTag(mRobotoMediumTextView.getId());

                        popup.show();


                        return true;
                    }
                }
            }


        return false;


    }




    @Override
    public boolean onMenuItemClick(MenuItem item) {

        // Seconds maps to unit 1 and milliseconds to unit 2, and unit and drawable are set
        // together so they agree.
        if (item.getItemId() == R.id.seconds) {

            // The number already in the field is kept and only its unit changes, so "5" switched
            // to seconds is later sent as 5000 ms.
            if (!isTouchedScanInterval) {
                mScanWindowRobotoMediumEditText.setTimeUnit(1);
                mScanWindowRobotoMediumEditText.setUnitDrawable(1);

            } else {
                mScanIntervalasParamsRobotoMediumEditText.setTimeUnit(1);
                mScanIntervalasParamsRobotoMediumEditText.setUnitDrawable(1);

            }

        } else if (item.getItemId() == R.id.millie_seconds) {

            if (!isTouchedScanInterval) {
                mScanWindowRobotoMediumEditText.setTimeUnit(2);
                mScanWindowRobotoMediumEditText.setUnitDrawable(2);
            } else {
                mScanIntervalasParamsRobotoMediumEditText.setTimeUnit(2);
                mScanIntervalasParamsRobotoMediumEditText.setUnitDrawable(2);
            }

        }


        // The popup is closed by hand, and false is returned after the choice has been applied.
        popup.dismiss();
        return false;
    }


}
