/*
 * Mutable record of one multirole device: name, temperature, LED flag, type and several string
 * fields, including RSSI. The fields are public and can also be reached through getters and
 * setters, which read and write them directly with no checks or conversion.
 */
package com.microchip.mchpblelib;

@SuppressWarnings("unused")
public class MultiRoleDeviceResults {

    /**
     * rssi and localNameLength are stored as Strings rather than numbers, so any numeric use needs
     * parsing first.
     */
    public String name, serviceData, macAddress, rssi, localName, localID, localNameLength;

    public int type;
    public double temperature;
    public boolean led;

    /**
     * The argument order differs from the field order above, because temperature, led and type
     * come before serviceData. Seven parameters are String, so swapping two of them still
     * compiles; match each argument to its parameter name.
     */
    public MultiRoleDeviceResults(String name,
                                  double temperature,
                                  boolean led,
                                  int type
            , String serviceData,
                                  String macAddress,

                                    String rssi,
                                  String localName,
                                  String localID,
                                  String localNameLength) {
        this.name = name;
        this.temperature = temperature;
        this.led = led;
        this.type = type;
        this.serviceData = serviceData;
        this.macAddress = macAddress;
        this.rssi = rssi;
        this.localName = localName;
        this.localID = localID;
        this.localNameLength = localNameLength;

    }
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getTemperature() {
        return temperature;
    }

    public void setTemperature(double temperature) {
        this.temperature = temperature;
    }

    /**
     * Boolean getter for led, in the is-prefix form.
     */
    public boolean isLed() {
        return led;
    }

    public void setLed(boolean led) {
        this.led = led;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public String getRssi() {
        return rssi;
    }

    public void setRssi(String rssi) {
        this.rssi = rssi;
    }

    public String getLocalName() {
        return localName;
    }

    public void setLocalName(String localName) {
        this.localName = localName;
    }

    public String getLocalID() {
        return localID;
    }

    public void setLocalID(String localID) {
        this.localID = localID;
    }

    public String getLocalNameLength() {
        return localNameLength;
    }

    public void setLocalNameLength(String localNameLength) {
        this.localNameLength = localNameLength;
    }

    public String getServiceData() {
        return serviceData;
    }

    public void setServiceData(String serviceData) {
        this.serviceData = serviceData;
    }


}
