package com.calrotec.blecommunicator.com.calrotec.otau.commands;

import android.bluetooth.BluetoothGattCharacteristic;

import com.calrotec.blecommunicator.com.calrotec.otau.fileread.BinModel;
import com.calrotec.blecommunicator.com.calrotec.otau.fileread.SectionModel;
import com.calrotec.blecommunicator.com.calrotec.otau.utils.OTAUUtils;

/**
 * Sends the sections one after the other: the pages of a section (OTAUCommandPageDataNotification),
 * then request 0x19 with the section id and its CRC, reply 0x1A (or the section end error). After
 * the last section, or when a pause is asked for after a page, its listener gets onSuccess.
 */
public class OTAUCommandImageSectionEndNotification extends OTAUCommand implements OTAUCommand.SuccessFailureListener {

    private final OTAUCommandImageInfoNotification imageInformation;
    private SectionModel currentSection;

    public OTAUCommandImageSectionEndNotification(OTAUCommandImageInfoNotification imageInformation) {
        this.imageInformation = imageInformation;
    }

    public void startSectionWrite() {
        currentSection = new SectionModel(imageInformation.getStartSectionId(), imageInformation.getPageSize());
        writePages(imageInformation.getStartPageNo());
    }

    private void writePages(int pageNo) {
        OTAUCommandPageDataNotification pageData = new OTAUCommandPageDataNotification(pageNo, currentSection.pageSize, currentSection);
        pageData.setSuccessFailureListener(this);
        pageData.startPageWrite();
    }

    @Override
    public void createRequestPacket() {
        long crc;
        switch (currentSection.sectionId) {
            case 1:
                crc = BinModel.getPatchSectionCRC();
                break;
            case 2:
                crc = BinModel.getAppHaderPatchCRC();
                break;
            default:
                crc = BinModel.getAppSectionCRC();
                break;
        }
        byte[] parameters = new byte[5];
        putLittleEndian(parameters, 0, currentSection.sectionId, 1);
        putLittleEndian(parameters, 1, crc, 4);
        writeRequest(OTAUUtils.AT_OTAU_IMAGE_SECTION_END_NOTIFY_REQUEST, parameters);
    }

    @Override
    public void handleCommandResponse(BluetoothGattCharacteristic characteristic) {
        if (responseCommand(characteristic) != OTAUUtils.AT_OTAU_IMAGE_SECTION_END_NOTIFY_RESP) {
            successFailureListener.onFailure(this);
            return;
        }
        currentSection = currentSection.nextSection();
        if (currentSection == null) {
            successFailureListener.onSuccess(this);
        } else {
            writePages(0);
        }
    }

    /**
     * The pages of the section are written (or a pause stopped them).
     */
    @Override
    public void onSuccess(OTAUCommand sender) {
        if (OTAUManager.getInstance().mOTAUPauseFlag) {
            successFailureListener.onSuccess(this);
        } else {
            createRequestPacket();
        }
    }

    @Override
    public void onFailure(OTAUCommand sender) {
        successFailureListener.onFailure(this);
    }
}
