/*
 * Builds a UUID from a string, expanding four-character short forms onto the Bluetooth base UUID.
 */
package com.microchip.mchpblelib;

import java.util.UUID;

class BTUUID {

    public static UUID uuidFromString(String uuidString) {
        // Example: "abcd" becomes 0000abcd-0000-1000-8000-00805f9b34fb. Strings of any other
        // length go to UUID.fromString unchanged.
        if (uuidString.length() == 4) {
            uuidString = "0000" + uuidString + "-0000-1000-8000-00805f9b34fb";
        }
        return UUID.fromString(uuidString);
    }
}
