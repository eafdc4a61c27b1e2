package com.gallano.taxi.entity;

import com.gallano.taxi.app.AppData;

import java.util.HashMap;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Environment;
import android.text.format.DateFormat;
import android.widget.Toast;

import com.baidu.mapapi.GeoPoint;
import com.gallano.taxi.service.BroadcastListenerService;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

public class AppUtils {

	// ---- app helpers ----

	public static void toastMessageShort(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	public static void toastMessageLong(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
	}

	public static void sendBroadcast(Context context, String action) {
		context.sendBroadcast(new Intent(action));
	}

	// 拨打电话
	public static void makeCall(Context context, String number) {
		context.startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number)));
	}

	// The notices play on the music stream (MediaPlayer's default), so that one is raised.
	public static void adjustToMaxVolume(Context context) {
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		am.setStreamVolume(AudioManager.STREAM_MUSIC, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
	}

	public static boolean isExternalSDCardExist() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	// Same calendar day in the local time zone.
	public static boolean isTheSameDate(long ms1, long ms2) {
		Calendar c1 = Calendar.getInstance();
		c1.setTimeInMillis(ms1);
		Calendar c2 = Calendar.getInstance();
		c2.setTimeInMillis(ms2);
		return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
				&& c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
	}

	public static String getTimeString(long ms) {
		return DateFormat.format("yyyy-MM-dd HH:mm:ss", ms).toString();
	}

	// Degrees to the map's microdegrees.
	public static GeoPoint reverseCoordinateToGeoPoint(double lat, double lng) {
		return new GeoPoint((int) (lat * 1E6), (int) (lng * 1E6));
	}

	// Starts the listener service with the extra the status alarm sends, so it uploads the status.
	public static void noticeDriverStatusChanged(Context context) {
		Intent intent = new Intent();
		intent.putExtra("driver_status", "");
		intent.setClass(context, BroadcastListenerService.class);
		context.startService(intent);
	}

	// Copies the TTS data to files/resource.irf, where the speech engine opens it.
	public static void importXunFeiTtsEngine(Context context, int rawId) {
		try {
			FileUtils.writeFileFromStream(context.getFilesDir().getPath(), "resource.irf",
					context.getResources().openRawResource(rawId));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// The photo a pick returns: the bitmap in "data" after a crop, else the image at the URI that
	// a gallery returns alone; null when neither can be read.
	public static Bitmap getPickedPhoto(Context context, Intent data) {
		if (data.getExtras() != null && data.getExtras().get("data") != null)
			return (Bitmap) data.getExtras().get("data");
		if (data.getData() == null)
			return null;
		try {
			InputStream in = context.getContentResolver().openInputStream(data.getData());
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return null;
		}
	}

	// ---- parameter builders for CoreLayer calls ----

	// key, value, key, value...
	private static HashMap<String, String> buildParams(String... keyValues) {
		HashMap<String, String> params = new HashMap<String, String>();
		for (int i = 0; i + 1 < keyValues.length; i += 2)
			params.put(keyValues[i], keyValues[i + 1]);
		return params;
	}

	// 司机登录
	public static HashMap<String, String> getUserLoginParams(String mobile, String password) {
		return buildParams("mobile", mobile, "password", password);
	}

	// 取回密码
	public static HashMap<String, String> getDoPartnerGetPasswordParams(String mobile) {
		return buildParams("mobile", mobile);
	}

	// 司机注册
	public static HashMap<String, String> getDoPartnerRegisterParams(String company, String certificate, String plateno,
			String mobile, String name, String password, String referee) {
		return buildParams("company", company, "certificate", certificate, "plateno", plateno, "mobile", mobile,
				"name", name, "password", password, "referee", referee);
	}

	// 修改密码
	public static HashMap<String, String> getDoPasswordParams(String mobile, String oldPassword, String newPassword) {
		return buildParams("mobile", mobile, "old_password", oldPassword, "new_password", newPassword);
	}

	// 接到乘客
	public static HashMap<String, String> getDoPartnerPickupParams(String token, int orderId) {
		return buildParams("token", token, "order_id", String.valueOf(orderId));
	}

	// 抢单, with the driver's position
	public static HashMap<String, String> getDoGrabOrderParams(String token, double latitude, double longitude,
			String position, int orderId, String msg) {
		return buildParams("token", token, "lat", String.valueOf(latitude), "lng", String.valueOf(longitude),
				"position", position, "order_id", String.valueOf(orderId), "msg", msg);
	}

	// 抢红包
	public static HashMap<String, String> getDoGrabGiftParams(int giftId, String token) {
		return buildParams("order_id", String.valueOf(giftId), "token", token);
	}

	// 投诉乘客
	public static HashMap<String, String> getDoPartnerEvaluate(int orderId, String content) {
		return buildParams("order_id", String.valueOf(orderId), "content", content);
	}

	// 规则说明: recommend_partner, recommend_user, cash_coupon
	public static HashMap<String, String> getDoGetRuleParams(String type) {
		return buildParams("type", type);
	}

	// 查询代金券
	public static HashMap<String, String> getDoQueryCouponParams(String token, String code) {
		return buildParams("token", token, "code", code);
	}

	// 使用代金券
	public static HashMap<String, String> getDoCashCouponParams(String token, String code, int orderId) {
		return buildParams("token", token, "code", code, "order_id", String.valueOf(orderId));
	}

	// 推荐司机或乘客
	public static HashMap<String, String> getDoRecommendPartnerParams(long partnerId, String mobile) {
		return buildParams("partner_id", String.valueOf(partnerId), "mobile", mobile);
	}

	// 意见反馈
	public static HashMap<String, String> getFeedbackParams(String mobile, String content) {
		return buildParams("mobile", mobile, "content", content);
	}

	// 上传头像: the command uploads the file at photoPath
	public static HashMap<String, String> getDoPartnerAvatarEditParams(String token, String photoPath) {
		return buildParams("token", token, "avatar", photoPath);
	}

	// 上传名片: the command uploads the file at photoPath
	public static HashMap<String, String> getDoPartnerCardEditParams(String token, String photoPath) {
		return buildParams("token", token, "card", photoPath);
	}

	// 状态上报: status, position and push client id
	public static HashMap<String, String> getDoPartnerStatusParams(AppData appData) {
		DriverGeo geo = appData.getDriverGeo();
		return buildParams("token", appData.mPartner.mToken, "status", appData.getDriverStatus(),
				"lat", String.valueOf(geo.mLatitude), "lng", String.valueOf(geo.mLongitude),
				"position", geo.mPosition, "city", geo.mCity, "clientid", appData.mClientid);
	}

}
