/*
 * Robolectric tests of the analyser's scan screen, each driving a fresh Phone made in open(): they
 * tap, advertise and advance the clock, then read labels, list rows and the shadow scanner's
 * active scans. The later tests call DeviceScanFragment's service-to-category mapping directly.
 * They also write the filter preferences straight into the default SharedPreferences, then pause
 * and resume the home screen so that it reads them again.
 */
package com.microchip.fragments;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.ParcelUuid;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.calrotec.bleanalyser.R;
import com.google.android.material.navigation.NavigationView;
import com.microchip.bleanalyser.AppConstants;
import com.microchip.bleanalyser.FilterSettingsActivity;
import com.microchip.bleanalyser.HomeScreen;
import com.microchip.bleanalyser.Phone;
import com.microchip.profilescreens.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The scan screen, from the launcher: scan, the device list, refresh, search, the filter, Bluetooth
 * going off, the drawer; then the rules the scan and the connect rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanScreenTest {

    /**
     * Two addresses that differ only in the last byte; a search for 44:01 picks out A1 alone.
     */
    static final String A1 = "00:11:22:33:44:01", A2 = "00:11:22:33:44:02";
    /**
     * A new one for each test, so no list, scan or setting carries over from another test.
     */
    Phone phone;

    @Before
    public void open() {
        phone = new Phone();
    }

    /**
     * Active scans on the shadow LE scanner: 1 while scanning, 0 once stopped.
     */
    private int scans() {
        return shadowOf(phone.scanner()).getActiveScans().size();
    }

    private int listed() {
        return phone.list().getAdapter().getItemCount();
    }

    @Test
    public void scanListsDevicesWithNameAddressRssiAndCount() {
        assertEquals("START SCAN", phone.text(R.id.startStopView));
        phone.tap(R.id.startStopView);
        // One tap starts exactly one scan.
        assertEquals(1, scans());
        assertEquals("STOP SCAN", phone.text(R.id.startStopView));

        phone.advertise("Thermo", A1, -75, "1809");
        phone.advertise("", A2, -95);
        // A second advertisement from A1 updates its row in place: A1 keeps one row with the
        // latest RSSI, -55, and the empty name shows as Unknown device.
        phone.advertise("Thermo", A1, -55, "1809");
        assertEquals(View.VISIBLE, phone.list().getVisibility());
        assertEquals(Arrays.asList("Thermo", A1, "-55 dBm"), Phone.row(phone.list(), 0));
        assertEquals(Arrays.asList("Unknown device", A2, "-95 dBm"), Phone.row(phone.list(), 1));
        assertEquals("2 device(s) found", phone.text(R.id.deviceCountView));

        phone.tap(R.id.startStopView);
        // Stopping ends the scan but keeps the rows.
        assertEquals(0, scans());
        assertEquals("START SCAN", phone.text(R.id.startStopView));
        assertEquals(2, listed());
    }

    @Test
    public void pullToRefreshClearsAndRescansButNotWhileSearching() {
        phone.tap(R.id.startStopView);
        phone.advertise("Thermo", A1, -60, "1809");
        DeviceScanFragment fragment = phone.fragment();

        // The refresh listener is called directly, with no pull gesture; it empties the list,
        // shows the spinner and starts one new scan.
        fragment.onRefreshListener.onRefresh();
        Phone.idle();
        assertEquals(0, listed());
        assertTrue(fragment.mSwipeRefreshLayout.isRefreshing());
        assertEquals(1, scans());
        phone.advertise("Watch", A2, -70, "1805");
        assertEquals(Arrays.asList("Watch", A2, "-70 dBm"), Phone.row(phone.list(), 0));
        // After 5.5 s the spinner is gone and the label reads START SCAN, so the refresh scan
        // stopped on its own within that time.
        Phone.idleFor(5500);
        assertFalse(fragment.mSwipeRefreshLayout.isRefreshing());
        assertEquals("START SCAN", phone.text(R.id.startStopView));

        // With search open, a refresh neither clears the one row nor starts a scan.
        shadowOf(phone.screen()).clickMenuItem(R.id.action_search);
        fragment.onRefreshListener.onRefresh();
        Phone.idle();
        assertEquals(1, listed());
        assertEquals(0, scans());
    }

    @Test
    public void searchFiltersTheListByNameOrAddressAndTheClearIconLeaves() {
        phone.tap(R.id.startStopView);
        phone.advertise("Thermo", A1, -60, "1809");
        phone.advertise("Watch", A2, -70, "1805");
        shadowOf(phone.screen()).clickMenuItem(R.id.action_search);
        Phone.idle();
        EditText search = phone.screen().findViewById(R.id.searchEditText);
        assertEquals(View.VISIBLE, search.getVisibility());
        // While search is open, Phone.text returns null for the scan label.
        assertNull(phone.text(R.id.startStopView));

        // Matching ignores case: wAt finds Watch.
        search.setText("wAt");
        Phone.idle();
        assertEquals(Arrays.asList("Watch", A2, "-70 dBm"), Phone.row(phone.list(), 0));
        assertEquals(1, listed());
        // The query also matches part of the address: 44:01 keeps only A1.
        search.setText("44:01");
        Phone.idle();
        assertEquals("Thermo", Phone.row(phone.list(), 0).get(0));

        // An ACTION_UP 2 px inside the field's right edge closes the search: both rows come back,
        // and the scan that kept running shows STOP SCAN again.
        float x = search.getRight() - 2;
        search.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 5, 0));
        Phone.idle();
        assertEquals(View.GONE, search.getVisibility());
        assertEquals(2, listed());
        assertEquals("STOP SCAN", phone.text(R.id.startStopView));
    }

    @Test
    public void filterSettingsTickedServicesFilterTheScan() {
        shadowOf(phone.screen()).clickMenuItem(com.microchip.R.id.action_settings);
        ActivityController<FilterSettingsActivity> settings = phone.opened(FilterSettingsActivity.class);
        PreferenceFragment preferences = (PreferenceFragment) settings.get().getFragmentManager()
                .findFragmentById(android.R.id.content);
        ListView list = preferences.getView().findViewById(android.R.id.list);
        // Each key's row is clicked in turn, with Heart Rate clicked both before and after the
        // Device Filter switch; the scan that follows filters on 0x180D, then on 0x1805 from Time.
        for (String key : new String[]{"Heart Rate", "Device Filter", "Heart Rate", "Time"}) {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (key.equals(((Preference) list.getAdapter().getItem(i)).getKey())) {
                    list.performItemClick(null, i, i);
                }
            }
        }
        settings.pause().stop().destroy();
        // Closing settings and then pausing and resuming home makes the screen read the new
        // settings; the find icon shows that a filter is on.
        phone.home.pause().resume();
        Phone.idle();

        assertEquals(View.VISIBLE, phone.screen().findViewById(R.id.findIconImageView).getVisibility());
        phone.tap(R.id.startStopView);
        List<ParcelUuid> filtered = new ArrayList<>();
        // Collects the service UUID of every filter on every active scan, in order.
        for (ShadowBluetoothLeScanner.ScanParams scan : shadowOf(phone.scanner()).getActiveScans()) {
            scan.scanFilters().forEach(f -> filtered.add(f.getServiceUuid()));
        }
        assertEquals(Arrays.asList(ParcelUuid.fromString("0000180d-0000-1000-8000-00805f9b34fb"),
                ParcelUuid.fromString("00001805-0000-1000-8000-00805f9b34fb")), filtered);
    }

    @Test
    public void bluetoothOffWhileListingReturnsToTheScanScreen() {
        phone.tap(R.id.startStopView);
        phone.advertise("Thermo", A1, -60, "1809");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Bluetooth is turned off on the shadow adapter and the state broadcast is sent by hand,
        // then 2.5 s pass before the screen is checked.
        shadowOf(adapter).setEnabled(false);
        phone.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        Phone.idleFor(2500);

        View scanLayout = phone.screen().findViewById(com.microchip.R.id.scaniningLayout);
        assertEquals(View.VISIBLE, scanLayout.getVisibility());
        assertEquals(View.GONE, phone.list().getVisibility());
        assertEquals(0, listed());
        assertEquals("No device found", phone.text(R.id.deviceCountView));
        TextView snackbar = scanLayout.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals("Bluetooth is turned off", snackbar.getText().toString());
        // The snackbar's action turns the adapter back on.
        scanLayout.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        assertTrue(adapter.isEnabled());
    }

    @Test
    public void aboutOpensFromTheDrawer() {
        DrawerLayout drawer = phone.screen().findViewById(R.id.drawer_layout);
        // The drawer is opened and given 500 ms before the About item is chosen.
        drawer.openDrawer(GravityCompat.START);
        Phone.idleFor(500);
        NavigationView navigation = phone.screen().findViewById(R.id.nav_view);
        navigation.getMenu().performIdentifierAction(R.id.about, 0);
        Phone.idle();

        // About replaces the fragment in mainContainer, and frameLay is hidden.
        assertTrue(phone.screen().getSupportFragmentManager().findFragmentById(R.id.mainContainer) instanceof AboutFragment);
        assertEquals(View.GONE, phone.screen().findViewById(R.id.frameLay).getVisibility());
    }

    @Test
    public void returningToTheScannerScansAgain() {
        phone.tap(R.id.startStopView);
        phone.advertise("Thermo", A1, -60, "1809");
        // The scan stops on its own within 5.5 s.
        Phone.idleFor(5500);
        assertEquals(0, scans());
        // A full stop and restart of the home screen starts a new scan.
        phone.home.pause().stop().restart().start().resume();
        Phone.idle();
        assertEquals(1, scans());
        assertEquals("STOP SCAN", phone.text(R.id.startStopView));

        phone.tap(R.id.startStopView);
        // A new home screen started with the DISONNECTED extra set to true starts scanning at
        // once.
        Phone again = new Phone(new Intent(phone.app, HomeScreen.class).putExtra("DISONNECTED", true));
        assertEquals(1, shadowOf(again.scanner()).getActiveScans().size());
    }

    @Test
    public void backLeavesTheScannerAndItsConnectionService() {
        phone.screen().onBackPressed();
        assertTrue(phone.screen().isFinishing());
        // Back finishes the home screen and stops the connection service with this class name.
        assertEquals("com.calrotec.blecommunicator.com.calrotec.Connection.BLEConnection",
                shadowOf(phone.app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void withoutLocationTheScannerAsksOnceAndClosesIfRefused() {
        // With coarse location denied, the first resume asks for it and stays open; the second
        // resume, still without it, finishes the screen.
        shadowOf(phone.app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        phone.home.pause().resume();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                shadowOf(phone.screen()).getLastRequestedPermission().requestedPermissions);
        assertFalse(phone.screen().isFinishing());
        phone.home.pause().resume();
        assertTrue(phone.screen().isFinishing());
    }

    // ---------------------------------------------------------------- rules

    private AppConstants.ADV_CATEGORY category(String... uuids) {
        List<ParcelUuid> advertised = new ArrayList<>();
        for (String uuid : uuids) {
            advertised.add(new ParcelUuid(Device.uuid(uuid)));
        }
        DeviceScanFragment fragment = phone.fragment();
        // Resetting to DEFAULT before each call keeps one result from carrying into the next; with
        // no UUIDs, null is passed rather than an empty list.
        fragment.category = AppConstants.ADV_CATEGORY.DEFAULT;
        return fragment.addServiceToGattServer(uuids.length == 0 ? null : advertised);
    }

    @Test
    public void theServerProfileComesFromTheAdvertisedServicesTheLastMatchWinning() {
        assertEquals(AppConstants.ADV_CATEGORY.TIME, category("1805"));
        assertEquals(AppConstants.ADV_CATEGORY.PHONE_ALERT, category("180e"));
        assertEquals(AppConstants.ADV_CATEGORY.ANS, category("1811"));
        assertEquals(AppConstants.ADV_CATEGORY.SERIAL_PORT, category("FD5ABBA0-3935-11E5-85A6-0002A5D5C51B"));
        // 180d and 1809 match no category and leave DEFAULT, as does null; with 1811, 180d and
        // 1805, the later 1805 wins over the earlier 1811.
        assertEquals(AppConstants.ADV_CATEGORY.DEFAULT, category("180d", "1809"));
        assertEquals(AppConstants.ADV_CATEGORY.DEFAULT, category());
        assertEquals(AppConstants.ADV_CATEGORY.TIME, category("1811", "180d", "1805"));
    }

    private void settings(boolean filter, String... ticked) {
        // Clearing first removes keys from earlier calls; commit writes synchronously, before the
        // resume reads them.
        android.content.SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(phone.app).edit().clear();
        editor.putBoolean("Device Filter", filter);
        for (String key : ticked) {
            editor.putBoolean(key, true);
        }
        editor.commit();
        // Pause and resume make the home screen load the settings again.
        phone.home.pause().resume();
    }

    @Test
    public void theFilterListsTheTickedServicesInTickOrderAndOnlyWhileSwitchedOn() {
        settings(true, "Serial Chat", "thermometer", "Scan Param");
        // Short ids are expanded on the Bluetooth base UUID, so 0x1809 becomes
        // 00001809-0000-1000-8000-00805f9b34fb, and the 128-bit serial UUID comes out in
        // lowercase.
        assertArrayEquals(new String[]{"00001809-0000-1000-8000-00805f9b34fb", "00001813-0000-1000-8000-00805f9b34fb",
                "fd5abba0-3935-11e5-85a6-0002a5d5c51b"}, phone.screen().UUIDs);

        // With the switch on and nothing ticked, UUIDs stays null and the scan starts with an
        // empty filter list.
        settings(true);
        assertNull(phone.screen().UUIDs);
        phone.tap(R.id.startStopView);
        assertTrue(shadowOf(phone.scanner()).getActiveScans().get(0).scanFilters().isEmpty());

        // With the switch off, a ticked service does not count: the filter is off and the find
        // icon is hidden.
        settings(false, "Time");
        assertFalse(phone.screen().mFilterSelected);
        assertEquals(View.GONE, phone.screen().findViewById(R.id.findIconImageView).getVisibility());
    }
}
