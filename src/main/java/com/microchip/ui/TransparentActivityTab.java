/*
 * Hosts a tabbed screen for the BluetoothDevice passed in the launching Intent, naming the action
 * bar and tab labels after that device. A NavController drives a three-tab bottom bar, and on each
 * destination change the listener stores the tab in mTabID and disables that tab's item. The
 * disableTabNav and enableTabNav pair lets callers toggle the two mode tabs. A receiver registered
 * in onCreate and removed in onDestroy closes the screen when
 * SettingsActivity.ACTION_NEW_LE_CONNECT is broadcast. The settings button and the back key are
 * ignored until isInitCompleted is true.
 */
package com.microchip.ui;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import com.microchip.impl.BluetoothChatService;
import com.microchip.util.Log;

public class TransparentActivityTab extends AppCompatActivity {

    private BottomNavigationView navView;
    public boolean isSettingsLaunched = false;
    /**
     * 0 for the home destination and 1 for dashboard; handed to SettingsActivity.setLAUNCHMODE
     * when settings opens.
     */
    public int mTabID = 0;
    public BluetoothChatService mChatService;
    public BluetoothDevice mDevice;
    /**
     * Raised both by an accepted back press and by the new-connection broadcast, just before the
     * activity finishes.
     */
    public boolean isBackKeyPressed = false;
    public boolean isInitCompleted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before the layout creates the tab fragments, whose set-up threads read it. The
        // device extra is required: without it, getName() throws a NullPointerException below.
        mDevice = getIntent().getParcelableExtra("the_device_been_choosen");
        setContentView(R.layout.activity_transp_tab);
        navView = findViewById(R.id.nav_view);
        // Passing each menu ID as a set of Ids because each
        // menu should be considered as top level destinations.
        AppBarConfiguration appBarConfiguration = new AppBarConfiguration.Builder(
                R.id.navigation_home, R.id.navigation_dashboard, R.id.navigation_notifications)
                .build();
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);

        navController.addOnDestinationChangedListener(new NavController.OnDestinationChangedListener() {
            public void onDestinationChanged(NavController controller, NavDestination destination,
                                             Bundle bundle) {
                Log.d("onDestinationChanged" + destination.getNavigatorName() );
                // Each selected tab disables its own item so it cannot be chosen again, and mTabID
                // records which one is showing; a null mDevice only skips the relabelling.
                if(destination.getId() == R.id.navigation_dashboard){
                    if(mDevice != null) {
                        destination.setLabel(mDevice.getName());
                    }
                    mTabID = 1;
                    BottomNavigationView navView = findViewById(R.id.nav_view);
                    disableTabNav(1);
                } else if(destination.getId() == R.id.navigation_home) {
                    if(mDevice != null) {
                        destination.setLabel(mDevice.getName());
                    }
                    mTabID = 0;
                    disableTabNav(0);
                }
            }
        });
        NavigationUI.setupActionBarWithNavController(this, navController, appBarConfiguration);
        NavigationUI.setupWithNavController(navView, navController);
        // Both start disabled; enableTabNav can only bring back modes 0 and 1, so notifications
        // stays off within this class.
        navView.getMenu().findItem(R.id.navigation_notifications).setEnabled(false);
        navView.getMenu().findItem(R.id.navigation_dashboard).setEnabled(false);
        getSupportActionBar().setTitle(mDevice.getName());
        IntentFilter mFilter = new IntentFilter();
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out, so only senders in this app
        // can trigger the finish in mNewConnectReceiver. This registration must stay paired with
        // the unregisterReceiver call in onDestroy.
        mFilter.addAction(SettingsActivity.ACTION_NEW_LE_CONNECT);
        registerReceiver(mNewConnectReceiver, mFilter, Context.RECEIVER_NOT_EXPORTED);
        Log.d("jordan onCreate" + mDevice.getName());
    }

    @Override
    public void onBackPressed() {
        Log.d("Activity tab onBackPressed" + isInitCompleted);
        // The press is swallowed while initialisation is unfinished, because super.onBackPressed
        // is never called.
        if(isInitCompleted) {
            isBackKeyPressed = true;
            finish();
        }
    }

    /**
     * Mode 0 disables home and 1 disables dashboard; other values are ignored, and enableTabNav
     * below is the exact inverse.
     */
    public void disableTabNav(int mode) {
        BottomNavigationView navView = findViewById(R.id.nav_view);
        if(mode == 0) {
            navView.getMenu().findItem(R.id.navigation_home).setEnabled(false);
        } else if(mode == 1) {
            navView.getMenu().findItem(R.id.navigation_dashboard).setEnabled(false);
        }
    }

    public void enableTabNav(int mode) {
        BottomNavigationView navView = findViewById(R.id.nav_view);
        if(mode == 0) {
            navView.getMenu().findItem(R.id.navigation_home).setEnabled(true);
        } else if(mode == 1) {
            navView.getMenu().findItem(R.id.navigation_dashboard).setEnabled(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_settings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menuscan_btn) {
            // Returns true even when the tap is ignored, so an early tap is consumed instead of
            // reaching the superclass.
            if(isInitCompleted) {
                isSettingsLaunched = true;
                SettingsActivity.setLAUNCHMODE(mTabID);
                Intent intent = new Intent(TransparentActivityTab.this, SettingsActivity.class);
                startActivity(intent);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Undoes the registration from onCreate; Android throws IllegalArgumentException when
        // unregistering a receiver that is not registered, so the two calls must stay one-to-one.
        unregisterReceiver(mNewConnectReceiver);
        Log.d("onDestroy Tab Act");
        super.onDestroy();
    }

    /**
     * Field initialisers run when the activity is constructed, before onCreate, so this receiver
     * already exists at registration. It sets the same flag as an accepted back press before
     * finishing.
     */
    private final BroadcastReceiver mNewConnectReceiver =
            new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    Log.d("mConnectionStateReceiver " + action);
                    if (action.equals(SettingsActivity.ACTION_NEW_LE_CONNECT)) {
                        isBackKeyPressed = true;
                        finish();
                    }
                }
            };
}
