package com.ixlerex.push.protocol.response;

import com.ixlerex.push.protocol.header.Header;

/**
 * A message the server sends to the client: header and status code (10 is success).
 */
public abstract class Response {

	private Header header;
	private int statusCode;

	public Response(Header header, int statusCode) {
		this.header = header;
		this.statusCode = statusCode;
	}

	public Header getHeader() {
		return header;
	}

	public int getStatusCode() {
		return statusCode;
	}
}
