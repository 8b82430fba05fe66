/*
 * Scans for sensor boards through BleSensorManager and connects the one the user taps. Scanning
 * runs only while the screen is in front and permissions are granted; each start empties the list,
 * and reports are merged into it by name. connect stops the scan, remembers the board in
 * connectingDevice and shows a dialog. DeviceConnectionUpdate then opens the matching screen or
 * reports failure, and cancelling the dialog disconnects. connectingDevice is the state these
 * steps share: it is non-null only between a tap and its outcome.
 */
package com.microchip.bluetooth.data.blesensorapp.ui;

import android.Manifest;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.microchip.bluetooth.data.blesensorapp.R;
import com.microchip.bluetooth.data.blesensorapp.adapter.ChimeraDeviceListAdapter;
import com.microchip.bluetooth.data.blesensorapp.databinding.ActivityChimeraScanBinding;
import com.microchip.bluetooth.data.blesensorapp.model.ScanResultDevice;
import com.microchip.mchpblelib.BleSensorManager;
import com.microchip.mchpblelib.DeviceScanCallbacks;

import java.util.ArrayList;

/**
 * Lists the sensor boards BleSensorManager finds (name, RSSI, LED state, temperature). A tap
 * connects: a multirole/multilink board (advert type 0x04) opens MultiroleActivity once its
 * transparent channel is ready, any other board opens ChimeraSensorControlActivity once the link
 * is up. The menu's scan item starts a new scan. This screen owns the manager: it initialises it
 * and destroys it when it goes away.
 */
public class ChimeraScanActivity extends AppCompatActivity implements DeviceScanCallbacks {

