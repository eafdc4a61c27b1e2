package com.gartetia.taxi.core.command;

import com.gartetia.taxi.core.CoreMsg;

import org.json.JSONException;

// 司机命令-编辑个人资料, uploading the image files whose paths "avatar" and "card" carry; answers the partner
public class CommandPartnerEdit extends Command {
	public CommandPartnerEdit() {
		super("partner_edit", CoreMsg.KJC_EVT_TYPE_PARTNER_EDIT);
	}

	@Override
	protected String[] files() {
		return new String[] { "avatar", "card" };
	}

	@Override
	protected Object read(Object data) throws JSONException {
		return partner(data);
	}
}
