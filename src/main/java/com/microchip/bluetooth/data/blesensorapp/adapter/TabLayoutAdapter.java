/*
 * Supplies the pages of a tabbed ViewPager, a table view fragment at position 0 and a network view
 * fragment at position 1, with the page count set by the caller. Only those two positions produce
 * a fragment; any other position gets null. Item IDs equal positions, and FragmentPagerAdapter
 * uses the ID in each fragment's tag, so an existing page is found again instead of rebuilt.
 */
package com.microchip.bluetooth.data.blesensorapp.adapter;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.microchip.bluetooth.data.blesensorapp.ui.MultiRoleNetworkViewFragment;
import com.microchip.bluetooth.data.blesensorapp.ui.MultiRoleTableViewFragment;

public class TabLayoutAdapter extends FragmentPagerAdapter {

    private int numOfTabs;

    /**
     * Tab layout adapter for tab fragments
     * @param fm fragment manager
     * @param numOfTabs number of tabs
     */
    public TabLayoutAdapter(FragmentManager fm, int numOfTabs ) {

        // With this behavior only the page on screen reaches the resumed state; off-screen
        // fragments stop at started.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.numOfTabs = numOfTabs;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position){
            case 0:
                MultiRoleTableViewFragment tab1 = new MultiRoleTableViewFragment();
                return tab1;
            case 1:
                MultiRoleNetworkViewFragment tab2 = new MultiRoleNetworkViewFragment();
                return tab2;
            default:
                return null;
        }
    }

    @Override
    public int getCount() {
        return numOfTabs;
    }

    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        String tag = fragment.getTag();
        return fragment;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // Reporting every page as moved makes the pager destroy and re-create its pages whenever
        // notifyDataSetChanged is called.
        return FragmentPagerAdapter.POSITION_NONE;
    }
}
