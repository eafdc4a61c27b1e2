package com.gartetia.taxi.core.command;

import com.gartetia.taxi.core.CoreMsg;

// 乘客命令-登录认证; mEventObject is the answer's data as is
public class CommandUserLogin extends Command {
	public CommandUserLogin() {
		super("user_login", CoreMsg.KJC_EVT_TYPE_USER_LOGIN);
	}
}
