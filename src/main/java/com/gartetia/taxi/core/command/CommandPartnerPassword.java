/*
 * Sends partner_password; Command's partner reader turns a success's data into a CEPartner, and a
 * missing id, mobile or token becomes a data error.
 */
package com.gartetia.taxi.core.command;

import com.gartetia.taxi.core.CoreMsg;

import org.json.JSONException;

// 司机命令-修改密码; answers the partner
public class CommandPartnerPassword extends Command {
	public CommandPartnerPassword() {
		super("partner_password", CoreMsg.KJC_EVT_TYPE_PARTNER_PASSWORD);
	}

	@Override
	protected Object read(Object data) throws JSONException {
		return partner(data);
	}
}
