/*
 * Holds one pushed order, report or gift as public fields with defaults, filled either from a core
 * CEOrderInfo object or from a JSON string. initWithJson reads the top-level object and passes
 * each section it finds to its own method in the fixed order order, info, user, report, gift, so
 * later sections overwrite fields that earlier ones set. JSON errors are printed and swallowed,
 * leaving whatever was set before the failure. updateUserDistance and getAudioUrlTs derive values
 * from the stored fields.
 */
package com.gallano.taxi.entity;

import android.location.Location;
import android.text.format.DateFormat;

import com.gartetia.taxi.core.entity.CEOrder;
import com.gartetia.taxi.core.entity.CEOrder.TXOrderStatus;
import com.gartetia.taxi.core.entity.CEOrderInfo;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderInfo implements Serializable,Cloneable {
    private static final long serialVersionUID = 1L;

    /**
     * Shallow copy: the copy shares the same order_time Date object, so mutating that Date in one
     * changes both; reassigning the field is needed to keep them apart. Because the class
     * implements Cloneable, the catch does not fire and null is not returned.
     */
    @Override
    public Object clone() {
        Object o = null;
        try {
            o = super.clone();// Object 中的clone()识别出你要复制的是哪一个对象。
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return o;

    }

	/**
	 * OTHER is the default and stays when the JSON has no type or an unrecognised one.
	 */
	public enum OrderType {
		PUSH_ORDER, // 微网普通订单
		WEIXIN_ORDER, // 微信订单
		PUSH_REPORT,
		PUSH_GIFT,
		OTHER
	}

	public OrderType order_type = OrderType.OTHER;
	public int order_id = 0;// 订单id
	public CEOrder.TXOrderStatus order_status = CEOrder.TXOrderStatus.ORDER_STATUS_UNKNOWN; // 订单状态
	public int price_plus = 0; // 是否额外加价标志
	public int time_plus = 0; // 是否额外加时标志
	public double user_distance = 0;// 距离用户的距离
	public String user_pos = "";// 用户位置
	public double user_lng = 0;
	public double user_lat = 0;
	public String user_msg = "";// 用户留言
	public String user_notice = "";
	public String user_mobile = "";// 用户电话
	public String audio_name = ""; // 语音文件本地名
	public String audio_url = ""; // 语音文件url
	/**
	 * Keeps the default of 30 unless a gift section supplies a countdown.
	 */
	public int valid_time = 30;// 订单有效时间
	public boolean isReferencedAudioPlayed = false; // 语音是否已播放
	public String create_time="";
	public Date order_time = new Date();
	public int price;

	public void updateUserDistance(double lat, double lng) {
		// The product is zero whenever either coordinate is zero, so a position such as latitude 0
		// with longitude 116 is skipped and the old distance kept.
		if (lat * lng == 0)
			return;
		float results[] = { 0 };
		Location.distanceBetween(user_lat, user_lng, lat, lng, results);
		// distanceBetween writes the distance in metres into results[0]; the float is widened to
		// double here.
		user_distance = results[0];
	}
	public String getAudioUrlTs(){
		// The stamp has one-second resolution, so two calls within the same second return the same
		// URL; an empty audio_url yields just "?ts=" plus the time.
		String time_stamp=DateFormat.format("yyyy-MM-dd-HH-mm-ss", System.currentTimeMillis()).toString();
		String url_ts= audio_url+"?ts="+time_stamp;
		return url_ts;
	}

	public void initWithJson(String json_string) {
		// The caller cannot tell that parsing failed, and fields set before the error keep their
		// new values.
		try {
			initWithJsonData(json_string);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void initWithCEOrderInfo(CEOrderInfo core_orderinfo) {
		// 初始化订单部分
		order_id = core_orderinfo.mOrder.mID;
		order_status = core_orderinfo.mOrder.mOrderStatus;
		// The int casts drop any fractional part.
		price_plus = (int) core_orderinfo.mOrder.mPricePlus;
		time_plus = (int) core_orderinfo.mOrder.mTimePlus;
		order_time = core_orderinfo.mOrder.mTime;
		// 初始化info部分
		if (core_orderinfo.mInfo != null) {
			user_lat = core_orderinfo.mInfo.mUserLatitude;
			user_lng = core_orderinfo.mInfo.mUserLongitude;
			user_pos = core_orderinfo.mInfo.mUserPos;
			user_distance = core_orderinfo.mInfo.mUserDistance;
			user_msg = core_orderinfo.mInfo.mUserMsg;
			audio_url = core_orderinfo.mInfo.mUserAudio;
		}
		// 初始化user部分
		if (core_orderinfo.mUser != null) {
			user_mobile = core_orderinfo.mUser.mMobile;
		}
	}

	public void initReportWithJson(JSONObject report) throws JSONException {
		if (report.has("id"))
			order_id = report.getInt("id");
		if (report.has("audio")) {
			audio_url = report.getString("audio");
			// Keeps the text after the last slash, so "x/y/b.amr" gives "b.amr"; with no slash
			// lastIndexOf gives -1, so the whole string is kept.
			audio_name = audio_url.substring(audio_url.lastIndexOf("/") + 1);
		}

	}
	public void initGiftWithJson(JSONObject gift)throws JSONException{
		if (gift.has("id"))
			order_id = gift.getInt("id");
		if(gift.has("price"))
			price = gift.getInt("price");
		if(gift.has("countdown"))
			valid_time = gift.getInt("countdown");
	}

	public void initOrderWithJson(JSONObject order) throws JSONException,
			MalformedURLException, ParseException {
		// "id" is required here: getInt throws when it is missing, which aborts this section and
		// every section after it.
		order_id = order.getInt("id");
		if (order.has("status")) {
			String str_status = order.getString("status");
			// Matching ignores case; an empty status means WAITING, a missing status means
			// TIMEOUT, and any other text means UNKNOWN.
			if (str_status.equalsIgnoreCase("coming")) {
				order_status = TXOrderStatus.ORDER_STATUS_COMING;
			} else if (str_status.equalsIgnoreCase("timeout")) {
				order_status = TXOrderStatus.ORDER_STATUS_TIMEOUT;
			} else if (str_status.equalsIgnoreCase("waiting")) {
				order_status = TXOrderStatus.ORDER_STATUS_WAITING;
			} else if (str_status.equalsIgnoreCase("deal")) {
				order_status = TXOrderStatus.ORDER_STATUS_DEAL;
			} else if (str_status.equalsIgnoreCase("")) {
				order_status = TXOrderStatus.ORDER_STATUS_WAITING;
			} else {
				order_status = TXOrderStatus.ORDER_STATUS_UNKNOWN;
			}
		} else {
			order_status = TXOrderStatus.ORDER_STATUS_TIMEOUT;
		}
		if (order.has("priceplus"))
			price_plus = (int) order.getDouble("priceplus");
		if (order.has("timeplus"))
			time_plus = (int) order.getDouble("timeplus");

	}

	public void initInfoWithJson(JSONObject info) throws JSONException,
			MalformedURLException, ParseException {
		if (info.has("user_distance"))
			user_distance = info.getDouble("user_distance");
		if (info.has("user_lat"))
			user_lat = info.getDouble("user_lat");
		if (info.has("user_lng"))
			user_lng = info.getDouble("user_lng");
		if (info.has("user_pos"))
			user_pos = info.getString("user_pos");
		if (info.has("user_notice"))
			user_notice = info.getString("user_notice");
		if (info.has("audio")) {
			audio_url = info.getString("audio");
			audio_name = audio_url.substring(audio_url.lastIndexOf("/") + 1);
		}
		if (info.has("msg"))
			user_msg = info.getString("msg");
	}

	public void initUserWithJson(JSONObject user) throws JSONException,
			MalformedURLException, ParseException {
		if (user.has("mobile"))
			user_mobile = user.getString("mobile");
	}

	private void initWithJsonData(String json_data)
			throws MalformedURLException, ParseException, JSONException {
		JSONObject json = new JSONObject(json_data);
		// Type matching is case-sensitive, unlike the status matching.
		if (json.has("type")) {
			String type = json.getString("type");
			if (type.equals("push_order")) {
				order_type = OrderType.PUSH_ORDER;
			} else if (type.equals("weixin_order")) {
				order_type = OrderType.WEIXIN_ORDER;
			}else if (type.equals("push_report")) {
				order_type = OrderType.PUSH_REPORT;
			}else if (type.equals("push_gift")) {
				order_type = OrderType.PUSH_GIFT;
			}
		}
		if (json.has("order")) {
			initOrderWithJson(json.getJSONObject("order"));
		}
		if (json.has("info")) {
			initInfoWithJson(json.getJSONObject("info"));
		}
		if (json.has("user")) {
			initUserWithJson(json.getJSONObject("user"));
		}
		// Report runs after order and info, so its id and audio overwrite theirs.
		if(json.has("report")){
			initReportWithJson(json.getJSONObject("report"));
		}
		// Gift runs last, so its id overrides any id set by order or report.
		if(json.has("gift")){
			initGiftWithJson(json.getJSONObject("gift"));
		}
	}

}
