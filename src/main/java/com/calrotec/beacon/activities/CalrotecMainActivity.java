/*
 * Main screen that hosts MainScreenFragment in a container and drives beacon monitoring through
 * the static BeaconListener. onCreate seeds a demo beacon on first launch, initialises the beacon
 * manager, wires the toolbar and the add and configure icons, and shows the fragment. Monitoring
 * starts when the service calls onBeaconServiceConnect and stops in onDestroy, which also releases
 * the manager. Back presses and the toolbar home button both go through onBackAction, which closes
 * the fragment's information or proximity view before finishing. The two icons are hidden while
 * the proximity view shows and made visible again when it closes.
 */
package com.calrotec.beacon.activities;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.calrotec.beacon.BeaconListener;
import com.calrotec.beacon.R;
import com.calrotec.beacon.database.BeaconListDbHandler;
import com.calrotec.beacon.datasource.BeaconInformationModel;
import com.calrotec.beacon.fragments.MainScreenFragment;
import com.microchip.utils.AppUtils;

import org.altbeacon.beacon.BeaconConsumer;

public class CalrotecMainActivity extends AppCompatActivity implements BeaconConsumer {
    protected static final String TAG = "MonitoringActivity";
    /**
     * Set to false when back closes the proximity view; nothing in this class sets it to true.
     */
    public Boolean mProximityState = false;
    public ImageView mImageView;
    public ImageView mConfigureImageView;
    /**
     * Holds the most recently created instance so the static replaceFragment can reach a
     * FragmentManager. It is null until onCreate runs and again once that instance is destroyed.
     */
    private static CalrotecMainActivity mActivity;
    private MainScreenFragment mMainScreenFragment;

    /**
     * Reads mActivity, so it must only run after onCreate has assigned it and before onDestroy
     * clears it. Each call replaces whatever the container holds and pushes the transaction onto
     * the back stack.
     */
    public static void replaceFragment(Fragment fragment, String tag) {
        FragmentManager fragmentManager = mActivity.getFragmentManager();
        FragmentTransaction fragmentTransaction;
        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.activityCalrotecFragmentContainer, fragment, tag);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
        // Lock orientation of mobile
        if (AppUtils.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_calrotec_main);
        // The flag is written only after addDefaultBeacons returns. On the first start the flag is
        // false, so Demo_iBeacon is inserted and the flag becomes true; every later start skips
        // the insert.
        if (!AppUtils.getBooleanSharedPreference(this, "PREF DEFAULT BEACON ADDED")) {
            addDefaultBeacons();
            AppUtils.setBooleanSharedPreference(this, "PREF DEFAULT BEACON ADDED", true);
        }

        //initialize beacon manager
        BeaconListener.initBeaconManager(this);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        try {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        mImageView = (ImageView) findViewById(R.id.add_new);
        mImageView.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                Intent intent = new Intent(CalrotecMainActivity.this, BeaconListingActivity.class);
                startActivity(intent);
            }
        });
        mConfigureImageView = (ImageView) findViewById(R.id.configure_button);
        mConfigureImageView.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                //Display Alert Box
                AlertDialog alertDialog = new AlertDialog.Builder(CalrotecMainActivity.this)
                        .setMessage(getString(R.string.eddystone_config_dialog))
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(CalrotecMainActivity.this, EddystoneScanActivity.class);
                                startActivity(intent);
                            }
                        })
                        .setNegativeButton(android.R.string.no, null)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .create();
                // Button colours are set after show() because the dialog's buttons can only be
                // fetched once it is shown.
                alertDialog.show();
                int color;
                // ContextCompat.getColor is used on M and above; older versions use the
                // Resources.getColor overload that takes no theme.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    color = ContextCompat.getColor(CalrotecMainActivity.this, R.color.colorPrimary);
                } else {
                    color = getResources().getColor(R.color.colorPrimary);
                }
                alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(color);
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(color);
            }
        });
        mMainScreenFragment = new MainScreenFragment();
        // The first fragment is also put on the back stack, but onBackPressed never calls super,
        // so the back key does not pop it and onBackAction decides instead.
        replaceFragment(mMainScreenFragment, "MainScreenFragment");
    }

    private void addDefaultBeacons() {
        BeaconListDbHandler beaconListDbHandler = new BeaconListDbHandler(this);
        BeaconInformationModel beaconInformationModel = new BeaconInformationModel();
        // mDefault marks this as the seeded record; its type 0 is not the AltBeacon type 2, so it
        // edits with the iBeacon layout.
        beaconInformationModel.mDefault = true;
        beaconInformationModel.mName = "Demo_iBeacon";
        beaconInformationModel.mUuid = "218af652-73e3-40b3-b41c-1953242c72f4";
        beaconInformationModel.mMajor = "187";
        beaconInformationModel.mMinor = "69";
        beaconInformationModel.mUrl = "http://www.beacon-vendor.example/technologies/wireless/bluetooth.aspx";
        beaconInformationModel.mType = 0;
        beaconListDbHandler.addBeacon(beaconInformationModel);
    }

    /**
     * This and the other empty lifecycle overrides only call super.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            onBackAction();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        //stop monitoring the beacons
        BeaconListener.stopMonitorBeacons();
        //release beacon manager
        BeaconListener.releaseBeaconManager(this);
        // If a newer instance has already stored itself in mActivity, it is left in place; the
        // field is cleared only while it still points to this instance.
        if (mActivity == this) {
            mActivity = null;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onBeaconServiceConnect() {
        //start monitoring the RegionList beacons
        BeaconListener.startMonitorBeacons();
    }

    @Override
    public void onBackPressed() {
        onBackAction();
    }

    /**
     * Back closes one layer at a time: first the information view, then the proximity view, and
     * the activity finishes only when neither is showing.
     */
    private void onBackAction() {
        mImageView.setVisibility(View.VISIBLE);
        mConfigureImageView.setVisibility(View.VISIBLE);
        if (mMainScreenFragment.checkInformationViewVisisbility()) {
            mMainScreenFragment.disableInformationView();
            mImageView.setVisibility(View.VISIBLE);
            mConfigureImageView.setVisibility(View.VISIBLE);
        } else if (mMainScreenFragment.checkProximityViewVisisbility()) {
            // Closing the proximity view resets the distance selection, hides the view and then
            // tells the fragment to refresh its proximity state.
            mMainScreenFragment.setDistanceImageSelected();
            mProximityState = false;
            mMainScreenFragment.disableProximityView();
            mMainScreenFragment.updateProximityState();
        } else {
            finish();
        }
    }

    /**
     * Hides the add and configure icons while the proximity view for the named beacon is showing;
     * disableProximityLayout and onBackAction make them visible again.
     */
    public void showProximityLayout(String mBeaconName) {
        mImageView.setVisibility(View.INVISIBLE);
        mConfigureImageView.setVisibility(View.INVISIBLE);
        mMainScreenFragment.showProximityView(mBeaconName);
    }

    public void disableProximityLayout() {
        mImageView.setVisibility(View.VISIBLE);
        mConfigureImageView.setVisibility(View.VISIBLE);
        mMainScreenFragment.disableProximityView();
    }
}
