package com.ixlerex.push.protocol.request;

import com.ixlerex.push.protocol.header.Header;

/**
 * Heartbeat sent when the connection is idle.
 */
public class KeepAliveRequest extends Request {

	public KeepAliveRequest(Header header) {
		super(header);
	}
}
