package com.gartetia.taxi.core.command;

import com.gartetia.taxi.core.CoreMsg;

// 乘客命令-叫车; the "audio" parameter is the path of the passenger's voice file to upload
public class CommandOrderTaxi extends Command {
	public CommandOrderTaxi() {
		super("order_taxi", CoreMsg.KJC_EVT_TYPE_USER_ORDERTAXI);
	}

	@Override
	protected String[] files() {
		return new String[] { "audio" };
	}
}
