/*
 * Listener for changes in scanning state and for the list of devices found.
 */
package com.microchip.mchpblelib;

import java.util.List;

public interface BLESensorMRMLConnectionCallback {

    void didMRMLScanning(boolean value);
    void didReceiveDeviceList(List<MultiRoleDeviceResults> deviceResultsList);
}
