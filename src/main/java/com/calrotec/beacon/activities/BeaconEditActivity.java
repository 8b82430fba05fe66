/*
 * Form screen for creating or editing one stored beacon record with a name, UUID, major, minor and
 * URL. onCreate reads the mode, the type and, in edit mode, the current values from the launching
 * Intent, then picks the layout by type and binds the fields. For types other than 2 it also fills
 * a UUID dropdown from the database. The Save view routes to onClick, which validates every field
 * and looks for another stored beacon with the same UUID, major and minor. It then inserts or
 * updates through BeaconListDbHandler and finishes, relying on the handler and mode flags that
 * onCreate set.
 */
package com.calrotec.beacon.activities;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.calrotec.beacon.R;
import com.calrotec.beacon.customcontrols.InputFilterMinMax;
import com.calrotec.beacon.database.BeaconListDbHandler;
import com.calrotec.beacon.datasource.BeaconInformationModel;
import com.microchip.utils.AppUtils;

import java.util.ArrayList;

public class BeaconEditActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Upper bound for major and minor, the largest value a 16-bit unsigned field holds; onClick
     * rejects anything above it.
     */
    public static final int MAXVALUE_UNSIGNEDINT = 65535;
    public EditText mNameEditText;
    public AutoCompleteTextView mUuidAutoCompleteTextView;
    public EditText mMajorEditText;
    public EditText mMinorEditText;
    public EditText mUrlEditText;
    public TextView mSaveTextView;
    public String mMajor, mUuid, mName, mUrl, mMinor;
    public int mType;
    /**
     * True when the screen creates a new record; set once in onCreate and read by onClick to
     * choose between addBeacon and updateBeacon.
     */
    public Boolean mInserMode = false;
    private BeaconListDbHandler mBeaconListDbHandler;
    private ArrayList<String> mUUIDS = new ArrayList<>();
    /**
     * Database id of the record being edited; it stays 0 in insert mode and is copied into the
     * model so updateBeacon and the duplicate check can tell which row is meant.
     */
    private int mBeaconId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lock orientation of mobile
        if (AppUtils.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // With no extras the method stops before any layout is set, so the fields stay null and no
        // save listener is attached.
        if (getIntent() == null || getIntent().getExtras() == null)
            return;

        int mode = getIntent().getIntExtra("BeaconEditMode", 0);
        mType = getIntent().getIntExtra("BeaconType", 0);
        mBeaconListDbHandler = new BeaconListDbHandler(this);
        // type 2 is AltBeacon
        if (mType == 2) {
            setContentView(R.layout.activity_beacon_edit_altbeacon);
        } else {
            setContentView(R.layout.activity_beacon_edit_ibeacon);
        }

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        try {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        mUuidAutoCompleteTextView = (AutoCompleteTextView) findViewById(R.id.beaconedit_uuid);
        mNameEditText = (EditText) findViewById(R.id.beaconedit_name);
        mMajorEditText = (EditText) findViewById(R.id.beaconedit_major);
        // Both numeric fields get the same 0 to 65535 range that onClick checks against
        // MAXVALUE_UNSIGNEDINT.
        mMajorEditText.setFilters(new InputFilter[]{new InputFilterMinMax(0, 65535)});
        mMinorEditText = (EditText) findViewById(R.id.beaconedit_minor);
        mMinorEditText.setFilters(new InputFilter[]{new InputFilterMinMax(0, 65535)});
        mUrlEditText = (EditText) findViewById(R.id.beaconedit_url);
        mSaveTextView = (TextView) findViewById(R.id.save_details);
        mSaveTextView.setOnClickListener(this);
        // mode 1 edits an existing beacon, anything else inserts a new one
        if (mode == 1) {

            mBeaconId = getIntent().getIntExtra("BeaconId", 0);
            mName = getIntent().getStringExtra("BeaconName");
            mUuid = getIntent().getStringExtra("IBeaconUUID");
            mMajor = getIntent().getStringExtra("IBeaconMajor");
            mMinor = getIntent().getStringExtra("IBeaconMinor");
            mUrl = getIntent().getStringExtra("IBeaconUrl");
            mType = getIntent().getIntExtra("BeaconType", 0);
            mNameEditText.setText(mName);
            mUuidAutoCompleteTextView.setText(mUuid);
            mMajorEditText.setText(mMajor);
            mMinorEditText.setText(mMinor);
            mUrlEditText.setText(mUrl);
        } else {
            mInserMode = true;
        }
        // The UUID suggestion list is only wired for the non-AltBeacon layout.
        if (mType != 2)
            setSavedBeaconUUIDS();
    }

    private void setSavedBeaconUUIDS() {
        // Touching the field opens the suggestion list at once instead of waiting for typed
        // characters; returning false lets the normal touch handling still run and place the
        // cursor.
        mUuidAutoCompleteTextView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mUuidAutoCompleteTextView.showDropDown();
                mUuidAutoCompleteTextView.requestFocus();
                return false;
            }
        });
        // Suggestions are the UUIDs already stored, so a user can reuse one with a new major and
        // minor pair.
        mUUIDS = mBeaconListDbHandler.getAllBeaconUUIDs();
        ArrayAdapter<String> modeAdapter = new ArrayAdapter<>(this, R.layout.dropdown_item_simple, mUUIDS);
        mUuidAutoCompleteTextView.setAdapter(modeAdapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home)
            finish();
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onClick(View v) {
        // A blank field only sets errorStatus, so every blank field is flagged in one pass. A
        // format error (UUID not matching the pattern, value over the limit, invalid URL) returns
        // at once and leaves the later fields unchecked.
        Boolean errorStatus = false;
        if (v.getId() == R.id.save_details) {
            BeaconInformationModel beaconInformationModel = new BeaconInformationModel();
            // getTrimmedLength treats whitespace-only input as blank, but the untrimmed text is
            // what gets stored.
            if (TextUtils.getTrimmedLength(mNameEditText.getText()) != 0) {
                beaconInformationModel.mName = mNameEditText.getText().toString();
            } else {
                mNameEditText.setError(getResources().getString(R.string.blank_field));
                errorStatus = true;
            }
            if (TextUtils.getTrimmedLength(mUuidAutoCompleteTextView.getText()) != 0) {
                beaconInformationModel.mUuid = mUuidAutoCompleteTextView.getText().toString();
                if (!beaconInformationModel.mUuid.matches(getString(R.string.uuid_pattern))) {
                    mUuidAutoCompleteTextView.setError(getResources().getString(R.string.incorrect_uuid));
                    return;
                }
            } else {
                mUuidAutoCompleteTextView.setError(getResources().getString(R.string.blank_field));
                errorStatus = true;
            }
            if (TextUtils.getTrimmedLength(mMajorEditText.getText()) != 0) {
                beaconInformationModel.mMajor = mMajorEditText.getText().toString();
                // Example: "70000" parses to 70000, which is above 65535, so the major field shows
                // an error and nothing is saved.
                if (Integer.parseInt(beaconInformationModel.mMajor) > MAXVALUE_UNSIGNEDINT) {
                    mMajorEditText.setError(getResources().getString(R.string.incorrect_value));
                    return;
                }
            } else {
                mMajorEditText.setError(getResources().getString(R.string.blank_field));
                errorStatus = true;
            }
            if (TextUtils.getTrimmedLength(mMinorEditText.getText()) != 0) {
                beaconInformationModel.mMinor = mMinorEditText.getText().toString();
                if (Integer.parseInt(beaconInformationModel.mMinor) > MAXVALUE_UNSIGNEDINT) {
                    mMinorEditText.setError(getResources().getString(R.string.incorrect_value));
                    return;
                }
            } else {
                mMinorEditText.setError(getResources().getString(R.string.blank_field));
                errorStatus = true;
            }
            if (TextUtils.getTrimmedLength(mUrlEditText.getText()) != 0) {
                beaconInformationModel.mUrl = mUrlEditText.getText().toString();
                if (!URLUtil.isValidUrl(beaconInformationModel.mUrl)) {
                    mUrlEditText.setError(getResources().getString(R.string.invalid_url));
                    return;
                }
            } else {
                mUrlEditText.setError(getResources().getString(R.string.blank_field));
                errorStatus = true;
            }
            if (errorStatus) return;
            beaconInformationModel.mType = mType;
            beaconInformationModel.mBeaconId = mBeaconId;
            // count is the number of stored beacons sharing this UUID, major and minor; that
            // triple is what makes two records duplicates.
            int count = mBeaconListDbHandler.getCountOfMatchingBeacons(beaconInformationModel.mUuid, beaconInformationModel.mMajor, beaconInformationModel.mMinor);
            if (mInserMode) {
                if (count > 0) {
                    Toast.makeText(this, R.string.beacon_exists, Toast.LENGTH_SHORT).show();
                    return;
                }
                mBeaconListDbHandler.addBeacon(beaconInformationModel);
            } else {
                if (count > 0) {
                    // In edit mode a match is allowed only when it is the record itself. Editing
                    // id 5 without changing UUID, major or minor finds id 5 and goes on to update,
                    // while a match on id 7 shows the exists toast and saves nothing.
                    if (mBeaconListDbHandler.getIdOfMatchingBeacon(beaconInformationModel.mUuid, beaconInformationModel.mMajor, beaconInformationModel.mMinor) != beaconInformationModel.mBeaconId) {
                        Toast.makeText(this, R.string.beacon_exists, Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                mBeaconListDbHandler.updateBeacon(beaconInformationModel);
            }
            // The screen closes only after a successful insert or update; every error path above
            // returns first.
            finish();
        }
    }
}
