package com.microchip.bleanalyser;

/**
 * Values shared by the scan screen, the service list and the GATT-server services.
 */
public class AppConstants {

    /**
     * The GATT-server profile the phone hosts for a device, worked out from the UUIDs it
     * advertises. DEFAULT means the phone is a plain GATT client.
     */
    public enum ADV_CATEGORY {
        DEFAULT, TIME, PHONE_ALERT, ANS, SERIAL_PORT
    }

    /**
     * Time Source values of the Reference Time Information characteristic.
     */
    public static final int TIME_SOURCE_MANUAL = 4;
    public static final int TIME_SOURCE_CELLULAR_NETWORK = 6;
}
