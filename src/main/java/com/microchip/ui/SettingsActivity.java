/*
 * Keeps the UART test options in static fields that outlive any one instance of this screen.
 * Callers set the launch mode, device details and modes through the static setters and read the
 * choices back through the getters. onCreate copies the current values into the radio group,
 * spinners and check boxes. Each widget's listener writes a change straight back to its field, so
 * nothing needs saving when the screen closes. A receiver for ACTION_LE_DISCONNECT is registered
 * in onCreate and removed in onDestroy, so the screen finishes when the link drops.
 */
package com.microchip.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.microchip.R;
import com.microchip.impl.LeService;

import java.io.File;
import java.util.UUID;

/**
 * Settings of the transparent UART screens, kept in static fields that the fragments read when
 * they come back to the front. LAUNCHMODE 0 shows the text file settings, 1 the raw data ones.
 */
public class SettingsActivity extends AppCompatActivity {
    public static final String ACTION_NEW_LE_CONNECT = "com.microchip.ui.ACTION_NEW_LE_CONNECT";
    /**
     * This activity listens for ACTION_LE_DISCONNECT.
     */
    public static final String ACTION_LE_DISCONNECT = "com.microchip.ui.ACTION_LE_DISCONNECT";

    /**
     * Bluetooth SIG 16-bit UUIDs on the base UUID: the Device Information service (0x180A) and its
     * characteristics below it.
     */
    public static final UUID SERVICE_DEVICE_INFO = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    public static final UUID CHR_MANUFACTURE_NAME = UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb");
    public static final UUID CHR_MODEL_NUMBER = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");
    public static final UUID CHR_SERIAL_NUMBER = UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb");
    public static final UUID CHR_FIRMWARE_REVISION = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    public static final UUID CHR_HARDWARE_REVISION = UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb");
    public static final UUID CHR_SOFTWARE_REVISION = UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb");
    public static final UUID CHR_SYSTEM_ID = UUID.fromString("00002a23-0000-1000-8000-00805f9b34fb");

    /** The test files that BleUartMainActivity copies into the files folder. */
    private static final String[] FILES = {"1k.txt", "10k.txt", "50k.txt", "100k.txt", "200k.txt", "500k.txt"};

    public static Context sContext;
    public static boolean IsSettingsRead = false;
    public static boolean isFileEnableLogs = false;
    public static boolean isFileWriteWithResponse = false;
    public static boolean isRawCocEnabled = false;
    public static boolean isFWCoCSupported = false;
    /** PSM of the credit-based channel, in hex as the board gives it. */
    public static String PSM = "0";
    /** Rx timeout: index + 2 s below 4, (index - 2) * 5 s from 4 on. */
    public static int defaultDataTimeoutINDEX = 1;

    private static int sLaunchMode = 0;
    private static LeService.Modes sModeFile = LeService.Modes.UART;
    private static LeService.Modes sModeRaw = LeService.Modes.UART;
    /**
     * Index into FILES; the default 3 picks 100k.txt.
     */
    private static int sFileIndex = 3;
    private static String sModelNumber = "";
    /**
     * Shown under the settings as device info; both are empty until a caller sets them.
     */
    private static String sFirmwareRevision = "";

    public static void setLAUNCHMODE(int mode) {
        sLaunchMode = mode;
    }

    public static LeService.Modes getSelectedModeFile() {
        return sModeFile;
    }

    public static void setSelectedModeFile(LeService.Modes mode) {
        sModeFile = mode;
    }

    public static LeService.Modes getSelectedModeRaw() {
        return sModeRaw;
    }

    public static void setSelectedModeRaw(LeService.Modes mode) {
        sModeRaw = mode;
    }

    /** Everything but the modes goes back to its default, as for a new connection. */
    public static void initDefaultValues() {
        sFileIndex = 3;
        // Index 1 gives a 3 s Rx timeout by the rule on the field (1 + 2); index 4 would give (4 -
        // 2) * 5 = 10 s.
        defaultDataTimeoutINDEX = 1;
        isFileWriteWithResponse = false;
        isFileEnableLogs = false;
        isRawCocEnabled = false;
        isFWCoCSupported = false;
        PSM = "0";
        // The device info is cleared too, so it shows empty until the setters run again.
        sModelNumber = "";
        sFirmwareRevision = "";
    }

    public static String getSelectedFileName() {
        // sFileIndex only takes the default 3 or a spinner position over FILES, so it stays within
        // the array.
        return FILES[sFileIndex];
    }

    /** Full path of the chosen test file, or null when the files folder does not hold it. */
    public static String getDefaultFileSetting() {
        // Null until some caller stores a context.
        if (sContext == null) {
            return null;
        }
        File file = new File(sContext.getFilesDir(), getSelectedFileName());
        return file.exists() ? file.getPath() : null;
    }

    public static String getWriteRespDescritionForFileMode() {
        return isFileWriteWithResponse ? "Write type: write with response" : "Write type: write without response";
    }

    public static void setModelNumber(String modelNumber) {
        sModelNumber = modelNumber;
    }

