package com.microchip.mchpblelib;

/**
 * Receives the Device Information values read from a sensor, one method per field, and each
 * implementation shows its value in the matching text field. Values arrive as strings exactly as
 * passed in; System ID and the regulatory data list need not be readable text, so they must not be
 * decoded as such.
 */
public interface SensorDeviceInformationCallback {

    /**
     * Update the System ID to corresponding TextField, need not be unicode or an encoded value
     * @param systemID System ID received from Service
     */
    void updateSystemId(String systemID);

    /**
     * Update the IEEE 11073-20601 Regulatory Certification Data List to corresponding TextField, need not be unicode or an encoded value
     * @param hexadecimalBasedUTF8String IEEE 11073-20601 Regulatory Certification Data List received from Service
     */
    void updateIEEE_11073_20601_Regulatory_Certification_Data_List(String hexadecimalBasedUTF8String);

    /**
     * Update the Model Number String to corresponding TextField
     * @param utfEncodedString Model Number String received from Service
     */
    void updateModelNumberString(String utfEncodedString);

    /**
     * Update the Serial Number String to corresponding TextField
     * @param utfEncodedString Serial Number String received from Service
     */
    void updateSerialNumberString(String utfEncodedString);

    /**
     * Update the Firmware Revision String to corresponding TextField
     * @param utfEncodedString Firmware Revision String received from Service
     */
    void updateFirmwareRevision(String utfEncodedString);

    /**
     * Update the Hardware Revision String to corresponding TextField
     * @param utfEncodedString Hardware Revision String received from Service
     */
    void updateHardwareRevision(String utfEncodedString);

    /**
     * Update the Software Revision String to corresponding TextField
     * @param utfEncodedString Software Revision String received from Service
     */
    void updateSoftwareRevision(String utfEncodedString);

    /**
     * Update the Manufacture Name String to corresponding TextField
     * @param utfEncodedString Manufacture Name String received from Service
     */
    void updateManufactureNameString(String utfEncodedString);
}
