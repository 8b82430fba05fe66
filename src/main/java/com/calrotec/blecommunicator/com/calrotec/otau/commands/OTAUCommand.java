package com.calrotec.blecommunicator.com.calrotec.otau.commands;

import android.bluetooth.BluetoothGattCharacteristic;

import com.calrotec.blecommunicator.com.calrotec.Characteristics.OTAUCharacteristic2Write;
import com.calrotec.blecommunicator.com.calrotec.Connection.BLEConnection;

/**
 * One OTAU request and its reply. A request frame is the length of the rest (2 bytes,
 * little-endian), the command code and its parameters, written to OTAU characteristic 2; the
 * device replies with an indication of characteristic 1 in the same form, whose command code
 * is the request's reply code or an error code.
 */
public abstract class OTAUCommand implements BLEConnection.OTAResponseListener {

    protected SuccessFailureListener successFailureListener;

    public void setSuccessFailureListener(SuccessFailureListener successFailureListener) {
        this.successFailureListener = successFailureListener;
    }

    public abstract void createRequestPacket();

    @Override
    public abstract void handleCommandResponse(BluetoothGattCharacteristic characteristic);

    /**
     * Takes the device's replies and writes the request frame.
     */
    protected void writeRequest(byte command, byte[] parameters) {
        int length = 1 + parameters.length;
        byte[] frame = new byte[2 + length];
        frame[0] = (byte) length;
        frame[1] = (byte) (length >> 8);
        frame[2] = command;
        System.arraycopy(parameters, 0, frame, 3, parameters.length);
        BLEConnection.setOTAResponseListener(this);
        OTAUCharacteristic2Write.getInstance().writeByteData(frame);
    }

    protected static int responseCommand(BluetoothGattCharacteristic characteristic) {
        return characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 2);
    }

    /**
     * Success if the reply carries the expected code, failure for any other (an error code).
     */
    protected void handleResponse(BluetoothGattCharacteristic characteristic, byte expected) {
        if (responseCommand(characteristic) == expected) {
            successFailureListener.onSuccess(this);
        } else {
            successFailureListener.onFailure(this);
        }
    }

    /**
     * Writes the low {@code size} bytes of the value at pos, little-endian.
     */
    protected static void putLittleEndian(byte[] buffer, int pos, long value, int size) {
        for (int i = 0; i < size; i++) {
            buffer[pos + i] = (byte) (value >> (8 * i));
        }
    }

    public interface SuccessFailureListener {
        void onSuccess(OTAUCommand sender);

        void onFailure(OTAUCommand sender);
    }
}
