package com.gartetia.taxi.core.command;

import com.gartetia.taxi.core.CoreMsg;

// 乘客命令-获取验证码; mEventObject is the answer's data as is
public class CommandGetCode extends Command {
	public CommandGetCode() {
		super("user_get_code", CoreMsg.KJC_EVT_TYPE_USER_GETCODE);
	}
}
