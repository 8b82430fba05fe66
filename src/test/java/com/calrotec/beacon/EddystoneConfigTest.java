/*
 * Exercises the configuration path. It starts at the main screen's configure button and goes
 * through the scanner, which lists beacons advertising the configuration service. A GATT
 * connection is made through the BLEConnection library, and the configuration screen then reads
 * and writes that service's characteristics. Beacons are simulated with Robolectric shadows: a
 * scan result carrying a 128-bit service UUID, and a GATT service whose characteristics hold the
 * values to read and receive the writes. BLEConnection keeps its device and state across
 * activities, so each test starts and ends by bringing any open link down.
 */
package com.calrotec.beacon;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.calrotec.beacon.activities.BeaconConfigActivity;
import com.calrotec.beacon.activities.CalrotecMainActivity;
import com.calrotec.beacon.activities.EddystoneScanActivity;
import com.calrotec.blecommunicator.com.calrotec.Connection.BLEConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.UUID;

import static com.calrotec.beacon.BeaconTestSupport.bytes;
import static com.calrotec.beacon.BeaconTestSupport.phoneWithBle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Eddystone configuration: scan for beacons in configuration mode, connect, read and write their settings. */
@RunWith(RobolectricTestRunner.class)
public class EddystoneConfigTest {

    /**
     * Address of the simulated beacon; connectToBeacon checks that the GATT link is opened to it.
     */
    static final String BEACON = "C0:FF:EE:00:00:01";

    @Before
    public void start() throws Exception {
        phoneWithBle();
        // Also run first, since BLEConnection's static accessors would still report a link left
        // connected earlier.
        leave();
    }

