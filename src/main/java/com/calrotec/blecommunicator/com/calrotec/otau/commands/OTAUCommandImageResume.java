/*
 * Resumes like the pause command does, with no parameters. Only the resume reply code leads to
 * onSuccess, and the listener must be set first.
 */
package com.calrotec.blecommunicator.com.calrotec.otau.commands;

import android.bluetooth.BluetoothGattCharacteristic;

import com.calrotec.blecommunicator.com.calrotec.otau.utils.OTAUUtils;

/**
 * Resumes a paused transfer: request 0x0D, reply 0x0E.
 */
public class OTAUCommandImageResume extends OTAUCommand {

    @Override
    public void createRequestPacket() {
        // The frame is 01 00 0D, and writeRequest registers this object to receive the reply.
        writeRequest(OTAUUtils.AT_OTAU_RESUME_OTAU_REQUEST, new byte[0]);
    }

    @Override
    public void handleCommandResponse(BluetoothGattCharacteristic characteristic) {
        handleResponse(characteristic, OTAUUtils.AT_OTAU_RESUME_OTAU_RESP);
    }
}
