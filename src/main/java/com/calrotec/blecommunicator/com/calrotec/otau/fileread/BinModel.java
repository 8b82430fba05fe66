/*
 * Reads the header fields and section bytes of the firmware image chosen for upload. It uses two
 * static copies of the same file that FileReader.setFileSelected fills: binHexString, with two
 * uppercase hex digits per byte, and binByteArray. Each header getter cuts a fixed slice of the
 * hex string, reverses its byte order with FileReader.getMSB because fields are stored
 * little-endian, and parses the result as hex. Hex offsets are twice the byte offsets, so
 * substring(4,8) is bytes 2-3. The header ends with four CRCs at byte 59. The patch,
 * application-header patch and application sections follow it back to back from byte 60, and
 * SectionModel takes its data through the three section getters.
 */
package com.calrotec.blecommunicator.com.calrotec.otau.fileread;

import android.util.Log;

import java.math.BigInteger;

public class BinModel {
    /**
     * Uppercase hex of the whole file, two characters per byte; every header getter reads it, so
     * it must be set before any of them is called.
     */
    public static String binHexString;
    /**
     * Raw bytes of the same file. Only the section getters read it, and checkSectionBounds rejects
     * it when it is null.
     */
    public static byte[] binByteArray;

    /**
     * Bytes 0-1. Stored as 34 12, the slice is "3412", getMSB turns it into "1234", and the result
     * is 0x1234 = 4660.
     */
    public static int getHeaderLength()
    {
        String headerLength = binHexString.substring(0,4);
            int value = Integer.parseInt(FileReader.getMSB(headerLength),16);
        return value;
    }

    public static int getProductId()
    {
        String productIdHex = binHexString.substring(4,8);
        int value = Integer.parseInt(FileReader.getMSB(productIdHex),16);
        return value;
    }

    public static int getVendorId()
    {
        String vendorIdHex = binHexString.substring(8,12);
        int value = Integer.parseInt(FileReader.getMSB(vendorIdHex),16);
        return value;
    }

    public static int getFlagByte()
    {
        // Byte 6 is a single byte, so getMSB leaves it unchanged.
        String flag = binHexString.substring(12,14);
        int value = Integer.parseInt(FileReader.getMSB(flag),16);
        return value;
    }
    public static int getFirmwareVersion()
    {
        // Bytes 7-10 are read as one little-endian int, so major is the lowest byte and build
        // fills the upper 16 bits. Major 1, minor 2, build 3 is stored as 01 02 03 00 and yields
        // 0x00030201 = 197121. A value above 0x7FFFFFFF keeps its 32 bits and comes back
        // negative.
        String fwVersion = binHexString.substring(14,22);
        int value = (int) Long.parseLong(FileReader.getMSB(fwVersion),16);
        return value;
    }

    public static int getFirmwareMajorNumber()
    {
        String majorNoStr = binHexString.substring(14,16);
        int majorNo = Integer.parseInt(FileReader.getMSB(majorNoStr),16);
        Log.d("FW Major Int>>>", "majorNo > "+majorNo);
        return majorNo;
    }
    public static int getFirmwareMinorNumber()
    {
        String minorNoStr = binHexString.substring(16,18);
        int minorNo = Integer.parseInt(FileReader.getMSB(minorNoStr),16);
        Log.d("FW Minor Int>>>", "minorNo > "+minorNo);
        return minorNo;
    }
    public static int getFirmwareBuildNumber()
    {
        // Bytes 9-10, little-endian: 0A 00 becomes "000A", so the build is 10.
        String buildNoStr = binHexString.substring(18,22);
        int buildNo = Integer.parseInt(FileReader.getMSB(buildNoStr),16);
        Log.d("FW String Int>>>", "buildNo > "+buildNo);
        return buildNo;
    }


    public static int getHardwareVersion()
    {
        String hwVersion = binHexString.substring(22,26);
        int value = Integer.parseInt(FileReader.getMSB(hwVersion),16);
        return value;
    }

