/*
 * Scans for boards that can take an OTA update and lists them. Permissions are requested in
 * onCreate. The scan starts in onResume once permissions are held and Bluetooth is on, and onPause
 * stops it if it is running. Each scan result replaces the whole list on the UI thread. The
 * devices list and the adapter's rows are kept in the same order, so a clicked position picks the
 * matching board. The scanning flag is set when a scan starts and cleared when the library reports
 * "ScanStop".
 */
package com.microchip.bluetooth.le.bleota.ui;

import android.Manifest;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.microchip.bluetooth.le.bleota.R;
import com.microchip.mchpblelib.OTADevice;
import com.microchip.mchpblelib.OTAErrorCode;
import com.microchip.mchpblelib.OTAManager;
import com.microchip.mchpblelib.OTAOperationCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The first screen of OTA DFU: lists the boards OTAManager.bleScan finds and opens
 * OTADFUMainActivity with the picked one's "Address" and "Name".
 */
public class OTAScanActivity extends AppCompatActivity implements OTAOperationCallback {

    static final String TAG = "OtaScan";
    private OTAManager otaLib;
    /**
     * Parallel to listAdapter's rows: index i in both refers to the same board.
     */
    private final List<OTADevice> devices = new ArrayList<>();
    private ArrayAdapter<String> listAdapter;
    private TextView emptyText;
    private boolean scanning = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ota_scan);

        emptyText = findViewById(R.id.ota_scan_empty);
        ListView list = findViewById(R.id.ota_device_list);
        listAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        list.setAdapter(listAdapter);
        // When the list is empty, this view shows the status text set by scan, either Bluetooth
        // off or scanning.
        list.setEmptyView(emptyText);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes devices directly, because OTAScanResult builds the rows in the
                // same order as this list.
                OTADevice device = devices.get(position);
                Intent intent = new Intent(OTAScanActivity.this, OTADFUMainActivity.class);
                intent.putExtra("Address", device.GetAddress());
                intent.putExtra("Name", deviceName(device));
                startActivity(intent);
            }
        });

        // OTAManager needs its context (and its bond and Bluetooth state receiver) before it scans
        // or connects.
        otaLib = OTAManager.getInstance();
        otaLib.initialize(getApplicationContext());

        if (!permissionsGranted()) {
            // The request code is not checked anywhere. If any permission is denied, onResume
            // never scans and the list stays empty.
            requestPermissions(scanPermissions(), 1);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also runs when the permission request closes.
        if (permissionsGranted()) {
            scan();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the scan only while one is running.
        if (scanning) {
            otaLib.ScanStop();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_scan, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menuscan_btn) {
            // A running scan is stopped before a new one starts, so two scans never overlap.
            if (scanning) {
                otaLib.ScanStop();
            }
            scan();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void scan() {
        // Both lists are cleared together so that their indexes stay aligned.
        devices.clear();
        listAdapter.clear();
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // With Bluetooth off, the message is shown and no scan is started.
        if (!manager.getAdapter().isEnabled()) {
            emptyText.setText(R.string.bluetooth_off);
            return;
        }
        emptyText.setText(R.string.ota_scan_empty);
        scanning = true;
        otaLib.bleScan(this);
    }

    private String[] scanPermissions() {
        // On Android 12 (S) and later, BLE scanning needs BLUETOOTH_SCAN and BLUETOOTH_CONNECT; on
        // earlier versions it needs fine location.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
        }
        return new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
    }

    private boolean permissionsGranted() {
        // Every permission in the set must be granted; a single missing one returns false.
        for (String permission : scanPermissions()) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    private String deviceName(OTADevice device) {
        // A board that advertises no name is listed under a fixed placeholder string.
        return device.GetDeviceName() != null ? device.GetDeviceName() : getString(R.string.ota_unknown_device);
    }

    // OTA callback section
    @Override
    public void OTAScanResult(Map<String, OTADevice> results) {
        // Adapter changes must run on the UI thread. Each result carries the whole map, so the
        // list is rebuilt, and the map's value order becomes the row order.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                devices.clear();
                devices.addAll(results.values());
                listAdapter.clear();
                for (OTADevice device : devices) {
                    listAdapter.add(deviceName(device) + "\n" + device.GetAddress());
                }
            }
        });
    }

    @Override
    public void ConnectionUpdate(String status) {
        // Only the "ScanStop" status matters here; all other statuses are ignored.
        if (status.equals("ScanStop")) {
            scanning = false;
        }
    }

    @Override
    public void OperationError(OTAErrorCode error, String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getBaseContext(), message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Version and progress events are not used on this screen.
     */
    @Override
    public void OTAVersion(String version, String updateVersion) {
    }

    @Override
    public void UpdateProgress(String outputState, int percent, String detail) {
    }
}
