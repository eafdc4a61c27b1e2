/*
 * Sends recommend_user through Command; the answer's data goes on unread.
 */
package com.gartetia.taxi.core.command;

import com.gartetia.taxi.core.CoreMsg;

// 通用命令-乘客推荐
public class CommandRecommendUser extends Command {
	public CommandRecommendUser() {
		super("recommend_user", CoreMsg.KJC_EVT_TYPE_COMMON_RECOMMENDUSER);
	}
}
