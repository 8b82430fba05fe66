/*
 * Finds firmware .bin files in a directory, reads each one's header into a FileModel, chooses one,
 * and loads the chosen file into BinModel for the upload. readFirmwareVersion fills HeaderModel's
 * static fields with a file's contents and then reads them back through HeaderModel's getters, so
 * HeaderModel holds the file read last. searchBinaryFiles picks the file whose version string is
 * highest and above the device's; searchPendingFile picks the file matching the device's pending
 * firmware. Both read static values from OTAUCommandGetDeviceInformation. The chosen path goes to
 * setFileSelected, which fills BinModel, and compareFileheader also keeps the chosen model in
 * mFile.
 */
package com.calrotec.blecommunicator.com.calrotec.otau.fileread;

import android.net.Uri;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.calrotec.blecommunicator.com.calrotec.otau.commands.OTAUCommandGetDeviceInformation;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class FileReader {
    /**
     * Path last passed to setFileSelected.
     */
    private static String mOtaFileSelected;

    /**
     * Model of the file chosen by compareFileheader. It stays an empty FileModel until a newer
     * file is found, and searchPendingFile never sets it.
     */
    public static FileModel mFile = new FileModel();

    /**
     * Indexed by a 4-bit value, so entry 10 is 'A'; bytesToHex reads two entries per byte.
     */
    protected final static char[] hexArray = "0123456789ABCDEF".toCharArray();

    private static String TAG = "FileReader.class";

    /**
     * Fills both BinModel fields from the same path, each from its own read of the file. If the
     * file cannot be opened, readAlternateImpl returns null and bytesToHex throws
     * NullPointerException, which the search methods catch and return as false.
     */
    public static void setFileSelected(String fileSelected)
    {
        mOtaFileSelected = fileSelected;
        Log.d("BYTE STRING HEX>>> ",(FileReader.bytesToHex(FileReader.readAlternateImpl(mOtaFileSelected))));
        BinModel.binByteArray = FileReader.readAlternateImpl(mOtaFileSelected);
        BinModel.binHexString = FileReader.bytesToHex(FileReader.readAlternateImpl(mOtaFileSelected));;
    }

    public static byte[] read(String fileName) {

        byte[] result = null;
        BufferedInputStream bs = null;

        log("Reading in binary file named : " + fileName);

        File file = new File(fileName);
        log("File size: " + file.length());

        // The buffer is sized from File.length(), which is 0 for a missing file. A missing file
        // therefore gives an empty array after the not-found message is logged.
        result = new byte[(int) file.length()];

        try {
            try {
                bs = new BufferedInputStream(new FileInputStream(file));
                int totalBytesRead = 0;
                // A single read may return fewer bytes than asked, so reading repeats until the
                // buffer is full.
                while (totalBytesRead < result.length) {
                    int bytesRemaining = result.length - totalBytesRead;
                    int bytesRead = bs.read(result, totalBytesRead, bytesRemaining);
                    if (bytesRead > 0) {
                        totalBytesRead = totalBytesRead + bytesRead;
                    }
                }
                log("Num bytes read: " + totalBytesRead);
            } finally {
                log("Closing input stream.");
                if (bs != null) {
                    bs.close();
                }
            }
        } catch (FileNotFoundException ex) {
            log("File not found.");
        } catch (IOException ex) {
            log(ex);
        }
        return result;
    }

    /**
     * Returns null when the file cannot be opened; read errors after that point are handled inside
     * readAndClose.
     */
    public static byte[] readAlternateImpl(String aFileName){
        log("Reading in binary file named : " + aFileName);
        File file = new File(aFileName);
        log("File size: " + file.length());
        byte[] result = null;
        try {
           InputStream input = new BufferedInputStream(new FileInputStream(file));
            result = readAndClose(input);
        }
        catch (FileNotFoundException ex){
            log(ex);
        }
        return result;
    }

    /**
     * Collects the whole stream in 32 KB chunks and closes it in every case. An IOException is
     * logged and the bytes gathered before it are returned, so a failed read yields a shorter
     * array, not an exception.
     */
    public static byte[] readAndClose(InputStream aInput){
        //carries the data from the file
        byte[] bucket = new byte[32*1024];
        ByteArrayOutputStream result = null;
        try  {
            try {
                //we need to know how may bytes were read to write them to the byteBuffer
                int bytesRead = 0;
                result = new ByteArrayOutputStream(bucket.length);
                // bytesRead starts at 0 so the loop runs at least once. The loop ends only at end
                // of stream, and zero-byte reads write nothing.
                while(bytesRead != -1){
                    //aInput.read() returns -1, 0, or more :
                    bytesRead = aInput.read(bucket);
                    if(bytesRead > 0){
                        result.write(bucket, 0, bytesRead);
                    }
                }
            }
            finally {
                aInput.close();
                //"result" is an instance of ByteArrayOutputStream.
            }
        }
        catch (IOException ex){
            log(ex);
        }
        return result.toByteArray();
    }

    /**
     * Instance method, unlike the rest of the class. Failures to open or write are logged and not
     * rethrown, and the stream is closed even when writing fails.
     */
    void write(byte[] aInput, String aOutputFileName) {
        log("Writing binary file...");
        try {
            OutputStream output = null;
            try {
                output = new BufferedOutputStream(new FileOutputStream(aOutputFileName));
                output.write(aInput);
            }
            finally {
                if (output != null) {
                    output.close();
                }
            }
        }
        catch(FileNotFoundException ex){
            log("File not found.");
        }
        catch(IOException ex){
            log(ex);
        }
    }

    /**
     * Reads the whole file, not just the header, and replaces HeaderModel's static fields with it
     * before reading eight fields back. It returns null only when the file cannot be opened. A
     * file shorter than 14 bytes makes the HeaderModel getters throw
     * StringIndexOutOfBoundsException instead.
     */
    public static FileModel readFirmwareVersion(String fileName)
    {
        File file = new File(fileName);
        byte[] result = null;

        FileModel fmodel = new FileModel();
        try {
            InputStream input = new BufferedInputStream(new FileInputStream(file));
           result = readAndClose(input);
            HeaderModel.headerByteArray = result;
            HeaderModel.headerHexString = bytesToHex(result);

         fmodel.filepath = fileName;
         fmodel.productId = HeaderModel.getProductId();
         fmodel.vendorId = HeaderModel.getVendorId();
         fmodel.hwVersion = HeaderModel.getHardwareVersion();
         fmodel.hwRevision = HeaderModel.getHardwareRevision();
         fmodel.fwVersion = HeaderModel.getFirmwareVersion();
         fmodel.fwMajor = HeaderModel.getFirmwareMajorNumber();
         fmodel.fwMinor = HeaderModel.getFirmwareMinorNumber();
         fmodel.fwBuild = HeaderModel.getFirmwareBuildNumber();

        }
        catch(FileNotFoundException ex){
            log(ex);
            return null;
        }
        return fmodel;
    }

    /**
     * Returns true only when a file in this directory is newer than the device's firmware and
     * loading it into BinModel did not throw; a missing directory gives false.
     */
    public static boolean searchBinaryFiles(File dir) {
        boolean response;
        if (dir.exists()) {
            ArrayList<FileModel> fileList = new ArrayList<FileModel>();
            File listFile[] = dir.listFiles();
            for (int i = 0; i < listFile.length; i++) {

                if (listFile[i] != null) {
                    if (listFile[i].isDirectory()) {
                        // The subdirectory runs its own full search: its files do not join this
                        // list, it may itself load a file through setFileSelected, and its result
                        // is not used here.
                        searchBinaryFiles(listFile[i]);
                    } else {
                        Uri uri = Uri.fromFile(listFile[i]);
                        String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());

                            // getFileExtensionFromUrl takes the extension from the file URI, and
                            // the match ignores case, so NAME.BIN counts too.
                            if (extension.equalsIgnoreCase("bin")) {
                                FileModel fResult = readFirmwareVersion(listFile[i].getPath());
                                fileList.add(fResult);
                            }
                    }
                }
            }
            try {
                // compareFileheader returns null when nothing is newer, so isEmpty throws
                // NullPointerException, and the catch below turns that into false.
                String fPath = compareFileheader(fileList);
                if (!fPath.isEmpty()) {
                    setFileSelected(fPath);
                    response = true;
                } else
                    response = false;
            }catch(NoSuchElementException e )
            {
                e.printStackTrace();
                response = false;
            }
            catch(NullPointerException e )
            {
                e.printStackTrace();
                response = false;
            }
            catch(IndexOutOfBoundsException e )
            {
                e.printStackTrace();
                response = false;
            }
        }
        else
            response= false;
        return response;
    }

    /**
     * Sorts the caller's list in place, ascending by the dotted version string (zero-padded, so
     * "1.10.0" sorts after "1.9.0"). The last entry is taken, and stored in mFile,
     * only if its string is greater than the device's; otherwise the method returns null.
     */
    private static String compareFileheader(ArrayList<FileModel> models)
    {
        String path = null;
        ArrayList<FileModel> filelistCopy = new ArrayList<FileModel>();
        Collections.sort(models, new Comparator<FileModel>() {
            @Override
            public int compare(FileModel o1, FileModel o2) {
               return (o1.getFileVersion().compareTo(o2.getFileVersion()));
            }
        });

            // An empty list, as from a directory with no .bin files, returns null.
            if (models.isEmpty())
            {
                return path;
            }
            else {
                FileModel model = models.get(models.size()-1);
                // The comparison is strict, so a file with the same version as the device is not
                // chosen.
                if (model.getFileVersion().compareTo(OTAUCommandGetDeviceInformation.getFileVersion()) > 0) {
                    mFile = model;
                    path = model.filepath;
                    return path;
                }
                return path;
            }
    }
