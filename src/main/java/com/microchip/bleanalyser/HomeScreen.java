/*
 * Hosts the Bluetooth LE scanner screen: on creation it sets the orientation, wires the toolbar,
 * search box and navigation drawer, places a DeviceScanFragment in the main container and starts
 * the BLEConnection service with a BLEDataReceiver. The activity finds that fragment by its
 * class-name tag to start or stop scans, show a snackbar or flag a back press. The fragment
 * reports back through the public setters for device count, progress bar, button label and search
 * menu visibility. Each resume rebuilds the UUID filter from shared preferences. Leaving by back
 * or destroy closes the GATT server or stops the services.
 */
package com.microchip.bleanalyser;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.calrotec.bleanalyser.R;
import com.calrotec.blecommunicator.com.calrotec.Attributes.Constants;
import com.calrotec.blecommunicator.com.calrotec.Connection.BLEConnection;
import com.google.android.material.navigation.NavigationView;
import com.microchip.communicators.BLEDataReceiver;
import com.microchip.fragments.AboutFragment;
import com.microchip.fragments.DeviceScanFragment;
import com.microchip.services.AnsService;
import com.microchip.services.PAService;
import com.microchip.services.SPPService;
import com.microchip.services.TimeService;
import com.microchip.utils.AppUtils;

import java.util.ArrayList;

/**
 * The activity is its own click, touch, text and drawer listener, so each callback below either
 * checks which view fired it or does nothing.
 */
public class HomeScreen extends AppCompatActivity implements View.OnClickListener, View.OnTouchListener, TextWatcher, DrawerLayout.DrawerListener {

