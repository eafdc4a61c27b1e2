/*
 * Sends partner_get_password through Command and hands the answer's data to the listener unread.
 */
package com.gartetia.taxi.core.command;

import com.gartetia.taxi.core.CoreMsg;

// 司机命令-取回密码
public class CommandPartnerGetPassword extends Command {
	public CommandPartnerGetPassword() {
		super("partner_get_password", CoreMsg.KJC_EVT_TYPE_PARTNER_GETPASSWORD);
	}
}
