/*
 * Listener for per-device temperature, light status and RGB-set results, plus a colour as hue,
 * saturation and brightness bytes.
 */
package com.microchip.mchpblelib;

public interface BLEMrmlSensorLightCallback {

    void updateTemperature(String deviceId, double temperature);
    void updateLightStatus(String deviceId, boolean status);
    void didRGBSetResponse(String deviceId, boolean status);
    void updateLightColor(byte hue, byte saturation, byte brightness);
}
