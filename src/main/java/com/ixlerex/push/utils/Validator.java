package com.ixlerex.push.utils;

public final class Validator {

	private Validator() {
	}

	/**
	 * True for an MD5 string: 32 hex digits.
	 */
	public static boolean validateMD5(String value) {
		return value != null && value.matches("[0-9a-fA-F]{32}");
	}
}
