/*
 * Holds a single battery level integer, set once in the constructor with no setter afterwards.
 */
package com.calrotec.wearable.models;

public class BatteryModel {
    private int mBatteryLevel;

    public BatteryModel(int batteryLevel){
        this.mBatteryLevel = batteryLevel;
    }

    public int getBatteryLevel(){
        return mBatteryLevel;
    }
}