    private BluetoothAdapter mBluetoothAdapter;
    private View mScanSwitchView;
    public TextView mDeviceCountTextView = null;
    private ProgressBar mProgressBarSmall;
    private TextView mStartStopView;
    /**
     * True only while the device-filter preference is on; it decides whether the find icon returns
     * when the search box closes.
     */
    public boolean mFilterSelected = false;
    /**
     * Service UUIDs for the scan filter. filterSelection resets this to null and refills it only
     * when the filter is on and at least one service is ticked.
     */
    public String[] UUIDs = null;
    public EditText mSearchEditText = null;
    public boolean mIsTablet = false;
    /**
     * Null until onCreateOptionsMenu runs, so anything that touches it earlier must check for
     * null.
     */
    private MenuItem mSearchMenuItem = null;
    private View mView = null;
    /**
     * Must be registered before the user types, because onTextChanged calls it without a null
     * check.
     */
    private OnTextListener textListener;
    private ImageView mFindImageView = null;
    /**
     * Kept in step by the drawer callbacks; back only leaves the screen while this is true.
     */
    private boolean drawerClosed = true;
    /**
     * Read from the intent extra and handed to DeviceScanFragment in its arguments bundle.
     */
    private Boolean mIsRestarted = false;
    /**
     * Makes the permission dialog appear at most once per activity instance.
     */
    private boolean mPermissionRequested = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tablets follow the sensor; phones are locked to portrait.
        if (AppUtils.isTablet(this)) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            mIsTablet = true;
        } else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            mIsTablet = false;
        }

        this.setContentView(R.layout.activity_home);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        if (this.getSupportActionBar() != null) {
            this.getSupportActionBar().setTitle(R.string.ble_scaner);
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mView = findViewById(R.id.home_container);
        mScanSwitchView = mView.findViewById(R.id.frameLay);

        final BluetoothManager bluetoothManager = (BluetoothManager) this.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        mFindImageView = (ImageView) this.findViewById(R.id.findIconImageView);
        mSearchEditText = (EditText) this.findViewById(R.id.searchEditText);
        mSearchEditText.setOnTouchListener(this);
        mSearchEditText.addTextChangedListener(this);
        defineView(mView);
        // The extra key is spelled as the caller sends it and must match exactly.
        mIsRestarted =  getIntent().getBooleanExtra("DISONNECTED",false);
        // Runs before the options menu exists, so the menu-hiding branch in setFragment is skipped
        // here.
        setFragment();

        Intent bleServiceIntent = new Intent(HomeScreen.this, BLEConnection.class);
        // The Handler is created on the main thread, so results from the service reach
        // BLEDataReceiver on the UI looper.
        bleServiceIntent.putExtra(Constants.RESULT_RECEIVER_KEY, new BLEDataReceiver(new Handler()));
        this.startService(bleServiceIntent);

        mStartStopView.setOnClickListener(this);
        mFindImageView.setOnClickListener(this);
        setupDrawerContent((NavigationView) findViewById(R.id.nav_view));
        ((DrawerLayout) findViewById(R.id.drawer_layout)).addDrawerListener(this);
    }

    @Override
    protected void onResume() {
        // Without coarse location permission it is asked for once; refused, the activity finishes.
        if (!checkPermission()) {
            // The permission dialog pauses and resumes the activity. A resume that comes after the
            // request and still lacks the grant means the user refused.
            if (mPermissionRequested) {
                finish();
            } else {
                mPermissionRequested = true;
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
            }
        } else {
            // The filter is rebuilt on every granted resume, so changes made in
            // FilterSettingsActivity apply on return.
            filterSelection();
        }
        // onRestart sets this flag when the user comes back from another activity. The scan
        // restarts only if the fragment is visible, and the flag is cleared so it runs once per
        // restart.
        if (DeviceScanFragment.getRestartScanParameter()) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(DeviceScanFragment.class.getName());
            if (fragment != null && fragment instanceof DeviceScanFragment && fragment.isVisible()) {
                ((DeviceScanFragment) fragment).startProgress();
            }
            DeviceScanFragment.setRestartScanParameter(false);
        }
        super.onResume();
    }

    private boolean checkPermission() {
        int result = ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        return result == PackageManager.PERMISSION_GRANTED;
    }

    private void filterSelection() {
        // When the filter is off, only the flag and the icon change; UUIDs keeps whatever it held
        // before.
        if (AppUtils.getDefaultSharedPreference(this, getString(R.string.deviceFilter))) {
            mFindImageView.setVisibility(View.VISIBLE);
            mFilterSelected = true;
            ArrayList<String> uuidList = new ArrayList<>();
            UUIDs = null;
            if (AppUtils.getDefaultSharedPreference(this, "thermometer")) {
                // The first nine entries are 16-bit Bluetooth SIG service numbers expanded with
                // the Bluetooth base UUID. The Serial Chat entry is a full 128-bit UUID.
                uuidList.add("00001809-0000-1000-8000-00805f9b34fb");
            }
            if (AppUtils.getDefaultSharedPreference(this, "proximity")) {
                uuidList.add("00001803-0000-1000-8000-00805f9b34fb");
            }
            if (AppUtils.getDefaultSharedPreference(this, "Find Me")) {
                uuidList.add("00001802-0000-1000-8000-00805f9b34fb");
            }
            if (AppUtils.getDefaultSharedPreference(this, "ans")) {
                uuidList.add("00001811-0000-1000-8000-00805f9b34fb");
            }
            if (AppUtils.getDefaultSharedPreference(this, "Blood Pressure")) {
                uuidList.add("00001810-0000-1000-8000-00805f9b34fb");
            }
            if (AppUtils.getDefaultSharedPreference(this, "Heart Rate")) {
                uuidList.add("0000180d-0000-1000-8000-00805f9b34fb");
            }
            if (AppUtils.getDefaultSharedPreference(this, "Phone Alert")) {
                uuidList.add("0000180e-0000-1000-8000-00805f9b34fb");
            }
            if (AppUtils.getDefaultSharedPreference(this, "Scan Param")) {
                uuidList.add("00001813-0000-1000-8000-00805f9b34fb");
            }
            if (AppUtils.getDefaultSharedPreference(this, "Time")) {
                uuidList.add("00001805-0000-1000-8000-00805f9b34fb");
            }
            if (AppUtils.getDefaultSharedPreference(this, "Serial Chat")) {
                uuidList.add("fd5abba0-3935-11e5-85a6-0002a5d5c51b");
            }
            // The order follows this if-chain. For example, Time and thermometer ticked gives a
            // two-element array of 1809 then 1805. With nothing ticked, UUIDs stays null while
            // mFilterSelected is true.
            if (uuidList.size() > 0) {
                UUIDs = new String[uuidList.size()];
                for (int i = 0; i < uuidList.size(); i++) {
                    UUIDs[i] = uuidList.get(i);
                }
            }
        } else {
            mFindImageView.setVisibility(View.GONE);
            mFilterSelected = false;
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Read and cleared in onResume, which runs right after this.
        DeviceScanFragment.setRestartScanParameter(true);
    }

    private void defineView(View view) {
        mProgressBarSmall = (ProgressBar) view.findViewById(R.id.progressBarSmall);
        mStartStopView = (TextView) view.findViewById(R.id.startStopView);
        mDeviceCountTextView = (TextView) view.findViewById(R.id.deviceCountView);
    }

    private void setFragment() {
        // Leaving search mode hides the menu item and the search box. Before the menu is inflated
        // there is nothing to hide.
        if (mSearchMenuItem != null) {
            mSearchMenuItem.setVisible(false);
            mSearchEditText.setVisibility(View.GONE);
        }
        mScanSwitchView.setVisibility(View.VISIBLE);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        DeviceScanFragment fragment = new DeviceScanFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("DISONNECTED",mIsRestarted);
        fragment.setArguments(bundle);
        // replace drops any fragment already in the container, such as AboutFragment.
        transaction.replace(R.id.mainContainer, fragment, AppUtils.getTagName(fragment)).commit();
        // Hidden until the fragment reports a count through setSmallProgress.
        mDeviceCountTextView.setVisibility(View.GONE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.menu_home_screen, menu);
        mSearchMenuItem = menu.findItem(R.id.action_search);
        // Search starts hidden; the fragment shows it through setMenuVisibility.
        setMenuVisibility(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Unlike onBackPressed, this does not close the GATT server first; the services
                // are only stopped later in onDestroy.
                this.finish();
                return true;

            case R.id.action_search:
                // Switches the toolbar into search mode; clearing the box with its right-hand icon
                // switches back.
                disableComponents(true);
                return true;

            case com.microchip.R.id.action_settings:
                startActivity(new Intent(HomeScreen.this, FilterSettingsActivity.class));
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * true shows only the search box; false restores the scan controls. Both branches dereference
     * mSearchMenuItem, so the menu must already be inflated.
     */
    private void disableComponents(boolean bool) {
        if (bool) {
            mStartStopView.setVisibility(View.GONE);
            mDeviceCountTextView.setVisibility(View.GONE);
            mFindImageView.setVisibility(View.GONE);
            mSearchEditText.setVisibility(View.VISIBLE);
            mSearchMenuItem.setVisible(false);
        } else {
            mStartStopView.setVisibility(View.VISIBLE);
            mDeviceCountTextView.setVisibility(View.VISIBLE);
            // The find icon returns only when a filter is active, matching filterSelection.
            if (mFilterSelected) {
                mFindImageView.setVisibility(View.VISIBLE);
            }
            mSearchEditText.setVisibility(View.GONE);
            mSearchMenuItem.setVisible(true);
        }
    }

    private void setupDrawerContent(NavigationView navigationView) {
        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {
                        menuItem.setChecked(true);
                        // Any item is marked checked, but only the about item changes content.
                        if (menuItem.getItemId() == R.id.about) {
                            setAboutFragment();
                        }
                        return true;
                    }
                });
    }

    private void setAboutFragment() {
        mSearchMenuItem.setVisible(false);
        FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
        AboutFragment fragment = new AboutFragment();
        transaction.replace(R.id.mainContainer, fragment, AppUtils.getTagName(fragment)).commit();
        // Hides the scan button, progress and count header, which apply only to the scan fragment.
        mScanSwitchView.setVisibility(View.GONE);
    }

    /**
     * For example, size 3 shows "3 " plus the device_found string, and size 0 shows
     * no_device_found.
     */
    public void setSmallProgress(int size) {
        mDeviceCountTextView.setVisibility(View.VISIBLE);
        if (size == 0) {
            mDeviceCountTextView.setText(getString(R.string.no_device_found));
            // The first setVisibility call is overridden here: the count shows only while the
            // search box is hidden, so it never overlaps the search field.
            if (mSearchEditText.getVisibility() == View.GONE) {
                mDeviceCountTextView.setVisibility(View.VISIBLE);
            } else {
                mDeviceCountTextView.setVisibility(View.GONE);
            }
        } else {
            mDeviceCountTextView.setText(size + " " + getString(R.string.device_found));
            if (mSearchEditText.getVisibility() == View.GONE) {
                mDeviceCountTextView.setVisibility(View.VISIBLE);
            } else {
                mDeviceCountTextView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View view) {

        // Only the scan button is handled; clicks on the find icon fall through and do nothing.
        if (view.getId() == R.id.startStopView) {

            if (mBluetoothAdapter.isEnabled()) {
                switchView();
            } else {
                // With Bluetooth off, no scan starts and the visible fragment shows its snackbar
                // instead.
                Fragment fragment = getSupportFragmentManager().findFragmentByTag(DeviceScanFragment.class.getName());
                if (fragment != null && fragment instanceof DeviceScanFragment && fragment.isVisible()) {
                    ((DeviceScanFragment) fragment).showSnackBar();
                }
            }
        }
    }

    private void switchView() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(DeviceScanFragment.class.getName());
        // The scan state is read from the button label, not from a field. A label matching
        // start_scan (ignoring case) starts progress and flips the label to stop_scan; any other
        // label stops the scan and restores start_scan.
        if (mStartStopView.getText().toString().equalsIgnoreCase(getString(R.string.start_scan))) {

            if (fragment != null && fragment instanceof DeviceScanFragment && fragment.isVisible()) {
                ((DeviceScanFragment) fragment).startProgress();
            }
            setCosmeticChanges(getString(com.microchip.R.string.stop_scan));

        } else {
            if (fragment != null && fragment instanceof DeviceScanFragment && fragment.isVisible()) {
                ((DeviceScanFragment) fragment).stopLeScan();
            }
            setCosmeticChanges(getString(R.string.start_scan));
        }
    }

    /**
     * Only the label changes, but because switchView reads the label back, this text also sets
     * which action the next click takes.
     */
    public void setCosmeticChanges(String titel) {
        mStartStopView.setText(titel);
    }

    /**
     * The fragment calls this to show or hide the busy spinner. The search-clear path hides it
     * with a non-indeterminate bar.
     */
    public void setScanProgressbar(boolean isIndeterminate, int visibility) {
        mProgressBarSmall.setIndeterminate(isIndeterminate);
        mProgressBarSmall.setVisibility(visibility);
    }

    public void setMenuVisibility(boolean visible) {
        mSearchMenuItem.setVisible(visible);
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Index 2 of the compound drawables is the right-hand (clear) icon
        if (event.getAction() == MotionEvent.ACTION_UP)
            if (event.getRawX() >= (mSearchEditText.getRight() - mSearchEditText.getCompoundDrawables()[2].getBounds().width())) {
                // Clearing the text fires onTextChanged with count 0, so the listener sees the
                // empty filter before the scan controls come back.
                mSearchEditText.getText().clear();
                setHideSoftKeyboard(mSearchEditText);
                disableComponents(false);
                setScanProgressbar(false, View.GONE);
                return true;
            }

        // Touches away from the icon are not consumed, so the field still handles focus and cursor
        // placement.
        return false;
    }

    public interface OnTextListener {
        /**
         * size is the TextWatcher insert count, not the text length. Typing one character passes
         * 1, and clearing passes 0.
         */
        void onTextChanged(String text, int size);
    }

    public void setonTexatChangeListener(OnTextListener listener) {
        this.textListener = listener;
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Forwards every edit, including programmatic clears, to the registered listener.
        textListener.onTextChanged(s.toString(), count);
    }

    private void setHideSoftKeyboard(EditText editText) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    @Override
    public void onBackPressed() {
        // While the drawer is open, back does nothing: super is never called, so the drawer is not
        // closed by back either.
        if (drawerClosed) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(
                    DeviceScanFragment.class.getName());
            if (fragment != null && fragment instanceof DeviceScanFragment
                    && fragment.isVisible()) {
                ((DeviceScanFragment) fragment).backButtonPressed = true;
            }
            Intent bleServiceIntent = new Intent(HomeScreen.this, BLEConnection.class);
            // The GATT server is closed before the service stops, while the service is still
            // running.
            BLEConnection.closeGattServer();
            stopService(bleServiceIntent);
            finish();
        }
    }

    @Override
    public void onDrawerStateChanged(int newState) {
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        drawerClosed = false;
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        drawerClosed = true;
    }

    @Override
    protected void onDestroy() {
        // Stops each service the app may have started. Stopping one that is not running has no
        // effect.
        stopService(new Intent(HomeScreen.this, AnsService.class));
        stopService(new Intent(HomeScreen.this, BLEConnection.class));
        stopService(new Intent(HomeScreen.this, TimeService.class));
        stopService(new Intent(HomeScreen.this, SPPService.class));
        stopService(new Intent(HomeScreen.this, PAService.class));
        super.onDestroy();
    }
}
