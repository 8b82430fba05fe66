package com.calrotec.blecommunicator.com.calrotec.otau.fileread;

import java.util.Comparator;

public class FileModel {
    public String filepath;
    public int productId;
    public int vendorId;
    public int hwVersion;
    public int hwRevision;
    public int fwVersion;
    public int fwMajor;
    public int fwMinor;
    public int fwBuild;

    /**
     * FileReader compares this dotted form as a string; each part is padded with zeros to its
     * field's width (major and minor one byte, build two), so the string order is the version order.
     */
    public String getFileVersion()
    {
        String fw = String.format("%03d.%03d.%05d", fwMajor, fwMinor, fwBuild);
        return fw;
    }

    /**
     * Orders by fwBuild, highest first. A build read from the two-byte header field keeps the
     * difference within int.
     */
    public static Comparator<FileModel> fileComparator = new Comparator<FileModel>() {
        @Override
        public int compare(FileModel o1, FileModel o2) {
            int result = o1.fwBuild ;
            return o2.fwBuild - result;
        }
    };
}
