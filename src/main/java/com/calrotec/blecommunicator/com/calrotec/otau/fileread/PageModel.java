/*
 * Cuts a section's bytes into pages of sectionModel.pageSize, clipping the last one at the
 * section's end. Each page is later cut into blocks once setBlockSize has run, and nextPage walks
 * page numbers up to the section's numberOFPages.
 */
package com.calrotec.blecommunicator.com.calrotec.otau.fileread;

import java.util.Arrays;

public class PageModel {

    public SectionModel sectionModel = null;
    public byte[] pageData = null;
    public int pageNo = 0;
    public int blockSize = 0;
    public int numberOFBlocks = 0;

    public PageModel(SectionModel sectionModel, int pageNo) {
        this.sectionModel = sectionModel;

        int startIndex = sectionModel.pageSize * pageNo;
        int endIndex = startIndex + sectionModel.pageSize;

        // Clipping keeps copyOfRange from padding with zeros: a 1000-byte section with 256-byte
        // pages makes page 3 just 232 bytes.
        if (endIndex > sectionModel.sectionData.length) {
            endIndex = sectionModel.sectionData.length;
        }

        this.pageData = Arrays.copyOfRange(sectionModel.sectionData, startIndex, endIndex);
        this.pageNo = pageNo;
    }

    /**
     * Must be called before blocks are made. The count rounds up: a 105-byte page with 20-byte
     * blocks has 6 blocks, the last one covering the final 5 bytes. blockSize 0 throws
     * ArithmeticException.
     */
    public void setBlockSize(int blockSize) {
        this.blockSize = blockSize;
        this.numberOFBlocks = pageData.length / blockSize + (pageData.length % blockSize != 0 ? 1 : 0);
    }

    public PageModel nextPage() {
        if (this.pageNo + 1 < sectionModel.numberOFPages) {
            return new PageModel(this.sectionModel, this.pageNo + 1);
        } else {

            return null;
        }
    }

    public float progressFromPage() {
        // Fraction of the image reached at this page's start: section index 1064 plus page 2 of
        // 512 gives 2088, divided by the total image size.
        float progressImage = this.pageNo * this.sectionModel.pageSize;
        return ((this.sectionModel.index + progressImage) / BinModel.getTotalImagesize());
    }
}
