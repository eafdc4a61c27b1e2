package com.gartetia.taxi.core.command;

import com.gartetia.taxi.core.CoreMsg;

// 乘客命令-查询订单; mEventObject is the answer's data as is
public class CommandQueryOrder extends Command {
	public CommandQueryOrder() {
		super("query_order", CoreMsg.KJC_EVT_TYPE_USER_QUERYORDER);
	}
}