    private static final int REQUEST_PERMISSIONS = 1;
    /**
     * Android 12 and later use the Bluetooth runtime permissions for scanning and connecting;
     * older versions need fine location for BLE scans.
     */
    private static final String[] PERMISSIONS = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            ? new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}
            : new String[]{Manifest.permission.ACCESS_FINE_LOCATION};

    private ActivityChimeraScanBinding binding;
    private BleSensorManager bleSensorManager;
    private final ArrayList<ScanResultDevice> scanResultDevices = new ArrayList<>();
    private ChimeraDeviceListAdapter adapter;
    private ProgressDialog connectDialog;
    /**
     * The board being connected, until its screen is opened; null otherwise.
     */
    private ScanResultDevice connectingDevice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityChimeraScanBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        binding.toolBar.getRoot().setTitle(getIntent().getStringExtra("ble_sensor_product_name"));
        setSupportActionBar(binding.toolBar.getRoot());

        adapter = new ChimeraDeviceListAdapter(this, scanResultDevices);
        binding.chimeradevices.setAdapter(adapter);
        binding.chimeradevices.setOnItemClickListener((parent, view, position, id) -> connect(scanResultDevices.get(position)));

        connectDialog = new ProgressDialog(this);
        connectDialog.setMessage(getString(R.string.connecting_alert));
        connectDialog.setCanceledOnTouchOutside(false);
        // Touching outside cannot close the dialog, so this runs on back. Clearing
        // connectingDevice makes any later connected or disconnected report for that board do
        // nothing here.
        connectDialog.setOnCancelListener(dialog -> {
            if (connectingDevice != null) {
                bleSensorManager.disconnect(connectingDevice.getDevice());
                connectingDevice = null;
            }
        });

        bleSensorManager = BleSensorManager.getInstance();
        // Registered before any scan, so results and status reports have a receiver.
        bleSensorManager.initializeSensorScanCallback(this, this);
        if (!hasPermissions()) {
            // After the user answers, onRequestPermissionsResult runs, and onResume then starts
            // the scan if the permissions were granted.
            requestPermissions(PERMISSIONS, REQUEST_PERMISSIONS);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (hasPermissions()) {
            startScan();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scanning stops whenever the screen leaves the foreground, including when a board's
        // screen opens over it.
        bleSensorManager.scanLeDevice(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The dialog is dismissed first so it is not left attached to a destroyed window; then the
        // shared manager instance is destroyed.
        connectDialog.dismiss();
        bleSensorManager.destroyInstance();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_scan, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.menuscan_btn) {
            // Stopping first makes the menu item restart a running scan instead of requesting a
            // second one.
            bleSensorManager.scanLeDevice(false);
            startScan();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void startScan() {
        // Rows are cleared before the scan, so boards that stopped advertising disappear from the
        // list.
        scanResultDevices.clear();
        adapter.notifyDataSetChanged();
        bleSensorManager.scanLeDevice(true);
    }

    private void connect(ScanResultDevice device) {
        // Scanning is stopped before connecting begins.
        bleSensorManager.scanLeDevice(false);
        connectingDevice = device;
        connectDialog.show();
        if (device.isMultirole()) {
            // The multilink call also passes the row's RSSI as text, its LED state and its
            // temperature, all taken from the latest report.
            bleSensorManager.connectMultiLinkPeripheral(getApplicationContext(), false, device.getDevice(),
                    BluetoothDevice.TRANSPORT_LE, String.valueOf(device.getRssi()), device.getLightStatus(), device.getTemperature());
        } else {
            bleSensorManager.connectPeripheral(getApplicationContext(), false, device.getDevice(), BluetoothDevice.TRANSPORT_LE);
        }
    }

    /**
     * True only when every entry of PERMISSIONS is granted; a single missing permission is enough
     * to withhold scanning.
     */
    private boolean hasPermissions() {
        for (String permission : PERMISSIONS) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * A granted request is followed by onResume, which starts the scan.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (!hasPermissions()) {
            Toast.makeText(this, R.string.sensor_permission_denied, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void ScanResults(BluetoothDevice device, String name, int rssi) {
    }

    /**
     * The manager keys boards by name, so a report for a listed name replaces that row.
     */
    @Override
    public void ScanResults(BluetoothDevice result, String name, int rssi, int ledState, double temperature, boolean isMultirole) {
        ScanResultDevice device = new ScanResultDevice(result, name, rssi, ledState, temperature, isMultirole);
        for (int i = 0; i < scanResultDevices.size(); i++) {
            // Names are compared exactly, case included. For example, "Board A" reported at -60
            // and then at -55 keeps one row, showing -55.
            if (scanResultDevices.get(i).getDeviceName().equals(name)) {
                scanResultDevices.set(i, device);
                adapter.notifyDataSetChanged();
                return;
            }
        }
        scanResultDevices.add(device);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void BluetoothAdapterUpdate(String status) {
        runOnUiThread(() -> Toast.makeText(this, status, Toast.LENGTH_SHORT).show());
    }

    @Override
    public void ScanningStatus(boolean status) {
        runOnUiThread(() -> {
            if (getSupportActionBar() != null) {
                // A null subtitle removes the scanning text when the scan stops.
                getSupportActionBar().setSubtitle(status ? getString(R.string.sensor_scanning) : null);
            }
        });
    }

    /**
     * Called with (status, newState). A direct board reports each link change here; a multilink
     * board reports (0, STATE_CONNECTED) only once its transparent channel is ready.
     */
    @Override
    public void DeviceConnectionUpdate(int status, int newState) {
        runOnUiThread(() -> {
            ScanResultDevice device = connectingDevice;
            // A connected report with no pending board, for instance after the dialog was
            // cancelled, is ignored.
            if (newState == BluetoothProfile.STATE_CONNECTED && device != null) {
                connectingDevice = null;
                connectDialog.dismiss();
                startActivity(new Intent(this, device.isMultirole() ? MultiroleActivity.class : ChimeraSensorControlActivity.class));
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // A disconnect that arrives after the board's screen was opened finds
                // connectingDevice null and shows nothing here.
                if (device != null) {
                    connectingDevice = null;
                    connectDialog.dismiss();
                    Toast.makeText(this, R.string.sensor_connection_failed, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
