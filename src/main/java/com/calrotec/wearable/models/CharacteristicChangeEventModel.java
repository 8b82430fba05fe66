/*
 * Pairs a GATT connection with a characteristic so both travel together as one object; both values
 * are set only at construction and read back through getters.
 */
package com.calrotec.wearable.models;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

public class CharacteristicChangeEventModel {

    private BluetoothGatt mBleGatt;
    private BluetoothGattCharacteristic mBleCharateristics;

    public CharacteristicChangeEventModel(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic){
        this.mBleGatt = gatt;
        this.mBleCharateristics = characteristic;
    }

    public BluetoothGatt getGatt(){
        return mBleGatt;
    }

    public BluetoothGattCharacteristic getBleGattCharacteristic(){
        return mBleCharateristics;
    }
}
