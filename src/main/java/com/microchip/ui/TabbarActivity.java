/*
 * Hosts the peripheral-role screen: a bottom navigation bar with three tabs wired to a
 * NavController, and an action bar whose title and tab labels carry the device name from the
 * launching Intent. A destination listener records the visible tab in mTabID and disables that
 * tab's menu item. The disableTabNav and enableTabNav pair lets callers switch the two mode tabs
 * off and on. The settings menu button and the back key do nothing until isInitCompleted is true,
 * and the settings button hands mTabID to SettingsActivity before starting it.
 */
package com.microchip.ui;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.navigation.NavController;
import androidx.navigation.NavDestination;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.microchip.R;
import com.microchip.util.Log;

public class
TabbarActivity extends AppCompatActivity {

    private BottomNavigationView navView;
    /**
     * Filled only near the end of onCreate from the "Device Name" extra; until then the listener's
     * null checks leave the tab labels unchanged.
     */
    public String mBTName;
    public BluetoothDevice mDevice;
    public boolean isSettingsLaunched = false;
    /**
     * 0 while the home (burst) destination is shown and 1 for dashboard (raw data); passed to
     * SettingsActivity.setLAUNCHMODE when settings opens.
     */
    public int mTabID = 0;
    public boolean isBackKeyPressed = false;
    /**
     * Nothing in this class sets it to true; while it is false, the settings button and the back
     * key are ignored.
     */
    public boolean isInitCompleted = false;
    public int tud_credit = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before the layout creates the tab fragments, whose set-up threads read it. These
        // extra keys must match the launching side exactly, spelling included.
        mDevice = getIntent().getParcelableExtra("the_device_been_choosen");
        setContentView(R.layout.activity_tabbar);
        navView = findViewById(R.id.navigation_view);
        // Passing each menu ID as a set of Ids because each
        // menu should be considered as top level destinations.
        AppBarConfiguration appBarConfiguration = new AppBarConfiguration.Builder(
                R.id.navigation_home, R.id.navigation_dashboard, R.id.navigation_notifications)
                .build();
        NavController navController = Navigation.findNavController(this, R.id.navigation_host_fragment);

        navController.addOnDestinationChangedListener(new NavController.OnDestinationChangedListener() {
            public void onDestinationChanged(NavController controller, NavDestination destination,
                                             Bundle bundle) {
                Log.d("onDestinationChanged_" + destination.getNavigatorName() );
                // Selecting a tab disables its own item, so the tab on screen cannot be picked
                // again; the other mode tab keeps its state, and notifications is never re-enabled
                // here.
                if(destination.getId() == R.id.navigation_dashboard){
                    if(mBTName != null) {
                        destination.setLabel("Peripheral role: " + mBTName);
                        Log.d("Raw data mode: Set name");
                    }
                    mTabID = 1;
                    disableTabNav(1);
                    Log.d("Raw data mode");
                } else if(destination.getId() == R.id.navigation_home) {
                    if(mBTName != null) {
                        destination.setLabel("Peripheral role: " + mBTName);
                        Log.d("Burst mode: Set name");
                    }
                    mTabID = 0;
                    disableTabNav(0);
                    Log.d("Burst mode");
                }
            }
        });
        NavigationUI.setupActionBarWithNavController(this, navController, appBarConfiguration);
        NavigationUI.setupWithNavController(navView, navController);
        // Notifications and dashboard start disabled; enableTabNav only handles modes 0 and 1, so
        // this class has no way to turn notifications back on.
        navView.getMenu().findItem(R.id.navigation_notifications).setEnabled(false);
        navView.getMenu().findItem(R.id.navigation_dashboard).setEnabled(false);
        mBTName = getIntent().getStringExtra("Device Name");
        // With no "Device Name" extra, mBTName is null and string concatenation makes the title
        // read "Peripheral role: null".
        getSupportActionBar().setTitle("Peripheral role: " + mBTName);
        Log.d("TabbarActivity onCreate");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_settings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The click is consumed by returning true even when it is ignored because initialisation
        // is unfinished, so the superclass never sees it.
        if (item.getItemId() == R.id.menuscan_btn) {
            if(isInitCompleted) {
                isSettingsLaunched = true;
                // The static setter runs before startActivity, so the tab id is in place by the
                // time SettingsActivity is created.
                SettingsActivity.setLAUNCHMODE(mTabID);
                Intent intent = new Intent(TabbarActivity.this, SettingsActivity.class);
                startActivity(intent);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        Log.d("onDestroy TabbarActivity");
        super.onDestroy();
    }

    /**
     * Mode 0 is home and 1 is dashboard; any other value changes nothing. The view is looked up
     * again by the same id as the navView field, so it is the same view.
     */
    public void disableTabNav(int mode) {
        BottomNavigationView navView = findViewById(R.id.navigation_view);
        if(mode == 0) {
            navView.getMenu().findItem(R.id.navigation_home).setEnabled(false);
        } else if(mode == 1) {
            navView.getMenu().findItem(R.id.navigation_dashboard).setEnabled(false);
        }
    }

    public void enableTabNav(int mode) {
        BottomNavigationView navView = findViewById(R.id.navigation_view);
        if(mode == 0) {
            navView.getMenu().findItem(R.id.navigation_home).setEnabled(true);
        } else if(mode == 1) {
            navView.getMenu().findItem(R.id.navigation_dashboard).setEnabled(true);
        }
    }

    @Override
    public void onBackPressed() {
        // Until isInitCompleted is set the press is swallowed: super.onBackPressed is never
        // called, so the default back handling does not run; after that, the flag is raised and
        // the activity finishes directly.
        Log.d("TabbarActivity onBackPressed: " + isInitCompleted);
        if(isInitCompleted) {
            isBackKeyPressed = true;
            finish();
        }
    }
}
