package com.ixlerex.push.protocol;

/**
 * The status attribute of the apply answer.
 */
public final class PushStatus {

	/** Applied; the same value is the success code on the connection. */
	public static final String SUCCESS = "10";
	/** Missing or invalid app key or client id. */
	public static final String BAD_REQUEST = "400";
	/** No push server is available. */
	public static final String NO_SERVER = "503";

	private PushStatus() {
	}
}
