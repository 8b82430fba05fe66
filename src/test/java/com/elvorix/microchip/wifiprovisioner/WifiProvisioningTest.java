/*
 * The flow runs from the dashboard through the module scan (MainActivity) to ProvisioningActivity,
 * bound to a BLEManager service and linked to a WifiModule. The helpers replay each step in order:
 * a dashboard click, a scan result, a pick, then the service binding, activity setup and link
 * acceptance. After that the module's notifications, drops and bond broadcasts drive the screen.
 * The scan controller and the intent that opened ProvisioningActivity are kept so a finished
 * provisioning screen's result can be fed back to the scan screen. Timing matters: the AP list is
 * read about 2 s after discovery, so most tests idle 2000 ms before checking it.
 */
package com.elvorix.microchip.wifiprovisioner;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.microchip.zigbeeprovisioning.ui.BLEProvisionDashboardActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static com.elvorix.microchip.wifiprovisioner.WifiModule.ap;
import static com.elvorix.microchip.wifiprovisioner.WifiModule.idleFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Wi-Fi provisioning from the dashboard: the module scan, the link, the access point list, the
 * credentials, rescan, the module's status and the end of the link. The module answers through
 * WifiModule.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiProvisioningTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private WifiModule module;
    /**
     * Kept beyond openScan so assertRescanRequested can hand the provisioning result back to this
     * same scan screen.
     */
    private ActivityController<MainActivity> scan;
    private ActivityController<ProvisioningActivity> prov;
    /**
     * The intent that started ProvisioningActivity, needed again as the request when delivering
     * its result to MainActivity.
     */
    private Intent provIntent;

    @Before
    public void setUp() {
        // The adapter is enabled before any activity starts, so the scan screen can use the LE
        // scanner.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // HomeNet has security 2 and Cafe security 1; the tests below check that security 2 maps
        // to WPA and 1 to a lock icon.
        module = new WifiModule(ap(2, -48, "HomeNet"), ap(1, -70, "Cafe"));
    }

    /** Dashboard row 0 opens the module scan. */
    private MainActivity openScan() {
        BLEProvisionDashboardActivity dashboard = Robolectric.buildActivity(BLEProvisionDashboardActivity.class).setup().get();
        ListView rows = dashboard.findViewById(com.microchip.zigbeeprovisioning.R.id.devicelist);
        // Clicking row 0 must start MainActivity; the assertion catches a reordered dashboard.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        Intent next = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        scan = Robolectric.buildActivity(MainActivity.class, next).setup();
        return scan.get();
    }

    /** The module is found, picked, and its screen opened with the service bound and the link up. */
    private ProvisioningActivity openModule() {
        ProvisioningActivity a = openModuleUntilDiscovery();
        idleFor(2000);
        return a;
    }

    /** As openModule, up to the services being discovered (the app reads the APs 2 s later). */
    private ProvisioningActivity openModuleUntilDiscovery() {
        MainActivity main = openScan();
        // The first scan callback registered by the scan screen receives the module's advert at
        // -55 dBm.
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()
                .iterator().next().onScanResult(0, module.advert(-55));
        ListView list = main.findViewById(R.id.wifi_module_list);
        list.performItemClick(null, 0, 0);
        Intent next = provIntent = shadowOf(main).getNextStartedActivity();
        // Robolectric does not start bound services by itself, so BLEManager is created here and
        // its binder registered. This must happen before the activity's setup, which binds to it.
        BLEManager service = Robolectric.setupService(BLEManager.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BLEManager.class), service.onBind(next));
        prov = Robolectric.buildActivity(ProvisioningActivity.class, next).setup();
        // Lets the activity open the link before acceptLink looks up the GATT it opened.
        idleFor(0);
        module.acceptLink();
        return prov.get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static AlertDialog lastDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static String message(AlertDialog d) {
        return shadowOf(d).getMessage().toString();
    }

    private static ListView apList(Activity a) {
        return a.findViewById(R.id.wifiprovisioning_ap_list);
    }

    /**
     * Renders row i through the adapter and reads its SSID text.
     */
    private static String apRow(Activity a, int i) {
        ListView l = apList(a);
        return ((TextView) l.getAdapter().getView(i, null, l).findViewById(R.id.aplist_ssid)).getText().toString();
    }

    @Test
    public void scanListsTheModulesAndTheOnePickedIsOpened() {
        MainActivity main = openScan();
        assertEquals("WINC3400 WiFi Provisioning", main.getTitle().toString());
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()
                .iterator().next().onScanResult(0, module.advert(-55));
        ListView list = main.findViewById(R.id.wifi_module_list);
        assertEquals(1, list.getAdapter().getCount());
        TextView row = list.getAdapter().getView(0, null, list).findViewById(android.R.id.text1);
        assertEquals(WifiModule.NAME, row.getText().toString());

        list.performItemClick(null, 0, 0);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ProvisioningActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(WifiModule.ADDRESS, next.getStringExtra("DEV_ADDR"));
        assertEquals(WifiModule.NAME, next.getStringExtra("DEV_NAME"));
    }

    @Test
    public void connectReadsAndListsTheAccessPointsTheModuleReports() {
        ProvisioningActivity a = openModule();
        assertEquals(WifiModule.NAME, a.getActionBar().getTitle().toString());
        assertTrue(shadowOf(module.gatt).isConnected());
        assertEquals(2, apList(a).getAdapter().getCount());
        assertEquals("HomeNet", apRow(a, 0));
        assertEquals("Cafe", apRow(a, 1));
        ImageView lock = apList(a).getAdapter().getView(1, null, apList(a)).findViewById(R.id.aplist_secure);
        // Cafe, with security 1, shows the partial-secure lock drawable.
        assertEquals(android.R.drawable.ic_partial_secure, shadowOf(lock.getDrawable()).getCreatedFromResId());
        assertTrue(a.findViewById(R.id.wifiprovisioning_rescan).isEnabled());
    }

    @Test
    public void aPickedAccessPointWithItsKeyIsProvisionedAsTheCredentialsFrame() {
        ProvisioningActivity a = openModule();
        // Picking HomeNet copies its SSID and sets the spinner to WPA from its security value 2.
        apList(a).performItemClick(null, 0, 0);
        idleFor(0);
        assertEquals("HomeNet", text(a, R.id.wifiprovisioning_ssid_entry));
        assertEquals("WPA", ((Spinner) a.findViewById(R.id.spinner)).getSelectedItem());
        Button go = a.findViewById(R.id.wifiprovisioning_go);
        // Provision stays disabled until the key has eight characters; "passw0rd" is eight.
        assertFalse(go.isEnabled());
        ((EditText) a.findViewById(R.id.wifiprovisioning_key_entry)).setText("passw0rd");
        assertTrue(go.isEnabled());

        go.performClick();
        idleFor(0);
        // The bytes written must be exactly AccessPointProvData's frame for this SSID, key and
        // WPA.
        assertArrayEquals(new AccessPointProvData("HomeNet", "passw0rd", AccessPointScanData.SECURITY_WPA).serialise(),
                module.lastWritten());
        assertEquals(a.getString(R.string.warning_ble_pairing), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTypedOpenNetworkIsProvisionedOnlyAfterConfirming() {
        ProvisioningActivity a = openModule();
        ((EditText) a.findViewById(R.id.wifiprovisioning_ssid_entry)).setText("Guest");
        ((Spinner) a.findViewById(R.id.spinner)).setSelection(0);
        // Lets the spinner's selection of open (index 0) reach the activity before Provision is
        // pressed.
        idleFor(0);
        a.findViewById(R.id.wifiprovisioning_go).performClick();
        AlertDialog confirm = lastDialog();
        assertEquals(a.getString(R.string.warning_open_connection), message(confirm));
        // Nothing reaches the credentials characteristic until the dialog is confirmed.
        assertNull(module.credentials.getValue());

        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(0);
        // After confirming, the frame carries an empty key and SECURITY_OPEN.
        assertArrayEquals(new AccessPointProvData("Guest", "", AccessPointScanData.SECURITY_OPEN).serialise(),
                module.lastWritten());
    }

    @Test
    public void pairingShowsItsProgressUntilBonded() {
        ProvisioningActivity a = openModule();
        // The base broadcast names the module's device; each copy adds a bond state.
        Intent bonding = new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, module.device);
        app.sendBroadcast(new Intent(bonding).putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDING));
        idleFor(0);
        // The progress dialog appears while bonding and is dismissed once bonded.
        AlertDialog progress = lastDialog();
        assertTrue(progress.isShowing());
        app.sendBroadcast(new Intent(bonding).putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
        idleFor(0);
        assertFalse(progress.isShowing());
    }

    @Test
    public void rescanAsksTheModuleAndListsItsNewAccessPointsOnce() {
        ProvisioningActivity a = openModule();
        a.findViewById(R.id.wifiprovisioning_rescan).performClick();
        idleFor(0);
        // Rescan writes the single byte 1 and stays disabled until the module reports an updated
        // list.
        assertArrayEquals(new byte[]{1}, module.lastWritten());
        assertFalse(a.findViewById(R.id.wifiprovisioning_rescan).isEnabled());

        module.notifyState(module.scanState, BLEManager.SCAN_STATE_SCANNING);
        assertEquals(a.getString(R.string.message_scanning_ap), ShadowToast.getTextOfLatestToast());
        // While the module scans, the list shows no rows.
        assertEquals(0, apList(a).getAdapter().getCount());

        module.holdAccessPoints(ap(3, -60, "Office"), ap(2, -48, "HomeNet"), ap(4, -80, "Corp"));
        module.notifyState(module.scanState, BLEManager.SCAN_STATE_UPDATED);
        // Three rows rather than five: the updated list replaces the old one.
        assertEquals(3, apList(a).getAdapter().getCount());
        assertEquals("Office", apRow(a, 0));
        // Rows keep the module's order, not signal strength: Corp at -80 stays last, and HomeNet
        // at -48 stays second.
        assertEquals("Corp", apRow(a, 2));
        assertTrue(a.findViewById(R.id.wifiprovisioning_rescan).isEnabled());
    }

    @Test
    public void theModulesStatusIsShownAndSuccessEndsTheLink() {
        ProvisioningActivity a = openModule();
        module.notifyState(module.provState, BLEManager.PROV_STATE_DONE);
        assertEquals(a.getString(R.string.message_press_button), ShadowToast.getTextOfLatestToast());
        module.notifyState(module.provState, BLEManager.PROV_STATE_CONNECTING);
        assertEquals(a.getString(R.string.message_connecting_to_wifi), ShadowToast.getTextOfLatestToast());

        module.notifyState(module.provState, BLEManager.PROV_STATE_CONNECTED);
        AlertDialog done = lastDialog();
        assertEquals(a.getString(R.string.message_provisioning_complete), message(done));
        // Reaching the connected state makes the app close the link before the dialog is answered.
        assertFalse(shadowOf(module.gatt).isConnected());
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(0);
        assertTrue(a.isFinishing());
    }

    @Test
    public void aFailedConnectionEndsTheLinkAndTheScanRunsAgain() {
        ProvisioningActivity a = openModule();
        module.notifyState(module.provState, BLEManager.PROV_STATE_FAILED);
        AlertDialog failed = lastDialog();
        assertEquals(a.getString(R.string.message_provisioning_failed), message(failed));
        assertFalse(shadowOf(module.gatt).isConnected());
        failed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(0);
        assertRescanRequested(a);
    }

    @Test
    public void aLinkTheModuleDropsIsReportedAndTheScanRunsAgain() {
        ProvisioningActivity a = openModule();
        // Status 19 is handled as a lost link, with the disconnected dialog, unlike 133 below.
        module.dropLink(19);
        AlertDialog lost = lastDialog();
        assertEquals(a.getString(R.string.bledisconnected), message(lost));
        lost.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(0);
        assertRescanRequested(a);
    }

    // ---- rules ----

    /** Provision waits for the AP list (Rescan enabled) and follows the SSID and key lengths. */
    @Test
    public void provisionIsEnabledOnlyWithinTheLengthRules() {
        // Stops at discovery, before the AP read, so the state before the list arrives can be
        // checked.
        ProvisioningActivity a = openModuleUntilDiscovery();
        EditText ssid = a.findViewById(R.id.wifiprovisioning_ssid_entry);
        EditText key = a.findViewById(R.id.wifiprovisioning_key_entry);
        Spinner security = a.findViewById(R.id.spinner);
        Button go = a.findViewById(R.id.wifiprovisioning_go);
        ssid.setText("HomeNet");
        key.setText("passw0rd");
        // Even with valid texts, Rescan and Provision stay disabled until the AP list has been
        // read.
        assertFalse("before the AP list is read", a.findViewById(R.id.wifiprovisioning_rescan).isEnabled());
        assertFalse(go.isEnabled());
        idleFor(2000);

        // The cases cover each length bound: WPA allows a 1 to 32 byte SSID with an 8 to 63
        // character key. WEP takes only 5, 10, 13 or 26 characters, so 6 fails. Open and WPA
        // Enterprise accept an empty key.
        Object[][] cases = {
                // security index (0 open, 1 WEP, 2 WPA, 3 WPA Enterprise), SSID, key, enabled
                {2, "HomeNet", "passw0rd", true}, {2, "", "passw0rd", false},
                {2, "12345678901234567890123456789012", "passw0rd", true},
                {2, "123456789012345678901234567890123", "passw0rd", false},
                {2, "HomeNet", "1234567", false}, {2, "HomeNet", new String(new char[63]).replace('\0', 'k'), true},
                {2, "HomeNet", new String(new char[64]).replace('\0', 'k'), false},
                {1, "HomeNet", "12345", true}, {1, "HomeNet", "1234567890", true}, {1, "HomeNet", "1234567890123", true},
                {1, "HomeNet", "12345678901234567890123456", true}, {1, "HomeNet", "123456", false},
                {0, "HomeNet", "", true}, {3, "HomeNet", "", true},
        };
        for (Object[] c : cases) {
            // The security index is applied and settled first, so the texts set next are judged
            // under the new rule.
            security.setSelection((Integer) c[0]);
            idleFor(0);
            ssid.setText((String) c[1]);
            key.setText((String) c[2]);
            // The message shows the security, SSID and key, so a failure names its case.
            assertEquals(c[0] + " '" + c[1] + "' '" + c[2] + "'", c[3], go.isEnabled());
        }
    }

    /** A link lost with status 133 is opened again, and the APs read again keep one row each. */
    @Test
    public void aLinkLostWith133IsReopenedAndTheListIsNotDoubled() {
        ProvisioningActivity a = openModule();
        // A 133 drop leads the app to open the link again, so the shadow GATT reports connected
        // again.
        module.dropLink(133);
        assertTrue(shadowOf(module.gatt).isConnected());
        idleFor(2000);
        // After the 2 s read the list holds the two APs once, not four.
        assertEquals(2, apList(a).getAdapter().getCount());
        assertEquals(null, ShadowAlertDialog.getLatestDialog());
    }

    /** The result asks the module scan to scan again: its list is emptied and a scan started. */
    private void assertRescanRequested(ProvisioningActivity a) {
        // A failed or lost link finishes ProvisioningActivity with extra
        // "WiFiProvidioningActivity" set to 0.
        assertTrue(a.isFinishing());
        assertEquals(0, shadowOf(a).getResultIntent().getIntExtra("WiFiProvidioningActivity", -1));
        MainActivity main = scan.get();
        // The scan screen has no scan running before the result arrives.
        assertEquals(0, shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().size());
        shadowOf(main).receiveResult(provIntent, Activity.RESULT_OK, shadowOf(a).getResultIntent());
        assertEquals(0, ((ListView) main.findViewById(R.id.wifi_module_list)).getAdapter().getCount());
        // Once the result is delivered, the module list is emptied and exactly one new scan is
        // active.
        assertEquals(1, shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().size());
    }
}
