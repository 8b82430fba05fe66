/*
 * Configures a connected beacon over GATT by reading six characteristics of one configuration
 * service into a form and writing the filled fields back. onCreate registers this activity for
 * connection and GATT callbacks and then starts service discovery. The discovery callback builds a
 * read queue, and each read callback takes the head, shows its value and issues the next read.
 * Save builds a write queue with a parallel list of byte values; each write callback drops the
 * head and sends the next, with one toast after the last. A disconnect closes the screen.
 */
package com.calrotec.beacon.activities;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.calrotec.beacon.R;
import com.calrotec.beacon.customcontrols.InputFilterMinMax;
import com.calrotec.blecommunicator.com.calrotec.Connection.BLEConnection;
import com.microchip.communicators.BLEDataReceiver;
import com.microchip.utils.AppUtils;

import org.altbeacon.beacon.utils.UrlBeaconUrlCompressor;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Reads and writes the settings of the connected beacon through its Eddystone-URL (UriBeacon)
 * configuration service: lock state, URL, flags, advertised Tx power levels, Tx power mode and
 * beacon period. Reads and writes go one at a time, each started when the previous one answers.
 */
public class BeaconConfigActivity extends AppCompatActivity implements BLEDataReceiver.BLEConnection, BLEDataReceiver.GATTProfiles, View.OnClickListener {

    private static final UUID CONFIG_SERVICE = UUID.fromString("ee0c2080-8786-40ba-ab96-99b91ac981d8");
    private static final UUID LOCK_STATE = UUID.fromString("ee0c2081-8786-40ba-ab96-99b91ac981d8");
    private static final UUID URI_DATA = UUID.fromString("ee0c2084-8786-40ba-ab96-99b91ac981d8");
    private static final UUID FLAGS = UUID.fromString("ee0c2085-8786-40ba-ab96-99b91ac981d8");
    private static final UUID TX_POWER_LEVELS = UUID.fromString("ee0c2086-8786-40ba-ab96-99b91ac981d8");
    private static final UUID TX_POWER_MODE = UUID.fromString("ee0c2087-8786-40ba-ab96-99b91ac981d8");
    private static final UUID BEACON_PERIOD = UUID.fromString("ee0c2088-8786-40ba-ab96-99b91ac981d8");
    /**
     * The characteristics are read in this order, and any the service lacks are skipped when the
     * queue is built.
     */
    private static final List<UUID> READ_ORDER = Arrays.asList(LOCK_STATE, URI_DATA, FLAGS, TX_POWER_LEVELS, TX_POWER_MODE, BEACON_PERIOD);

    private BluetoothGattService mConfigService;
    /**
     * The head of this list is the read in flight; it is removed only when its answer arrives.
     */
    private final List<BluetoothGattCharacteristic> mReadQueue = new ArrayList<>();
    /**
     * mWriteQueue and mWriteValues are parallel: entry i of one pairs with entry i of the other,
     * so they are always added to and removed from together.
     */
    private final List<BluetoothGattCharacteristic> mWriteQueue = new ArrayList<>();
    private final List<byte[]> mWriteValues = new ArrayList<>();
    /**
     * Set when any write of the current save reports failure, and reset when the next save starts.
     */
    private boolean mWriteFailed = false;

    private TextView mStatusTextView;
    private TextView mLockStateTextView;
    private EditText mUrlEditText;
    private EditText mFlagsEditText;
    private EditText mTxPowerLevelsEditText;
    private EditText mTxPowerModeEditText;
    private EditText mBeaconPeriodEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tablets follow the device rotation; phones stay in portrait.
        if (AppUtils.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_beacon_config);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        mStatusTextView = (TextView) findViewById(R.id.config_status);
        mLockStateTextView = (TextView) findViewById(R.id.config_lock_state);
        mUrlEditText = (EditText) findViewById(R.id.config_url);
        mFlagsEditText = (EditText) findViewById(R.id.config_flags);
        // Each filter rejects edits that would leave a non-integer or an out-of-range value, so
        // the parseInt calls in onClick see only in-range numbers. Empty text is allowed, and
        // onClick checks for it.
        mFlagsEditText.setFilters(new InputFilter[]{new InputFilterMinMax(0, 255)});
        mTxPowerLevelsEditText = (EditText) findViewById(R.id.config_tx_power_levels);
        mTxPowerModeEditText = (EditText) findViewById(R.id.config_tx_power_mode);
        mTxPowerModeEditText.setFilters(new InputFilter[]{new InputFilterMinMax(0, 3)});
        mBeaconPeriodEditText = (EditText) findViewById(R.id.config_beacon_period);
        mBeaconPeriodEditText.setFilters(new InputFilter[]{new InputFilterMinMax(0, 65535)});
        findViewById(R.id.config_save).setOnClickListener(this);

