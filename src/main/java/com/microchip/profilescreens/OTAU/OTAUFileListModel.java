/*
 * Describes one firmware image file for the OTAU file list: its name, its path, a firmware version
 * string and an upgrade-type label. The two static readers each load the file's bytes through
 * FileReader.readAndClose into HeaderModel's static header fields, then read values back through
 * HeaderModel getters. HeaderModel therefore holds whichever file was read last. The constructor
 * runs both readers on the same path, so it opens and reads the file twice.
 */
package com.microchip.profilescreens.OTAU;

import com.calrotec.blecommunicator.com.calrotec.otau.commands.OTAUCommandGetDeviceInformation;
import com.calrotec.blecommunicator.com.calrotec.otau.fileread.FileReader;
import com.calrotec.blecommunicator.com.calrotec.otau.fileread.HeaderModel;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class OTAUFileListModel {

    private String mFileName = null;
    private String mFilePath = null;
    /**
     * Set by the constructor as major.minor(build), or null when the file could not be opened.
     */
    private String mFileFirmwareVersion = null;
    /**
     * Set by the constructor to "Upgrade", "Force Upgrade" or "Force Downgrade", or to null when
     * the file could not be opened.
     */
    private String mFileUpgradetype= null;

    public OTAUFileListModel() {}

    public OTAUFileListModel(String fileName, String filePath) {
        this.mFileName = fileName;
        this.mFilePath = filePath;

        // Firmware is read before the upgrade type, and both calls overwrite HeaderModel's static
        // header. The second call re-reads the same file instead of relying on what the first one
        // loaded.
        this.mFileFirmwareVersion = readFirmware(filePath);
        this.mFileUpgradetype = readUpdateType(filePath);
    }

    /**
     * Returns null only when the file is not found. If the header getters give major 1, minor 2
     * and build 7, the result is "1.2(7)".
     */
    public static String readFirmware(String path) {
        File file = new File(path);
        try {

            HeaderModel.headerByteArray = FileReader.readAndClose(new BufferedInputStream(new FileInputStream(file)));
            // Both static header fields are replaced before any HeaderModel getter is called.
            HeaderModel.headerHexString = FileReader.bytesToHex(HeaderModel.headerByteArray);
            return HeaderModel.getFirmwareMajorNumber() + "." + HeaderModel.getFirmwareMinorNumber() + "(" + HeaderModel.getFirmwareBuildNumber() +")";
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Labels the file by comparing HeaderModel's file version with the one held by
     * OTAUCommandGetDeviceInformation, using compareTo. A greater file version gives "Upgrade", a
     * lesser one "Force Downgrade" and an equal one "Force Upgrade"; a missing file gives null.
     */
    public static String readUpdateType(String path) {
        File file = new File(path);
        try {
            HeaderModel.headerByteArray = FileReader.readAndClose(new BufferedInputStream(new FileInputStream(file)));
            HeaderModel.headerHexString = FileReader.bytesToHex(HeaderModel.headerByteArray);

            if(HeaderModel.getFileVersion().compareTo(OTAUCommandGetDeviceInformation.getFileVersion())> 0) {
                //upgrade
                return "Upgrade";
            } else if(HeaderModel.getFileVersion().compareTo(OTAUCommandGetDeviceInformation.getFileVersion()) < 0) {
                //downgrade
                return "Force Downgrade";
            }
            else if(HeaderModel.getFileVersion().compareTo(OTAUCommandGetDeviceInformation.getFileVersion()) == 0) {
                //forcefully upgrade
                return "Force Upgrade";
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
            // Reached only if none of the three comparisons matched.
            return "Upgrade";
    }

    public String getmFileUpgradetype() {
        return mFileUpgradetype;
    }

    public void setmFileUpgradetype(String mFileUpgradetype) {
        this.mFileUpgradetype = mFileUpgradetype;
    }

    public String getmFileFirmwareVersion() {
        return mFileFirmwareVersion;
    }

    public void setmFileFirmwareVersion(String mFileFirmwareVersion) {
        this.mFileFirmwareVersion = mFileFirmwareVersion;
    }

    public String getFileName() {
        return mFileName;
    }

    public void setFileName(String name) {
        this.mFileName = name;
    }

    public String getFilePath() {
        return mFilePath;
    }

    public void setName(String name) {
        this.mFilePath = name;
    }
}
