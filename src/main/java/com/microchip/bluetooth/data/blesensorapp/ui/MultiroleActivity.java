/*
 * Shows the multirole network in two tabs and relays the manager's network events to them.
 * onCreate builds both tabs and links the ViewPager and TabLayout in each direction, then
 * registers this screen as the manager's connection callback, which onDestroy clears. Each event
 * is forwarded to the fragments currently held by the fragment manager that implement
 * MRMLInterface.
 */
package com.microchip.bluetooth.data.blesensorapp.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.microchip.bluetooth.data.blesensorapp.R;
import com.microchip.bluetooth.data.blesensorapp.adapter.TabLayoutAdapter;
import com.microchip.bluetooth.data.blesensorapp.databinding.ActivityMultiroleBinding;
import com.microchip.mchpblelib.BLESensorMRMLConnectionCallback;
import com.microchip.mchpblelib.BleSensorManager;
import com.microchip.mchpblelib.MultiRoleDeviceResults;

import java.util.List;

/**
 * The network of a multirole/multilink board: the linked board (entry 0) and its peers, as a
 * table (tab 0) and as a circle network (tab 1). Leaving the screen disconnects the board.
 */
public class MultiroleActivity extends AppCompatActivity implements BLESensorMRMLConnectionCallback {

    /**
     * What the tabs receive from the manager.
     */
    public interface MRMLInterface {
        void didReceiveDeviceList(List<MultiRoleDeviceResults> deviceResultsList);
        void didMRMLScanning(boolean value);
    }

    private BleSensorManager bleSensorManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityMultiroleBinding binding = ActivityMultiroleBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        bleSensorManager = BleSensorManager.getInstance();
        setTitle(bleSensorManager.getCurrentDevice().getName());

        binding.tabLayout.addTab(binding.tabLayout.newTab().setText(R.string.sensor_tab_table));
        binding.tabLayout.addTab(binding.tabLayout.newTab().setText(R.string.sensor_tab_network));
        // The adapter is told the tab count, two, so it creates one page per tab.
        binding.viewPager.setAdapter(new TabLayoutAdapter(getSupportFragmentManager(), binding.tabLayout.getTabCount()));
        // The pager moves the tab indicator when swiped, and the line below moves the pager when a
        // tab is tapped, which keeps the two in step.
        binding.viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(binding.tabLayout));
        binding.tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(binding.viewPager));

        bleSensorManager.initializeMRMLConnectionCallback(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disconnects only when the screen is really closing, so recreating the screen keeps the
        // link.
        if (isFinishing()) {
            bleSensorManager.disconnect(bleSensorManager.getCurrentDevice());
        }
        bleSensorManager.initializeMRMLConnectionCallback(null);
    }

    /**
     * Only the shown tab is resumed (TabLayoutAdapter); the other one reads the list when it is
     * resumed.
     */
    @Override
    public void didReceiveDeviceList(List<MultiRoleDeviceResults> deviceResultsList) {
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            // Retained pages can still be listed while they are not resumed, and the isResumed
            // check skips them.
            if (fragment instanceof MRMLInterface && fragment.isResumed()) {
                ((MRMLInterface) fragment).didReceiveDeviceList(deviceResultsList);
            }
        }
    }

    @Override
    public void didMRMLScanning(boolean value) {
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            // Unlike the device list, the scanning state goes to every attached tab, resumed or
            // not, so both tabs agree when the user switches.
            if (fragment instanceof MRMLInterface) {
                ((MRMLInterface) fragment).didMRMLScanning(value);
            }
        }
    }
}
