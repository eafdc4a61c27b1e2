/*
 * Sends get_rule and turns a successful answer's data into a CERule holding only its msg text.
 */
package com.gartetia.taxi.core.command;

import com.gartetia.taxi.core.CoreMsg;
import com.gartetia.taxi.core.entity.CERule;

import org.json.JSONException;
import org.json.JSONObject;

// 通用命令-获取规则; answers {"type":..,"msg":..}
public class CommandGetRule extends Command {
	public CommandGetRule() {
		super("get_rule", CoreMsg.KJC_EVT_TYPE_COMMON_GETRULE);
	}

	@Override
	protected Object read(Object data) throws JSONException {
		CERule rule = new CERule();
		// The answer's type is not read; a missing msg throws, which Command reports as its data
		// error.
		rule.mMsg = ((JSONObject) data).getString("msg");
		return rule;
	}
}