        BluetoothDevice device = BLEConnection.getDevice();
        if (device != null) {
            String name = device.getName() != null ? device.getName() : getString(R.string.unknown);
            mStatusTextView.setText(name + "\n" + device.getAddress());
        }
        BLEDataReceiver.setBLEConnectionListener(this);
        BLEDataReceiver.setGattListener(this);
        // The listeners are set before discovery starts, so the discovery result reaches this
        // activity.
        BLEConnection.discoverServices();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // After this, GATT callbacks no longer reach the finished activity.
        BLEDataReceiver.setGattListener(null);
    }

    @Override
    public void onLeServiceDiscovered(boolean status) {
        // If several services carry the config UUID, the last one found is kept.
        for (BluetoothGattService service : BLEConnection.getSupportedGattServices()) {
            if (service.getUuid().equals(CONFIG_SERVICE)) {
                mConfigService = service;
            }
        }
        if (mConfigService == null) {
            Toast.makeText(this, R.string.beacon_config_not_found, Toast.LENGTH_SHORT).show();
            return;
        }
        // The queue is rebuilt on each discovery, so the reads start again from the first
        // characteristic.
        mReadQueue.clear();
        for (UUID uuid : READ_ORDER) {
            BluetoothGattCharacteristic characteristic = mConfigService.getCharacteristic(uuid);
            if (characteristic != null) {
                mReadQueue.add(characteristic);
            }
        }
        readNext();
    }

    private void readNext() {
        if (!mReadQueue.isEmpty()) {
            // Only the head is sent; the rest wait for its callback, so one read is outstanding at
            // a time.
            BLEConnection.readCharacteristic(mReadQueue.get(0));
        }
    }

    @Override
    public void onLeCharacteristicRead(boolean status) {
        // A read answer that arrives with nothing queued is ignored.
        if (mReadQueue.isEmpty()) {
            return;
        }
        // The answer is taken to belong to the head, so the value comes from that characteristic.
        // A failed or empty read leaves its field unchanged, and the chain still moves on.
        BluetoothGattCharacteristic characteristic = mReadQueue.remove(0);
        byte[] value = characteristic.getValue();
        if (status && value != null && value.length > 0) {
            showValue(characteristic.getUuid(), value);
        }
        readNext();
    }

    private void showValue(UUID uuid, byte[] value) {
        if (uuid.equals(LOCK_STATE)) {
            // Any nonzero first byte shows as locked.
            mLockStateTextView.setText(value[0] != 0 ? R.string.beacon_config_locked : R.string.beacon_config_unlocked);
        } else if (uuid.equals(URI_DATA)) {
            // The library turns the compressed Eddystone-URL bytes back into URL text.
            mUrlEditText.setText(UrlBeaconUrlCompressor.uncompress(value));
        } else if (uuid.equals(FLAGS)) {
            // Masking reads the byte as unsigned: byte -1 shows as 255.
            mFlagsEditText.setText(String.valueOf(value[0] & 0xff));
        } else if (uuid.equals(TX_POWER_LEVELS)) {
            StringBuilder levels = new StringBuilder();
            for (byte level : value) {
                // Each level is a signed dBm byte, joined with commas. Bytes E2 EC F0 FC show as
                // "-30, -20, -16, -4", the same format parseTxPowerLevels reads back.
                levels.append(levels.length() > 0 ? ", " : "").append(level);
            }
            mTxPowerLevelsEditText.setText(levels);
        } else if (uuid.equals(TX_POWER_MODE)) {
            mTxPowerModeEditText.setText(String.valueOf(value[0] & 0xff));
        } else if (uuid.equals(BEACON_PERIOD) && value.length >= 2) {
            // uint16, little endian, in milliseconds
            mBeaconPeriodEditText.setText(String.valueOf((value[0] & 0xff) | (value[1] & 0xff) << 8));
        }
    }

    /**
     * Save: checks the fields, then writes every filled one.
     */
    @Override
    public void onClick(View view) {
        // Nothing can be written until discovery has found the config service.
        if (mConfigService == null) {
            return;
        }
        // Both lists are cleared first, so a new save never resends leftovers. A validation
        // failure below returns before writeNext, so no write at all is sent.
        mWriteQueue.clear();
        mWriteValues.clear();
        if (TextUtils.getTrimmedLength(mUrlEditText.getText()) != 0) {
            try {
                // When compress throws MalformedURLException, the field is marked and the whole
                // save stops.
                queueWrite(URI_DATA, UrlBeaconUrlCompressor.compress(mUrlEditText.getText().toString().trim()));
            } catch (MalformedURLException e) {
                mUrlEditText.setError(getString(R.string.invalid_url));
                return;
            }
        }
        if (mFlagsEditText.length() != 0) {
            // The filter keeps this between 0 and 255, so the cast keeps the bits: 200 becomes
            // byte -56, whose unsigned value is 200.
            queueWrite(FLAGS, new byte[]{(byte) Integer.parseInt(mFlagsEditText.getText().toString())});
        }
        if (TextUtils.getTrimmedLength(mTxPowerLevelsEditText.getText()) != 0) {
            byte[] levels = parseTxPowerLevels(mTxPowerLevelsEditText.getText().toString());
            if (levels == null) {
                mTxPowerLevelsEditText.setError(getString(R.string.beacon_config_invalid_levels));
                return;
            }
            queueWrite(TX_POWER_LEVELS, levels);
        }
        if (mTxPowerModeEditText.length() != 0) {
            queueWrite(TX_POWER_MODE, new byte[]{(byte) Integer.parseInt(mTxPowerModeEditText.getText().toString())});
        }
        if (mBeaconPeriodEditText.length() != 0) {
            int period = Integer.parseInt(mBeaconPeriodEditText.getText().toString());
            // The value is sent low byte first, mirroring showValue: 1000 becomes E8 03. The
            // filter's 65535 limit keeps it within two bytes.
            queueWrite(BEACON_PERIOD, new byte[]{(byte) period, (byte) (period >> 8)});
        }
        // The flag is reset only after validation, so the outcome of this save depends on its own
        // writes alone.
        mWriteFailed = false;
        // With no filled field the queue is empty, nothing is sent and no toast appears.
        writeNext();
    }

    /**
     * Four comma-separated dBm values from -128 to 127, or null.
     */
    private static byte[] parseTxPowerLevels(String text) {
        // split drops trailing empty strings, so "1,2,3," gives three parts and is rejected. "-30,
        // -20, -16, -4" passes once each part is trimmed.
        String[] parts = text.split(",");
        if (parts.length != 4) {
            return null;
        }
        byte[] levels = new byte[4];
        try {
            for (int i = 0; i < 4; i++) {
                int level = Integer.parseInt(parts[i].trim());
                // The range is checked before the cast, so 200 is rejected instead of wrapping to
                // -56.
                if (level < -128 || level > 127) {
                    return null;
                }
                levels[i] = (byte) level;
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return levels;
    }

    private void queueWrite(UUID uuid, byte[] value) {
        // A characteristic the service lacks is skipped together with its value, which keeps the
        // two lists paired.
        BluetoothGattCharacteristic characteristic = mConfigService.getCharacteristic(uuid);
        if (characteristic != null) {
            mWriteQueue.add(characteristic);
            mWriteValues.add(value);
        }
    }

    private void writeNext() {
        if (!mWriteQueue.isEmpty()) {
            BLEConnection.writeCharacteristic(mWriteQueue.get(0), mWriteValues.get(0), BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        }
    }

    @Override
    public void onLeCharacteristicWrite(boolean status) {
        if (mWriteQueue.isEmpty()) {
            return;
        }
        // The answer is taken for the head, so both lists drop their first entry together.
        mWriteQueue.remove(0);
        mWriteValues.remove(0);
        // One failure marks the whole save as failed, but the later writes are still sent.
        mWriteFailed |= !status;
        if (mWriteQueue.isEmpty()) {
            Toast.makeText(this, mWriteFailed ? R.string.beacon_config_failed : R.string.beacon_config_saved, Toast.LENGTH_SHORT).show();
        } else {
            writeNext();
        }
    }

    @Override
    public void onLeDeviceDisconnected() {
        // Without a connection there is nothing to configure, so the screen closes.
        finish();
    }

    /**
     * The remaining callbacks of both listener interfaces do nothing on this screen.
     */
    @Override
    public void onLeDeviceConnected(String deviceName) {
    }

    @Override
    public void onLeServicesDiscovered(boolean status, String serviceUuid) {
    }

    @Override
    public void onLeBluetoothStatusChanged() {
    }

    @Override
    public void onLePairingRequest() {
    }

    @Override
    public void onLePairingProgressStatus(boolean status) {
    }

    @Override
    public void onLePairingDoneStatus(boolean status) {
    }

    @Override
    public void onLePairingFailedStatus(boolean status) {
    }

    @Override
    public void onLeCharacteristicChanged(boolean status) {
    }

    @Override
    public void onLeDescriptorWrite(boolean status) {
    }

    @Override
    public void onLeReadRemoteRssi(int rssi) {
    }

    /**
     * This form of the read callback is left empty; the read queue advances only through the
     * single-argument form.
     */
    @Override
    public void onLeCharacteristicRead(boolean status, String value, int code) {
    }
}
