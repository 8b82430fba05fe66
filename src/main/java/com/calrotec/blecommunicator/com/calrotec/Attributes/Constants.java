/*
 * Holds only compile-time constants: two status keys, the integer event codes 1 to 18 (each
 * distinct) and bundle keys. Because they are static final primitives and strings, each user
 * compiles the values in, so a changed value reaches a user only once that user is rebuilt.
 */
package com.calrotec.blecommunicator.com.calrotec.Attributes;

/**
 * Keys shared by the connection library and its users. The event codes and bundle keys are the
 * one set that BLEConnection sends and BLEDataReceiver dispatches.
 */
public class Constants {

    public static final String OTAU_PAUSE_STATUS_NAME_KEY = "OTAU PAUSE STATUS";
    public static final String RESULT_RECEIVER_KEY = "RESULT RECEIVER";

    // Event codes (ResultReceiver result codes)
    public static final int DEVICE_CONNECTED = 1;
    public static final int DEVICE_DISCONNECTED = 2;
    public static final int SERVICE_DISCOVERED = 3;
    public static final int SERVICE_ADDED = 4;
    public static final int BLUETOOTH_STATUS_CHANGED = 5;
    public static final int PAIRING_REQUEST = 6;
    public static final int PAIRING_PROGRESS = 7;
    public static final int PAIRING_DONE = 8;
    public static final int PAIRING_FAILED = 9;
    public static final int CHARACTERISTIC_CHANGED = 10;
    public static final int CHARACTERISTIC_READ = 11;
    public static final int DEVICE_INFORMATION_READ = 12;
    public static final int CHARACTERISTIC_WRITE = 13;
    public static final int DESCRIPTOR_WRITE = 14;
    public static final int REMOTE_RSSI = 15;
    public static final int SERVER_READ_REQUEST = 16;
    public static final int SERVER_WRITE_REQUEST = 17;
    public static final int SERVER_NOTIFY_REQUEST = 18;

    // Bundle keys
    public static final String KEY_STATUS = "STATUS";
    /**
     * Bundle keys match only as exact strings, spaces and case included.
     */
    public static final String KEY_DEVICE_NAME = "DEVICE NAME";
    public static final String KEY_UUID = "UUID";
    public static final String KEY_VALUE = "VALUE";
    public static final String KEY_BYTES = "BYTES";
    public static final String KEY_CODE = "CODE";
    public static final String KEY_RSSI = "RSSI";
    public static final String KEY_REQUEST_ID = "REQUEST ID";
    public static final String KEY_OFFSET = "OFFSET";
}
