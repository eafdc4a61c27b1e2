/*
 * Sends partner_pickup through Command; the answer's data goes on unread.
 */
package com.gartetia.taxi.core.command;

import com.gartetia.taxi.core.CoreMsg;

// 司机命令-接到乘客
public class CommandPartnerPickup extends Command {
	public CommandPartnerPickup() {
		super("partner_pickup", CoreMsg.KJC_EVT_TYPE_PARTNER_PICKUP);
	}
}
