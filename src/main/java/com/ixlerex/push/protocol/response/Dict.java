package com.ixlerex.push.protocol.response;

/**
 * A name/value pair carried by a pushed message.
 */
public class Dict {

	private String name;
	private String value;

	public Dict(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
