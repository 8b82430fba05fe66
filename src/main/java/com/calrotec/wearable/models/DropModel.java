/*
 * Holds one drop integer, set in the constructor and returned by getBatteryLevel.
 */
package com.calrotec.wearable.models;

public class DropModel {
    private int mDropValue;

    public DropModel(int dropValue){
        this.mDropValue = dropValue;
    }

    public int getBatteryLevel(){
        return mDropValue;
    }
}
