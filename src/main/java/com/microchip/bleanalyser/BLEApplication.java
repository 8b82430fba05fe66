package com.microchip.bleanalyser;

import android.app.Application;
import android.bluetooth.BluetoothGattService;

import com.calrotec.blecommunicator.com.calrotec.Connection.BLEConnection;
import com.calrotec.blecommunicator.com.calrotec.Services.OTAUService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The app's Application: it hands the GATT services between the scan screen, the service list
 * and the profile screens, and keeps the services the phone hosts for the connected device.
 */
public class BLEApplication extends Application {

    private BluetoothGattService mBluetoothGattService;
    private BluetoothGattService mBluetoothOTAGattService;
    private BluetoothGattService mBluetoothGattAdvService;
    private ArrayList<HashMap<String, BluetoothGattService>> mGattServiceMasterData;
    private OTAUService mOTAUService;
    private List<BluetoothGattService> mAdvertisingList = new ArrayList<>();

    /**
     * The service of the device that the profile screen about to open works on.
     */
    public BluetoothGattService getmBluetoothGattService() {
        return mBluetoothGattService;
    }

    public void setmBluetoothGattService(BluetoothGattService service) {
        this.mBluetoothGattService = service;
    }

    public BluetoothGattService getBluetoothOTAGattService() {
        return mBluetoothOTAGattService;
    }

    public void setBluetoothOTAGattService(BluetoothGattService service) {
        this.mBluetoothOTAGattService = service;
    }

    public void setBluetoothGattAdvService(BluetoothGattService service) {
        this.mBluetoothGattAdvService = service;
    }

    public ArrayList<HashMap<String, BluetoothGattService>> getGattServiceMasterData() {
        return mGattServiceMasterData;
    }

    public void setGattServiceMasterData(ArrayList<HashMap<String, BluetoothGattService>> data) {
        this.mGattServiceMasterData = data;
    }

    public OTAUService getOTAUService() {
        return mOTAUService;
    }

    public void setOTAUService(OTAUService service) {
        this.mOTAUService = service;
    }

    /**
     * Adds a service to the phone's GATT server and to the list the service list shows. The server
     * answers with "service added" (onLeServicesDiscovered(true, uuid)), on which the scan screen
     * adds the next one or connects.
     */
    public void addAdvertisingService(BluetoothGattService service) {
        mAdvertisingList.add(service);
        BLEConnection.addService(service);
    }

    public void removeAdvertisingList() {
        mAdvertisingList.clear();
    }

    public List<BluetoothGattService> getAdvertsingList() {
        return mAdvertisingList;
    }
}