    public static void setFirmwareRevision(String firmwareRevision) {
        sFirmwareRevision = firmwareRevision;
    }

    /**
     * MODES and MODE_BUTTONS are parallel: MODES[i] belongs to the radio button MODE_BUTTONS[i],
     * so their order must match.
     */
    private static final LeService.Modes[] MODES = {LeService.Modes.UART, LeService.Modes.checksum,
            LeService.Modes.loopback, LeService.Modes.fixed_pattern};
    private static final int[] MODE_BUTTONS = {R.id.uart_mode_uart, R.id.uart_mode_checksum,
            R.id.uart_mode_loopback, R.id.uart_mode_fixed_pattern};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_uart_settings);
        getSupportActionBar().setTitle(R.string.uart_settings);
        // Read once and kept final so the listeners below write to the same field the screen was
        // opened for.
        final boolean rawMode = sLaunchMode == 1;

        RadioGroup modeGroup = findViewById(R.id.uart_settings_mode);
        LeService.Modes mode = rawMode ? sModeRaw : sModeFile;
        // Checks the button of the stored mode; a mode missing from MODES leaves every button
        // unchecked.
        for (int i = 0; i < MODES.length; i++) {
            if (MODES[i] == mode) modeGroup.check(MODE_BUTTONS[i]);
        }
        // Raw data mode also hides the test file group.
        if (rawMode) {
            // raw data knows UART and loopback only
            findViewById(R.id.uart_mode_checksum).setVisibility(View.GONE);
            findViewById(R.id.uart_mode_fixed_pattern).setVisibility(View.GONE);
            findViewById(R.id.uart_settings_file_group).setVisibility(View.GONE);
        }
        // The listener is registered after the initial check, so that check writes nothing back.
        modeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                for (int i = 0; i < MODES.length; i++) {
                    if (MODE_BUTTONS[i] != checkedId) continue;
                    // Raw mode updates only sModeRaw and file mode only sModeFile, so the two
                    // screens keep separate modes.
                    if (rawMode) sModeRaw = MODES[i];
                    else sModeFile = MODES[i];
                }
            }
        });

        Spinner file = findViewById(R.id.uart_settings_file);
        file.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, FILES));
        file.setSelection(sFileIndex);
        // A spinner may report its first selection after layout; that equals sFileIndex, so
        // writing it back changes nothing.
        file.setOnItemSelectedListener(new Selection() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                sFileIndex = position;
            }
        });
        Spinner timeout = findViewById(R.id.uart_settings_timeout);
        timeout.setSelection(defaultDataTimeoutINDEX);
        timeout.setOnItemSelectedListener(new Selection() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position is the index that the timeout rule on defaultDataTimeoutINDEX turns
                // into seconds.
                defaultDataTimeoutINDEX = position;
            }
        });

        CheckBox writeResponse = findViewById(R.id.uart_settings_write_response);
        writeResponse.setChecked(isFileWriteWithResponse);
        writeResponse.setOnCheckedChangeListener((b, checked) -> isFileWriteWithResponse = checked);
        CheckBox logs = findViewById(R.id.uart_settings_logs);
        logs.setChecked(isFileEnableLogs);
        logs.setOnCheckedChangeListener((b, checked) -> isFileEnableLogs = checked);
        // the channel needs the board's TRCBP service and L2CAP channels of the phone (API 29+)
        CheckBox coc = findViewById(R.id.uart_settings_coc);
        coc.setChecked(isRawCocEnabled);
        // Enabled only when the board reports channel support and the phone runs above Android P.
        // A disabled box still shows and keeps isRawCocEnabled as it was.
        coc.setEnabled(isFWCoCSupported && Build.VERSION.SDK_INT > Build.VERSION_CODES.P);
        coc.setOnCheckedChangeListener((b, checked) -> isRawCocEnabled = checked);

        String info = "Model number: " + sModelNumber + "\nFirmware revision: " + sFirmwareRevision;
        // The PSM line appears only for boards that support the channel.
        if (isFWCoCSupported) info += "\nPSM: " + PSM;
        ((TextView) findViewById(R.id.uart_settings_device_info)).setText(info);

        Button remote = findViewById(R.id.uart_settings_remote);
        remote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // the central tab that opened this screen hands itself over when it stops
                if (RemoteCommandModeController.sTextFileFragment != null
                        || RemoteCommandModeController.sRawDataFragment != null) {
                    startActivity(new Intent(SettingsActivity.this, RemoteCommandModeController.class));
                }
            }
        });

        // RECEIVER_NOT_EXPORTED keeps other apps from delivering this broadcast to the receiver.
        registerReceiver(mDisconnectReceiver, new IntentFilter(ACTION_LE_DISCONNECT), Context.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate; without it the receiver would leak with the
        // activity.
        unregisterReceiver(mDisconnectReceiver);
        super.onDestroy();
    }

    /** The link dropped: the tab screen behind is closing, so is this one. */
    private final BroadcastReceiver mDisconnectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    /**
     * Supplies an empty onNothingSelected so each spinner listener overrides only onItemSelected.
     */
    private abstract static class Selection implements AdapterView.OnItemSelectedListener {
        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }
}
