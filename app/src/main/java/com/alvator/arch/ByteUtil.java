package com.alvator.arch;

import java.util.Base64;

/**
 * Byte array helpers: Base64 text and hex.
 */
public class ByteUtil
{
	public static String encodeBase64(byte[] data)
	{
		return Base64.getEncoder().encodeToString(data);
	}

	/**
	 * Each int as four bytes, high byte first, then Base64 (ARGB pixels of an image).
	 */
	public static String encodeBase64(int[] data)
	{
		java.nio.ByteBuffer buf = java.nio.ByteBuffer.allocate(data.length * 4);
		buf.asIntBuffer().put(data);
		return encodeBase64(buf.array());
	}

	/**
	 * Line breaks and other characters outside the Base64 alphabet are skipped.
	 */
	public static byte[] decodeBase64(String text)
	{
		return Base64.getMimeDecoder().decode(text);
	}

	/**
	 * Two lower-case hex digits a byte.
	 */
	public static String toHex(byte[] data)
	{
		StringBuilder sb = new StringBuilder(data.length * 2);
		for (byte b : data)
		{
			sb.append(Character.forDigit((b >> 4) & 0xf, 16));
			sb.append(Character.forDigit(b & 0xf, 16));
		}
		return sb.toString();
	}
}
