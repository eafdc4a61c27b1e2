/*
 * Defines the protocol versions with wire codes 1 and 2.
 */
package com.ixlerex.push.protocol;

/**
 * 协议版本号
 * 
 */
public enum PushVersion {

	PUSH_1_0(1),
	PUSH_1_1(2);
	
	private int value;

	private PushVersion(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	public static PushVersion getPushVersion(int v) {
		for (PushVersion t : values()) {
			if (t.value == v) {
				return t;
			}
		}
		return null;
	}

	/**
	 * Returns the numeric code, so a string of PUSH_1_1 is "2" rather than its name.
	 */
	@Override
	public String toString() {
		return String.valueOf(value);
	}

}
