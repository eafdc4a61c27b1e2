/*
 * A heartbeat answer that holds only the header and status code passed to Response.
 */
package com.ixlerex.push.protocol.response;

import com.ixlerex.push.protocol.header.Header;

/**
 * Answer to a heartbeat.
 */
public class KeepAliveResponse extends Response {

	public KeepAliveResponse(Header header, int statusCode) {
		super(header, statusCode);
	}
}
