/*
 * Parses the header of a candidate firmware file from the static headerHexString, which
 * readFirmwareVersion sets from the whole file before calling the getters. The byte offsets match
 * BinModel's, and each multi-byte field is little-endian and reversed with FileReader.getMSB
 * before parsing. None of the static getters reads the instance fields.
 */
package com.calrotec.blecommunicator.com.calrotec.otau.fileread;

public class HeaderModel {
    public int firmwareVersion;
    public int productId;
    public int vendorId;
    public int hardwareVersion;
    public int hardwareRevision;
    public int checkHeaderLength;
    public int numberOfSections;

    public static int getHeaderLength()
    {
        // Bytes 0-1; substring offsets count hex digits, two per byte.
        String headerLength = headerHexString.substring(0,4);
        int value = Integer.parseInt(FileReader.getMSB(headerLength),16);
        return value;
    }

    public static int getProductId()
    {
        String productIdHex = headerHexString.substring(4,8);
        int value = Integer.parseInt(FileReader.getMSB(productIdHex),16);
        return value;
    }

    public static int getVendorId()
    {
        String vendorIdHex = headerHexString.substring(8,12);
        int value = Integer.parseInt(FileReader.getMSB(vendorIdHex),16);
        return value;
    }

    public static int getFirmwareVersion()
    {
        // Bytes 7-10 are read as one int with build in the upper 16 bits. A value above 0x7FFFFFFF
        // keeps its 32 bits and comes back negative.
        String fwVersion = headerHexString.substring(14,22);
        int value = (int) Long.parseLong(FileReader.getMSB(fwVersion),16);
        return value;
    }

    public static int getFirmwareMajorNumber()
    {
        // Byte 7 holds the major number, the lowest byte of the value from getFirmwareVersion.
        String majorNoStr = headerHexString.substring(14,16);
        int majorNo = Integer.parseInt(FileReader.getMSB(majorNoStr),16);
        return majorNo;
    }
    public static int getFirmwareMinorNumber()
    {
        String minorNoStr = headerHexString.substring(16,18);
        String buildNoStr = headerHexString.substring(18,22);
        int minorNo = Integer.parseInt(FileReader.getMSB(minorNoStr),16);
        return minorNo;
    }
    public static int getFirmwareBuildNumber()
    {
        // Bytes 9-10: stored as 0A 00, getMSB makes "000A", so the build is 10.
        String buildNoStr = headerHexString.substring(18,22);
        int buildNo = Integer.parseInt(FileReader.getMSB(buildNoStr),16);
        return buildNo;
    }

    /**
     * Uses the same zero-padded "major.minor.build" form as FileModel.getFileVersion, so the two
     * strings can be compared.
     */
    public static String getFileVersion()
    {
        // %03d and %05d fit the full one-byte and two-byte ranges, 255 and 65535, so every part
        // keeps a fixed width.
        String fileVersion = String.format("%03d.%03d.%05d", getFirmwareMajorNumber(), getFirmwareMinorNumber(), getFirmwareBuildNumber());
        return  fileVersion;
    }
    public static int getHardwareVersion()
    {
        String hwVersion = headerHexString.substring(22,26);
        int value = Integer.parseInt(FileReader.getMSB(hwVersion),16);
        return value;
    }

    public static int getHardwareRevision()
    {
        String hwRevision = headerHexString.substring(26,28);
        int value = Integer.parseInt(FileReader.getMSB(hwRevision),16);
        return value;
    }

    public static int getNumberOfsections()
    {
        // Byte 15; byte 14, the security level, has no getter here.
        String numberofSections = headerHexString.substring(30,32);
        int value = Integer.parseInt(FileReader.getMSB(numberofSections),16);
        return value;
    }

    public static int getTotalImagesize()
    {
        String totalImageSize = headerHexString.substring(32,40);
        int value = Integer.parseInt(FileReader.getMSB(totalImageSize),16);
        return value;
    }

    /**
     * Raw bytes of the last file passed to readFirmwareVersion; the getters read only the hex
     * string.
     */
    public static byte[] headerByteArray;

    public static String headerHexString;

}
