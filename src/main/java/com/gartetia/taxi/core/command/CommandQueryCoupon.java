/*
 * Sends query_coupon and reads a successful answer into a CECoupon. Code, value and due_time are
 * required, and a missing one or an unparseable date becomes Command's data error.
 */
package com.gartetia.taxi.core.command;

import com.gartetia.taxi.core.CoreMsg;
import com.gartetia.taxi.core.entity.CECoupon;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;

// 通用命令-查询代金券; answers {"code":..,"value":..,"due_time":"yyyy-MM-dd","status":"waiting|used|timeout"}
public class CommandQueryCoupon extends Command {
	public CommandQueryCoupon() {
		super("query_coupon", CoreMsg.KJC_EVT_TYPE_COMMON_QUERYCOUPON);
	}

	@Override
	protected Object read(Object data) throws JSONException, ParseException {
		JSONObject json = (JSONObject) data;
		CECoupon coupon = new CECoupon();
		coupon.mCouponCode = json.getString("code");
		coupon.mCouponValue = json.getInt("value");
		// Parsed with Locale.US as midnight in the device's time zone.
		coupon.mDueTime = date(json.getString("due_time"), "yyyy-MM-dd");
		// "used" matches CS_USED ignoring case; an unknown or missing status keeps CS_NOTKNOWN.
		for (CECoupon.TXCouponStatus s : CECoupon.TXCouponStatus.values()) {
			if (s.name().equalsIgnoreCase("CS_" + json.optString("status")))
				coupon.mCouponStatus = s;
		}
		return coupon;
	}
}
