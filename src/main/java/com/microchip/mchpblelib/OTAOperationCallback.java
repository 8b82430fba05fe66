/*
 * Implemented by callers to receive update events: errors with an OTAErrorCode and message, scan
 * results keyed by string, connection state, versions and progress percentages.
 */
package com.microchip.mchpblelib;

import java.util.Map;

@SuppressWarnings("unused")
public interface OTAOperationCallback {

    void OperationError(final OTAErrorCode fwUpdateMESSAGECODE, String message);

    void OTAScanResult(Map<String, OTADevice> results);

    void ConnectionUpdate(String connectionStateString);

    void OTAVersion(String deviceVersion, String updateVersion);

    void UpdateProgress(String state, int percent, String detail);


}