    public static int getHardwareRevision()
    {
        String hwRevision = binHexString.substring(26,28);
        int value = Integer.parseInt(FileReader.getMSB(hwRevision),16);
        return value;
    }

    public static int getSecurityLevel()
    {
        String securityLevel = binHexString.substring(28,30);
        int value = Integer.parseInt(FileReader.getMSB(securityLevel),16);
        return value;
    }

    public static int getNumberOfsections()
    {
        // Byte 15, right after the security level in byte 14.
        String numberofSections = binHexString.substring(30,32);
        int value = Integer.parseInt(FileReader.getMSB(numberofSections),16);
        return value;
    }

    public static int getTotalImagesize()
    {
        // Bytes 16-19. Integer.parseInt accepts at most 7FFFFFFF, so a size of 0x80000000 or more
        // throws NumberFormatException.
        String totalImageSize = binHexString.substring(32,40);
        int value = Integer.parseInt(FileReader.getMSB(totalImageSize),16);
        return value;
    }

    /*
    Patch Section
     */
    public static int getPatchSectionId()
    {
        String patchSectionIdHex = binHexString.substring(40,42);
        int value = Integer.parseInt(FileReader.getMSB(patchSectionIdHex),16);
        return value;
    }

    //PayloadMetadata:
    //PatchSize
    public static int getPatchSize()
    {
        // PatchSize takes three bytes, 21-23, so it is at most 0xFFFFFF; the start address follows
        // at bytes 24-27.
        String patchSizeHex = binHexString.substring(42,48);
        int value = Integer.parseInt(FileReader.getMSB(patchSizeHex),16);
        return value;
    }
    //StartAddress
    public static int getPatchStartAddress()
    {
        String patchStartAddr = binHexString.substring(48,56);
        int value = Integer.parseInt(FileReader.getMSB(patchStartAddr),16);
        return value;
    }

    /*
      ApplicationHeaderPatch Section
       */
    public static int getAppHeaderPatchSectionId()
    {
        // Byte 28. It has the same 1+3+4-byte layout as the patch section, 8 bytes further on.
        String appHeaderPatchSectionIdHex = binHexString.substring(56,58);
        int value = Integer.parseInt(FileReader.getMSB(appHeaderPatchSectionIdHex),16);
        return value;
    }

    //PayloadMetadata:
    //PatchSize
    public static int getAppHeaderPatchSize()
    {
        String appHeaderPatchSizeHex = binHexString.substring(58,64);
        int value = Integer.parseInt(FileReader.getMSB(appHeaderPatchSizeHex),16);
        return value;
    }
    //StartAddress
    public static int getAppHeaderPatchStartAddress()
    {
        String appHeaderPatchStartAddr = binHexString.substring(64,72);
        int value = Integer.parseInt(FileReader.getMSB(appHeaderPatchStartAddr),16);
        return value;
    }

    /*
   Application Section
    */
    public static int getAppSectionId()
    {
        // Byte 36, the third 8-byte section descriptor.
        String appSectionIdHex = binHexString.substring(72,74);
        int value = Integer.parseInt(FileReader.getMSB(appSectionIdHex),16);
        return value;
    }

    //PayloadMetadata:
    //AppSize
    public static int getAppSize()
    {
        String appSizeHex = binHexString.substring(74,80);
        int value = Integer.parseInt(FileReader.getMSB(appSizeHex),16);
        return value;
    }
    //StartAddress
    public static int getAppStartAddress()
    {
        String appStartAddr = binHexString.substring(80,88);
        int value = Integer.parseInt(FileReader.getMSB(appStartAddr),16);
        return value;
    }

