/*
 * Reads each characteristic of the GATT service held by the application object, one at a time, and
 * lists the values as labelled rows. It also mirrors the progress of an over-the-air update in a
 * toolbar menu item. readingData starts a chain: each onLeCharacteristicRead callback stores its
 * value under the key its code maps to and requests the next characteristic. After the last one,
 * displayingView builds the rows in code order 1 to 9. A swipe clears the rows and restarts the
 * chain, while update progress arrives through the listener registered in onResume and is drawn
 * only once onCreateOptionsMenu has created the toolbar views.
 */
package com.microchip.profilescreens;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.calrotec.bleanalyser.R;
import com.calrotec.blecommunicator.com.calrotec.Attributes.Constants;
import com.calrotec.blecommunicator.com.calrotec.Connection.BLEConnection;
import com.calrotec.blecommunicator.com.calrotec.Services.DeviceInformationService;
import com.calrotec.blecommunicator.com.calrotec.Utils.Utils;
import com.calrotec.blecommunicator.com.calrotec.otau.commands.OTAUManager;
import com.calrotec.blecommunicator.com.calrotec.otau.fileread.BinModel;
import com.microchip.bleanalyser.BLEApplication;
import com.microchip.bleanalyser.BLEBaseActivity;
import com.microchip.bleanalyser.ServiceListActivity;
import com.microchip.profilescreens.OTAU.OTAUHomeScreen;
import com.microchip.profilescreens.OTAU.OTAUServiceStatus;

import java.util.HashMap;
import java.util.List;

/**
 * Implements the update progress listener, so that once onResume registers this instance the
 * update manager can push status text and fractional progress here.
 */
public class DeviceInformation extends BLEBaseActivity implements OTAUManager.OTAUProgressInfoListener {

    BluetoothGattService mBluetoothGattService;
    DeviceInformationService mDeviceInformationService;
    /**
     * Last status text and whole-number percentage received from OTAUProgressUpdater.
     */
    public String mOTAUStatusText;
    public int mOTAUProgress;
    public SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Filled by onLeCharacteristicRead and read by displayingView. It is created once in onCreate
     * and never cleared on refresh, so a field keeps its earlier value until a new read for the
     * same code replaces it.
     */
    HashMap<DEVICE_INFO, String> DISHashMap;
    private TextView mOtauPercentage;
    private View mOtaView;
    private ProgressBar mOTAUProgressBar;
    private BLEApplication bleApplication;

    /**
     * The declaration order differs from the numbering in getCode, where SERIAL_NUMBER is 3 and
     * HARDWARE_REVISION is 4, and rows follow that numbering rather than this order.
     */
    public enum DEVICE_INFO {
        MANUFACTURE_NAME,
        MODEL_NUMBER,
        HARDWARE_REVISION,
        SERIAL_NUMBER,
        FIRMWARE_REVISION,
        SOFTWARE_REVISION,
        SYSTEM_ID,
        REGULATORY_LIST,
        PnP_ID

    }

    /**
     * readingData sets both to the same list object; the second one is the one the read chain
     * walks.
     */
    List<BluetoothGattCharacteristic> mgattCharaList = null,mgattCharaListTemp=null;

    /**
     * Set only by a swipe refresh and cleared once rows are shown or there is nothing to read, so
     * a second swipe during a swipe-started read is ignored.
     */
    boolean mRefreshing = false;

    private Toolbar mToolbar = null;


