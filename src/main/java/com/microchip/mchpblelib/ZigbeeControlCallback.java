package com.microchip.mchpblelib;

/**
 * Callbacks of BleZigbeeManager for the device information screen: the values the device reports
 * after the init queries, the reply to a device name change and the command errors.
 */
public interface ZigbeeControlCallback {

    /**
     * The link to the device is gone.
     */
    void handleBLEDisconnection();

    /**
     * A get reply came back with a non-zero status (1 op code not supported, 2 invalid
     * parameter, 3 operation failed).
     */
    void handleErrorCode(byte errorCode);

    /**
     * The stack type is known; the views that depend on it can be shown or hidden.
     */
    void updateUIStackComponents();

    void updateDeviceName(String deviceName);

    /**
     * @param macID the MAC address, most significant byte first, bytes joined with ':'
     */
    void updateMACID(String macID);

    void updatePanID(String panID);

    void updateSoftwareVersion(String softwareVersion);

    /**
     * The device took the new name.
     */
    void updateSetDeviceName();

    void updateDeviceType(short value);

    void updateChannelMap(int map);

    void updateCurrentChannel(byte channel);

    /**
     * @param value 0 when the device is not commissioned
     */
    void updateDeviceState(byte value);

    void updateNetworkName(String networkName);

    void updateExtPanID(String extPanID);

    void updateNetworkKey(String networkKey);

    void updateMeshLocalPrefix(String meshLocalPrefix);

    void updateChannelMask(String channelMask);

    void updateUserParameter(String userParameter);
}
