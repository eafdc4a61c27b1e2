/*
 * Defines the protocol methods, each with an int code from 0 to 3 and a label; messages are
 * dispatched on these.
 */
package com.ixlerex.push.protocol;

public enum PushMethod {

	KEEPALIVE(0), APPLY(1), SENDMESSAGE(2), ANNOUNCE(3);

	private int value;

	PushMethod(int value) {
		this.value = value;
	}

	public String getLabel() {

		String labelString = null;
		switch (this) {
		case KEEPALIVE:
			labelString = "心跳";
			break;
		case APPLY:
			labelString = "申请服务";
			break;
		case SENDMESSAGE:
			labelString = "发送消息";
			break;
		case ANNOUNCE:
			labelString = "发送通知";
			break;
		default:
			break;
		}

		return labelString;
	}

	public int getValue() {

		return value;
	}

	/**
	 * Scans all constants for the matching code and returns null when none matches.
	 */
	public static PushMethod getPushMethod(int method) {

		for (PushMethod t : values()) {
			if (t.value == method) {
				return t;
			}
		}

		return null;
	}

}
