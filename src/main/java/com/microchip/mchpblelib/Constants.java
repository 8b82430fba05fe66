/*
 * Holds the package's protocol constants: hex command strings and the byte codes expected back for
 * the Zigbee, sensor and multirole message families, OTA opcodes and result codes, GATT UUIDs and
 * device-type numbers. The only logic is uuidFromStr, which widens four-character UUIDs onto the
 * Bluetooth base UUID while the class initializes. The class is package-private and every field is
 * static, so it serves only as a namespace inside this package.
 */
package com.microchip.mchpblelib;

import java.util.UUID;

@SuppressWarnings("unused")
class Constants {
	
	/* Device Scan Static Constants */
	static final int TRANSPORT_AUTO = 0;
	/**
	 * Together with TRANSPORT_AUTO = 0 above, these equal the TRANSPORT_AUTO, TRANSPORT_BREDR and
	 * TRANSPORT_LE values of Android's BluetoothDevice.
	 */
	static final int TRANSPORT_BREDR = 1;
	static final int TRANSPORT_LE = 2;

	/*OTA file types*/
	static final byte OTA_FILE_TYPE_EMBEDDED = 1;
	static final byte OTA_FILE_TYPE_HOSTOTA = 2;
	static final byte OTA_FILE_TYPE_EXTFLASH = 3;

	/**
	 * 0 means success; 1 through 5 each name a kind of failure.
	 */
	static final byte OTA_RESULT_SUCCESS = 0;
	static final byte OTA_RESULT_INVALIDSTATE = 1;
	static final byte OTA_RESULT_NOTSUPPORTED = 2;
	static final byte OTA_RESULT_OPERATIONFAILED = 3;
	static final byte OTA_RESULT_INVALIDPARAMETER = 4;
	static final byte OTA_RESULT_UNSPECIFIEDERROR = 5;

    /*OTA OperatCode*/
    static final byte OTA_OPCODE_RESPONSE = 1;
    static final byte OTA_OPCODE_UPDATE_REQUEST = 2;
    static final byte OTA_OPCODE_UPDATE_START = 3;
    static final byte OTA_OPCODE_UPDATE_COMPLETE = 4;
    static final byte OTA_OPCODE_RESET_REQUEST = 5;

    /*Zigbee response command and notify command*/
    static final byte BLE_ZIGBEE_SUCCESS = 0x00;
    static final byte BLE_ZIGBEE_OP_CODE_NOT_SUPPORTED = 0x01;
    static final byte BLE_ZIGBEE_INVALID_PARAMETER = 0x02;
    static final byte BLE_ZIGBEE_OPERATION_FAILED = 0x03;

    static final byte BLE_ZIGBEE_TECH_STACK_TYPE_FAIL_RESPONSE = (byte) 0x70;
    // Command
    static final byte BLE_ZIGBEE_OPCODE = (byte) 0x81;
    /**
     * Each response code here is its request's command byte plus 0x50. For example, factory reset
     * 0x5F in BLE_ZIGBEE_SET_FACTORY_RESET pairs with 0xAF, and set current channel 0x5A pairs
     * with 0xAA.
     */
    static final byte BLE_ZIGBEE_RFN_RESPONSE = (byte) 0xAF;

    /**
     * The (byte) casts are required above 0x7F because Java's byte is signed: (byte) 0xA0 stores
     * -96. A received byte compared with the int literal 0xA0 (160) would never match, so
     * comparisons should use these byte constants.
     */
    static final byte BLE_ZIGBEE_GET_DEVICE_TYPE_RESPONSE = (byte) 0xA0;
    static final byte BLE_ZIGBEE_GET_SOFTWARE_VERSION_RESPONSE = (byte) 0xA1;
    static final byte BLE_ZIGBEE_GET_DEVICE_NAME_RESPONSE = (byte) 0xA3;
    static final byte BLE_ZIGBEE_SET_DEVICE_NAME_RESPONSE = (byte) 0xA2;

