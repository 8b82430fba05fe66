/*
 * Carries a step count and, optionally, a GATT characteristic attached after construction.
 */
package com.calrotec.wearable.models;

import android.bluetooth.BluetoothGattCharacteristic;

public class StepCountEventModel {

    private Integer mSteps;
    /**
     * Stays null unless setStepCountGattCharacteristic is called after construction, so
     * getStepCountGattCharacteristic may return null.
     */
    private BluetoothGattCharacteristic mStepCountCharateristics;

    public StepCountEventModel(Integer stepCount){
        this.mSteps = stepCount;
    }

    public Integer getSteps(){
        return mSteps;
    }

    public void setStepCountGattCharacteristic(BluetoothGattCharacteristic characteristic){
        this.mStepCountCharateristics = characteristic;
    }

    public BluetoothGattCharacteristic getStepCountGattCharacteristic(){
        return mStepCountCharateristics;
    }
}
