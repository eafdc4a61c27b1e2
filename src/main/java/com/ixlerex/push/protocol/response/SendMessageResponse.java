/*
 * A pushed message that adds a title, content and name/value pairs to the Response header and
 * status, all fixed when it is constructed.
 */
package com.ixlerex.push.protocol.response;

import com.ixlerex.push.protocol.header.Header;

import java.util.List;

/**
 * A message pushed to the client: title, content and named values.
 */
public class SendMessageResponse extends Response {

	private String title;
	private String content;
	private List<Dict> dicts;

	public SendMessageResponse(Header header, int statusCode, String title, String content, List<Dict> dicts) {
		super(header, statusCode);
		this.title = title;
		this.content = content;
		// The list is stored as given, so changes its owner makes later show through getDicts.
		this.dicts = dicts;
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	public List<Dict> getDicts() {
		return dicts;
	}
}
