/*
 * Bundles a GATT connection, a characteristic and a read status into one value that is fixed at
 * construction.
 */
package com.calrotec.wearable.models;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

public class CharacteristicReadEventModel {

    private BluetoothGatt mBleGatt;
    private BluetoothGattCharacteristic mBleCharateristics;
    /**
     * Boxed Integer, so unlike a primitive int it can hold null; unboxing the result of
     * getStatus() would then throw a NullPointerException.
     */
    private Integer mStatus;

    public CharacteristicReadEventModel(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, Integer status){
        this.mBleGatt = gatt;
        this.mBleCharateristics = characteristic;
        this.mStatus = status;
    }

    public BluetoothGatt getGatt(){
        return mBleGatt;
    }

    public BluetoothGattCharacteristic getBleGattCharacteristic(){
        return mBleCharateristics;
    }
    public Integer getStatus(){
        return mStatus;
    }
}