    private LinearLayout mScrollViewChild = null;
    /**
     * Renders each byte as two uppercase hex digits followed by a space, for example {0x0A, 0xFF}
     * gives "0A FF "; an empty array gives an empty string.
     */
    private static String byteToString(byte[] data) {
        StringBuilder result = new StringBuilder(data.length);
        if (data.length > 0) {
            for (byte byteChar : data)
                result.append(String.format("%02X ", byteChar));

        }
        final String s = String.valueOf(result);
        return s;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_information);


        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }


        mScrollViewChild = (LinearLayout) findViewById(R.id.scroll_child);
        // The service singleton is given the GATT service before the first read, since readData
        // issues reads through it.
        mDeviceInformationService = DeviceInformationService.getInstance();
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe);
        mSwipeRefreshLayout.setColorSchemeResources(com.microchip.R.color.colorPrimary, com.microchip.R.color.colorPrimary, com.microchip.R.color.colorPrimary);
        mSwipeRefreshLayout.setOnRefreshListener(onRefreshListener);
        bleApplication = (BLEApplication) getApplication();
        mBluetoothGattService = bleApplication.getmBluetoothGattService();


        mDeviceInformationService.setGattService(mBluetoothGattService);
        // Listeners are set before readingData so the first read's callback reaches this activity.
        setConnectionListener(this);
        setGattListener(this);
        DISHashMap=new HashMap<>();
        readingData();

    }

    @Override
    protected void onResume() {
        // Registered before super.onResume so progress from an update already running is shown as
        // soon as the screen is back.
        OTAUManager.getInstance().otauProgressInfoListener = this;
        setConnectionListener(this);
        setGattListener(this);
        super.onResume();
        // If the link dropped while the screen was away, the disconnect callback runs right away
        // instead of waiting for an event.
        if (BLEConnection.getmConnectionState() == BluetoothProfile.STATE_DISCONNECTED) {
            onLeDeviceDisconnected();
        }
        // The menu may not exist yet on the first resume, which is why onCreateOptionsMenu calls
        // this again.
        changeToolbarProgress();
    }

    private void changeToolbarProgress() {

        // mOtaView stays null until onCreateOptionsMenu runs.
        if (mOtaView != null){
            if (OTAUManager.getInstance().mOTAUOngoingFlag) {
                mOTAUProgressBar.setVisibility(View.VISIBLE);
                mOtauPercentage.setVisibility(View.VISIBLE);

            } else {
                mOtauPercentage.setVisibility(View.GONE);
                mOTAUProgressBar.setVisibility(View.GONE);
            }
        }
        // Sets "Paused" even when the text is hidden; the next progress update overwrites it.
        if (Utils.getBooleanSharedPreference(this, Constants.OTAU_PAUSE_STATUS_NAME_KEY))
            if (mOtauPercentage != null)
                mOtauPercentage.setText("Paused");
    }

    private void readingData() {

        // Restarts the chain at the first characteristic; onLeCharacteristicRead advances this
        // index.
        index = 0;
        mSwipeRefreshLayout.setRefreshing(true);
        mgattCharaList = mBluetoothGattService.getCharacteristics();
        mgattCharaListTemp = mgattCharaList;
        // With no characteristics no callback will ever come, so the spinner and flag are reset
        // here because displayingView would never run.
        if(mgattCharaList!=null&&mgattCharaList.size()>0)
            mDeviceInformationService.readData(mgattCharaListTemp.get(index));
        else {
            mSwipeRefreshLayout.setRefreshing(false);
            mRefreshing = false;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem otaItem = menu.findItem(R.id.action_otau);
        // Visibility follows the static flag on ServiceListActivity each time the menu is
        // prepared.
        if (ServiceListActivity.otaAvailableFlag) {
            otaItem.setVisible(true);
        } else {
            otaItem.setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.otau_menu, menu);

        // The action view holds both the percentage text and the progress bar used by
        // changeToolbarProgress and OTAUProgressUpdater.
        mOtaView = menu.findItem(R.id.action_otau).getActionView();
        mOtauPercentage = (TextView) mOtaView.findViewById(R.id.otau_text);
        mOTAUProgressBar = (ProgressBar) mOtaView.findViewById(R.id.otau_progress);
        try {
            // The maximum is the total image size, so OTAUProgressUpdater can set progress as that
            // same total times the fraction. A failure here is only printed and the menu is still
            // built.
            mOTAUProgressBar.setMax(BinModel.getTotalImagesize());
        } catch (Exception e) {
            e.printStackTrace();
        }

        mOtaView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //         On click action for 'action_OTAU' button
                if (OTAUManager.getInstance().mOTAUOngoingFlag) {
                    Intent otauIntent = new Intent(DeviceInformation.this, OTAUServiceStatus.class);

                    startActivity(otauIntent);
                } else {
                    Intent otauIntent = new Intent(DeviceInformation.this, OTAUHomeScreen.class);
                    startActivity(otauIntent);
                }

            }
        });
        changeToolbarProgress();
        return true;
    }

    @Override
    public void OTAUProgressUpdater(final String mOTAUStatusText, final float progress) {

        this.mOTAUStatusText = mOTAUStatusText;
        // The fraction is scaled and truncated, for example 0.456 becomes 45.
        mOTAUProgress = (int) (progress * 100);

        Log.e("Progress>>", "Status " + mOTAUStatusText + "Progress " + mOTAUProgress + " " + progress);
        // View changes are posted to the UI thread because Android allows views to be touched only
        // there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Progress can arrive before the menu is created; it is then dropped from the view
                // but kept in the fields above.
                if (mOtaView == null)
                    return;
                mOtauPercentage.setText(mOTAUProgress + " " + "%");
                // For example, 0.5 of a total of 2000 sets the bar to 1000, half of the maximum
                // set in onCreateOptionsMenu.
                mOTAUProgressBar.setProgress((int) (progress * BinModel.getTotalImagesize()));

            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
        }
        // Home closes the screen, and every item is still passed to the base class.
        return super.onOptionsItemSelected(item);
    }



    private int index=0;
    @Override
    public void onLeCharacteristicRead(boolean status, String value,int code) {
        super.onLeCharacteristicRead(status, value,code);

        // A code outside 1 to 9 maps to a null key, which HashMap accepts, so such a value is
        // stored but never shown.
        DEVICE_INFO devinfo = getCode(code);
        DISHashMap.put(devinfo,value);
        if (mgattCharaListTemp != null && mgattCharaListTemp.size() > 0) {
            index++;

            if (mgattCharaListTemp != null && mgattCharaListTemp.size() > index) {
                mDeviceInformationService.readData(mgattCharaListTemp.get(index));
            } else {
              displayingView();
            }
        }

    }


    private void displayingView() {
        // The fixed loop from 1 to 9 sets the row order; getCode returns a constant for each of
        // these, so the switch never gets null.
        for (int i = 1; i <=9; i++) {

            DEVICE_INFO devinfo;
            devinfo=null;
            String value=null;
            devinfo=getCode(i);
            if(devinfo!=null)
            value=DISHashMap.get(devinfo);
            // Text fields get a row even when their value is missing; that row shows an empty
            // value.
            switch (devinfo) {
                case MANUFACTURE_NAME:
                    addView("Manufacturer Name", value);
                    break;
                case MODEL_NUMBER:
                    addView("Model Number", value);
                    break;
                case SERIAL_NUMBER:
                    addView("Serial Number", value);
                    break;
                case HARDWARE_REVISION:
                    addView("Hardware Revision", value);
                    break;
                case FIRMWARE_REVISION:
                    addView("Firmware Revision", value);
                    break;
                case SOFTWARE_REVISION:
                    addView("Software Revision", value);
                    break;
                case SYSTEM_ID:
                    // A missing System ID makes split throw inside SystemID, which swallows it, so
                    // no row is added.
                    SystemID(value);
                    break;
                case REGULATORY_LIST:
                    addViewIEEE("IEEE 11073-20601 Regulatory Certification Data List", value);
                    break;
                case PnP_ID:
                    // A missing PnP ID adds no row.
                    if (value != null) {
                        PnPID(value);
                    }
                    break;
            }

        }
        // Stops the spinner started in readingData once all rows are added.
        if (mSwipeRefreshLayout.isRefreshing()) {
            mSwipeRefreshLayout.setRefreshing(false);
            mRefreshing = false;

        }

    }
    /**
     * Maps the characteristic code from a read callback to its field; any value outside 1 to 9
     * yields null.
     */
    private DEVICE_INFO getCode(int i) {
        DEVICE_INFO devinfo=null;
        switch (i) {
            case 1:
                devinfo= DEVICE_INFO.MANUFACTURE_NAME;
                break;
            case 2:
                devinfo= DEVICE_INFO.MODEL_NUMBER;
                break;
            case 3:
                devinfo= DEVICE_INFO.SERIAL_NUMBER;
                break;
            case 4:
                devinfo= DEVICE_INFO.HARDWARE_REVISION;
                break;
            case 5:
                devinfo= DEVICE_INFO.FIRMWARE_REVISION;
                break;
            case 6:
                devinfo= DEVICE_INFO.SOFTWARE_REVISION;
                break;
            case 7:
                devinfo= DEVICE_INFO.SYSTEM_ID;
                break;
            case 8:
                devinfo= DEVICE_INFO.REGULATORY_LIST;
                break;
            case 9:
                devinfo= DEVICE_INFO.PnP_ID;
                break;
        }
        return devinfo;
    }


    private void addView(String name, String Value) {
        // Inflated with no parent and appended, so rows appear in the order the methods are
        // called.
        View mainView = LayoutInflater.from(this).inflate(R.layout.deviceinfo_row, null);
        TextView mName = (TextView) mainView.findViewById(R.id.info_name);
        TextView mValue = (TextView) mainView.findViewById(com.microchip.R.id.info);
        mName.setText(name);
        mValue.setText(Value);
        mScrollViewChild.addView(mainView);


    }

    private void addViewIEEE(String name, String Value) {
        View mainView = LayoutInflater.from(this).inflate(R.layout.deviceinfo_row, null);
        TextView mName = (TextView) mainView.findViewById(R.id.info_name);
        TextView mValue = (TextView) mainView.findViewById(com.microchip.R.id.info);
        mName.setText(name);
        // The value is wrapped as is, for example "01 02" becomes "<0x01 02>".
        mValue.setText("<0x" + Value + ">");
        mScrollViewChild.addView(mainView);


    }

    @Override
    protected void onPause() {
        super.onPause();
        // Callbacks stop while paused; onResume sets them again.
        setConnectionListener(null);
        setGattListener(null);
    }

    SwipeRefreshLayout.OnRefreshListener onRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            if (!mRefreshing) {
                mRefreshing = true;
                // Old rows are removed first because displayingView only appends, so a reread
                // would otherwise duplicate them.
                mScrollViewChild.removeAllViews();
                readingData();

            }
        }
    };


    private void SystemID(String si) {
        try {
            // Expects at least eight whitespace-separated hex tokens: tokens 0 to 4 form the
            // manufacturer identifier and tokens 5 to 7 the organizationally unique identifier.
            // For "01 02 03 04 05 0A 0B 0C" this gives "01 02 03 04 05 " and "0A 0B 0C ". Too few
            // tokens, a non-hex token or a null string throws, and the catch drops the row
            // silently.
            String[] splitdata = si.split("\\s+");
            byte[] OUI = new byte[3];
            byte[] manufacturerIdentifier = new byte[5];
            for (int i = 0; i < 3; i++) {
                OUI[i] = (byte) convertStringtoByte(splitdata[i + 5].trim());
            }

            for (int i = 0; i < 5; i++) {
                manufacturerIdentifier[i] = (byte) convertStringtoByte(splitdata[i].trim());
            }
            String mi = byteToString(manufacturerIdentifier);
            String oui = byteToString(OUI);
            addSystemID(mi, oui);
        } catch (Exception e) {


        }
    }

    /**
     * Reuses the row layout, hides its single value, and shows the second and third name-value
     * pairs instead.
     */
    private void addSystemID(String mi, String OUI) {
        View mainView = LayoutInflater.from(this).inflate(R.layout.deviceinfo_row, null);
        TextView mName = (TextView) mainView.findViewById(R.id.info_name);
        TextView mValue = (TextView) mainView.findViewById(com.microchip.R.id.info);
        TextView mName2 = (TextView) mainView.findViewById(R.id.info_name2);
        TextView mValue2 = (TextView) mainView.findViewById(R.id.info2);
        TextView mName3 = (TextView) mainView.findViewById(R.id.info_name3);
        TextView mValue3 = (TextView) mainView.findViewById(R.id.info3);
        mName.setText("System ID");
        mName2.setText("Manufacturer Identifier");
        mName3.setText("Organizationally Unique Identifier");
        mValue.setVisibility(View.GONE);
        mName2.setVisibility(View.VISIBLE);
        mName3.setVisibility(View.VISIBLE);
        mValue2.setVisibility(View.VISIBLE);
        mValue3.setVisibility(View.VISIBLE);
        mValue2.setText("<0x" + mi + ">");
        mValue3.setText("<0x" + OUI + ">");
        mScrollViewChild.addView(mainView);

    }
    private void PnPID(String pi) {
        try {
            // Expects at least seven hex tokens: token 0 is the vendor ID source, 1 and 2 the
            // vendor ID, 3 and 4 the product ID, 5 and 6 the version. For "01 0D 00 03 00 10 00"
            // the rows read <0x01 >, <0x0D 00 >, <0x03 00 > and <0x10 00 >. Any parse or index
            // failure is swallowed and no row is added.
            String[] splitdata = pi.split("\\s+");
            byte[] vendorIDSource = new byte[1];
            byte[] vendorID = new byte[2];
            byte[] productID = new byte[2];
            byte[] productVersion = new byte[2];
            vendorIDSource[0] = (byte) convertStringtoByte(splitdata[0].trim());
            for (int i = 0; i < 2; i++) {
                vendorID[i] = (byte) convertStringtoByte(splitdata[i + 1].trim());
            }
            for (int i = 0; i < 2; i++) {
                productID[i] = (byte) convertStringtoByte(splitdata[i + 3].trim());
            }

            for(int i=0;i<2;i++){
                productVersion[i]=(byte) convertStringtoByte(splitdata[i+5].trim());
            }
            addPnPID(byteToString(vendorIDSource), byteToString(vendorID), byteToString(productID), byteToString(productVersion));
        } catch (Exception e) {
        }
    }
    /**
     * Like addSystemID but uses four sub-rows, all made visible while the single value stays
     * hidden.
     */
    private void addPnPID(String vendorIDSource, String vendorID, String productID, String productVersion) {
        View mainView = LayoutInflater.from(this).inflate(R.layout.deviceinfo_row, null);
        TextView mName = (TextView) mainView.findViewById(R.id.info_name);
        TextView mValue = (TextView) mainView.findViewById(com.microchip.R.id.info);
        TextView mName2 = (TextView) mainView.findViewById(R.id.info_name2);
        TextView mValue2 = (TextView) mainView.findViewById(R.id.info2);
        TextView mName3 = (TextView) mainView.findViewById(R.id.info_name3);
        TextView mValue3 = (TextView) mainView.findViewById(R.id.info3);
        TextView mName4 = (TextView) mainView.findViewById(R.id.info_name4);
        TextView mValue4 = (TextView) mainView.findViewById(R.id.info4);
        TextView mName5 = (TextView) mainView.findViewById(R.id.info_name5);
        TextView mValue5 = (TextView) mainView.findViewById(R.id.info5);
        mName.setText("PnP ID");
        mName2.setText("Vendor ID Source");
        mName3.setText("Vendor ID");
        mName4.setText("Product ID");
        mName5.setText("Product Version");
        mValue.setVisibility(View.GONE);
        mName2.setVisibility(View.VISIBLE);
        mName3.setVisibility(View.VISIBLE);
        mValue2.setVisibility(View.VISIBLE);
        mName4.setVisibility(View.VISIBLE);
        mValue4.setVisibility(View.VISIBLE);
        mName5.setVisibility(View.VISIBLE);
        mValue5.setVisibility(View.VISIBLE);
        mValue3.setVisibility(View.VISIBLE);
        mValue2.setText("<0x" + vendorIDSource + ">");
        mValue3.setText("<0x" + vendorID + ">");
        mValue4.setText("<0x" + productID + ">");
        mValue5.setText("<0x" + productVersion + ">");
        mScrollViewChild.addView(mainView);

    }


    /**
     * Parses the token as base 16, for example "FF" gives 255. The callers' byte cast turns that
     * into -1, and byteToString's %02X prints it back as "FF". A non-hex token throws
     * NumberFormatException to the caller's catch.
     */
    private int convertStringtoByte(String bytestring) {

        int value=Integer.parseInt(bytestring,16);
        return value;
    }
}
