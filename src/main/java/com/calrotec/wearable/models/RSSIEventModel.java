/*
 * Wraps one boxed RSSI value passed in at construction.
 */
package com.calrotec.wearable.models;

public class RSSIEventModel {
    private Integer mRSSI;

    public RSSIEventModel(Integer rssi){
        this.mRSSI = rssi;
    }

    public Integer getRSSI(){
        return mRSSI;
    }
}
