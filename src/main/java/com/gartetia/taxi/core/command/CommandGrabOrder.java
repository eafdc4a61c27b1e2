/*
 * Sends grab_order and, on success, builds a CEOrderInfo from the answer. The order part is
 * required, while info and user are read only when present, so those fields stay null otherwise. A
 * missing order, id or time, or a time that does not parse, throws, and Command reports that as a
 * data error.
 */
package com.gartetia.taxi.core.command;

import com.gartetia.taxi.core.CoreMsg;
import com.gartetia.taxi.core.entity.CEOrder;
import com.gartetia.taxi.core.entity.CEOrderInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;

// 司机命令-抢单; answers the order as pushed: {"order":{..},"info":{..},"user":{..}}
public class CommandGrabOrder extends Command {
	public CommandGrabOrder() {
		super("grab_order", CoreMsg.KJC_EVT_TYPE_PARTNER_GRABORDER);
	}

	@Override
	protected Object read(Object data) throws JSONException, ParseException {
		JSONObject json = (JSONObject) data;
		JSONObject order = json.getJSONObject("order");
		CEOrderInfo oi = new CEOrderInfo();
		oi.mOrder = new CEOrder();
		oi.mOrder.mID = order.getInt("id");
		// Matches the status text to the enum by name ignoring case, so "waiting" gives
		// ORDER_STATUS_WAITING; a missing or unknown status keeps ORDER_STATUS_UNKNOWN.
		for (CEOrder.TXOrderStatus s : CEOrder.TXOrderStatus.values()) {
			if (s.name().equalsIgnoreCase("ORDER_STATUS_" + order.optString("status")))
				oi.mOrder.mOrderStatus = s;
		}
		oi.mOrder.mPricePlus = order.optDouble("priceplus", 0);
		oi.mOrder.mTimePlus = order.optDouble("timeplus", 0);
		// Parsed with Locale.US in the device's time zone.
		oi.mOrder.mTime = date(order.getString("time"), "yyyy-MM-dd HH:mm:ss");
		// optJSONObject gives null when info is absent or not an object.
		JSONObject info = json.optJSONObject("info");
		if (info != null) {
			oi.mInfo = new CEOrderInfo.Info();
			oi.mInfo.mUserLatitude = info.optDouble("user_lat", 0);
			oi.mInfo.mUserLongitude = info.optDouble("user_lng", 0);
			oi.mInfo.mUserPos = info.optString("user_pos");
			oi.mInfo.mUserDistance = info.optDouble("user_distance", 0);
			oi.mInfo.mUserMsg = info.optString("msg");
			oi.mInfo.mUserAudio = info.optString("audio");
		}
		JSONObject user = json.optJSONObject("user");
		if (user != null) {
			oi.mUser = new CEOrderInfo.User();
			oi.mUser.mMobile = user.optString("mobile");
		}
		return oi;
	}
}