    /**
     * 0xAE answers START_COMMISSION (0x5E) and 0xA8 answers GET_COMMISSION_STATUS (0x58).
     * COMMISSION_NOTIFY 0x60 has no request in this file.
     */
    static final byte BLE_ZIGBEE_START_COMMISSION_RESPONSE = (byte) 0xAE;
    static final byte BLE_ZIGBEE_COMMISSION_RESPONSE = (byte) 0xA8;
    static final byte BLE_ZIGBEE_COMMISSION_NOTIFY = (byte) 0x60;
    static final byte BLE_ZIGBEE_GET_DEVICE_STATE_RESPONSE = (byte) 0xA6;

    static final byte BLE_ZIGBEE_GET_MAC_ID_RESPONSE = (byte) 0xA7;
    static final byte BLE_ZIGBEE_GET_CURRENT_CHANNEL_RESPONSE = (byte) 0xA9;
    static final byte BLE_ZIGBEE_SET_CURRENT_CHANNEL_RESPONSE = (byte) 0xAA;

    static final byte BLE_ZIGBEE_GET_CHANNEL_MAP_RESPONSE = (byte) 0xA5;
    static final byte BLE_ZIGBEE_SET_CHANNEL_MAP_RESPONSE = (byte) 0xA4;

    /**
     * The 0xC0 to 0xCE responses pair with the 0x70 to 0x7E commands below by the same +0x50 rule,
     * e.g. GET_PAN_ID 0x73 gives 0xC3.
     */
    static final byte BLE_ZIGBEE_GET_PAN_ID_RESPONSE = (byte) 0xC3;
    static final byte BLE_ZIGBEE_SET_PAN_ID_RESPONSE = (byte) 0xC4;

    static final byte BLE_ZIGBEE_GET_EXT_PAN_ID_RESPONSE = (byte) 0xC5;
    static final byte BLE_ZIGBEE_SET_EXT_PAN_ID_RESPONSE = (byte) 0xC6;

    static final byte BLE_ZIGBEE_GET_NETWORK_NAME_RESPONSE = (byte) 0xC7;
    static final byte BLE_ZIGBEE_SET_NETWORK_NAME_RESPONSE = (byte) 0xC8;

    static final byte BLE_ZIGBEE_GET_NETWORK_KEY_RESPONSE = (byte) 0xC9;
    static final byte BLE_ZIGBEE_SET_NETWORK_KEY_RESPONSE = (byte) 0xCA;

    static final byte BLE_ZIGBEE_GET_MESH_LOCAL_RESPONSE = (byte) 0xCB;
    static final byte BLE_ZIGBEE_SET_MESH_LOCAL_RESPONSE = (byte) 0xCC;

    static final byte BLE_ZIGBEE_GET_USER_PARAMETER_RESPONSE = (byte) 0xCD;
    static final byte BLE_ZIGBEE_SET_USER_PARAMETER_RESPONSE = (byte) 0xCE;

    static final byte BLE_ZIGBEE_SET_CHANNEL_MASK_RESPONSE = (byte) 0xC2;
    static final byte BLE_ZIGBEE_GET_CHANNEL_MASK_RESPONSE = (byte) 0xC1;
    static final byte BLE_ZIGBEE_TECH_STACK_RESPONSE = (byte) 0xC0;

    /**
     * Unlike its siblings, this holds only the opcode byte, with no length or command byte.
     */
    static final String BLE_ZIGBEE_SET_DEVICE_NAME = "81";

    /**
     * Each command string is space-separated hex bytes: the opcode, a length byte counting the
     * bytes after it, then the command byte and any parameters. In 81 01 50 the length is 1,
     * covering only the command byte 0x50.
     */
    static final String BLE_ZIGBEE_GET_DEVICE_TYPE = "81 01 50";
    static final String BLE_ZIGBEE_GET_SOFTWARE_VERSION = "81 01 51";

    static final String BLE_ZIGBEE_GET_DEVICE_NAME = "81 01 53";

    static final String BLE_ZIGBEE_START_COMMISSION = "81 01 5E";

    static final String BLE_ZIGBEE_GET_COMMISSION_STATUS = "81 01 58";
    static final String BLE_ZIGBEE_GET_DEVICE_STATE = "81 01 56";

    static final String BLE_ZIGBEE_GET_MAC_ID = "81 01 57";

