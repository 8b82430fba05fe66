package com.issc.reliableburst;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.microchip.BluetoothConfig;

/**
 * Credit flow of write-without-response data ("reliable burst"). Enabling it turns on the
 * notifications of the control characteristic and writes 14 there; the peer answers with the
 * event 00 14 00 F7 NN on the same characteristic, NN being the writes it can take now, and sends
 * the event again with more credits as it drains its buffer. Each data write uses one credit.
 */
public class ReliableBurstData {
    private static final String TAG = "ReliableBurstData";
    private static final byte CREDIT_EVENT = 0x14;
    private static final int RETRY_MS = 10;
    private static final java.util.UUID CCCD = java.util.UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public interface ReliableBurstDataListener {
        void onSendDataWithCharacteristic(ReliableBurstData transmit, BluetoothGattCharacteristic characteristic);
    }

    private ReliableBurstDataListener mListener;
    private int mBoardId;
    private int mTransmitSize = 0;
    private BluetoothGatt mGatt;
    private BluetoothGattCharacteristic mCharacteristic;
    private boolean mBusy = false;
    private int mCredits = 0;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public ReliableBurstData() {
    }

    public void setListener(ReliableBurstDataListener listener) {
        mListener = listener;
    }

    public void setBoardId(int boardId) {
        mBoardId = boardId;
    }

    /** Bytes of one data write: 0 until setTransmitSize. */
    public int transmitSize() {
        return mTransmitSize;
    }

    /** The ATT payload of the negotiated MTU (MTU - 3), or 20 while the MTU is the default. */
    public void setTransmitSize() {
        mTransmitSize = BluetoothConfig.mtu > 23 ? BluetoothConfig.mtu - 3 : 20;
    }

    /**
     * Takes the characteristic that carries the credit events. Asking again for the characteristic
     * already enabled does nothing, so the callers may repeat it on every descriptor write.
     */
    public synchronized void enableReliableBurstTransmit(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        if (characteristic == null || (gatt == mGatt && characteristic == mCharacteristic)) {
            return;
        }
        mGatt = gatt;
        mCharacteristic = characteristic;
        mCredits = 0;
        mBusy = true;
        gatt.setCharacteristicNotification(characteristic, true);
        BluetoothGattDescriptor cccd = characteristic.getDescriptor(CCCD);
        if (cccd != null) {
            cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(cccd);
        }
        requestCredits();
    }

    /** Writes 14 on the control characteristic, again a little later while the stack is busy. */
    private synchronized void requestCredits() {
        if (mCharacteristic == null) {
            return;
        }
        mCharacteristic.setValue(new byte[]{CREDIT_EVENT});
        mCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        if (mGatt.writeCharacteristic(mCharacteristic)) {
            mBusy = false;
        } else {
            mHandler.postDelayed(this::requestCredits, RETRY_MS);
        }
    }

    public boolean isReliableBurstTransmit(BluetoothGattCharacteristic characteristic) {
        return characteristic != null && characteristic == mCharacteristic;
    }

    /** True while the credit request of enableReliableBurstTransmit is not written yet. */
    public synchronized boolean isBusy() {
        return mBusy;
    }

    public synchronized boolean canSendReliableBurstTransmit() {
        return mCharacteristic != null && !mBusy && mCredits > 0;
    }

    /**
     * Writes one chunk without response and uses one credit. False, with the credit given back,
     * when the stack never accepted the write.
     */
    public boolean reliableBurstTransmit(byte[] value, BluetoothGattCharacteristic characteristic) {
        synchronized (this) {
            mCredits--;
        }
        characteristic.setValue(value);
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        // the stack refuses a write while the previous one is still on its way
        boolean written = false;
        for (int i = 0; i < 1000 && !(written = mGatt.writeCharacteristic(characteristic)); i++) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        if (!written) {
            synchronized (this) {
                mCredits++;
            }
            Log.d(TAG, "write not accepted by the stack");
            return false;
        }
        if (mListener != null) {
            mListener.onSendDataWithCharacteristic(this, characteristic);
        }
        return true;
    }

    /** 00 14 00 F7 NN: NN more writes may be sent. */
    public synchronized void decodeReliableBurstTransmitEvent(byte[] value) {
        if (value == null || value.length < 5 || value[1] != CREDIT_EVENT) {
            Log.d(TAG, "not a credit event");
            return;
        }
        mCredits += value[4] & 0xFF;
        Log.d(TAG, "credits " + mCredits + " (board " + mBoardId + ")");
    }
}
