/*
 * Sends partner_login; Command's partner reader turns a success's data into a CEPartner, and a
 * missing id, mobile or token becomes a data error.
 */
package com.gartetia.taxi.core.command;

import com.gartetia.taxi.core.CoreMsg;

import org.json.JSONException;

// 司机命令-登录; answers the partner
public class CommandPartnerLogin extends Command {
	public CommandPartnerLogin() {
		super("partner_login", CoreMsg.KJC_EVT_TYPE_PARTNER_LOGIN);
	}

	@Override
	protected Object read(Object data) throws JSONException {
		return partner(data);
	}
}
