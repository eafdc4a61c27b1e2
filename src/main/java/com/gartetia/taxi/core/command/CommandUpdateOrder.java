/*
 * Sends update_order through Command; the answer's data goes on unread.
 */
package com.gartetia.taxi.core.command;

import com.gartetia.taxi.core.CoreMsg;

// 乘客命令-更改订单
public class CommandUpdateOrder extends Command {
	public CommandUpdateOrder() {
		super("update_order", CoreMsg.KJC_EVT_TYPE_USER_UPDATEORDER);
	}
}
