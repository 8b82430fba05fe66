package com.calrotec.blecommunicator.com.calrotec.otau.commands;

import android.bluetooth.BluetoothGattCharacteristic;

import com.calrotec.blecommunicator.com.calrotec.otau.utils.OTAUUtils;

/**
 * Asks the device for its identity and firmware: request 0x1B, reply 0x1C with product ID (2),
 * vendor ID (2), firmware major, minor, build (2), hardware version major, minor, hardware
 * revision and the pending firmware major, minor, build (2) at offsets 3..17, multi-byte fields
 * little-endian, as in the image header. A pending firmware of FF FF FF FF (-1) means none.
 */
public class OTAUCommandGetDeviceInformation extends OTAUCommand {

    public static int PRODUCT_ID;
    public static int VENDOR_ID;
    public static int FIRMWARE_VERSION_MAJOR;
    public static int FIRMWARE_VERSION_MINOR;
    public static int FIRMWARE_VERSION_BUILD;
    public static int HARDWARE_VERSION;
    public static int HARDWARE_VERSION_MAJOR;
    public static int HARDWARE_VERSION_MINOR;
    public static int HARDWARE_REVISION;
    public static int PENDING_FIRMWARE_VERSION = -1;
    public static int PENDING_FIRMWARE_VERSION_MAJOR;
    public static int PENDING_FIRMWARE_VERSION_MINOR;
    public static int PENDING_FIRMWARE_VERSION_BUILD;

    /**
     * The device's firmware as "major.minor.build", the form of FileModel.getFileVersion.
     */
    public static String getFileVersion() {
        return FIRMWARE_VERSION_MAJOR + "." + FIRMWARE_VERSION_MINOR + "." + FIRMWARE_VERSION_BUILD;
    }

    @Override
    public void createRequestPacket() {
        writeRequest(OTAUUtils.AT_OTAU_GET_DEVICE_INFO_REQUEST, new byte[0]);
    }

    @Override
    public void handleCommandResponse(BluetoothGattCharacteristic characteristic) {
        if (responseCommand(characteristic) != OTAUUtils.AT_OTAU_GET_DEVICE_INFO_RESP) {
            successFailureListener.onFailure(this);
            return;
        }
        int u8 = BluetoothGattCharacteristic.FORMAT_UINT8;
        int u16 = BluetoothGattCharacteristic.FORMAT_UINT16;
        PRODUCT_ID = characteristic.getIntValue(u16, 3);
        VENDOR_ID = characteristic.getIntValue(u16, 5);
        FIRMWARE_VERSION_MAJOR = characteristic.getIntValue(u8, 7);
        FIRMWARE_VERSION_MINOR = characteristic.getIntValue(u8, 8);
        FIRMWARE_VERSION_BUILD = characteristic.getIntValue(u16, 9);
        HARDWARE_VERSION = characteristic.getIntValue(u16, 11);
        HARDWARE_VERSION_MAJOR = characteristic.getIntValue(u8, 11);
        HARDWARE_VERSION_MINOR = characteristic.getIntValue(u8, 12);
        HARDWARE_REVISION = characteristic.getIntValue(u8, 13);
        PENDING_FIRMWARE_VERSION = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 14);
        PENDING_FIRMWARE_VERSION_MAJOR = characteristic.getIntValue(u8, 14);
        PENDING_FIRMWARE_VERSION_MINOR = characteristic.getIntValue(u8, 15);
        PENDING_FIRMWARE_VERSION_BUILD = characteristic.getIntValue(u16, 16);
        successFailureListener.onSuccess(this);
    }
}
