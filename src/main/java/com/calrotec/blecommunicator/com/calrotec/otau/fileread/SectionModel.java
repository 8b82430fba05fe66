/*
 * Holds one of the three image sections from BinModel, chosen by id (1 patch, 2 application-header
 * patch, 3 application), together with its payload index for progress and its page count.
 * nextSection steps from 1 to 2 to 3 and then returns null.
 */
package com.calrotec.blecommunicator.com.calrotec.otau.fileread;

import android.util.Log;

public class SectionModel {
    public byte[] sectionData;
    public int index;
    public int sectionId = 0;
    public int pageSize = 0;
    public int numberOFPages = 0;

    public SectionModel(int sectionId, int pageSize) {
        switch (sectionId) {
            case 1:
                sectionData = BinModel.getPatchSectionBytes();
                index = BinModel.getPatchIndex();
                break;

            case 2:
                sectionData = BinModel.getAppHeaderPatchSectionBytes();
                index = BinModel.getAppHeaderIndex();
                break;

            case 3:
                sectionData = BinModel.getAppSectionBytes();
                index = BinModel.getAppIndex();
                break;

            // Any other id leaves sectionData null, so the page count below throws
            // NullPointerException.
            default:
                break;
        }

        this.sectionId = sectionId;
        this.pageSize = pageSize;
        // Rounds up: 1000 bytes in 256-byte pages is 3.9, so 4 pages.
        this.numberOFPages = (int) Math.ceil((float) sectionData.length / (float) pageSize);
        Log.e(" Section pages>> "," "+this.numberOFPages);

    }

    public SectionModel nextSection() {
        SectionModel nextSectionModel = null;
        switch (this.sectionId) {
            case 1:
                nextSectionModel = new SectionModel(2, this.pageSize);
                break;

            case 2:
                nextSectionModel = new SectionModel(3, this.pageSize);
                break;

            default:
                break;
        }
        return nextSectionModel;
    }
}
