/*
 * Mutable holder for one device. It keeps address bytes, name, RSSI, the Android BluetoothDevice,
 * an id, LED status and temperature, plus eight text fields of device information. Each field has
 * a plain getter and setter with no validation or copying. The eight text fields start as "N/A"
 * until set. The numeric fields start at zero, and the name, id and BluetoothDevice start as null.
 */
package com.microchip.mchpblelib;

import android.bluetooth.BluetoothDevice;

class ChimeraDevice {
    /**
     * Starts as six zero bytes. setmAddress replaces the array rather than copying into it, so the
     * stored length is whatever the caller passed.
     */
    private byte [] mAddress = new byte[6];
    private String mName;
    private int mRssi;
    private BluetoothDevice mbtDevice;
    private String mDeviceId;
    private int mLEDStatus;
    private double mTemperatureValue;

    /**
     * This placeholder stays until the matching setter runs, and a setter given null stores null
     * instead.
     */
    private String mManufacturerName= "N/A";
    private String mModelNumber = "N/A";
    private String mSoftwareRevision = "N/A";
    private String mSerialNumber = "N/A";
    private String mHardwareRevision = "N/A";
    private String mFirmwareRevision = "N/A";
    private String mSystemId= "N/A";
    private String mCertData = "N/A";

    /**
     * Leaves every field at its initializer, so values arrive only through the setters.
     */
    public ChimeraDevice() {

    }

    String getManufacturerName() {
        return mManufacturerName;
    }

    void setManufacturerName(String mManufacturerName) {
        this.mManufacturerName = mManufacturerName;
    }

    String getModelNumber() {
        return mModelNumber;
    }

    void setModelNumber(String mModelNumber) {
        this.mModelNumber = mModelNumber;
    }

    String getSerialNumber() {
        return mSerialNumber;
    }

    void setSerialNumber(String mSerialNumber) {
        this.mSerialNumber = mSerialNumber;
    }

    String getSoftwareRevision() {
        return mSoftwareRevision;
    }

    void setSoftwareRevision(String mSoftwareRevision) {
        this.mSoftwareRevision = mSoftwareRevision;
    }

    String getHardwareRevision() {
        return mHardwareRevision;
    }

    void setHardwareRevision(String mHardwareRevision) {
        this.mHardwareRevision = mHardwareRevision;
    }

    String getFirmwareRevision() {
        return mFirmwareRevision;
    }

    void setFirmwareRevision(String mFirmwareRevision) {
        this.mFirmwareRevision = mFirmwareRevision;
    }

    String getSystemId() {
        return mSystemId;
    }

    void setSystemId(String mSystemId) {
        this.mSystemId = mSystemId;
    }

    String getCertificationData() {
        return mCertData;
    }

    void setCertificationData(String mCertData) {
        this.mCertData = mCertData;
    }

    /**
     * Returns the stored array itself, so a caller writing into it changes this device's address.
     */
    byte[] getmAddress() {
        return mAddress;
    }

    void setmAddress(byte[] mAddress) {
        this.mAddress = mAddress;
    }

    int getLEDStatus() {
        return mLEDStatus;
    }

    void setLEDStatus(int mLEDStatus) {
        this.mLEDStatus = mLEDStatus;
    }

    double getTemperatureValue() {
        return mTemperatureValue;
    }

    void setTemperatureValue(double mTemperatureValue) {
        this.mTemperatureValue = mTemperatureValue;
    }

    String getDeviceId() {
        return mDeviceId;
    }

    void setDeviceId(String mDeviceID) {
        this.mDeviceId = mDeviceID;
    }

    String getName() {
        return mName;
    }

    void setName(String mName) {
        this.mName = mName;
    }


    BluetoothDevice getBtDevice() {
        return mbtDevice;
    }

    void setBtDevice(BluetoothDevice mbtDevice) {
        this.mbtDevice = mbtDevice;
    }

    int getRssi() {
        return mRssi;
    }

    void setRssi(int mRssi) {
        this.mRssi = mRssi;
    }

}
