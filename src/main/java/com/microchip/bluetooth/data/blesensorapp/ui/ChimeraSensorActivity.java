/*
 * Shows a toolbar titled with the product name from the launching intent, plus a scan menu item
 * that opens ChimeraScanActivity and passes that same name on. onCreate stores the name in
 * productName before any menu tap can forward it.
 */
package com.microchip.bluetooth.data.blesensorapp.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.microchip.bluetooth.data.blesensorapp.R;

public class ChimeraSensorActivity extends AppCompatActivity {
    private Toolbar toolbar;
    private String productName;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chimera_sensor_activitiy);

        toolbar = findViewById(R.id.tool_bar);
        // Null when the launching intent carries no such extra, and null is then what the scan
        // item forwards as well.
        productName = getIntent().getStringExtra("ble_sensor_product_name");
        toolbar.setTitle(productName);
        setSupportActionBar(toolbar);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_scan,menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();

        if(id == R.id.menuscan_btn)
        {
            System.out.println("Scan button clicked");
            Intent in=new Intent(ChimeraSensorActivity.this,ChimeraScanActivity.class);
            in.putExtra("ble_sensor_product_name", productName);
            startActivity(in);
            // Returning true marks the item as handled, so the superclass is not consulted for it.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
