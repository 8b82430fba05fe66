package com.microchip.mchpblelib;

/**
 * Interface containing the callback required for sensor client
 */
public interface SensorControlCallback {

    /**
     * Update the temperature for the value received from the Temperature characteristics
     * @param temperatureValue value of temperature in celsius Degree
     */
    void updateTemperature(double temperatureValue);

    /**
     * Update the HSV value received from the RGB LED Characteristics to the MCU
     * @param hue hue value
     * @param saturation the saturation percentage 0 to 100 [0 - 0x64]
     * @param value the luminescence value
     */
    void updateHSVValue(byte hue, byte saturation, byte value);

    /**
     * Update the RGB LED is on or off
     * @param status byte representing the on or off
     *               state of the LED
     */
    void updateLEDStatus(byte status);

    /**
     * Handle the Error code received from the device, application specific implementation of error code will be provided
     * Interface will only forward the error code to the implementing application
     * @param errorCode Error code received from the device
     */
    void handleErrorCode(byte errorCode);

    /**
     * Function to called by the interface to handle disconnection
     */
    void handleBLEDisconnection();

    /**
     * Function should call this method to Disable the RGB LED control in part
     */
    void disableRGBController();

}
