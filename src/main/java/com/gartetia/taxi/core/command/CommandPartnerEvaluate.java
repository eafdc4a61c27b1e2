/*
 * Sends partner_evaluate through Command; a success carries the answer's data unread to the
 * listener.
 */
package com.gartetia.taxi.core.command;

import com.gartetia.taxi.core.CoreMsg;

// 司机命令-评价乘客(投诉)
public class CommandPartnerEvaluate extends Command {
	public CommandPartnerEvaluate() {
		super("partner_evaluate", CoreMsg.KJC_EVT_TYPE_PARTNER_EVALUATE);
	}
}