    public static long getTotalImageCRC()
    {
        // Bytes 44-47. Long.parseLong keeps the full unsigned 32-bit range, so FFFFFFFF comes back
        // as 4294967295, not negative. If parsing fails, the exception is printed and 0 is
        // returned.
        String totalImageCrcHex = binHexString.substring(88,96);
        long value = 0;
        try {
            value = Long.parseLong(FileReader.getMSB(totalImageCrcHex), 16);
            BigInteger.valueOf(value);
        }
        catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return value;
    }

    public static long getPatchSectionCRC()
    {
        // Bytes 48-51. Unlike getTotalImageCRC, a parse failure here is thrown to the caller.
        String appHaderPatchCrcHex = binHexString.substring(96,104);
        long value = Long.parseLong(FileReader.getMSB(appHaderPatchCrcHex),16);
        return value;
    }
    public static long getAppHaderPatchCRC()
    {
        // Bytes 52-55; the application CRC at 56-59 closes the header.
        String appHaderPatchCrcHex = binHexString.substring(104,112);
        long value = Long.parseLong(FileReader.getMSB(appHaderPatchCrcHex),16);
        return value;
    }
    public static long getAppSectionCRC()
    {
        String appCrcHex = binHexString.substring(112,120);
        long value = Long.parseLong(FileReader.getMSB(appCrcHex),16);
        return value;
    }

    /**
     * Section positions within the payload, counted from the first byte after the header.
     * SectionModel stores them as its index, and page and block progress is measured from them.
     * With a 1000-byte patch and a 64-byte header patch, the application starts at 1064.
     */
    public static int getPatchIndex()
    {
        return 0;
    }

    public static int getAppHeaderIndex()
    {
        return getPatchIndex()+getPatchSize();
    }

    public static int getAppIndex()
    {
        return getAppHeaderIndex()+getAppHeaderPatchSize();
    }

    /**
     * Throws unless offset to offset+length lies inside binByteArray. Comparing length with the
     * room left, instead of adding offset and length, cannot overflow int. For a 1000-byte file,
     * offset 60 with length 950 throws, since only 940 bytes remain.
     */
    private static void checkSectionBounds(int offset, int length)
    {
        if (binByteArray == null || offset < 0 || length < 0
                || offset > binByteArray.length || length > binByteArray.length - offset) {
            throw new IndexOutOfBoundsException("Section exceeds image length");
        }
    }

    public static byte[] getPatchSectionBytes()
    {
        // Byte offset in binByteArray where section data starts, just past the header. Unlike the
        // hex-string offsets, it is not doubled.
        int hexOffsetValue = 60;
        checkSectionBounds(hexOffsetValue, getPatchSize());
        byte bytesPt[] = new byte[getPatchSize()];
        int index=0;
        for (index=0; index< getPatchSize(); index++)
        {
            bytesPt[index] = binByteArray[hexOffsetValue + index];
        }
        return bytesPt;
    }

    public static byte[] getAppHeaderPatchSectionBytes()
    {
        int hexOffsetValue = 60;
        // Starts where the patch section ends: with a 1000-byte patch, at byte 1060.
        checkSectionBounds(hexOffsetValue + getPatchSize(), getAppHeaderPatchSize());
       byte[] appHeaderBytes = new byte[getAppHeaderPatchSize()];
        int i=0;
        for (i=0;i< getAppHeaderPatchSize(); i++)
        {
            appHeaderBytes[i] = binByteArray[hexOffsetValue+getPatchSize() + i];
        }
        return appHeaderBytes;
    }

    public static byte[] getAppSectionBytes()
    {
        int hexOffsetValue = 60;
        // Starts after both earlier sections, at 60 + patch size + header patch size.
        checkSectionBounds(hexOffsetValue + getPatchSize() + getAppHeaderPatchSize(), getAppSize());
        byte[]appsectionBytes = new byte[getAppSize()];
        int i=0;
        for (i=0;i< getAppSize(); i++)
        {
            appsectionBytes[i] = binByteArray[hexOffsetValue + getPatchSize() + getAppHeaderPatchSize() + i];
        }
        return appsectionBytes;
    }

}
