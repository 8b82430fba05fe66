/*
 * Holds the one-byte opcodes and status codes of the over-the-air image update exchange: requests,
 * their responses, and error statuses. The class has only static byte constants, with no state or
 * methods.
 */
package com.calrotec.blecommunicator.com.calrotec.otau.utils;

/**
 * Utils to hold OTAU Commands.
 */
public class OTAUUtils {
	//OTAU Standard Profile Specific Attribute values
	public static final byte AT_OTAU_IMAGE_OLDER_VERSION=(byte) 0x85;
	public static final byte AT_OTAU_INVALID_IMAGE=(byte) 0x81;

	/**
	 * Each request code is followed by its response one higher, as with 0x01 and 0x02 here. The
	 * codes 0x05, 0x0A, 0x17 and 0x18 have no paired response in this list.
	 */
	public static final byte AT_OTAU_IMAGE_NOTIFY_REQUEST=0x01;
	public static final byte AT_OTAU_IMAGE_NOTIFY_RESP=0x02;
	public static final byte AT_OTAU_IMAGE_INFO_NOTIFY_REQUEST=0x03;
	public static final byte AT_OTAU_IMAGE_INFO_NOTIFY_RESP=0x04;
	public static final byte AT_OTAU_START_IMAGE_DOWNLOAD=0x05;
	public static final byte AT_OTAU_PAGE_DATA_NOTIFY_REQUEST=0x06;
	public static final byte AT_OTAU_PAGE_DATA_NOTIFY_RESP=0x07;
	public static final byte AT_OTAU_BLOCK_DATA_NOTIFY_REQUEST=0x08;
	public static final byte AT_OTAU_BLOCK_DATA_NOTIFY_RESP=0x09;
	public static final byte AT_OTAU_ABORT_OTAU=0x0A;
	public static final byte AT_OTAU_PAUSE_OTAU_REQUEST=0x0B;
	public static final byte AT_OTAU_PAUSE_OTAU_RESP=0x0C;
	public static final byte AT_OTAU_RESUME_OTAU_REQUEST=0x0D;
	public static final byte AT_OTAU_RESUME_OTAU_RESP=0x0E;
	public static final byte AT_OTAU_FORCE_UDPATE_REQUEST=0x0F;
	public static final byte AT_OTAU_FORCE_UDPATE_RESP=0x10;
	public static final byte AT_OTAU_IMAGE_SWITCH_REQUEST=0x11;
	public static final byte AT_OTAU_IMAGE_SWITCH_RESP=0x12;
	public static final byte AT_OTAU_IMAGE_END_NOTIFY_REQUEST=0x13;
	public static final byte AT_OTAU_IMAGE_END_NOTIFY_RESP=0x14;
	public static final byte AT_OTAU_MISSED_BLOCK_REQUEST=0x15;
	public static final byte AT_OTAU_MISSED_BLOCK_RESP=0x16;
	public static final byte AT_OTAU_IMAGE_UPDATE_CHECK=0x17;
	public static final byte AT_OTAU_IMAGE_PAGE_END_NOTIFY_REQUEST=0x18;


	/**
	 * Repeats the value of AT_OTAU_PAGE_DATA_NOTIFY_RESP. GET_DEVICE_INFO_RESP, IMAGE_NOTIFY_RESP
	 * and IMAGE_INFORMATION_RESP below likewise repeat 0x1c, 0x02 and 0x04. Two names with the
	 * same value can't both be case labels in one switch.
	 */
	public static final byte PAGE_DATA_NOTIFY_RESP=0x07;
	public static final byte AT_OTAU_BAD_BLOCK_CRC=(byte) 0x84;
	public static final byte AT_OTAU_IMAGE_VERIFICATION_FAILED=(byte) 0x86;
	public static final byte AT_OTAU_IMAGE_SWITCH_ERROR=(byte) 0x82;
	/**
	 * Shares 0x19 with AT_OTAU_IMAGE_SECTION_END_NOTIFY_REQUEST, so a received 0x19 on its own
	 * doesn't tell which of the two is meant.
	 */
	public static final byte AT_OTAU_BAD_PAGE_CRC=0x19;
	public static final byte AT_OTAU_IMAGE_PAGE_INFO_ERROR=(byte) 0x91;

	public static final byte AT_OTAU_IMAGE_SECTION_END_NOTIFY_REQUEST=0x19;
	public static final byte AT_OTAU_IMAGE_SECTION_END_NOTIFY_RESP=0x1a;
	public static final byte AT_OTAU_GET_DEVICE_INFO_REQUEST=0x1b;
	public static final byte AT_OTAU_GET_DEVICE_INFO_RESP=0x1c;
	public static final byte AT_OTAU_IMAGE_BLOCK_INFO_ERROR=(byte)0x92;
	public static final byte AT_OTAU_IMAGE_OUT_OF_MEMORY=(byte)0x87;
	public static final byte AT_OTAU_UNKNOWN_ERROR=(byte) 0x90;
	public static final byte AT_OTAU_INVALID_IMAGE_SIZE=(byte) 0x8f;
	public static final byte AT_OTAU_INVALID_SECTION=(byte) 0x8e;


	public static final byte GET_DEVICE_INFO_RESP=0x1c;
	public static final byte IMAGE_NOTIFY_RESP=0x02;
	public static final byte IMAGE_INFORMATION_RESP=0x04;
	public static final byte IMAGE_INFORMATION_RESP_PAGE=0x6f;
	public static final byte IMAGE_INFORMATION_RESP_BLOCK=0x70;
	public static final byte AT_OTAU_IMAGE_SECTION_END_ERROR=(byte) 0x93;
	public static final byte AT_OTAU_INVALID_VENDOR_ID=(byte) 0x88;
	public static final byte AT_OTAU_INVALID_PRODCUT_ID=(byte) 0x89;
	public static final byte AT_OTAU_NO_UPDATE=(byte) 0x8c;
	public static final byte AT_OTAU_INVALID_HARDWARE_VERSION=(byte) 0x8a;
	public static final byte AT_OTAU_INVALID_HARDWARE_REVISION=(byte) 0x8b;
	public static final byte AT_OTAU_SECURITY_LEVEL_NOT_SUPPORTED=(byte) 0x8d;
}
