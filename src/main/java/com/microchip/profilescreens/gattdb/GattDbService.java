/*
 * Lists GATT services with their characteristics in an expandable list, built once in onCreate and
 * not refreshed on resume. onCreate fills three parallel lists: one name-and-UUID map per service,
 * a list of such maps per service for its characteristics, and per characteristic a one-entry map
 * holding the characteristic object itself. Index i of every outer list and index j of every inner
 * list refer to the same service and characteristic. servicesToList chooses which services appear,
 * and nameAndUuid names them from the NAMES table, or with a fallback text when the UUID is not
 * there.
 */
package com.microchip.profilescreens.gattdb;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.calrotec.bleanalyser.R;
import com.calrotec.blecommunicator.com.calrotec.Attributes.Constants;
import com.calrotec.blecommunicator.com.calrotec.Attributes.UUIDDatabase;
import com.calrotec.blecommunicator.com.calrotec.Connection.BLEConnection;
import com.calrotec.blecommunicator.com.calrotec.Utils.Utils;
import com.calrotec.blecommunicator.com.calrotec.otau.commands.OTAUManager;
import com.calrotec.blecommunicator.com.calrotec.otau.fileread.BinModel;
import com.microchip.bleanalyser.BLEApplication;
import com.microchip.bleanalyser.BLEBaseActivity;
import com.microchip.bleanalyser.ServiceListActivity;
import com.microchip.profilescreens.OTAU.OTAUHomeScreen;
import com.microchip.profilescreens.OTAU.OTAUServiceStatus;
import com.microchip.utils.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * GATT database of services that have no screen of their own: each service with its
 * characteristics, their UUIDs and properties. Opened on Generic Access it lists the generic
 * services of the device (the service list's master data); otherwise the service chosen.
 */
public class GattDbService extends BLEBaseActivity implements OTAUManager.OTAUProgressInfoListener {

    /**
     * Keys of the row maps handed to the adapter. LIST_UUID is also the key under which the
     * application's master data entries hold their service.
     */
    private static final String LIST_NAME = "NAME";
    private static final String LIST_UUID = "UUID";
    private static final String LIST_PROPERTIES = "PROPERTIES";
    /**
     * Keys are full lowercase UUID strings, matching what UUID.toString produces, so lookups use
     * exact string equality.
     */
    private static final HashMap<String, String> NAMES = new HashMap<>();

    static {
        NAMES.put("00001800-0000-1000-8000-00805f9b34fb", "Generic Access");
        NAMES.put("00001801-0000-1000-8000-00805f9b34fb", "Generic Attribute");
        NAMES.put("00002a00-0000-1000-8000-00805f9b34fb", "Device Name");
        NAMES.put("00002a01-0000-1000-8000-00805f9b34fb", "Appearance");
        NAMES.put("00002a02-0000-1000-8000-00805f9b34fb", "Peripheral Privacy Flag");
        NAMES.put("00002a03-0000-1000-8000-00805f9b34fb", "Reconnection Address");
        NAMES.put("00002a04-0000-1000-8000-00805f9b34fb", "Peripheral Preferred Connection Parameters");
        NAMES.put("00002a05-0000-1000-8000-00805f9b34fb", "Service Changed");
        NAMES.put("00002aa6-0000-1000-8000-00805f9b34fb", "Central Address Resolution");
    }

    //OTAU Progress
    public String mOTAUStatusText;
    public int mOTAUProgress;
    private View mOtaView;
    private TextView mOtauPercentage;
    private ProgressBar mOTAUProgressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (AppUtils.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_gatt_db);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Three parallel lists for the adapter: group rows, child rows per group, and the
        // characteristic objects per child.
        ArrayList<HashMap<String, String>> services = new ArrayList<>();
        ArrayList<ArrayList<HashMap<String, String>>> characteristics = new ArrayList<>();
        ArrayList<ArrayList<HashMap<String, BluetoothGattCharacteristic>>> properties = new ArrayList<>();
        for (BluetoothGattService service : servicesToList()) {
            // For example, 00001801-… gives {NAME: "Generic Attribute", UUID: "00001801-…"}, and
            // an unlisted UUID gets "Unknown Service".
            services.add(nameAndUuid(service.getUuid().toString(), "Unknown Service"));
            ArrayList<HashMap<String, String>> serviceCharacteristics = new ArrayList<>();
            ArrayList<HashMap<String, BluetoothGattCharacteristic>> serviceProperties = new ArrayList<>();
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                serviceCharacteristics.add(nameAndUuid(characteristic.getUuid().toString(), "Unknown Characteristic"));
                HashMap<String, BluetoothGattCharacteristic> property = new HashMap<>();
                // The characteristic object itself is kept, not its text, so the adapter can read
                // its properties.
                property.put(LIST_PROPERTIES, characteristic);
                serviceProperties.add(property);
            }
            // Added even when a service has no characteristics, which keeps indices aligned across
            // the three lists.
            characteristics.add(serviceCharacteristics);
            properties.add(serviceProperties);
        }
        // The adapter finds the list through this screen, so it is given the screen itself.
        ExpandableListView list = findViewById(R.id.gatt_services_list);
        list.setAdapter(new GattServiceExpandableAdapter(this, services, characteristics, properties));
    }

    private List<BluetoothGattService> servicesToList() {
        BLEApplication application = (BLEApplication) getApplication();
        BluetoothGattService service = application.getmBluetoothGattService();
        List<BluetoothGattService> services = new ArrayList<>();
        // When the chosen service is Generic Access and master data exists, every service in the
        // master data is listed, taken from each entry's "UUID" key and in the master data's
        // order. Otherwise, including when master data is null, only the chosen service is listed.
        if (UUIDDatabase.UUID_GENERIC_ACCESS_SERVICE.equals(service.getUuid()) && application.getGattServiceMasterData() != null) {
            for (HashMap<String, BluetoothGattService> entry : application.getGattServiceMasterData()) {
                services.add(entry.get(LIST_UUID));
            }
        } else {
            services.add(service);
        }
        return services;
    }

    private static HashMap<String, String> nameAndUuid(String uuid, String unknown) {
        HashMap<String, String> item = new HashMap<>();
        // Lookup is by exact string, so only the nine standard UUIDs above get names.
        item.put(LIST_NAME, NAMES.containsKey(uuid) ? NAMES.get(uuid) : unknown);
        item.put(LIST_UUID, uuid);
        return item;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // No GATT listener is set, because this screen issues no reads and only needs the
        // connection state.
        OTAUManager.getInstance().otauProgressInfoListener = this;
        setConnectionListener(this);
        // A link that dropped while the screen was away is handled here, since the connection
        // listener is cleared in onPause.
        if (BLEConnection.getmConnectionState() == BluetoothProfile.STATE_DISCONNECTED) {
            onLeDeviceDisconnected();
        }
        changeToolbarProgress();
    }

    @Override
    protected void onPause() {
        super.onPause();
        setConnectionListener(null);
    }

    /**
     * Shows the progress views only while an OTAU runs, and shows "Paused" when the stored pause
     * flag is set.
     */
    private void changeToolbarProgress() {
        if (mOtaView != null) {
            if (OTAUManager.getInstance().mOTAUOngoingFlag) {
                mOTAUProgressBar.setVisibility(View.VISIBLE);
                mOtauPercentage.setVisibility(View.VISIBLE);
            } else {
                mOtauPercentage.setVisibility(View.GONE);
                mOTAUProgressBar.setVisibility(View.GONE);
            }
        }
        if (Utils.getBooleanSharedPreference(this, Constants.OTAU_PAUSE_STATUS_NAME_KEY) && mOtauPercentage != null) {
            mOtauPercentage.setText("Paused");
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The OTAU entry is visible only when ServiceListActivity has set otaAvailableFlag.
        menu.findItem(R.id.action_otau).setVisible(ServiceListActivity.otaAvailableFlag);
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.otau_menu, menu);
        mOtaView = menu.findItem(R.id.action_otau).getActionView();
        mOtauPercentage = mOtaView.findViewById(R.id.otau_text);
        mOTAUProgressBar = mOtaView.findViewById(R.id.otau_progress);
        try {
            // The bar's maximum uses getTotalImagesize units. Exceptions are caught so the menu
            // still appears.
            mOTAUProgressBar.setMax(BinModel.getTotalImagesize());
        } catch (Exception e) {
            e.printStackTrace();
        }
        mOtaView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A running OTAU opens its status screen, and otherwise the OTAU start screen
                // opens.
                if (OTAUManager.getInstance().mOTAUOngoingFlag) {
                    startActivity(new Intent(GattDbService.this, OTAUServiceStatus.class));
                } else {
                    startActivity(new Intent(GattDbService.this, OTAUHomeScreen.class));
                }
            }
        });
        changeToolbarProgress();
        return true;
    }

    @Override
    public void OTAUProgressUpdater(String statusText, final float progress) {
        mOTAUStatusText = statusText;
        // For example, 0.9 becomes 90.
        mOTAUProgress = (int) (progress * 100);
        Log.e("Progress>>", "Status " + mOTAUStatusText + "Progress " + mOTAUProgress + " " + progress);
        // Views are updated on the UI thread, and the update is skipped until the menu has created
        // them.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mOtauPercentage == null || mOTAUProgressBar == null) {
                    return;
                }
                mOtauPercentage.setText(mOTAUProgress + " %");
                // For example, 0.9 with a total image size of 1000 sets 900 of 1000.
                mOTAUProgressBar.setProgress((int) (progress * BinModel.getTotalImagesize()));
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