/*
Collects the firmware headers of all .bin files below the directory
 */
    public static ArrayList<FileModel> getFileList(File dir)
    {
        ArrayList<FileModel> fileList = new ArrayList<FileModel>();
        if (dir.exists()) {
            File listFile[] = dir.listFiles();
            for (int i = 0; i < listFile.length; i++) {

                if (listFile[i] != null) {
                    if (listFile[i].isDirectory()) {
                        // Unlike searchBinaryFiles, subdirectory results are merged in, so the
                        // list covers the whole tree. Files that cannot be opened add null
                        // entries, and a missing directory gives an empty list.
                        ArrayList<FileModel> mList= getFileList(listFile[i]);
                        fileList.addAll(mList);
                    } else {
                        Uri uri = Uri.fromFile(listFile[i]);
                        String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());

                        if (extension.equalsIgnoreCase("bin")) {
                            FileModel fResult = readFirmwareVersion(listFile[i].getPath());
                            fileList.add(fResult);
                        }
                    }
                }
            }

        }
        return fileList;
    }

    public static boolean searchPendingFile(File dir) {
        boolean response;
        if (dir.exists()) {
            ArrayList<FileModel> fileList = new ArrayList<FileModel>();
            File listFile[] = dir.listFiles();
            for (int i = 0; i < listFile.length; i++) {

                if (listFile[i] != null) {
                    if (listFile[i].isDirectory()) {
                        // As in searchBinaryFiles, the subdirectory search stands alone and may
                        // load its own match.
                        searchPendingFile(listFile[i]);
                    } else {
                        Uri uri = Uri.fromFile(listFile[i]);
                        String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());

                        if (extension.equalsIgnoreCase("bin")) {
                            FileModel fResult = readFirmwareVersion(listFile[i].getPath());
                            fileList.add(fResult);
                        }
                    }
                }
            }
            try {
                // A null from pendingFileSearch, meaning no match, ends as false through the
                // NullPointerException catch.
                String fPath = pendingFileSearch(fileList);
                if (!fPath.isEmpty()) {
                    setFileSelected(fPath);
                    response = true;
                } else
                    response = false;
            }catch(NoSuchElementException e )
            {
                e.printStackTrace();
                response = false;
            }
            catch(NullPointerException e )
            {
                e.printStackTrace();
                response = false;
            }
            catch(IndexOutOfBoundsException e )
            {
                e.printStackTrace();
                response = false;
            }
        }
        else
            response= false;
        return response;
    }

    /**
     * Returns the path of the first model, in list order, whose product, vendor, hardware and all
     * four pending-firmware values equal those reported by the device. It returns null when none
     * matches and does not set mFile.
     */
    private static String pendingFileSearch(ArrayList<FileModel> models)
    {
        FileModel model;
        String path = null;
        Iterator<FileModel> itFile = models.iterator();
        while (itFile.hasNext())
        {
            model = itFile.next();
            if (model.productId == OTAUCommandGetDeviceInformation.PRODUCT_ID
                    && model.vendorId == OTAUCommandGetDeviceInformation.VENDOR_ID
                    && model.hwVersion == OTAUCommandGetDeviceInformation.HARDWARE_VERSION
                    && model.hwRevision == OTAUCommandGetDeviceInformation.HARDWARE_REVISION
                    && model.fwVersion == OTAUCommandGetDeviceInformation.PENDING_FIRMWARE_VERSION
                    && model.fwMajor == OTAUCommandGetDeviceInformation.PENDING_FIRMWARE_VERSION_MAJOR
                    && model.fwMinor == OTAUCommandGetDeviceInformation.PENDING_FIRMWARE_VERSION_MINOR
                    && model.fwBuild == OTAUCommandGetDeviceInformation.PENDING_FIRMWARE_VERSION_BUILD)
            {

                return model.filepath;
            }
        }
        return path;
    }

    /**
     * Writes the value to the debug log.
     */
    private static void log(Object thing) {
        Log.d(TAG, String.valueOf(thing));
    }

    /**
     * Appends each character's code as lowercase hex with no padding: "AB" gives "4142", but a tab
     * gives just "9", since codes below 0x10 take one digit.
     */
    public static String asciiToHex(String ascii){
        char[] ch = ascii.toCharArray();
        StringBuffer buffer = new StringBuffer();

        for(int i=0; i < ch.length; i++) {
            buffer.append(Integer.toHexString(ch[i]));
        }
        return buffer.toString();
    }

    /*...To Convert ByteArray To Hexadecimal...*/

    public static String bytesToHex(byte[] bytes) {
        // Output is uppercase and exactly twice the input length, which the header getters'
        // doubled offsets rely on.
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            // Masking with 0xFF removes sign extension: byte -1 becomes 255, which gives "FF".
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }
    /**
     * Returns bytes array in hex format as a string
     */
     public static String byteArraytoHex(byte[] bytes){
         // Each byte gives two uppercase digits and a space, including after the last: {0x0A,
         // (byte) 0xFF} gives "0A FF ". Null gives an empty string.
         String result = "";
        if(bytes != null)
        {
            StringBuilder hex = new StringBuilder();
            for (final byte b : bytes) {
                hex.append(String.format("%02X ", b));
            }
            result = hex.toString();
        }
        return result;
    }

    /**
     * Reverses the order of the two-digit pairs, turning a little-endian field into the big-endian
     * digits parseInt expects: "78563412" becomes "12345678". Input must have even length, since
     * an odd one makes substring throw.
     */
    public static String getMSB(String old){
        StringBuilder swapped = new StringBuilder(); /* new string */
        for (int i = old.length(); i > 0; i = i - 2) {
            swapped.append(old.substring(i - 2, i)); /* swap each 2chars */
        }
        return swapped.toString();
    }


    /**
     * Inverse of bytesToHex for either case of digit: "0AFF" gives {0x0A, (byte) 0xFF}. An odd
     * length throws StringIndexOutOfBoundsException when the last digit has no partner.
     */
    public static byte[] hexToByteArray(String s)
    {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }
        return data;
     }

    /**
     * Bit k is counted from the most significant bit of array[0]: k = 0 is the top bit of the
     * first byte, and k = 9 is the second-highest bit of array[1]. The & 1 discards the sign
     * extension from >>.
     */
    private static int getBit(byte[] array, int k) {
        final int i = k / 8;
        final int p = k % 8;
        return (array[i] >> (8 - (p + 1))) & (0x0001);
    }

    /**
     * Same selection as searchPendingFile, but on a caller-built list and without loading the
     * file.
     */
    public static String getFileToResume(ArrayList<FileModel> models)
    {
        return pendingFileSearch(models);
    }

    /**
     * Same selection as searchBinaryFiles; it sorts the caller's list in place and may set mFile.
     */
    public static String getFileToUpgrade(ArrayList<FileModel> models)
    {
        return compareFileheader(models);
    }
}