    static final String BLE_ZIGBEE_GET_CURRENT_CHANNEL = "81 01 59";
    /**
     * Set commands declare more bytes than the string holds, so parameter bytes must be appended
     * to reach the declared length: 81 02 5A needs one more byte after 0x5A.
     */
    static final String BLE_ZIGBEE_SET_CURRENT_CHANNEL = "81 02 5A";
    static final String BLE_ZIGBEE_GET_CHANNEL_MAP = "81 01 55";
    static final String BLE_ZIGBEE_SET_CHANNEL_MAP = "81 05 54";

    static final String BLE_ZIGBEE_GET_PAN_ID = "81 01 73";
    static final String BLE_ZIGBEE_SET_PAN_ID = "81 03 74";

    static final String BLE_ZIGBEE_GET_EXT_PAN_ID = "81 01 75";
    static final String BLE_ZIGBEE_SET_EXT_PAN_ID = "81 09 76";

    static final String BLE_ZIGBEE_GET_NETWORK_NAME = "81 01 77";

    static final String BLE_ZIGBEE_GET_NETWORK_KEY = "81 01 79";
    /**
     * The length is hex, so 0x11 is 17: the 0x7A command byte plus 16 appended bytes. Likewise, 81
     * 09 in the extended PAN ID and mesh local prefix setters means 8 appended bytes.
     */
    static final String BLE_ZIGBEE_SET_NETWORK_KEY = "81 11 7A";

    static final String BLE_ZIGBEE_GET_MESH_LOCAL_PREFIX = "81 01 7B";
    static final String BLE_ZIGBEE_SET_MESH_LOCAL_PREFIX = "81 09 7C";

    static final String BLE_ZIGBEE_GET_USER_PARAMETER = "81 01 7D";
    static final String BLE_ZIGBEE_SET_USER_PARAMETER = "81 11 7E";

    static final String BLE_ZIGBEE_GET_CHANNEL_MASK = "81 01 71";
    static final String BLE_ZIGBEE_SET_CHANNEL_MASK = "81 05 72";
    static final String BLE_ZIGBEE_GET_STACK_TYPE = "81 01 70";
    static final String BLE_ZIGBEE_SET_FACTORY_RESET = "81 01 5F";

    //***** //Protocol Stack mode
    static final byte BLE_MULTIROLE_OPCODE = (byte) 0x8B;
    static final byte BLE_SENSOR_OPCODE = (byte) 0x8A;
    static final byte THREAD_STACK_TYPE = 0x01;
    static final byte PHY_STACK_TYPE = 0x03;
    static final byte MAC_STACK_TYPE = 0x02;
    static final byte DEFAULT_STACK_TYPE = 0x00;
    //**MACROS TO GET/SET LIGHT STATUS**
    static final byte BLE_SENSOR_RGB_LED_STATUS_SET = (byte)0x10;
    static final byte BLE_SENSOR_RGB_LED_STATUS_GET = (byte)0x11;
    /**
     * Each sensor response is its request byte plus 0x10: set 0x10 pairs with 0x20, and get 0x11
     * pairs with 0x21.
     */
    static final byte BLE_SENSOR_RGB_LED_STATUS_SET_RESPONSE = (byte)0x20;
    static final byte BLE_SENSOR_RGB_LED_STATUS_GET_RESPONSE = (byte)0x21;
    static final byte BLE_SENSOR_RGB_LED_STATUS_UPDATE = (byte)0x40;

    /**
     * These are complete frames that need nothing appended: opcode 0x8A, length 2, command 0x10,
     * then 01 or 00.
     */
    static final String BLE_SENSOR_CMD_SET_LED_ON = "8A 02 10 01";
    static final String BLE_SENSOR_CMD_SET_LED_OFF = "8A 02 10 00";
    static final String BLE_SENSOR_CMD_GET_LED_STATUS = "8A 01 11";


    //**MACROS TO GET/SET LIGHT COLOR**
    static final byte BLE_SENSOR_RGB_LED_COLOR_SET = (byte)0x12;
    static final byte BLE_SENSOR_RGB_LED_COLOR_GET = (byte)0x13;
    static final byte BLE_SENSOR_RGB_LED_COLOR_SET_RESPONSE = (byte)0x22;
    static final byte BLE_SENSOR_RGB_LED_COLOR_GET_RESPONSE = (byte)0x23;

