/*
 * An acknowledgement request that carries only the header it is given.
 */
package com.ixlerex.push.protocol.request;

import com.ixlerex.push.protocol.header.Header;

/**
 * Acknowledges a pushed message.
 */
public class Announce extends Request {

	public Announce(Header header) {
		super(header);
	}
}
