/*
 * Edits three RSSI zones, each with a minimum, a maximum and an alert level, and keeps them in int
 * and string shared preferences. The parallel arrays are indexed by zone in the same order, 0
 * safe, 1 mid and 2 danger: RANGE_KEYS, DEFAULT_RANGES, mRangeFields, mLevelGroups and
 * mLevelButtons. Level index i stands for LEVELS[i] and for button mLevelButtons[zone][i].
 * onCreate seeds the defaults and loads the stored values into the fields and radio groups; the
 * save button stores them and closes the screen only when they pass validation.
 */
package com.microchip.bleanalyser;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.calrotec.bleanalyser.R;
import com.microchip.utils.AppUtils;

/**
 * Settings of the proximity screen: the three RSSI zones (magnitudes in dBm) and the alert level
 * written to the device on entering each one. They are stored under the keys ImmediateAlert and
 * FindMe read.
 */
public class ProximitySettingsActivity extends BLEBaseActivity {

    public static final String NO_ALERT = "NO_ALERT";
    public static final String MILD_ALERT = "MILD_ALERT";
    public static final String HIGH_ALERT = "HIEGH_ALERT";

    /**
     * Preference keys of each zone's alert level, in zone order.
     */
    private static final String[] LEVEL_KEYS = {"Safe", "Mid", "Danger"};
    /**
     * Level i is alert level i, and zone i defaults to it: safe none, mid mild, danger high.
     */
    private static final String[] LEVELS = {NO_ALERT, MILD_ALERT, HIGH_ALERT};
    /**
     * For each zone, the key of its minimum and then its maximum; the spellings must stay as they
     * are, because the same keys are read elsewhere.
     */
    private static final String[][] RANGE_KEYS = {{"Safe MinValue", "Safe MaxValue"},
            {"Mild MinValue", "Mild MaxValue"}, {"DANGER MinValue", "DANGER MaxValue"}};
    private static final int[][] DEFAULT_RANGES = {{0, 50}, {51, 80}, {81, 100}};

    private final EditText[][] mRangeFields = new EditText[3][2];
    private final RadioGroup[] mLevelGroups = new RadioGroup[3];
    /**
     * Rows are zones and columns are level indexes, so column i holds the button for LEVELS[i].
     */
    private final int[][] mLevelButtons = {
            {R.id.safeNoAlert, R.id.safeMildAlert, R.id.safeHighAlert},
            {R.id.midNoAlert, R.id.midMildAlert, R.id.midHighAlert},
            {R.id.dangerNoAlert, R.id.dangerMildAlert, R.id.dangerHighAlert}};

    /**
     * Stores the default zones (safe 0-50, mid 51-80, danger 81-100) while none have been saved,
     * so the proximity screens have zones to alert on before the settings are first opened.
     */
    public static void storeDefaultRanges(Context context) {
        // Only the danger maximum is checked: a 0 there counts as nothing saved, and then all six
        // values are written together.
        if (AppUtils.getIntSharedPreference(context, RANGE_KEYS[2][1]) != 0) {
            return;
        }
        for (int zone = 0; zone < 3; zone++) {
            AppUtils.setIntSharedPreference(context, RANGE_KEYS[zone][0], DEFAULT_RANGES[zone][0]);
            AppUtils.setIntSharedPreference(context, RANGE_KEYS[zone][1], DEFAULT_RANGES[zone][1]);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_proximity_settings);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        mRangeFields[0][0] = findViewById(R.id.safeMinEditText);
        mRangeFields[0][1] = findViewById(R.id.safeMaxEditText);
        mRangeFields[1][0] = findViewById(R.id.midMinEditText);
        mRangeFields[1][1] = findViewById(R.id.midMaxEditText);
        mRangeFields[2][0] = findViewById(R.id.dangerMinEditText);
        mRangeFields[2][1] = findViewById(R.id.dangerMaxEditText);
        mLevelGroups[0] = findViewById(R.id.safeAlertGroup);
        mLevelGroups[1] = findViewById(R.id.midAlertGroup);
        mLevelGroups[2] = findViewById(R.id.dangerAlertGroup);

        // Seeding before reading means a first visit shows 0-50, 51-80 and 81-100 rather than
        // zeros.
        storeDefaultRanges(this);
        for (int zone = 0; zone < 3; zone++) {
            mRangeFields[zone][0].setText(String.valueOf(AppUtils.getIntSharedPreference(this, RANGE_KEYS[zone][0])));
            mRangeFields[zone][1].setText(String.valueOf(AppUtils.getIntSharedPreference(this, RANGE_KEYS[zone][1])));
            String level = AppUtils.getStringSharedPreference(this, LEVEL_KEYS[zone]);
            // A zone with no stored level gets its default; for example, the mid zone shows
            // MILD_ALERT checked.
            if (level.length() == 0) {
                level = LEVELS[zone];
            }
            for (int i = 0; i < 3; i++) {
                // The comparison ignores case, so a level stored in another case still selects its
                // button; a value that matches none leaves the group unchecked.
                if (LEVELS[i].equalsIgnoreCase(level)) {
                    mLevelGroups[zone].check(mLevelButtons[zone][i]);
                }
            }
        }
        findViewById(R.id.saveButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (save()) {
                    finish();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only while visible, so the reconnection and pairing dialogs appear over this
        // screen; onPause removes the registration again.
        setConnectionListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        setConnectionListener(null);
    }

    /**
     * Stores the zones and levels; refused with a message while a minimum is not below its
     * maximum (the proximity circle divides by each zone's width).
     */
    private boolean save() {
        int[][] ranges = new int[3][2];
        try {
            // All six fields are parsed before anything is written, so one bad field leaves every
            // stored zone unchanged.
            for (int zone = 0; zone < 3; zone++) {
                ranges[zone][0] = Integer.parseInt(mRangeFields[zone][0].getText().toString().trim());
                ranges[zone][1] = Integer.parseInt(mRangeFields[zone][1].getText().toString().trim());
                // An empty or non-numeric field and a minimum that is not below its maximum end in
                // the same handler. For example, safe 50 to 50 is refused and 0 to 50 is accepted.
                // Only each minimum is checked against its own maximum, so zones may overlap or
                // leave gaps.
                if (ranges[zone][0] >= ranges[zone][1]) {
                    throw new NumberFormatException();
                }
            }
        } catch (NumberFormatException e) {
            Toast.makeText(this, R.string.range_invalid, Toast.LENGTH_SHORT).show();
            return false;
        }
        for (int zone = 0; zone < 3; zone++) {
            AppUtils.setIntSharedPreference(this, RANGE_KEYS[zone][0], ranges[zone][0]);
            AppUtils.setIntSharedPreference(this, RANGE_KEYS[zone][1], ranges[zone][1]);
            // If no button is checked, the returned id matches none of them and the zone's stored
            // level is left as it was.
            int checked = mLevelGroups[zone].getCheckedRadioButtonId();
            for (int i = 0; i < 3; i++) {
                if (mLevelButtons[zone][i] == checked) {
                    AppUtils.setStringSharedPreference(this, LEVEL_KEYS[zone], LEVELS[i]);
                }
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