    /**
     * Length 4 covers the 0x12 command byte plus three bytes the string leaves out, which must be
     * appended.
     */
    static final String BLE_SENSOR_CMD_RGB_COLOR_SET_HSV = "8A 04 12";
    static final String BLE_SENSOR_CMD_RGB_COLOR_GET_HSV = "8A 01 13";
    static final String BLE_SENSOR_CMD_GET_RGB_FEATURE_STATUS = "8A 01 14";

    /**
     * 0x14 equals the command byte of BLE_SENSOR_CMD_GET_RGB_FEATURE_STATUS, while 0x24 follows
     * the +0x10 rule.
     */
    static final byte NOT_SUPPORT_BLE_SENSOR_RGB_WHEEL_STATUS_RESPONSE = (byte)0x14;
    static final byte BLE_SENSOR_RGB_WHEEL_STATUS_RESPONSE = (byte)0x24;

    static final byte BLE_SENSOR_TEMPERATURE_UPDATE = (byte)0x41;


    static final byte BLE_SENSOR_LIGHT_SENSOR_UPDATE = (byte)0x42;

    static final byte BLE_SENSOR_PROXIMITY_SENSOR_UPDATE = (byte)0x43;

    static final byte BLE_SENSOR_SUCCESS = 0x00;


    //*** Multirole
    static final String COMMAND_SCAN_MULTIROLE_DEVICES = "8B 01 A0";
    static final String COMMAND_UPDATE_MULTIROLE_DEVICE = "8B 03 A1";
    static final String COMMAND_DISCONNECT_MULTIROLE_DEVICES = "8B 03 A2";
    static final String COMMAND_CHAT_SEND_MULTIROLE_DEVICE = "A3";
    /**
     * These per-connection forms reuse the sensor command bytes 0x10 to 0x13 under opcode 0x8B and
     * declare extra bytes to append: 8B 04 10 needs three after 0x10, and 8B 03 11 needs two.
     */
    static final String COMMAND_SET_CONNECTION_HANDLE_LED_STATUS = "8B 04 10";
    static final String COMMAND_GET_CONNECTION_HANDLE_LED_STATUS = "8B 03 11";
    static final String COMMAND_SET_CONNECTION_HANDLE_LIGHT_COLOR = "8B 06 12";
    static final String COMMAND_GET_CONNECTION_HANDLE_LIGHT_COLOR = "8B 03 13";
    static final String COMMAND_GET_PREVIOUS_CONNECTED_DEVICE = "8B 01 A4";



    static final byte EVENT_DISCOVER_CONNECTION_HANDLE = (byte)0xB0;
    static final byte EVENT_UPDATE_CONNECTION_HANDLE = (byte)0xB1;
    static final byte EVENT_DISCONNECT_CONNECTION_HANDLE = (byte)0xB2;
    /**
     * 0xC0, 0xC3, 0xC4 and 0xC5 also appear among the Zigbee response codes, so an event byte
     * alone does not tell which message family it belongs to.
     */
    static final byte EVENT_TEMPERATURE_UPDATE_CONNECTION_HANDLE = (byte)0xC5;
    static final byte EVENT_LED_STATUS_CONNECTION_HANDLE = (byte)0xC3;
    static final byte EVENT_LED_COLOR_UPDATE_CONNECTION_HANDLE = (byte)0xC4;
    static final byte EVENT_SCAN_STOPPED_RESPONSE = (byte)0xC0;
    static final byte EVENT_CHAT_SEND_RESPONSE = (byte)0xD7;
    static final byte EVENT_CHAT_RECEIVED_FROM_MULTIROLE_DEVICE = (byte)0xB3;
    static final byte EVENT_UPDATE_PREVIOUS_CONNECTED_CONN_HANDLE = (byte)0xB4;


    final static UUID CHR_ISSC_MP = UUID.fromString("49535343-ACA3-481C-91EC-D85E28A60318");


    /*Device Info */
    final static UUID Device_Name_UUID =
            UUID.fromString("00002a00-0000-1000-8000-00805f9b34fb");
    
    final static UUID Write_UUID =
            UUID.fromString("00001800-0000-1000-8000-00805f9b34fb");
    
