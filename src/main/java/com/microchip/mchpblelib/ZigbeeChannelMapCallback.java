package com.microchip.mchpblelib;

/**
 * Callbacks of BleZigbeeManager for the commissioning screen: the replies to each set command,
 * the start of commissioning and its result.
 */
public interface ZigbeeChannelMapCallback {

    /**
     * The link to the device is gone.
     */
    void handleBLEDisconnection();

    /**
     * A set or commission reply came back with a non-zero status (1 op code not supported, 2
     * invalid parameter, 3 operation failed).
     *
     * @param value what failed, for example "Pan ID failed."
     */
    void handleErrorCode(byte errorCode, String value);

    /**
     * The device started commissioning.
     */
    void startCommissionResponse();

    /**
     * The device reports the end of commissioning by itself.
     *
     * @param notifyData the commissioning status
     */
    void commissionNotify(byte notifyData);

    /**
     * The reply to a commission status query.
     *
     * @param notifyData the commissioning status
     */
    void commissionResponse(byte notifyData);

    void setPanIDResponse();

    void setChannelMaskResponse();

    void setExtPanIDResponse();

    void setNetworkNameResponse();

    void setNetworkKeyResponse();

    void setMeshLocalPrefixResponse();

    void setUserParameterResponse();

    void setCurrentChannelResponse();
}
