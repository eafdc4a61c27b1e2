/*
 * Hashes any values to MD5 hex. Each value is appended by its string form, a null value adding the
 * text null. The joined text is hashed as UTF-8, and each of the 16 digest bytes becomes two hex
 * digits.
 */
package com.ixlerex.push.utils;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class EncodeUtils {

	private EncodeUtils() {
	}

	/**
	 * MD5 of the values' strings joined together, as 32 lower-case hex digits.
	 */
	public static String md5(Object... values) {
		StringBuilder text = new StringBuilder();
		for (Object value : values) {
			text.append(value);
		}
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.toString().getBytes(Charset.forName("UTF-8")));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// The mask turns the signed byte into 0..255, so a byte of -1 prints as ff.
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
