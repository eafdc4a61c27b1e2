/*
 * Sends user_evaluate through Command; the answer's data goes on unread.
 */
package com.gartetia.taxi.core.command;

import com.gartetia.taxi.core.CoreMsg;

// 乘客命令-对司机评价
public class CommandUserEvaluate extends Command {
	public CommandUserEvaluate() {
		super("user_evaluate", CoreMsg.KJC_EVT_TYPE_USER_EVALUATE);
	}
}
