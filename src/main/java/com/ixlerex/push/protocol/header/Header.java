/*
 * Plain holder of the three header fields that every Request and Response carries. The setters may
 * be called in any order and check nothing, so a field read before it is set is null.
 */
package com.ixlerex.push.protocol.header;

import com.ixlerex.push.protocol.MessageType;
import com.ixlerex.push.protocol.PushMethod;
import com.ixlerex.push.protocol.PushVersion;

/**
 * Header of every request and response: method, protocol version and message type.
 */
public class Header {

	private PushMethod method;
	private PushVersion version;
	private MessageType messageType;

	public PushMethod getMethod() {
		return method;
	}

	public void setMethod(PushMethod method) {
		this.method = method;
	}

	public PushVersion getVersion() {
		return version;
	}

	public void setVersion(PushVersion version) {
		this.version = version;
	}

	public MessageType getMessageType() {
		return messageType;
	}

	public void setMessageType(MessageType messageType) {
		this.messageType = messageType;
	}
}
