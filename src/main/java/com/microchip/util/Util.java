package com.microchip.util;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class Util {

	/** A buffer of exactly length bytes, little-endian, for building command frames. */
	public static ByteBuffer prepareOutputBuffer(int length) {
		ByteBuffer buffer = ByteBuffer.allocate(length);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		return buffer;
	}

	/** Lower-case hex without separators, e.g. a scan record holding service data FEDA gives "...dafe...". */
	public static String BytesToHex(byte[] bytes) {
		return HexTool.byteArrayToHexString(bytes).toLowerCase(Locale.ROOT);
	}

	public static String getTimeFormatStr(Calendar calendar) {
		return new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(calendar.getTime());
	}

	public static byte[] readBytesFromFile(String path) throws IOException {
		try (InputStream in = new FileInputStream(path)) {
			return readBytesFromStream(in);
		}
	}

	public static byte[] readBytesFromStream(InputStream inputStream) throws IOException {
		ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len;
		while ((len = inputStream.read(buffer, 0, buffer.length)) != -1) {
			byteBuffer.write(buffer, 0, len);
		}
		return byteBuffer.toByteArray();
	}

	/** MD5 of the bytes as lower-case hex. */
	public static String getMD5FromBytes(byte[] bytes) {
		try {
			return BytesToHex(MessageDigest.getInstance("MD5").digest(bytes));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Sum of all bytes, modulo 256. */
	public static byte CalculateCheckSum(byte[] bytes) {
		int sum = 0;
		for (byte b : bytes) {
			sum += b & 0xFF;
		}
		return (byte) sum;
	}
}