	/* Some Device known UUIDs */
	final static UUID SERVICE_DEVICE_INFO 			= uuidFromStr("180A");
	final static UUID CHR_MANUFACTURE_NAME 			= uuidFromStr("2A29");
	final static UUID CHR_MODEL_NUMBER 				= uuidFromStr("2A24");
	final static UUID CHR_SERIAL_NUMBER 			= uuidFromStr("2A25");
	final static UUID CHR_HARDWARE_REVISION 		= uuidFromStr("2A27");
	final static UUID CHR_FIRMWARE_REVISION 		= uuidFromStr("2A26");
	final static UUID CHR_SOFTWARE_REVISION 		= uuidFromStr("2A28");
	final static UUID CHR_SYSTEM_ID 				= uuidFromStr("2A23");
	final static UUID CHR_REGULATORY_CERT_DATA 		= uuidFromStr("2A2A");
	
	/* Some Device know Descriptors */
	final static UUID DES_CLIENT_CHR_CONFIG			= uuidFromStr("2902"); //Notifications/Indications enable and disable

	/* ISSC Proprietary Service UUIDs/Descriptors */
	static UUID SERVICE_ISSC_PROPRIETARY 			= UUID.fromString("49535343-FE7D-4AE5-8FA9-9FAFD205E455");
	static UUID CHR_CONNECTION_PARAMETER 			= UUID.fromString("49535343-6DAA-4D02-ABF6-19569ACA69FE");
	static UUID CHR_ISSC_TRANS_TX 					= UUID.fromString("49535343-1E4D-4BD9-BA61-23C647249616");
	static UUID CHR_ISSC_TRANS_RX 					= UUID.fromString("49535343-8841-43F4-A8D4-ECBE34729BB3");
	static UUID CHR_ISSC_TRANS_CNTRLPOINT 			= UUID.fromString("49535343-4C8A-39B3-2F49-511CFF073B7E");

	/* OTA UUIDs */
	final static UUID MCHP_OTA_SERVICE 					= BTUUID.uuidFromString("4D434850-253D-46B3-9923-E61B8E8215D7");
	final static UUID MCHP_OTA_FEATURE_CHAR 			= BTUUID.uuidFromString("4D434850-22E4-4246-AF03-0C4A2F906358");
	final static UUID MCHP_OTA_DATA_CHAR 				= BTUUID.uuidFromString("4D434850-34D9-40A6-BA7E-56F57C8CD478");
	final static UUID MCHP_OTA_CONTROL_CHAR 			= BTUUID.uuidFromString("4D434850-9327-45DE-8882-C97F39028A76");

	
	
	
	private static final String sPREFIX			    = "0000";
    private static final String sPOSTFIX	 		= "-0000-1000-8000-00805f9b34fb";
    
	/**
	 * Create Bluetooth UUID from String
	 */
	static UUID uuidFromStr(String aUUID) {
		
		// matches requires the whole string to be exactly four characters of any kind, not only
		// hex. A wrong length returns null rather than throwing, and a null argument throws
		// NullPointerException here.
		if(!aUUID.matches(".{4}")) {
			// UUID: must only be 4 characters
			return null;
		}
		
		// Example: "180A" becomes 0000180A-0000-1000-8000-00805f9b34fb, the 16-bit value placed
		// into the Bluetooth base UUID. Non-hex characters make UUID.fromString throw
		// IllegalArgumentException.
		return UUID.fromString(sPREFIX + aUUID + sPOSTFIX);
	}
    
	private static final String ENCODE = "UTF-8";


    /*device type */
    static final short UNKNOWN_DEVICE_TYPE = 0x0000;
    static final short COLOR_SCENE_CONTROLLER = 0x0001;
    static final short MULTI_SENSOR = 0x0002;
    static final short COMBINED_INTERFACE= 0x0003;
    static final short THERMOSTAT = 0x0004;
    static final short IAS_ACE = 0x0005;
    static final short ON_OFF_LIGHT = 0x000A;
    static final short DIMMABLE_LIGHT = 0x000B;
    static final short COLOR_LIGHT = 0x000C;
    static final short EXTENDED_COLOR_LIGHT = 0x000D;
    static final short TEMPERATURE_COLOR_LIGHT = 0x000E;
    static final short CUSTOM_DEVICE = 0x000F;


    final static String DEVICE_ID = "com.microchip.bluetooth.data.blezigbeeapp.DEVICE_ID";
}
