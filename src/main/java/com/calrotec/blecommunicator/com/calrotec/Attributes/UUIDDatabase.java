/*
 * Collects the fixed UUIDs the library compares against when it routes GATT events and picks
 * characteristics. Standard 16-bit assigned numbers are widened through sig into full 128-bit
 * UUIDs. The serial port and OTAU entries are full 128-bit values written out as they are. Every
 * member is a static constant built once when the class loads, so callers compare against these
 * objects with equals.
 */
package com.calrotec.blecommunicator.com.calrotec.Attributes;

import java.util.UUID;

/**
 * UUIDs of the services, characteristics and descriptors the library works with.
 */
public class UUIDDatabase {

    /**
     * Widens a four-hex-digit short UUID into the Bluetooth base UUID, so sig("2a19") gives
     * 00002a19-0000-1000-8000-00805f9b34fb. Every call here passes exactly four lower-case hex
     * digits. The services and characteristics below are declared through it.
     */
    private static UUID sig(String shortUuid) {
        return UUID.fromString("0000" + shortUuid + "-0000-1000-8000-00805f9b34fb");
    }

    // Services
    public static final UUID UUID_GENERIC_ACCESS_SERVICE = sig("1800");
    public static final UUID UUID_GENERIC_ATTRIBUTE_SERVICE = sig("1801");
    public static final UUID UUID_IMMEDIATE_ALERT_SERVICE = sig("1802");
    public static final UUID UUID_CURRENT_TIME_SERVICE = sig("1805");
    public static final UUID UUID_REFERENCE_TIME_UPDATE_SERVICE = sig("1806");
    public static final UUID UUID_NEXT_DST_CHANGE_SERVICE = sig("1807");
    public static final UUID UUID_DEVICE_INFORMATION_SERVICE = sig("180a");
    public static final UUID UUID_PHONE_ALERT_STATUS_SERVICE = sig("180e");
    public static final UUID UUID_ALERT_NOTIFICATION_SERVICE = sig("1811");
    public static final UUID UUID_SCAN_PARAMETERS_SERVICE = sig("1813");
    /**
     * The serial port service and UUID_SERIAL_PORT_CHARACTERISTIC share all groups but the first,
     * fd5abba0 versus fd5abba1.
     */
    public static final UUID UUID_SERIAL_PORT_SERVICE = UUID.fromString("fd5abba0-3935-11e5-85a6-0002a5d5c51b");
    /**
     * The OTAU service and its three characteristics differ only in the last group. BLEConnection
     * matches UUID_OTAU_CHARACTERISTIC_1_INDICATE to hand indications to its OTAResponseListener.
     */
    public static final UUID UUID_OTAU_SERVICE = UUID.fromString("8b698d5b-04e1-48b1-9617-ac80aa64e0d0");

    // Characteristics
    public static final UUID UUID_ALERT_LEVEL = sig("2a06");
    public static final UUID UUID_LOCAL_TIME_INFORMATION = sig("2a0f");
    public static final UUID UUID_TIME_WITH_DST = sig("2a11");
    public static final UUID UUID_REFERENCE_TIME_INFORMATION = sig("2a14");
    public static final UUID UUID_TIME_UPDATE_CONTROL_POINT = sig("2a16");
    public static final UUID UUID_TIME_UPDATE_STATE = sig("2a17");
    /**
     * Battery level is parsed by BLEConnection both after a read and on a notification.
     */
    public static final UUID UUID_BATTERY_LEVEL = sig("2a19");
    public static final UUID UUID_TEMPERATURE_MEASUREMENT = sig("2a1c");
    public static final UUID UUID_INTERMEDIATE_TEMPERATURE = sig("2a1e");
    /**
     * BLEConnection reports system ID, PnP ID and the regulatory list as hex text rather than
     * UTF-8.
     */
    public static final UUID UUID_SYSTEM_ID = sig("2a23");
    public static final UUID UUID_MODEL_NUMBER = sig("2a24");
    public static final UUID UUID_SERIAL_NUMBER = sig("2a25");
    public static final UUID UUID_FIRMWARE_REVISION = sig("2a26");
    public static final UUID UUID_HARDWARE_REVISION = sig("2a27");
    public static final UUID UUID_SOFTWARE_REVISION = sig("2a28");
    public static final UUID UUID_MANUFACTURER_NAME = sig("2a29");
    public static final UUID UUID_REGULATORY_CERTIFICATION_DATA_LIST = sig("2a2a");
    /**
     * BLEConnection maps CCCD writes on current time, the ANS alerts, alert status and ringer
     * setting to stored preferences.
     */
    public static final UUID UUID_CURRENT_TIME = sig("2a2b");
    public static final UUID UUID_SCAN_REFRESH = sig("2a31");
    public static final UUID UUID_BLOOD_PRESSURE_MEASUREMENT = sig("2a35");
    public static final UUID UUID_INTERMEDIATE_CUFF_PRESSURE = sig("2a36");
    public static final UUID UUID_HEART_RATE_MEASUREMENT = sig("2a37");
    public static final UUID UUID_ALERT_STATUS = sig("2a3f");
    public static final UUID UUID_RINGER_CONTROL_POINT = sig("2a40");
    public static final UUID UUID_RINGER_SETTING = sig("2a41");
    public static final UUID UUID_ANS_CONTROL_POINT = sig("2a44");
    public static final UUID UUID_ANS_UNREAD_ALERT_STATUS = sig("2a45");
    public static final UUID UUID_ANS_NEW_ALERT = sig("2a46");
    public static final UUID UUID_ANS_SUPPORTED_NEW_ALERT_CATEGORY = sig("2a47");
    public static final UUID UUID_ANS_SUPPORTED_UNREAD_ALERT_CATEGORY = sig("2a48");
    public static final UUID UUID_BLOOD_PRESSURE_FEATURE = sig("2a49");
    public static final UUID UUID_SCAN_INTERVAL_WINDOW = sig("2a4f");
    public static final UUID UUID_PNP_ID = sig("2a50");
    public static final UUID UUID_SERIAL_PORT_CHARACTERISTIC = UUID.fromString("fd5abba1-3935-11e5-85a6-0002a5d5c51b");
    public static final UUID UUID_OTAU_CHARACTERISTIC_1_INDICATE = UUID.fromString("8b698d5b-04e1-48b1-9617-ac80aa64e0e0");
    public static final UUID UUID_OTAU_CHARACTERISTIC_2_WRITE = UUID.fromString("8b698d5b-04e1-48b1-9617-ac80aa64e0e5");
    public static final UUID UUID_OTAU_CHARACTERISTIC_3_READ = UUID.fromString("8b698d5b-04e1-48b1-9617-ac80aa64e0ea");

    // Descriptors
    public static final UUID UUID_CLIENT_CHARACTERISTIC_CONFIGURATION = sig("2902");
}
