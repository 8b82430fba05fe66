/*
 * Shows the provisioning controls for one connected device and sends its network settings over BLE
 * through the shared BleZigbeeManager, which calls back into this activity through
 * ZigbeeChannelMapCallback. Starting values come from the launching intent: device name, channel
 * map, current channel and hex parameter strings. With the DEFAULT stack, the commission button
 * saves the channel-map checkboxes and arms a delayed commission-status query. With PHY, MAC or
 * THREAD, it sets the PAN ID, and each confirming callback sets a flag and calls
 * checkCurrentStatusAndCommission to send the next unconfirmed parameter, ending with a
 * start-commission command. Progress dialogs are shown and dismissed through mProgressHandler, and
 * result codes end in a non-cancelable alert that closes the screen.
 */
package com.microchip.zigbeeprovisioning.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.microchip.mchpblelib.BleZigbeeManager;
import com.microchip.mchpblelib.ZigbeeChannelMapCallback;
import com.microchip.zigbeeprovisioning.R;

import java.util.ArrayList;

/**
 * Registered with BleZigbeeManager in onCreate, so the callback methods at the end of this class
 * drive the provisioning sequence that the commission button starts.
 */
public class ZigbeeProvisioningControlActivity extends AppCompatActivity implements ZigbeeChannelMapCallback {
    private final static String TAG = ZigbeeProvisioningControlActivity.class.getSimpleName();
    /**
     * Error codes passed to handleErrorCode; handleCommandStatus turns each of these three into a
     * toast suffix, and any other code produces no message.
     */
    private static final byte BLE_ZIGBEE_OP_CODE_NOT_SUPPORTED = 1;
    private static final byte BLE_ZIGBEE_INVALID_PARAMETER = 2;
    private static final byte BLE_ZIGBEE_OPERATION_FAILED = 3;
    /**
     * Message.what values understood by mProgressHandler; public, so other classes can refer to
     * the same values.
     */
    public static int SHOW_DIALOG = 1;
    public static int DISMISS_DIALOG = 2;
    public static int SHOW_DIALOG_COMMISSION = 3;
    /**
     * Static, so the value outlives this instance; onCreate overwrites it from the intent, and
     * InitializeUI loads it into the picker unless it is "-" or empty.
     */
    private static String currentChannelValue = "00";

    private Toolbar toolbar;

    private Button mCommissionButtonView;
    /**
     * Indexed by channel bit position: entries 0-10 and 27-31 are null, and 11-26 hold the channel
     * checkboxes, so bit i of a channel map corresponds to mCheckBoxes.get(i).
     */
    private ArrayList<CheckBox> mCheckBoxes;

    private ProgressDialog mProgressDialog;

    private LinearLayout channelMaskLayout;
    private LinearLayout panIdLayout;
    private LinearLayout extPanIdLayout;
    private LinearLayout networkNameLayout;
    private LinearLayout networkKeyLayout;
    private LinearLayout meshLocalLayout;
    private LinearLayout userParameterLayout;
    private LinearLayout channelMapLayout;
    private LinearLayout currentChannelLayout;

    private EditText channelMaskEditText;
    private EditText panIdEditText;
    private EditText extPanIdEditText;
    private EditText networkNameEditText;
    private EditText networkKeyEditText;
    private EditText meshLocalEditText;
    private EditText userParameterEditText;
    private NumberPicker currentChannelPicker;

    /**
     * Set by the matching set...Response callbacks and read by checkCurrentStatusAndCommission to
     * pick the next step; nothing here clears them, so a later button press skips steps already
     * confirmed.
     */
    private boolean isCurrentChannelSuccess = false;
    private boolean isPanSuccess = false;
    private boolean isExtPanSuccess = false;
    private boolean isChannelMaskSuccess = false;
    private boolean isNetworkNameSuccess = false;
    private boolean isNetworkKeySuccess = false;
    private boolean isMeshPrefixSuccess = false;
    private boolean isUserParameterSuccess = false;

    /**
     * Last known channel map, sent alongside the new map by saveChannelMap.
     */
    private int mChannelMap = 0;
    private String mDeviceName = "";
    private String mChannelMask = "";
    private String mPanID = "";
    private String mExtPanID = "";
    private String mNetworkKey = "";
    private String mNetworkName = "";
    private String mMeshLocalPrefix = "";
    private String mUserParameter = "";

