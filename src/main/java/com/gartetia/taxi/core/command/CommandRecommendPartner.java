/*
 * Sends recommend_partner through Command and passes the answer's data on unread.
 */
package com.gartetia.taxi.core.command;

import com.gartetia.taxi.core.CoreMsg;

// 通用命令-司机推荐
public class CommandRecommendPartner extends Command {
	public CommandRecommendPartner() {
		super("recommend_partner", CoreMsg.KJC_EVT_TYPE_COMMON_RECOMMENDPARTNER);
	}
}
