package com.microchip.util;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/** The hex, checksum and MD5 rules the frames and the transfers' checks rest on. */
public class HexAndUtilTest {
	@Test
	public void hexBothWaysWithoutSeparators() {
		byte[] frame = {(byte) 0x80, 0x05, 0x04, 0x01, 0x00, (byte) 0xFF, 0x0A};
		assertEquals("800504010" + "0FF0A", HexTool.byteArrayToHexString(frame));
		assertArrayEquals(frame, HexTool.hexStringToByteArray("800504010" + "0ff0A"));
		assertEquals("", HexTool.byteArrayToHexString(new byte[0]));
		assertArrayEquals(new byte[0], HexTool.hexStringToByteArray(""));
		// a PSM read as hex and parsed back
		assertEquals(0x80, Integer.parseInt(HexTool.byteArrayToHexString(new byte[] {(byte) 0x80}), 16));
		// scan records are matched in lower case
		assertEquals("16dafeff01", Util.BytesToHex(new byte[] {0x16, (byte) 0xDA, (byte) 0xFE, (byte) 0xFF, 0x01}));
	}

	@Test
	public void checksumAndMd5() {
		assertEquals((byte) 0x06, Util.CalculateCheckSum(new byte[] {1, 2, 3}));
		// the sum wraps at 256: 0xFF + 0x02 = 0x101
		assertEquals((byte) 0x01, Util.CalculateCheckSum(new byte[] {(byte) 0xFF, 0x02}));
		assertEquals((byte) 0x00, Util.CalculateCheckSum(new byte[0]));
		assertEquals("900150983cd24fb0d6963f7d28e17f72", Util.getMD5FromBytes("abc".getBytes()));
	}
}
