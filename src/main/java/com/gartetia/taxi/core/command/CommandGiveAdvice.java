/*
 * Sends give_advice through Command; the answer's data reaches the listener as is.
 */
package com.gartetia.taxi.core.command;

import com.gartetia.taxi.core.CoreMsg;

// 通用命令-意见反馈
public class CommandGiveAdvice extends Command {
	public CommandGiveAdvice() {
		super("give_advice", CoreMsg.KJC_EVT_TYPE_COMMON_GIVEADVICE);
	}
}
