package com.mibenor.blelib;

/**
 * Hex text of the AMP's frames: two upper-case digits a byte, no separators.
 */
public class TransUtils {

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	/**
	 * The first len bytes of data as hex text, for example {AA, 00, 0B} gives "AA000B".
	 */
	public static String Bytes2Hex(byte[] data, int len) {
		StringBuilder sb = new StringBuilder(len * 2);
		for (int i = 0; i < len; i++) {
			// The mask is needed because bytes are signed: 0xAA >> 4 is -6, and -6 & 0x0F is 10,
			// giving 'A'.
			sb.append(HEX[(data[i] >> 4) & 0x0F]).append(HEX[data[i] & 0x0F]);
		}
		return sb.toString();
	}

	/**
	 * The reverse of Bytes2Hex; either case is read.
	 */
	public static byte[] hexStringToBytes(String hex) {
		// An odd length drops the last digit.
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++) {
			// A pair that is not hex throws NumberFormatException; pairs 80..FF become negative
			// bytes.
			data[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return data;
	}
}
