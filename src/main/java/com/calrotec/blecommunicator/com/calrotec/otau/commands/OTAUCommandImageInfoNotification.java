package com.calrotec.blecommunicator.com.calrotec.otau.commands;

import android.bluetooth.BluetoothGattCharacteristic;

import com.calrotec.blecommunicator.com.calrotec.otau.fileread.BinModel;
import com.calrotec.blecommunicator.com.calrotec.otau.utils.OTAUUtils;

/**
 * Describes the image: request 0x03 with security level, number of sections, total size, each
 * section's id, size (3 bytes) and start address, the total CRC and the three section CRCs
 * (header bytes 14..59). Reply 0x04 with the transfer mode (IMAGE_INFORMATION_RESP_PAGE; the
 * engine sends pages only), the page size (2) and where to start: section id and page number (2),
 * so that a paused update resumes where it stopped.
 */
public class OTAUCommandImageInfoNotification extends OTAUCommand {

    private int pageSize;
    private int startSectionId = 1;
    private int startPageNo = 0;

    @Override
    public void createRequestPacket() {
        byte[] p = new byte[46];
        putLittleEndian(p, 0, BinModel.getSecurityLevel(), 1);
        putLittleEndian(p, 1, BinModel.getNumberOfsections(), 1);
        putLittleEndian(p, 2, BinModel.getTotalImagesize(), 4);
        putLittleEndian(p, 6, BinModel.getPatchSectionId(), 1);
        putLittleEndian(p, 7, BinModel.getPatchSize(), 3);
        putLittleEndian(p, 10, BinModel.getPatchStartAddress(), 4);
        putLittleEndian(p, 14, BinModel.getAppHeaderPatchSectionId(), 1);
        putLittleEndian(p, 15, BinModel.getAppHeaderPatchSize(), 3);
        putLittleEndian(p, 18, BinModel.getAppHeaderPatchStartAddress(), 4);
        putLittleEndian(p, 22, BinModel.getAppSectionId(), 1);
        putLittleEndian(p, 23, BinModel.getAppSize(), 3);
        putLittleEndian(p, 26, BinModel.getAppStartAddress(), 4);
        putLittleEndian(p, 30, BinModel.getTotalImageCRC(), 4);
        putLittleEndian(p, 34, BinModel.getPatchSectionCRC(), 4);
        putLittleEndian(p, 38, BinModel.getAppHaderPatchCRC(), 4);
        putLittleEndian(p, 42, BinModel.getAppSectionCRC(), 4);
        writeRequest(OTAUUtils.AT_OTAU_IMAGE_INFO_NOTIFY_REQUEST, p);
    }

    @Override
    public void handleCommandResponse(BluetoothGattCharacteristic characteristic) {
        if (responseCommand(characteristic) != OTAUUtils.AT_OTAU_IMAGE_INFO_NOTIFY_RESP
                || characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 3)
                != (OTAUUtils.IMAGE_INFORMATION_RESP_PAGE & 0xFF)) {
            successFailureListener.onFailure(this);
            return;
        }
        pageSize = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 4);
        int sectionId = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 6);
        startSectionId = sectionId >= 1 && sectionId <= 3 ? sectionId : 1;
        startPageNo = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 7);
        successFailureListener.onSuccess(this);
    }

    int getPageSize() {
        return pageSize;
    }

    int getStartSectionId() {
        return startSectionId;
    }

    int getStartPageNo() {
        return startPageNo;
    }
}
