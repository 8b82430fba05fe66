package com.calrotec.blecommunicator.com.calrotec.otau.commands;

import android.bluetooth.BluetoothGattCharacteristic;

import com.calrotec.blecommunicator.com.calrotec.otau.fileread.BinModel;
import com.calrotec.blecommunicator.com.calrotec.otau.utils.OTAUUtils;

/**
 * Ends the transfer: request 0x13 with the total image CRC; reply 0x14, or 0x86 when the device
 * fails to verify the image.
 */
public class OTAUCommandImageEndNotification extends OTAUCommand {

    @Override
    public void createRequestPacket() {
        byte[] parameters = new byte[4];
        putLittleEndian(parameters, 0, BinModel.getTotalImageCRC(), 4);
        writeRequest(OTAUUtils.AT_OTAU_IMAGE_END_NOTIFY_REQUEST, parameters);
    }

    @Override
    public void handleCommandResponse(BluetoothGattCharacteristic characteristic) {
        handleResponse(characteristic, OTAUUtils.AT_OTAU_IMAGE_END_NOTIFY_RESP);
    }
}
