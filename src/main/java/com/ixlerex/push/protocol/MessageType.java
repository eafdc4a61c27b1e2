/*
 * Defines the message kinds, each with an int wire code from 0 to 3 and a display label.
 */
package com.ixlerex.push.protocol;

/**
 * 消息类型
 * 
 */
public enum MessageType {

	REQUEST(0), MESSAGE(1), SYSTEM(2), ALERT(3);

	private int value;

	private MessageType(int value) {
		this.value = value;
	}

	public String getLabel() {

		String labelString = null;
		switch (this) {
		case REQUEST:
			labelString = "请求";
			break;
		case MESSAGE:
			labelString = "用户消息";
			break;
		case SYSTEM:
			labelString = "系统消息";
			break;
		case ALERT:
			labelString = "警告";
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
	 * Maps a wire code back to its constant by linear search and returns null for unknown codes.
	 */
	public static MessageType getMessageType(int v) {

		for (MessageType t : values()) {
			if (t.value == v) {
				return t;
			}
		}

		return null;
	}
}
