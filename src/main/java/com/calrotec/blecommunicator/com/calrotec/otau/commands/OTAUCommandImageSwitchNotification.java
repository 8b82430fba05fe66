package com.calrotec.blecommunicator.com.calrotec.otau.commands;

import android.bluetooth.BluetoothGattCharacteristic;

import com.calrotec.blecommunicator.com.calrotec.otau.utils.OTAUUtils;

/**
 * Switches the device to the new image: request 0x11, reply 0x12 (or 0x82, switch error).
 */
public class OTAUCommandImageSwitchNotification extends OTAUCommand {

    @Override
    public void createRequestPacket() {
        writeRequest(OTAUUtils.AT_OTAU_IMAGE_SWITCH_REQUEST, new byte[0]);
    }

    @Override
    public void handleCommandResponse(BluetoothGattCharacteristic characteristic) {
        handleResponse(characteristic, OTAUUtils.AT_OTAU_IMAGE_SWITCH_RESP);
    }
}
