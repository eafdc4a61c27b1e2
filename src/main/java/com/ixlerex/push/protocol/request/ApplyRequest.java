package com.ixlerex.push.protocol.request;

import com.ixlerex.push.protocol.header.Header;

/**
 * Opens the push service on a connection with the app key, the authCode the server issued over
 * HTTP and the client id.
 */
public class ApplyRequest extends Request {

	private String appkey;
	private String authCode;
	private String clientId;

	public ApplyRequest(Header header) {
		super(header);
	}

	public String getAppkey() {
		return appkey;
	}

	public void setAppkey(String appkey) {
		this.appkey = appkey;
	}

	public String getAuthCode() {
		return authCode;
	}

	public void setAuthCode(String authCode) {
		this.authCode = authCode;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}
}
