/*
 * Lists two BLE provisioning targets and opens the matching provisioning screen when one is
 * tapped, passing the tapped label along as an extra. On creation it also requests the Bluetooth
 * runtime permissions if any of them is missing.
 */
package com.microchip.zigbeeprovisioning.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.microchip.zigbeeprovisioning.R;
import com.microchip.zigbeeprovisioning.adapter.BLEProvisionDeviceAdapter;
import com.elvorix.microchip.wifiprovisioner.MainActivity;

import java.util.ArrayList;

public class BLEProvisionDashboardActivity extends AppCompatActivity{

    public static final String BLE_PROVISIONER_PRODUCT_NAME= "ble_provisioner_product_name";
    /**
     * Row labels, whose order fixes which list position opens which screen in the click listener
     * below.
     */
    ArrayList<String> devices = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ble_provision_dashboard);
        setTitle("BLE Provisioner");
        devices.add("WINC3400 WiFi Provisioning");
        devices.add("PIC32CXBZ");
        ListView deviceList = (ListView) findViewById(R.id.devicelist);

        BLEProvisionDeviceAdapter adapter = new BLEProvisionDeviceAdapter(BLEProvisionDashboardActivity.this, devices);
        deviceList.setAdapter(adapter);
        deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // Position 0 (the WINC3400 row) opens MainActivity and position 1 (PIC32CXBZ)
                // opens ZigbeeProvisioningMainActivity; any other position does nothing.
                if(position == 0)
                {
                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                    intent.putExtra(BLE_PROVISIONER_PRODUCT_NAME, devices.get(position));
                    startActivity(intent);
                }else if(position == 1)
                {
                    Intent intent = new Intent(getApplicationContext(), ZigbeeProvisioningMainActivity.class);
                    intent.putExtra(BLE_PROVISIONER_PRODUCT_NAME, devices.get(position));
                    startActivity(intent);
                }

            }
        });

        // Both provisioners scan and connect: ask for the Bluetooth permissions they need here.
        String[] permissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}
                : new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        // On Android 12 (S) and later the array holds the scan and connect permissions, and on
        // earlier versions fine location. One missing entry is enough to request the whole array,
        // and the break keeps that to a single request; when all are granted nothing is asked.
        for (String permission : permissions) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                // Request code 1 identifies this request in any permission result callback.
                requestPermissions(permissions, 1);
                break;
            }
        }
    }
}
