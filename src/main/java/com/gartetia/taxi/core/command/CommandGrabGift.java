/*
 * Posts grab_gift via Command and passes the answer's data on unread.
 */
package com.gartetia.taxi.core.command;

import com.gartetia.taxi.core.CoreMsg;

// 即抢红包
public class CommandGrabGift extends Command {
	public CommandGrabGift() {
		super("grab_gift", CoreMsg.KJC_EVT_TYPE_GRABGIFT);
	}
}
