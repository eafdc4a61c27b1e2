/*
 * Sends partner_register; Command's partner reader turns a success's data into a CEPartner, and a
 * missing id, mobile or token becomes a data error.
 */
package com.gartetia.taxi.core.command;

import com.gartetia.taxi.core.CoreMsg;

import org.json.JSONException;

// 司机命令-注册; answers the partner
public class CommandPartnerRegister extends Command {
	public CommandPartnerRegister() {
		super("partner_register", CoreMsg.KJC_EVT_TYPE_PARTNER_REGISTER);
	}

	@Override
	protected Object read(Object data) throws JSONException {
		return partner(data);
	}
}
