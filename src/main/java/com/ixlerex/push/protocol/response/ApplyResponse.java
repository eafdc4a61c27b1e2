package com.ixlerex.push.protocol.response;

import com.ixlerex.push.protocol.header.Header;

/**
 * Answer to an apply request.
 */
public class ApplyResponse extends Response {

	public ApplyResponse(Header header, int statusCode) {
		super(header, statusCode);
	}
}
