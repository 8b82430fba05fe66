/*
 * Runs an over-the-air firmware update screen for one Bluetooth LE peripheral, named by the
 * launching intent's "Name" and "Address" extras, by driving the shared OTAManager and receiving
 * its events through the OTAOperationCallback methods. One button moves the string state otaState
 * along. From "SelectOTAFile" a click opens the image picker, and the picker result hands the file
 * to the manager. OTAVersion then moves the state to "OTA Update" and asks the user to confirm,
 * and confirming calls OTAStart. UpdateProgress fills the circular bar during transfer; on
 * "Validation" it starts a background runnable that posts 0 to 100 to MainHandler, which shows the
 * success report at 100.
 */
package com.microchip.bluetooth.le.bleota.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.text.HtmlCompat;

import com.microchip.bluetooth.le.bleota.R;
import com.microchip.mchpblelib.OTADevice;
import com.microchip.mchpblelib.OTAErrorCode;
import com.microchip.mchpblelib.OTAManager;
import com.microchip.mchpblelib.OTAOperationCallback;
import com.mikhaellopez.circularprogressbar.CircularProgressBar;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public class OTADFUMainActivity extends AppCompatActivity implements OTAOperationCallback {

    static final String TAG = "OtaMain";
    private Uri otau_uri;
    private String otau_ver;
    /**
     * Button state machine with the values "SelectOTAFile", "" (picker open or waiting for the
     * version), "OTA Update" (version known, transfer may run) and "Validation"; onClick, the
     * callbacks and the dialog buttons all read or reset it.
     */
    private String otaState = ("SelectOTAFile");
    /**
     * Latch set by the first reported error; once true, clicks only show a toast and later errors
     * show no further dialog, since nothing in this class clears it after onCreate.
     */
    private boolean otaError = false;
    /**
     * Updated only by ConnectionUpdate; clicks are refused with a toast until the manager reports
     * "Connected".
     */
    private boolean isConnected = false;

    private TextView updateVersion;
    private OTAManager otaLib;


    private CircularProgressBar mCircularProgressBar;
    private TextView mOTAUProgressText;
    private TextView mOTAUpdate;
    private TextView mOTADevice;
    private TextView otaProgress;

    private String deviceName;
    private String address;

    private TextView m_deviceFwVersionText;
    private TextView m_updateFwVersionText;
    private TextView m_processFwUpdateText;
    private TextView m_processFwValidateText;
    private String deviceVersion;
    /**
     * Holds the version-confirmation dialog while it is open, so OperationError can dismiss it;
     * both of its buttons clear it.
     */
    private AlertDialog mAlert;
    private ImageView m_deviceFwVersionImage;
    private ImageView m_updateFwVersionImage;
    private ImageView m_processFwUpdateImage;
    private ImageView m_processFwValidateImage;
    private TextView mcuVersion;
    private Switch sw;
    private Button runButton;
    /**
     * Bound to the main looper at construction, so validation messages from the worker thread are
     * handled on the UI thread; its views are injected later in onCreate.
     */
    private MainHandler mainHandler = new MainHandler();

    private Boolean debugMode = true;
    private int progressValue = 100;
    /**
     * Registered as a field initializer, so registration happens before the activity reaches
     * STARTED, as the AndroidX result API requires; results arrive in HandleResultCallback.
     */
    private ActivityResultLauncher<Intent> activityLauncher = registerForActivityResult( new ActivityResultContracts.StartActivityForResult(), new HandleResultCallback() );

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ota_main);

        mCircularProgressBar = findViewById(R.id.otau_cicular_progress);
        mOTAUProgressText = findViewById(R.id.otau_circular_percentage);
        mOTAUpdate = findViewById(R.id.action_ota_start);
        mOTADevice = findViewById(R.id.action_ota_device);

        m_deviceFwVersionText = findViewById(R.id.otau_device_fw_version_textView);
        m_updateFwVersionText = findViewById(R.id.otau_update_fw_version_textView);
        m_processFwUpdateText = findViewById(R.id.otau_process_update_fw_textView);
        m_processFwValidateText = findViewById(R.id.otau_process_fw_validation_textView);

        m_deviceFwVersionImage = findViewById(R.id.otau_device_fw_version_imageView);
        m_updateFwVersionImage = findViewById(R.id.otau_update_fw_version_imageView);
        m_processFwUpdateImage = findViewById(R.id.otau_process_update_fw_imageView);
        m_processFwValidateImage = findViewById(R.id.otau_process_fw_validation_imageView);

        mCircularProgressBar.setProgressBarColor(Color.BLUE);
        mCircularProgressBar.setProgressWithAnimation(0, 0L); // Default progress = 0;

        // Both extras are read without a null check, and deviceName is dereferenced in the click
        // listener and just below, so the launching intent must supply "Name".
        address = getIntent().getStringExtra("Address");
        deviceName = getIntent().getStringExtra("Name");
        mOTADevice.setText(deviceName);
        // Hides all four version and process rows; they are revealed step by step as the picker
        // result, the transfer and the validation arrive.
        clear_ota_process_display();
        deviceVersion = "";
        otaState = "SelectOTAFile";
        otaError = false;
        // handler must be initialized after the components initialized.
        mainHandler.setView(mCircularProgressBar, mOTAUProgressText,m_processFwValidateImage);


        mOTAUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "OTAUpdateButtonOnClick");
                // The name "Debug" selects a mode with no OTAManager, where any click only shows a
                // sample error dialog whose OK closes the activity.
                if (deviceName.equals("Debug")) {
                    Log.d(TAG, "Debug mode");
                    display_ota_error("Request is not accepted", "Possible reasons:\n" +
                            "1.OTA header parameter error\n" +
                            "2.Target device doesn't support\n" +
                            "3.Host doesn't accept the request");
                } else {
                    // Checks run in priority order: a latched error, then a missing connection,
                    // then the state, so a disconnected device never reaches the picker or
                    // OTAStop.
                    if (otaError) {
                        OTAToast("OTA Error Occur!");
                    } else if (isConnected == false) {
                        OTAToast("Disconnected!");
                    } else if (otaState.equals("SelectOTAFile")) {
                        //  open file
                        displayFwImage();
                        // The empty state makes further clicks do nothing until OTAVersion moves
                        // to "OTA Update", or leaving the picker, a disconnect or Cancel resets it.
                        otaState = "";
                        mOTAUpdate.setText("Update");
                    } else if (otaState.equals("OTA Update")) {
                        // In "OTA Update" the label has become "Cancel" once progress reported 1%,
                        // and a click asks the manager to stop the transfer.
                        otaLib.OTAStop();
                    }
                }
            }
        });


        // Connecting here makes this activity the callback target, so every later OTAScanResult,
        // ConnectionUpdate, UpdateProgress, OTAVersion and OperationError call lands in this
        // class.
        if (!deviceName.equals("Debug")) {
            otaLib = OTAManager.getInstance();
            otaLib.ConnectPeripheral(deviceName, address, this);
        }

    }

    /**
     * Each call builds a fresh runnable that counts to 100 and posts every value to mainHandler;
     * UpdateProgress runs it on a new Thread.
     */
    private Runnable validationProcess(){
        return new validationThread(100,mainHandler);
    }

    private void clear_ota_process_display(){
        m_deviceFwVersionText.setVisibility(View.GONE);
        m_updateFwVersionText.setVisibility(View.GONE);
        m_processFwUpdateText.setVisibility(View.GONE);
        m_processFwValidateText.setVisibility(View.GONE);
        m_deviceFwVersionImage.setVisibility(View.GONE);
        m_updateFwVersionImage.setVisibility(View.GONE);
        m_processFwUpdateImage.setVisibility(View.GONE);
        m_processFwValidateImage.setVisibility(View.GONE);
    }

    private void display_ota_success(String versionInfo, String updatedVersion){
        runOnUiThread(()->{
            // The dialog is skipped only when the activity is both finishing and destroyed; it is
            // non-cancelable, so OK is the only way out.
            if (!(isFinishing() && isDestroyed())) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                alertDialog.setCancelable(false);

                View dialogView = getLayoutInflater().inflate(R.layout.alert_dialog_pass, null);
                alertDialog.setView(dialogView);
                TextView testViewVersionInfo = dialogView.findViewById(R.id.VersionInfoTextView);
                testViewVersionInfo.setText(versionInfo);


                alertDialog.setPositiveButton(HtmlCompat.fromHtml("<font color='#0080FF'>OK</font>", 0), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The listener runs on the UI thread, so this Handler binds to the main
                        // looper, and the activity closes 2000 ms after OK.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        }, 2000);
                    }
                });
                alertDialog.show();
            }
        });
    }

    private void display_ota_error(String errorCode, String reason){
        Log.d(TAG,"display_ota_error." + errorCode);
        Log.d(TAG,"reason = " + reason);
        runOnUiThread(()->{
            if (!(isFinishing() && isDestroyed())) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                alertDialog.setCancelable(false);

                View dialogView = getLayoutInflater().inflate(R.layout.alert_dialog_fail, null);
                alertDialog.setView(dialogView);
                TextView testViewerrorCode = dialogView.findViewById(R.id.ota_error_code);
                testViewerrorCode.setText(errorCode);
                TextView testViewErrorReason = dialogView.findViewById(R.id.ota_error_reason);
                testViewErrorReason.setText(reason);

                alertDialog.setPositiveButton(HtmlCompat.fromHtml("<font color='#0080FF'>OK</font>", 0), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                         // Every error dialog ends the screen; the user restarts from the previous
                         // activity to try again.
                         finish();
                    }
                });
                alertDialog.show();
            }
        });
    }
    /**
     * Unlike the success and error dialogs this one checks no lifecycle state itself; its only
     * caller, OTAVersion, checks isFinishing first.
     */
    private void display_ota_version(String curr_version, String update_version){
        runOnUiThread(()->{
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setCancelable(false);
            View dialogView = getLayoutInflater().inflate(R.layout.alert_dialog_version, null);
            alertDialog.setView(dialogView);
            TextView testViewerrorCode = dialogView.findViewById(R.id.textView_current_version);
            testViewerrorCode.setText(curr_version);
            TextView testViewErrorReason = dialogView.findViewById(R.id.textView_update_version);
            testViewErrorReason.setText(update_version);

            alertDialog.setPositiveButton(HtmlCompat.fromHtml("<font color='#0080FF'>OK</font>", 0), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Begin OTA
                    m_processFwUpdateText.setVisibility(View.VISIBLE);
                    // OTAStart begins the transfer; progress then arrives through UpdateProgress,
                    // and clearing mAlert keeps OperationError from dismissing a dialog that is
                    // already closed.
                    otaLib.OTAStart();
                    mAlert = null;
                }
            });

            alertDialog.setNegativeButton(HtmlCompat.fromHtml("<font color='#0080FF'>Cancel</font>", 0), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancel returns to the file-selection step: the state and label reset, the
                    // manager drops the loaded image, and only the update-version row is hidden,
                    // so the device version stays shown.
                    otaState = "SelectOTAFile";
                    mOTAUpdate.setText("Select Image");
                    otaLib.OTACancel();
                    m_updateFwVersionText.setVisibility(View.GONE);
                    m_updateFwVersionImage.setVisibility(View.GONE);
                    mAlert = null;
                }
            });

             // show() returns the dialog instance, kept so an error arriving while it waits for
             // the user can dismiss it.
             mAlert = alertDialog.show();
        });
    }

    /**
     * Receives validation percentages in msg.arg1, moves the bar and label, and at exactly 100
     * turns the bar green, shows the validation tick and builds the success report.
     */
    private class MainHandler extends Handler {
        private CircularProgressBar injectedProgressBar = null;
        private TextView injectedTextView = null;
        private ImageView injectedImageView = null;

        MainHandler() {
            super(Looper.getMainLooper());
        }

        public void setView(CircularProgressBar progressBar, TextView textView, ImageView imageView) {
            // Initialize the field
            injectedProgressBar = progressBar;
            injectedTextView = textView;
            injectedImageView = imageView;
        }

        @Override
        public void handleMessage(Message msg) {
            int p = msg.arg1;

            // Only the progress bar is tested; the text and image views are set in the same
            // setView call, so they are non-null together with it.
            if (injectedProgressBar != null) {
                injectedProgressBar.setProgressWithAnimation(p, 0L);
                injectedTextView.setText("Validation:" + p + "%");
            }

            if (p == 100) {
                injectedProgressBar.setProgressBarColor(Color.GREEN);
                injectedImageView.setVisibility(View.VISIBLE);

                // Post process the display message.
                String otaReport = "Update version= " + otau_ver + "\nspeed= ";
                // The report is built from the transfer detail text: for "2048/4096 time: 3.5s",
                // split("/")[0] gives "2048", and indexOf("time:") + 6 skips "time:" and the
                // following character to give "3.5s", so the report reads "Update version=
                // <ver>\nspeed= 2048 Bytes/3.5s".
                otaReport += m_processFwUpdateText.getText().toString().split("/")[0];
                otaReport += " Bytes/";
                // If "time:" is absent, indexOf returns -1 and the substring starts at index 5 of
                // the detail text.
                int p_timeIndex=m_processFwUpdateText.getText().toString().indexOf( "time:" );
                otaReport+= m_processFwUpdateText.getText().toString().substring(p_timeIndex+6);
                display_ota_success(otaReport, otau_ver);
            }

        }
    }

    // Simulates validation progress by posting 0..maxValue to the handler every 20 ms.
    private static class validationThread implements Runnable {
        private int maxValue;
        private Handler injectedHandler;
        validationThread(int maxValue, Handler handler){
            this.maxValue = maxValue;
            this.injectedHandler = handler;
        }

        @Override
        public void run() {
                try{
                    // Posts 0 through maxValue - 1 with a 20 ms sleep after each, then maxValue
                    // itself; with 100 this takes about 2 s, and only the final post triggers the
                    // success path in MainHandler.
                    for(int i=0; i<maxValue; i++){
                        sendProgressToMainHandler(i);
                        Thread.sleep(20);
                    }
                    sendProgressToMainHandler(maxValue);
                }catch(Exception e){
                    e.printStackTrace();
                }
        }

        private void sendProgressToMainHandler(int progress){
            Message progress_msg = injectedHandler.obtainMessage();
            progress_msg.arg1 = progress;
            injectedHandler.sendMessage(progress_msg);
        }
    }


    private void openFile() {
        Intent intent = new Intent(this, FW_ImageSelectionActivity.class);
        activityLauncher.launch(intent);
    }



    /**
     * Launches the image picker through activityLauncher; the chosen URI and its "version" extra
     * come back in HandleResultCallback.
     */
    private void displayFwImage() {
        Intent intent = new Intent(this, FW_ImageSelectionActivity.class);
        activityLauncher.launch(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();


    }
    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG,"OTAMain onResume");

    }

    /**
     * otaLib stays null in Debug mode; otherwise the link is dropped only when the manager's own
     * state string reads "Connected".
     */
    @Override
    protected void onDestroy() {
        // otaLib is never created in debug mode
        if (otaLib != null) {
            Log.d(TAG,"otaLib ble state = "+ otaLib.mCurrentState);
            if(otaLib.mCurrentState.equals("Connected")){
                otaLib.DisconnectPeripheral();
            }
        }
        Log.d(TAG,"OTAMain onDestroy");
        super.onDestroy();

    }

    /**
     * Copies the whole stream into memory in chunks of up to 1024 bytes until read returns -1; the
     * stream is not closed here, so the caller keeps ownership of it.
     */
    public byte[] readBytesFromStream(InputStream in) throws IOException {

        ByteArrayOutputStream bytestream = new ByteArrayOutputStream();

        int ch;

        byte data[] = new byte[1024];

        // read may return fewer bytes than the buffer holds, so only ch bytes are written each
        // pass; an empty stream yields a zero-length array.
        while((ch = in.read(data, 0, data.length)) != -1) {

            bytestream.write(data, 0, ch);

        }

        bytestream.flush();

        return bytestream.toByteArray();

    }

    /**
     * Posts to the UI thread, so the library callbacks can call it from whatever thread they run
     * on.
     */
    private void OTAToast(final String msg){
        runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                Toast.makeText(getBaseContext(), msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Shows a titled, non-cancelable message whose OK closes the activity; it can be called from
     * any thread.
     */
    private void OTACustomDialog(String title, String msg){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(OTADFUMainActivity.this);
                builder.setTitle(title);
                builder.setMessage(msg);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                    }
                });
                builder.setCancelable(false);
                builder.show();
            }
        });

    }



    class HandleResultCallback implements ActivityResultCallback<ActivityResult> {
        @Override
        public void onActivityResult(ActivityResult result) {
            // Any result other than RESULT_OK leaves the URI and version unchanged, and the next
            // click opens the image picker again.
            if (result.getResultCode() == Activity.RESULT_OK) {
                Intent data = result.getData();

                // The picker returns the file location as the intent data and its firmware version
                // in the "version" extra; both are stored for OTAVersion and the success report.
                otau_uri = data.getData(); //The uri with the location of the file
                Log.d(TAG,"OTAU uri = "+ otau_uri);
                otau_ver = data.getStringExtra("version");
                Log.d(TAG,"OTAU ver = "+ otau_ver);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The device-version row is shown with an empty value until OTAVersion
                        // fills it in.
                        m_deviceFwVersionText.setText("Device Firmware Version: ");
                        m_deviceFwVersionText.setVisibility(View.VISIBLE);
                        m_deviceFwVersionImage.setVisibility(View.VISIBLE);
                        m_updateFwVersionText.setText("Update Firmware Version: " + otau_ver);
                        m_updateFwVersionText.setVisibility(View.VISIBLE);
                        m_updateFwVersionImage.setVisibility(View.VISIBLE);
                    }
                });

                // The boolean result is only logged; on success the manager is expected to answer
                // through OTAVersion, which moves the state on from the empty value set at click
                // time.
                if( otaLib.OTA_SetData(getApplicationContext(),otau_uri) )  {
                    Log.d(TAG,"OTAU Read data : Success");
                }
            } else {
                // Leaving the picker restores the first step so the next click opens it again.
                otaState = "SelectOTAFile";
                mOTAUpdate.setText("Select Image");
            }

        }
    }


    // OTA callback section
    @Override
    public void OTAScanResult(Map<String, OTADevice> newDeviceList) {
        Log.d(TAG, "[OTAMain]OTAScanResult");
    }

    @Override
    public void ConnectionUpdate(String status) {
        Log.d(TAG, "[OTAMain]ConnectionUpdate, state = " + status);
        // Toasts fire only on a change of isConnected, so repeated identical reports stay silent.
        if(status.equals("Connected")){
            Log.d(TAG, "Connected: "+otaState);
            if(isConnected == false){
                OTAToast("Connected");
                isConnected = true;
            }
        }else if(status.equals("Disconnected")){
            if(isConnected == true){
                OTAToast("Disconnected");
                isConnected = false;
            }
            // Reset the state
            if(!otaState.equals("SelectOTAFile"))
                otaState="SelectOTAFile";

        }
    }
    @Override
    public void UpdateProgress(String outputState, int percent, String detail) {
        Log.d(TAG, "[OTAMain]UpdateProgress, state = " + outputState);
        // Once the manager reports "Validation", the manager's percentages are no longer shown;
        // the bar is reset to 0 and the local runnable simulates validation progress instead.
        if (outputState.equals("Validation")) {
            otaState = outputState;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mCircularProgressBar.setProgressBarColor(Color.BLUE);
                    mCircularProgressBar.setProgressWithAnimation(0);
                    m_processFwValidateText.setVisibility(View.VISIBLE);
                    Runnable runnableProgress = validationProcess();
                    Thread mThread = new Thread(runnableProgress);
                    mThread.start();
                }
            });
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Runs on the UI thread because the manager may call from elsewhere; an empty
                    // detail keeps the previous transfer text, which MainHandler later parses for
                    // the report.
                    mCircularProgressBar.setProgressWithAnimation(percent, 0L);
                    mOTAUProgressText.setText("Updating-" + percent + "%");
                    if (percent == 100) {
                        if(!detail.equals(""))
                            m_processFwUpdateText.setText(detail);
                        // At 100% the label switches to "Validation" and the transfer tick appears
                        // after 100 ms, later than the percentage text set just above.
                        Handler handler2 = new Handler();
                        handler2.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mOTAUProgressText.setText("Validation");
                                Log.d(TAG, "OTA update complete!");
                                m_processFwUpdateImage.setVisibility(View.VISIBLE);
                                mCircularProgressBar.setProgressBarColor(Color.BLUE);
                                mCircularProgressBar.setProgressWithAnimation(100,0L);
                            }
                        }, 100);
                    } else if (percent == 1) {
                        // The first reported percent relabels the button "Cancel"; with otaState
                        // at "OTA Update", a click now calls OTAStop.
                        mOTAUpdate.setText("Cancel");
                        if(!detail.equals(""))
                            m_processFwUpdateText.setText(detail);
                    } else {
                        if(!detail.equals(""))
                            m_processFwUpdateText.setText(detail);
                    }
                }
            });
        }
    }

    @Override
    public void OTAVersion(String version, String updateFwVersion) {
        // Repeated version reports while already in "OTA Update" are ignored, so the confirmation
        // dialog opens at most once per selection.
        if(!otaState.equals( "OTA Update") ){
            Log.d(TAG, "[OTAMain]OTAVersion = " + version);
            otaState = "OTA Update";
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    deviceVersion = version;
                    mOTAUpdate.setText("Update");
                    Log.d(TAG, "Show device version");
                    m_deviceFwVersionText.setText("Device Firmware Version: " + deviceVersion);
                    m_deviceFwVersionText.setVisibility(View.VISIBLE);
                    m_deviceFwVersionImage.setVisibility(View.VISIBLE);
                    m_updateFwVersionText.setText("Update Firmware Version: " + otau_ver);
                    m_updateFwVersionText.setVisibility(View.VISIBLE);
                    m_updateFwVersionImage.setVisibility(View.VISIBLE);
                    // The dialog is skipped if the activity is closing, which leaves the state at
                    // "OTA Update" with no confirmation shown.
                    if(!isFinishing()) {

                        display_ota_version(deviceVersion, otau_ver);
                    }
                }
            });
        }
    }

    @Override
    public void OperationError(OTAErrorCode error, String detail) {
        Log.d(TAG, "[OTAMain]OperationError, error = " + error);

        // Closes a pending version dialog first so it cannot start or cancel a transfer after the
        // error.
        if(mAlert != null && mAlert.isShowing()){
            Log.d(TAG, "AlertDialog is already exist");
            mAlert.dismiss();
            mAlert = null;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Missing OTA support is reported with a fixed message; any other error during
                // "Validation" is only logged, and the remaining errors show the error code and
                // the manager's detail once.
                if (error.equals(OTAErrorCode.OTA_FEATURE_NOT_SUPPORT)) {
                    if (otaError==false) {
                        otaError=true;
                        display_ota_error("Connection Error","This device doesn't support OTA");
                    }

                } else if(otaState.equals("Validation")) {
                    Log.d(TAG,"Reset disconnect. Ignore error");
                }
                else {
                    if (otaError==false) {
                        otaError=true;
                        display_ota_error(error.toString(), detail);
                    }
                }
            }
        });
    }


}
