/*
 * Serializable name-and-id pair for a device, set in the constructor and read through getters;
 * both fields are Strings, which are serializable themselves.
 */
package com.calrotec.wearable.models;

import java.io.Serializable;

public class DeviceModel implements Serializable {
    private String DeviceName;
    private String DeviceId;

    public DeviceModel(String name, String Id){
        this.DeviceName = name;
        this.DeviceId = Id;
    }

    public String getDeviceName(){
        return DeviceName;
    }

    public String getDeviceId()
    {
        return DeviceId;
    }
}
