/*
 * Shows the linked board's Device Information values in a plain list. onCreate fills every row
 * with its label and a dash, registers this screen as the manager's device-information callback
 * and asks for a read. Each update callback stores its value in a fixed slot and redraws all rows.
 * The slots follow the label array order: manufacturer, model, serial, hardware, firmware,
 * software, system ID and regulatory list.
 */
package com.microchip.bluetooth.data.blesensorapp.ui;

import android.os.Bundle;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.AppCompatActivity;

import com.microchip.bluetooth.data.blesensorapp.R;
import com.microchip.bluetooth.data.blesensorapp.databinding.ActivityChimeraDeviceInfoBinding;
import com.microchip.mchpblelib.BleSensorManager;
import com.microchip.mchpblelib.SensorDeviceInformationCallback;

/**
 * The Device Information values of the linked board, one row per value, as they are read.
 */
public class ChimeraDeviceInfoActivity extends AppCompatActivity implements SensorDeviceInformationCallback {

    private String[] labels;
    /**
     * One slot per label; a null slot has not been read yet and shows as "-".
     */
    private final String[] values = new String[8];
    private ArrayAdapter<String> adapter;
    private BleSensorManager bleSensorManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityChimeraDeviceInfoBinding binding = ActivityChimeraDeviceInfoBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        labels = getResources().getStringArray(R.array.sensor_device_info_labels);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        binding.deviceinfolist.setAdapter(adapter);
        // Drawn before any read, so every row first reads "label: -".
        showValues();

        bleSensorManager = BleSensorManager.getInstance();
        bleSensorManager.initializeDeviceInfoCallback(this);
        bleSensorManager.readDeviceInformation();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the callback stops updates from reaching a screen that is gone.
        bleSensorManager.initializeDeviceInfoCallback(null);
    }

    private void update(int row, String value) {
        // The array and the adapter are touched only on the UI thread, whatever thread the
        // callback arrived on.
        runOnUiThread(() -> {
            values[row] = value;
            showValues();
        });
    }

    private void showValues() {
        // The whole list is rebuilt for each value, which keeps the rows in label order however
        // the values arrive.
        adapter.clear();
        for (int i = 0; i < labels.length; i++) {
            adapter.add(labels[i] + ": " + (values[i] == null ? "-" : values[i]));
        }
    }

    @Override
    public void updateManufactureNameString(String utfEncodedString) {
        update(0, utfEncodedString);
    }

    @Override
    public void updateModelNumberString(String utfEncodedString) {
        update(1, utfEncodedString);
    }

    @Override
    public void updateSerialNumberString(String utfEncodedString) {
        update(2, utfEncodedString);
    }

    @Override
    public void updateHardwareRevision(String utfEncodedString) {
        update(3, utfEncodedString);
    }

    @Override
    public void updateFirmwareRevision(String utfEncodedString) {
        update(4, utfEncodedString);
    }

    @Override
    public void updateSoftwareRevision(String utfEncodedString) {
        update(5, utfEncodedString);
    }

    @Override
    public void updateSystemId(String systemID) {
        update(6, systemID);
    }

    @Override
    public void updateIEEE_11073_20601_Regulatory_Certification_Data_List(String hexadecimalBasedUTF8String) {
        update(7, hexadecimalBasedUTF8String);
    }
}
