/*
 * Cuts one page's bytes into blocks of the page's blockSize and reports how far through the image
 * a block lies. nextBlock walks block numbers up to numberOFBlocks, so PageModel.setBlockSize must
 * run first.
 */
package com.calrotec.blecommunicator.com.calrotec.otau.fileread;

import java.util.Arrays;

public class BlockModel {
    public PageModel pageModel = null;
    public byte[] blockData = null;
    public int blockNo = 0;

    /**
     * The last block is clipped to the page end, so it may be shorter than blockSize.
     */
    public BlockModel(PageModel pageModel, int blockNo) {
        this.pageModel = pageModel;
        int startIndex = pageModel.blockSize * blockNo;
        int endIndex = Math.min(startIndex + pageModel.blockSize, pageModel.pageData.length);

        this.blockData = Arrays.copyOfRange(pageModel.pageData, startIndex, endIndex);
        this.blockNo = blockNo;
    }

    public BlockModel nextBlock() {
        if (this.blockNo + 1 < pageModel.numberOFBlocks) {
            return new BlockModel(this.pageModel, this.blockNo + 1);
        } else {

            return null;
        }
    }

    public float progressFromPage() {
        // Block offset plus page offset plus the section's payload index: block 3 of 20 bytes, on
        // page 2 of 512, in a section at 1064, gives 2148, which is then divided by the header's
        // total size.
        float progressImage = (float) (this.blockNo * this.pageModel.blockSize) + this.pageModel.pageNo * this.pageModel.sectionModel.pageSize;
        return ((this.pageModel.sectionModel.index + progressImage) / BinModel.getTotalImagesize());
    }
}
