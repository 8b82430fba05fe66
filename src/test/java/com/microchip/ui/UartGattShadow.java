package com.microchip.ui;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothGatt;

/** The board answers a read a moment later, as over the air, not from inside readCharacteristic. */
@Implements(BluetoothGatt.class)
public class UartGattShadow extends ShadowBluetoothGatt {
    @Implementation
    @Override
    protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        new Handler(Looper.getMainLooper()).post(() -> readIncomingCharacteristic(characteristic));
        return true;
    }
}