    /** No link is left up: the link of the connection library goes down. */
    @After
    public void leave() {
        BluetoothDevice device = BLEConnection.getDevice();
        if (device != null && BLEConnection.getmConnectionState() == BluetoothProfile.STATE_CONNECTED) {
            java.util.List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
            // Only the device's latest GATT is told it disconnected; its callback is called
            // directly with GATT_SUCCESS and STATE_DISCONNECTED.
            BluetoothGatt gatt = gatts.get(gatts.size() - 1);
            shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The beacon's configuration service (UriBeacon), each characteristic holding the value the beacon answers. */
    static BluetoothGattService configService() {
        // The UriBeacon configuration service, uuid(0x2080).
        BluetoothGattService service = new BluetoothGattService(uuid(0x2080), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        int[] ids = {0x2081, 0x2084, 0x2085, 0x2086, 0x2087, 0x2088};
        byte[][] values = {{0}, bytes(0x03, 'e', 'x', 'a', 'm', 'p', 'l', 'e', 0x00, 'c', 'f', 'g'), {0}, bytes(-20, -10, -2, 4), {2}, bytes(0xe8, 0x03)};
        for (int i = 0; i < ids.length; i++) {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid(ids[i]),
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            // Every characteristic is readable and writable, so the screen's writes land in the
            // values checked afterwards.
            c.setValue(values[i]);
            service.addCharacteristic(c);
        }
        return service;
    }

    static UUID uuid(int shortId) {
        // Expands a 16-bit id into the service's 128-bit UUID: 0x2084 gives
        // ee0c2084-8786-40ba-ab96-99b91ac981d8.
        return UUID.fromString(String.format("ee0c%04x-8786-40ba-ab96-99b91ac981d8", shortId));
    }

    static ScanResult advertising(String address, String name, String serviceUuid) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        UUID u = UUID.fromString(serviceUuid);
        byte[] record = new byte[21];
        // One structure: length 17 (the type plus 16 UUID bytes), then type 0x07, a complete list
        // of 128-bit service UUIDs.
        record[0] = 17;
        record[1] = 0x07;
        // BLE carries 128-bit UUIDs little-endian: the low half's bytes go first, least
        // significant first, then the high half's.
        for (int i = 0; i < 8; i++) {
            record[2 + i] = (byte) (u.getLeastSignificantBits() >> (8 * i));
            record[10 + i] = (byte) (u.getMostSignificantBits() >> (8 * i));
        }
        // RSSI -55 and timestamp 0; the name set on the device's shadow is what the list shows.
        return new ScanResult(device, ScanRecord.parseFromBytes(record), -55, 0);
    }

    /** From the first beacon screen to a beacon in configuration mode that has just connected. */
    static EddystoneScanActivity connectToBeacon(BluetoothGattService service) {
        CalrotecMainActivity main = Robolectric.buildActivity(CalrotecMainActivity.class).setup().get();
        main.findViewById(R.id.configure_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The intent started by the dialog's positive button is replayed to build the scanner.
        Intent scan = shadowOf(main).getNextStartedActivity();
        EddystoneScanActivity scanner = Robolectric.buildActivity(EddystoneScanActivity.class, scan).setup().get();

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Every scan callback the scanner registered gets both results: the configuration beacon
        // and a heart-rate device (service 0x180D) that the list must leave out.
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(0, advertising(BEACON, "Config beacon", "ee0c2080-8786-40ba-ab96-99b91ac981d8"));
            callback.onScanResult(0, advertising("C0:FF:EE:00:00:02", "Heart rate", "0000180d-0000-1000-8000-00805f9b34fb"));
        }
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView devices = scanner.findViewById(R.id.device_recycler_view);
        // RecyclerView creates its row views only on layout, so it is measured and laid out at a
        // fixed 1080 x 1920 before getChildAt.
        devices.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        devices.layout(0, 0, 1080, 1920);
        assertEquals(1, devices.getAdapter().getItemCount());
        View row = devices.getChildAt(0);
        assertEquals("Config beacon", ((TextView) row.findViewById(R.id.ble_device_name)).getText().toString());
        assertEquals("1 device(s) found", ((TextView) scanner.findViewById(R.id.deviceCountView)).getText().toString());

        // Tapping the row starts the connection; BLEConnection then holds the device, and its
        // latest GATT is taken.
        row.findViewById(R.id.card_view).performClick();
        java.util.List<BluetoothGatt> gatts = shadowOf(BLEConnection.getDevice()).getBluetoothGatts();
        BluetoothGatt gatt = gatts.get(gatts.size() - 1);
        assertEquals(BEACON, gatt.getDevice().getAddress());
        // The service is added before notifyConnection, so the discovery that follows the
        // connection finds it.
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).notifyConnection(BEACON);
        return scanner;
    }

    /** From the first beacon screen to the configuration screen of a connected beacon. */
    static BeaconConfigActivity connectToConfigBeacon(BluetoothGattService service) {
        EddystoneScanActivity scanner = connectToBeacon(service);
        // Advances the clock 2.5 s, past the wait after connecting, after which the scanner starts
        // the configuration screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));

        Intent config = shadowOf(scanner).getNextStartedActivity();
        assertEquals(BeaconConfigActivity.class.getName(), config.getComponent().getClassName());
        BeaconConfigActivity screen = Robolectric.buildActivity(BeaconConfigActivity.class, config).setup().get();
        // Drains the work the screen posted, so its fields show the characteristic values.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    static String text(BeaconConfigActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static void save(BeaconConfigActivity screen) {
        // The idle runs the work posted by the save click before the caller checks the
        // characteristics.
        screen.findViewById(R.id.config_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aBeaconInConfigurationModeIsFoundConnectedReadAndWritten() {
        BluetoothGattService service = configService();
        BeaconConfigActivity screen = connectToConfigBeacon(service);

        // Each text comes from the characteristic value set in configService.
        assertEquals("Unlocked", text(screen, R.id.config_lock_state));
        assertEquals("https://example.com/cfg", text(screen, R.id.config_url));
        assertEquals("0", text(screen, R.id.config_flags));
        assertEquals("-20, -10, -2, 4", text(screen, R.id.config_tx_power_levels));
        assertEquals("2", text(screen, R.id.config_tx_power_mode));
        assertEquals("1000", text(screen, R.id.config_beacon_period));

        ((EditText) screen.findViewById(R.id.config_url)).setText("https://www.example.org/");
        ((EditText) screen.findViewById(R.id.config_tx_power_mode)).setText("3");
        ((EditText) screen.findViewById(R.id.config_beacon_period)).setText("500");
        save(screen);

        assertArrayEquals(bytes(0x01, 'e', 'x', 'a', 'm', 'p', 'l', 'e', 0x01), service.getCharacteristic(uuid(0x2084)).getValue());
        assertArrayEquals(new byte[]{3}, service.getCharacteristic(uuid(0x2087)).getValue());
        assertArrayEquals(bytes(0xf4, 0x01), service.getCharacteristic(uuid(0x2088)).getValue());
        // The untouched levels are written back unchanged.
        assertArrayEquals(bytes(-20, -10, -2, 4), service.getCharacteristic(uuid(0x2086)).getValue());
        assertEquals("Beacon settings written", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pairingWithinTheWaitAfterConnectingOpensTheConfigurationScreenOnce() {
        EddystoneScanActivity scanner = connectToBeacon(configService());
        // Drops the intents started so far, so only starts made during the wait are counted.
        shadowOf(scanner).clearNextStartedActivities();
        // Bonding, then bonded, arrive within the wait after the connection.
        for (int state : new int[]{BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_BONDED}) {
            scanner.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, BLEConnection.getDevice()).putExtra(BluetoothDevice.EXTRA_BOND_STATE, state));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));

        assertEquals(BeaconConfigActivity.class.getName(), shadowOf(scanner).getNextStartedActivity().getComponent().getClassName());
        // Only one configuration intent: bonding during the wait does not start the screen a
        // second time.
        assertNull(shadowOf(scanner).getNextStartedActivity());
    }

    @Test
    public void urlsAreWrittenCompressedAndBadSettingsAreRefused() {
        BluetoothGattService service = configService();
        BeaconConfigActivity screen = connectToConfigBeacon(service);
        BluetoothGattCharacteristic uri = service.getCharacteristic(uuid(0x2084));
        EditText url = screen.findViewById(R.id.config_url);
        String[] urls = {"http://www.example.net", "https://example.info/x", "http://example.gov/"};
        byte[][] written = {bytes(0x00, 'e', 'x', 'a', 'm', 'p', 'l', 'e', 0x0a),
                bytes(0x03, 'e', 'x', 'a', 'm', 'p', 'l', 'e', 0x04, 'x'),
                bytes(0x02, 'e', 'x', 'a', 'm', 'p', 'l', 'e', 0x06)};
        for (int i = 0; i < urls.length; i++) {
            url.setText(urls[i]);
            save(screen);
            assertArrayEquals(urls[i], written[i], uri.getValue());
        }

        // Without a scheme the URL is refused, and the characteristic keeps the last value
        // written.
        url.setText("example.com");
        save(screen);
        assertEquals("Enter a valid URL", String.valueOf(url.getError()));
        assertArrayEquals(written[2], uri.getValue());

        // The levels checks below run with the URL field empty.
        url.setText("");
        EditText levels = screen.findViewById(R.id.config_tx_power_levels);
        // Too few values, a value outside -128..127, and a non-number each give the same error.
        for (String bad : new String[]{"-20, -10, -2", "-20, -10, -2, 200", "-20, x, -2, 4"}) {
            levels.setText(bad);
            save(screen);
            assertEquals(bad, "Enter four values from -128 to 127, separated by commas", String.valueOf(levels.getError()));
        }
        // None of the refused lists reached the characteristic.
        assertArrayEquals(bytes(-20, -10, -2, 4), service.getCharacteristic(uuid(0x2086)).getValue());

        // the mode takes 0 to 3 only
        EditText mode = screen.findViewById(R.id.config_tx_power_mode);
        // The mode field's filter refuses 4, so its text stays empty.
        mode.setText("4");
        assertEquals("", mode.getText().toString());
    }
}
