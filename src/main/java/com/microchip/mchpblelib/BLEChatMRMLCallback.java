/*
 * Listener interface for per-device chat data and chat response results.
 */
package com.microchip.mchpblelib;

public interface BLEChatMRMLCallback {

    void didReceiveData(String deviceId, String data);
    void didSentChatResponse(boolean value);

}
