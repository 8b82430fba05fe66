/*
 * Groups an enable status with a characteristic and a descriptor, built through the factory method
 * below.
 */
package com.calrotec.wearable.models;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

public class DescriptorWriteModel {
    public int mEnableStatus;
    public BluetoothGattCharacteristic mCharacteristic;
    public BluetoothGattDescriptor mDescriptor;
    private DescriptorWriteModel mModel;

    /**
     * Each call builds a new instance, fills its fields, keeps it in mModel and returns it; the
     * receiver's own public fields stay unchanged.
     */
    public DescriptorWriteModel getDescriptorWriteModel(int enabledStatus, BluetoothGattCharacteristic characteristic, BluetoothGattDescriptor descriptor){
        mModel = new DescriptorWriteModel();
        mModel.mEnableStatus = enabledStatus;
        mModel.mCharacteristic = characteristic;
        mModel.mDescriptor = descriptor;

        return mModel;
    }
}
