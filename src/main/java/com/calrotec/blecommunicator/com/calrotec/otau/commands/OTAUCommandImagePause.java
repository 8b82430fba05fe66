/*
 * Sends a pause frame with no parameters. The listener must be set before the reply arrives,
 * because handleResponse calls it without a null check.
 */
package com.calrotec.blecommunicator.com.calrotec.otau.commands;

import android.bluetooth.BluetoothGattCharacteristic;

import com.calrotec.blecommunicator.com.calrotec.otau.utils.OTAUUtils;

/**
 * Pauses the transfer: request 0x0B, reply 0x0C.
 */
public class OTAUCommandImagePause extends OTAUCommand {

    @Override
    public void createRequestPacket() {
        // The frame is 01 00 0B: the length 1 covers only the command byte.
        writeRequest(OTAUUtils.AT_OTAU_PAUSE_OTAU_REQUEST, new byte[0]);
    }

    @Override
    public void handleCommandResponse(BluetoothGattCharacteristic characteristic) {
        handleResponse(characteristic, OTAUUtils.AT_OTAU_PAUSE_OTAU_RESP);
    }
}
