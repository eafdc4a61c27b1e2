/*
 * Sends partner_status and keeps only online_time from a successful answer, in a new CEDataBox;
 * the status inside driver_status is not read.
 */
package com.gartetia.taxi.core.command;

import com.gartetia.taxi.core.CoreMsg;
import com.gartetia.taxi.core.entity.CEDataBox;

import org.json.JSONException;
import org.json.JSONObject;

// 司机命令-状态上报; answers {"driver_status":{"status":..,"online_time":seconds today}}
public class CommandPartnerStatus extends Command {
	public CommandPartnerStatus() {
		super("partner_status", CoreMsg.KJC_EVT_TYPE_PARTNER_STATUS);
	}

	@Override
	protected Object read(Object data) throws JSONException {
		CEDataBox box = new CEDataBox();
		// getJSONObject and getLong throw when either is missing, so Command reports a data error.
		box.mDriverStatus.mOnlineTime = ((JSONObject) data).getJSONObject("driver_status").getLong("online_time");
		return box;
	}
}
