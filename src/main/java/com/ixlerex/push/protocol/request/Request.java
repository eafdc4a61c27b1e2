package com.ixlerex.push.protocol.request;

import com.ixlerex.push.protocol.header.Header;

/**
 * A message the client sends to the server.
 */
public abstract class Request {

	private Header header;

	public Request(Header header) {
		this.header = header;
	}

	public Header getHeader() {
		return header;
	}
}