    private BleZigbeeManager bleZigbeeManager;
    /**
     * Holds the latest commissioning result alert so the delayed status query can dismiss it
     * before asking again.
     */
    private AlertDialog dialog;
    /**
     * Listens for adapter state broadcasts and sends the user back to the scan screen when
     * Bluetooth is switched off.
     */
    private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    // Return to the scan screen once Bluetooth is turned off
                    case BluetoothAdapter.STATE_OFF:
                        LaunchScanActivity();
                        break;
                }
            }
        }

    };

    /**
     * Maps a commissioning result code to an alert: 1 or 3 means joined an existing network, 4 or
     * 6 means formed a new one, 0 means no network was found, and anything else is reported as
     * unknown.
     */
    private void CommissionStatus(byte notifyData) {
        Log.d(TAG, "CommissionStatus  = " + notifyData);

        switch (notifyData) {
            case 1:
            case 3:
                commissionCompletedAlert("Commissioning Completed", "Device Joined to existing network!");
                break;
            case 4:
            case 6:
                commissionCompletedAlert("Commissioning Completed", "Device Formed new network!");
                break;
            case 0:
                commissionCompletedAlert("Commissioning Failed", "Did not find nearby network to Join!");
                break;
            default:
                commissionCompletedAlert("Commissioning Failed", "Unknown Status!");
                break;
        }
    }

    /**
     * Non-cancelable, so the only way out is the Ok button, which also leaves this screen; the
     * built dialog is kept in the dialog field.
     */
    private void commissionCompletedAlert(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomDialogTheme);
        builder.setTitle(title);
        builder
                .setMessage(message)
                .setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        // Runs the default back behaviour, closing this screen once the user
                        // acknowledges the result.
                        onBackPressed();
                    }
                });
        builder.setCancelable(false);
        dialog = builder.create();
        dialog.show();
    }


    /**
     * Posts to the UI thread so it can be called from BLE callbacks; NEW_TASK plus CLEAR_TASK
     * drops this activity and the rest of the task, so the scan screen starts fresh.
     */
    private void LaunchScanActivity() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(getApplicationContext(), ZigbeeProvisioningMainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);

            }
        });
    }

    /**
     * Does nothing before InitializeUI creates the dialog or while it is already visible, so
     * repeated SHOW_DIALOG messages are harmless.
     */
    private void displayProgress() {
        if (mProgressDialog != null && !mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }
    }

    /**
     * Safe to call when nothing is showing; the validation paths and the cancel listener rely on
     * that.
     */
    private void dismissProgress() {
        Log.d(TAG, "dismissRead called");
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            Log.d(TAG, "dismissRead called1");
            mProgressDialog.dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zigbee_provisioning_control);
        toolbar = findViewById(R.id.tool_bar);
        // Defaults to 0 when the extra is missing, in which case updateChannelMap leaves every
        // checkbox as the layout defines it.
        mChannelMap = getIntent().getIntExtra("com.microchip.zigbeeprovisioning.channel_map", 0);
        mDeviceName = getIntent().getStringExtra("com.microchip.zigbeeprovisioning.device_name");
        toolbar.setTitle(mDeviceName);
        bleZigbeeManager = BleZigbeeManager.getInstance();


        // The hex strings read here are only used by InitializeUI to prefill fields for the PHY,
        // MAC and THREAD stacks.
        if (getIntent() != null) {
            mChannelMask = getIntent().getStringExtra("com.microchip.zigbeeprovisioning.channel_mask");
            mPanID = getIntent().getStringExtra("com.microchip.zigbeeprovisioning.pan_id");
            mExtPanID = getIntent().getStringExtra("com.microchip.zigbeeprovisioning.ext_pan_id");
            mNetworkKey = getIntent().getStringExtra("com.microchip.zigbeeprovisioning.network_key");
            mNetworkName = getIntent().getStringExtra("com.microchip.zigbeeprovisioning.network_name");
            mMeshLocalPrefix = getIntent().getStringExtra("com.microchip.zigbeeprovisioning.mesh_local_prefix");
            mUserParameter = getIntent().getStringExtra("com.microchip.zigbeeprovisioning.user_parameter");
            currentChannelValue = getIntent().getStringExtra("com.microchip.zigbeeprovisioning.current_channel");
        }
        setSupportActionBar(toolbar);
        // Registered before the UI exists, so a callback arriving early could reach fields
        // InitializeUI has not yet set.
        bleZigbeeManager.initializeZigbeeChannelMapCallback(this);
        // InitializeUI must run before updateChannelMap, which indexes into the mCheckBoxes list
        // that InitializeUI builds.
        InitializeUI();
        updateChannelMap(mChannelMap);
    }

    /**
     * Closes the progress dialog first so a failed command does not leave the spinner up; only the
     * three known codes show a toast.
     */
    private void handleCommandStatus(byte error, String value) {
        mProgressHandler.sendEmptyMessage(DISMISS_DIALOG);
        switch (error) {
            case BLE_ZIGBEE_OP_CODE_NOT_SUPPORTED:
                commandError(value + " : Op Code Not Supported");
                break;
            case BLE_ZIGBEE_INVALID_PARAMETER:
                commandError(value + " : Invalid Parameter");
                break;
            case BLE_ZIGBEE_OPERATION_FAILED:
                commandError(value + " :Operation Fail");
                break;
            default:
                break;
        }
    }

    /**
     * Routed through runOnUiThread because handleErrorCode may be called off the UI thread.
     */
    private void commandError(final String value) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), value, Toast.LENGTH_SHORT).show();

            }
        });
    }


    /**
     * Walks the map from bit 0 upward, setting checkbox i from bit i. For example, 0x1800 (6144)
     * checks boxes 11 and 12, and the loop stops after bit 12, so boxes 13-26 keep their current
     * state.
     */
    private void updateChannelMap(int channelMap) {
        mChannelMap = channelMap;
        int i = 0;
        // Stops as soon as the shifted value reaches zero; a map with bit 31 set is negative, so
        // the loop does not run at all.
        while (channelMap > 0) {
            CheckBox cb = mCheckBoxes.get(i);
            if (cb != null) {
                cb.setChecked((channelMap & 0x01) == 0x01);
            }
            i++;
            channelMap = channelMap >> 1;
        }
    }

    /**
     * Builds a map from checked boxes 11-26 with bit i per channel. For example, boxes 15 and 20
     * checked give (1<<15)|(1<<20) = 0x108000 = 1081344.
     */
    private void saveChannelMap() {
        int map = 0;
        for (int i = 11; i <= 26; i++) {
            CheckBox tv = mCheckBoxes.get(i);
            if (tv != null && tv.isChecked()) {
                map = map | (1 << i);
            }
        }
        Log.d(TAG, "" + map);
        mProgressHandler.sendEmptyMessage(SHOW_DIALOG);
        // Sends both the previously known map and the newly built one; mChannelMap itself is not
        // updated here.
        bleZigbeeManager.sendSaveChannelMap(mChannelMap, map);
    }

    /**
     * The lifecycle overrides below only log and delegate to the superclass.
     */
    @Override
    protected void onPause() {
        Log.d(TAG, "onPause called");
        super.onPause();
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume called");
        super.onResume();
    }

    @Override
    protected void onStart() {
        Log.d(TAG, "onStart called");
        super.onStart();
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "onStop called");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy called");
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * Builds the progress dialog, the commission button handler, the channel checkbox list and the
     * parameter fields, then shows the layouts that match the current stack type.
     */
    public void InitializeUI() {
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setMessage("In progress.....");
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setCancelable(true);
        mProgressDialog.setCanceledOnTouchOutside(false);
        // Cancelling the spinner with back also leaves the screen, abandoning the current command
        // sequence.
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dismissProgress();
                onBackPressed();
            }
        });

        mCommissionButtonView = (Button) findViewById(R.id.provisionBtn);
        mCommissionButtonView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // DEFAULT sends the channel map; the other stacks begin the parameter chain with
                // the PAN ID, whose confirmation triggers checkCurrentStatusAndCommission.
                switch (bleZigbeeManager.getZigbeeStackType()) {
                    case DEFAULT:
                        Log.d(TAG, "start zigbee commission");

                        // The spinner is requested before the delayed check is armed and the map
                        // is sent, so it covers the whole exchange.
                        mProgressHandler.sendEmptyMessage(SHOW_DIALOG);
                        // Query the commission status if no notification arrived in time
                        mCommisionResponseHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Runs 190000 ms (190 s) after the press, 10 s past the 180 s
                                // shown in the commissioning message; commissionNotify sets this
                                // flag and also removes the pending runnable.
                                if (mCommissionStatusReceived)
                                    return;
                                // Any earlier result alert is closed so that the answer to the
                                // status query can show its own alert.
                                if (dialog != null && dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                                bleZigbeeManager.sendCommissionStatus();
                            }
                        }, 190000L);
                        // Called after the timeout is armed, so even a map save that never gets a
                        // reply ends in a status query.
                        saveChannelMap();
                        break;
                    case PHY:
                    case MAC:
                    case THREAD:
                        // The length is measured on the raw field text, before "0x" and non-hex
                        // characters are removed by formatHexString.
                        if (panIdEditText.getText().toString().length() == 4) {
                            mProgressHandler.sendEmptyMessage(SHOW_DIALOG);
                            // The "0x" prefix is removed first because formatHexString keeps the
                            // '0' and drops only the 'x'.
                            String parameter = formatHexString(panIdEditText.getText().toString().replaceAll("0x", ""));
                            bleZigbeeManager.sendSetPanID(parameter);
                        } else {
                            Toast.makeText(getApplicationContext(), "Pan ID should be of 4 characters and hexadecimal format.", Toast.LENGTH_LONG).show();
                        }
                        break;
                }
            }
        });

        // An anonymous subclass whose instance initializer adds 32 entries, so the list index
        // matches the bit position used by updateChannelMap and saveChannelMap.
        mCheckBoxes = new ArrayList<CheckBox>() {{
            add(null);
            add(null);
            add(null);
            add(null);
            add(null);
            add(null);
            add(null);
            add(null);
            add(null);
            add(null);
            add(null);
            add((CheckBox) findViewById(R.id.checkbox11));
            add((CheckBox) findViewById(R.id.checkbox12));
            add((CheckBox) findViewById(R.id.checkbox13));
            add((CheckBox) findViewById(R.id.checkbox14));
            add((CheckBox) findViewById(R.id.checkbox15));
            add((CheckBox) findViewById(R.id.checkbox16));
            add((CheckBox) findViewById(R.id.checkbox17));
            add((CheckBox) findViewById(R.id.checkbox18));
            add((CheckBox) findViewById(R.id.checkbox19));
            add((CheckBox) findViewById(R.id.checkbox20));
            add((CheckBox) findViewById(R.id.checkbox21));
            add((CheckBox) findViewById(R.id.checkbox22));
            add((CheckBox) findViewById(R.id.checkbox23));
            add((CheckBox) findViewById(R.id.checkbox24));
            add((CheckBox) findViewById(R.id.checkbox25));
            add((CheckBox) findViewById(R.id.checkbox26));
            add(null);
            add(null);
            add(null);
            add(null);
            add(null);
        }};

        channelMaskLayout = findViewById(R.id.channel_mask_layout);
        panIdLayout = findViewById(R.id.pan_id_layout);
        extPanIdLayout = findViewById(R.id.ext_pan_layout);
        networkNameLayout = findViewById(R.id.network_name_layout);
        networkKeyLayout = findViewById(R.id.network_key_layout);
        meshLocalLayout = findViewById(R.id.mesh_local_layout);
        userParameterLayout = findViewById(R.id.user_parameter_layout);
        channelMapLayout = findViewById(R.id.channel_map_layout);
        currentChannelLayout = findViewById(R.id.current_channel_layout);
        currentChannelPicker = findViewById(R.id.channel_number_picker);

        // Limits the picker to channels 11-26, matching the checkbox range.
        currentChannelPicker.setMaxValue(26);
        currentChannelPicker.setMinValue(11);
        // "-" and the empty string mean no current channel, so the picker keeps its own value; any
        // other value must parse as a decimal integer.
        if (!currentChannelValue.equals("-") && !currentChannelValue.isEmpty()) {
            currentChannelPicker.setValue(Integer.parseInt(currentChannelValue));
        }

        channelMaskEditText = findViewById(R.id.channel_mask_edit_text);
        panIdEditText = findViewById(R.id.pan_id_edit_text);
        extPanIdEditText = findViewById(R.id.ext_pan_edit_text);
        networkNameEditText = findViewById(R.id.network_name_edit_text);
        networkKeyEditText = findViewById(R.id.network_key_edit_text);
        meshLocalEditText = findViewById(R.id.mesh_local_edit_text);
        userParameterEditText = findViewById(R.id.user_parameter_edit_text);

        // Prefills only the fields for the active stack, removing "0x" and commas so each field
        // holds bare digits; DEFAULT fills nothing.
        switch (bleZigbeeManager.getZigbeeStackType()) {
            case MAC:
            case PHY:
                channelMaskEditText.setText(mChannelMask.replaceAll("0x", "").replaceAll(",", ""));
                panIdEditText.setText(mPanID.replaceAll("0x", "").replaceAll(",", ""));
                userParameterEditText.setText(mUserParameter.replaceAll("0x", "").replaceAll(",", ""));
                break;

            case THREAD:
                channelMaskEditText.setText(mChannelMask.replaceAll("0x", "").replaceAll(",", ""));
                panIdEditText.setText(mPanID.replaceAll("0x", "").replaceAll(",", ""));
                extPanIdEditText.setText(mExtPanID.replaceAll("0x", "").replaceAll(",", ""));
                networkKeyEditText.setText(mNetworkKey.replaceAll("0x", "").replaceAll(",", ""));
                networkNameEditText.setText(mNetworkName.replaceAll("0x", "").replaceAll(",", ""));
                meshLocalEditText.setText(mMeshLocalPrefix.replaceAll("0x", "").replaceAll(",", ""));
                userParameterEditText.setText(mUserParameter.replaceAll("0x", "").replaceAll(",", ""));
                break;
        }

        // refreshStackType is called only for non-DEFAULT stacks, so with DEFAULT the layout's own
        // visibility settings stay in effect.
        switch (bleZigbeeManager.getZigbeeStackType()) {
            case MAC:
            case PHY:
            case THREAD:
                refreshStackType();
                break;
        }


    }

    // Sends the next parameter not yet confirmed by the device, then starts commissioning
    private void checkCurrentStatusAndCommission() {
        // Sends the next unconfirmed parameter, in this order: current channel, channel mask and
        // user parameter, then, for THREAD only, ext PAN ID, network name, mesh local prefix and
        // network key, and finally start commission. Each confirmation callback sets its flag and
        // calls back here, so one button press walks the whole chain.
        if (!isCurrentChannelSuccess) {
            // Formats the picker value as two uppercase hex digits: 11 becomes "0B" and 26 becomes
            // "1A".
            String parameter = String.format("%02X", currentChannelPicker.getValue());
            bleZigbeeManager.sendSetCurrentChannel(parameter);
        } else if (!isChannelMaskSuccess) {
            // Eight hex characters make a 4-byte mask; on any other length the spinner is closed
            // and the chain stops here until the button is pressed again.
            if (channelMaskEditText.getText().toString().length() == 8) {
                String parameter = formatHexString(channelMaskEditText.getText().toString().replaceAll("0x", ""));
                bleZigbeeManager.sendSetChannelMask(parameter);
            } else {
                // No command is sent on this path, so no callback will continue the sequence.
                dismissProgress();
                Toast.makeText(getApplicationContext(), "Channel mask should be of 8 characters and hexadecimal format.", Toast.LENGTH_LONG).show();
            }
        } else if (!isUserParameterSuccess) {
            // Thirty-two hex characters, a 16-byte value, are required before sending.
            if (userParameterEditText.getText().toString().length() == 32) {
                String parameter = formatHexString(userParameterEditText.getText().toString().replaceAll("0x", ""));
                bleZigbeeManager.sendSetUserParameter(parameter);
            } else {
                dismissProgress();
                Toast.makeText(getApplicationContext(), "User Parameter should be of 32 characters and hexadecimal format.", Toast.LENGTH_LONG).show();
            }
        } else if (bleZigbeeManager.getZigbeeStackType() == BleZigbeeManager.ZigBeeStackType.THREAD) {
            // The THREAD-only steps run only after the three shared steps have all been confirmed.
            if (!isExtPanSuccess) {
                if (extPanIdEditText.getText().toString().length() == 16) {
                    String parameter = formatHexString(extPanIdEditText.getText().toString().replaceAll("0x", ""));
                    bleZigbeeManager.sendSetExtPanID(parameter);
                } else {
                    dismissProgress();
                    Toast.makeText(getApplicationContext(), "Ext Pan ID should be of 16 characters and hexadecimal format.", Toast.LENGTH_LONG).show();
                }
            } else if (!isNetworkNameSuccess) {
                // The network name is sent as typed, without hex formatting or length checks.
                String parameter = networkNameEditText.getText().toString();
                bleZigbeeManager.sendSetNetworkName(parameter);
            } else if (!isMeshPrefixSuccess) {
                if (meshLocalEditText.getText().toString().length() == 16) {
                    String parameter = formatHexString(meshLocalEditText.getText().toString().replaceAll("0x", ""));
                    bleZigbeeManager.sendSetMeshLocalPrefix(parameter);
                } else {
                    dismissProgress();
                    Toast.makeText(getApplicationContext(), "Mesh local prefix should be of 16 characters and hexadecimal format.", Toast.LENGTH_LONG).show();
                }
            } else if (!isNetworkKeySuccess) {
                if (networkKeyEditText.getText().toString().length() == 32) {
                    String parameter = formatHexString(networkKeyEditText.getText().toString().replaceAll("0x", ""));
                    bleZigbeeManager.sendSetNetworkKey(parameter);
                } else {
                    dismissProgress();
                    Toast.makeText(getApplicationContext(), "Network key should be of 32 characters and hexadecimal format.", Toast.LENGTH_LONG).show();
                }
            } else {
                // Reached only after all seven THREAD parameters have been confirmed.
                bleZigbeeManager.sendStartCommission();
            }
        } else {
            // PHY and MAC start commissioning once the current channel, channel mask and user
            // parameter are confirmed.
            bleZigbeeManager.sendStartCommission();
        }
    }

    /**
     * Shows the channel map only for DEFAULT, and the per-parameter rows for the other stacks,
     * with the THREAD-only rows added for THREAD.
     */
    private void refreshStackType() {
        switch (bleZigbeeManager.getZigbeeStackType()) {
            case MAC:
            case PHY:
                channelMapLayout.setVisibility(View.GONE);
                currentChannelLayout.setVisibility(View.VISIBLE);
                channelMaskLayout.setVisibility(View.VISIBLE);
                panIdLayout.setVisibility(View.VISIBLE);
                userParameterLayout.setVisibility(View.VISIBLE);
                break;

            case THREAD:
                channelMapLayout.setVisibility(View.GONE);
                currentChannelLayout.setVisibility(View.VISIBLE);
                channelMaskLayout.setVisibility(View.VISIBLE);
                panIdLayout.setVisibility(View.VISIBLE);
                extPanIdLayout.setVisibility(View.VISIBLE);
                networkNameLayout.setVisibility(View.VISIBLE);
                networkKeyLayout.setVisibility(View.VISIBLE);
                meshLocalLayout.setVisibility(View.VISIBLE);
                userParameterLayout.setVisibility(View.VISIBLE);
                break;

            case DEFAULT:
                channelMapLayout.setVisibility(View.VISIBLE);
                currentChannelLayout.setVisibility(View.GONE);
                channelMaskLayout.setVisibility(View.GONE);
                panIdLayout.setVisibility(View.GONE);
                extPanIdLayout.setVisibility(View.GONE);
                networkNameLayout.setVisibility(View.GONE);
                networkKeyLayout.setVisibility(View.GONE);
                meshLocalLayout.setVisibility(View.GONE);
                userParameterLayout.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Created without an explicit Looper, so it uses the looper of the thread that builds the
     * activity; it only carries the delayed status-query runnable.
     */
    private final Handler mCommisionResponseHandler = new Handler();
    /**
     * Never set back to false, so after one notification any later delayed query returns without
     * sending.
     */
    private boolean mCommissionStatusReceived = false;
    /**
     * Callbacks post here instead of touching the dialog directly, so the show and dismiss calls
     * run on this handler's thread and in the order they were sent.
     */
    private final Handler mProgressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.getData() == null) {
                Log.d(TAG, "mProgressHandler handled a message without information");
                return;
            }

            if (msg.what == SHOW_DIALOG) {
                displayProgress();
            } else if (msg.what == DISMISS_DIALOG) {
                dismissProgress();
            } else if (msg.what == SHOW_DIALOG_COMMISSION) {
                // The new text stays on the shared dialog, so every later SHOW_DIALOG shows the
                // commissioning message too.
                mProgressDialog.setMessage("Commissioning is in progress..\n   Wait for 180 Seconds!");
                displayProgress();
            }
            return;
        }
    };

    /**
     * Drops every non-hex character, uppercases the rest and puts a space after each pair except
     * the last. For example, "12,ab" becomes "12 AB", and an odd length leaves a single trailing
     * digit, so "abc" becomes "AB C".
     */
    public String formatHexString(String input) {
        String modifiedInput = input.replaceAll("[^0-9a-fA-F]", "").toUpperCase();
        StringBuilder modifiedString = new StringBuilder();
        for (int i = 0; i < modifiedInput.length(); i++) {
            modifiedString.append(modifiedInput.charAt(i));
            // An odd i closes a pair, and the second test stops a trailing space after the final
            // character.
            if (i % 2 != 0 && i < modifiedInput.length() - 1) {
                modifiedString.append(" ");
            }
        }
        return modifiedString.toString();
    }


    /**
     * Any BLE disconnect sends the user back to the scan screen, dropping any provisioning still
     * in progress.
     */
    @Override
    public void handleBLEDisconnection() {
        Toast.makeText(getApplicationContext(), "BLE Disconnected", Toast.LENGTH_SHORT).show();
        LaunchScanActivity();
    }

    /**
     * Forwards device error codes from any command in the chain; handling one does not retry or
     * resume the sequence.
     */
    @Override
    public void handleErrorCode(byte errorCode, String value) {
        handleCommandStatus(errorCode, value);
    }

    /**
     * For DEFAULT, the short spinner is replaced by the commissioning message, which waits for
     * commissionNotify or for the delayed status query.
     */
    @Override
    public void startCommissionResponse() {
        mProgressHandler.sendEmptyMessage(DISMISS_DIALOG);
        if (bleZigbeeManager.getZigbeeStackType() == BleZigbeeManager.ZigBeeStackType.DEFAULT) {
            mProgressHandler.sendEmptyMessage(SHOW_DIALOG_COMMISSION);
        }

    }

    /**
     * An unsolicited result: it marks the status as received and cancels the pending 190 s query
     * before showing the outcome.
     */
    @Override
    public void commissionNotify(byte notifyData) {
        mProgressHandler.sendEmptyMessage(DISMISS_DIALOG);
        mCommissionStatusReceived = true;
        // Passing null removes every pending runnable and message on this handler, which here
        // means only the status query.
        mCommisionResponseHandler.removeCallbacksAndMessages(null);
        CommissionStatus(notifyData);
    }

    /**
     * The reply to a status request, decoded with the same code table; it does not cancel the
     * pending query.
     */
    @Override
    public void commissionResponse(byte notifyData) {
        mProgressHandler.sendEmptyMessage(DISMISS_DIALOG);
        CommissionStatus(notifyData);
    }

    /**
     * The first confirmation in the PHY, MAC and THREAD chain; it moves on to the current channel
     * step.
     */
    @Override
    public void setPanIDResponse() {
        Log.d(TAG, "PAN success");
        isPanSuccess = true;
        checkCurrentStatusAndCommission();
    }

    /**
     * Each of the following confirmation callbacks sets its own flag and re-enters the chain, so
     * the order of steps is set only by checkCurrentStatusAndCommission.
     */
    @Override
    public void setChannelMaskResponse() {
        Log.d(TAG, "Channel mask success");
        isChannelMaskSuccess = true;
        checkCurrentStatusAndCommission();
    }


    @Override
    public void setExtPanIDResponse() {
        Log.d(TAG, "Ext Pan ID success");
        isExtPanSuccess = true;
        checkCurrentStatusAndCommission();
    }

    @Override
    public void setNetworkNameResponse() {
        Log.d(TAG, "Network name success");
        isNetworkNameSuccess = true;
        checkCurrentStatusAndCommission();
    }


    @Override
    public void setNetworkKeyResponse() {
        Log.d(TAG, "Network key success");
        isNetworkKeySuccess = true;
        checkCurrentStatusAndCommission();
    }

    @Override
    public void setMeshLocalPrefixResponse() {
        Log.d(TAG, "Mesh local prefix success");
        isMeshPrefixSuccess = true;
        checkCurrentStatusAndCommission();
    }

    /**
     * After this, PHY and MAC go straight to start commission, while THREAD continues with the ext
     * PAN ID.
     */
    @Override
    public void setUserParameterResponse() {
        Log.d(TAG, "User parameter success");
        isUserParameterSuccess = true;
        checkCurrentStatusAndCommission();
    }

    /**
     * The first step of the chain, which leads next to the channel mask.
     */
    @Override
    public void setCurrentChannelResponse() {
        Log.d(TAG, "Current Channel success");
        isCurrentChannelSuccess = true;
        checkCurrentStatusAndCommission();
    }
}
