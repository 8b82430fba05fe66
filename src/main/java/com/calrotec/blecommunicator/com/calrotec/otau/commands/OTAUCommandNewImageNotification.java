package com.calrotec.blecommunicator.com.calrotec.otau.commands;

import android.bluetooth.BluetoothGattCharacteristic;

import com.calrotec.blecommunicator.com.calrotec.otau.fileread.BinModel;
import com.calrotec.blecommunicator.com.calrotec.otau.utils.OTAUUtils;

/**
 * Announces the loaded image: request 0x01 with product ID, vendor ID, flag byte, firmware
 * version, hardware version and hardware revision (header bytes 2..13); reply 0x02, or an error
 * code (invalid image, older version, vendor, product, hardware, no update, security...).
 */
public class OTAUCommandNewImageNotification extends OTAUCommand {

    @Override
    public void createRequestPacket() {
        byte[] parameters = new byte[12];
        putLittleEndian(parameters, 0, BinModel.getProductId(), 2);
        putLittleEndian(parameters, 2, BinModel.getVendorId(), 2);
        putLittleEndian(parameters, 4, BinModel.getFlagByte(), 1);
        putLittleEndian(parameters, 5, BinModel.getFirmwareVersion(), 4);
        putLittleEndian(parameters, 9, BinModel.getHardwareVersion(), 2);
        putLittleEndian(parameters, 11, BinModel.getHardwareRevision(), 1);
        writeRequest(OTAUUtils.AT_OTAU_IMAGE_NOTIFY_REQUEST, parameters);
    }

    @Override
    public void handleCommandResponse(BluetoothGattCharacteristic characteristic) {
        handleResponse(characteristic, OTAUUtils.AT_OTAU_IMAGE_NOTIFY_RESP);
    }
}
