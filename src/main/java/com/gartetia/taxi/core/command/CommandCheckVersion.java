package com.gartetia.taxi.core.command;

import com.gartetia.taxi.core.CoreMsg;

// 通用命令-检查版本; mEventObject is the answer's data as is
public class CommandCheckVersion extends Command {
	public CommandCheckVersion() {
		super("check_version", CoreMsg.KJC_EVT_TYPE_COMMON_CHECKVERSION);
	}
}
