/*
 * Keeps the app's shared runtime state: the driver profile, driver status, current order, driver
 * position, broadcast file name and daily online time. It persists this state in three places: the
 * "dfs_info" preferences for profile, auto flag and status; the "df_cinfo" preferences for online
 * time; and a serialized private file for order, position and file name. init sets defaults and
 * then loads all three, so it has to run before the getters are relied on. Each change method
 * replaces one value and writes it out at once, keeping stored data in step with memory.
 */
package com.gallano.taxi.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.gartetia.taxi.core.entity.CEPartner;
import com.gallano.taxi.db.DBManager;
import com.gallano.taxi.entity.AppUtils;
import com.gallano.taxi.entity.DriverGeo;
import com.gallano.taxi.entity.OrderInfo;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.MKPoiInfo;
import com.baidu.mapapi.MKRoute;
import com.baidu.mapapi.MKSearch;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public class AppData {

	private final String TAG = "AppData";
	/**
	 * Longest gap, in seconds, between two online-time updates that is counted in full; it is
	 * public and not final, so callers can change it.
	 */
	public static long MAX_INTERVAL_STATUS = 300;
	protected boolean bInit = false;

	public boolean mAuto = false;
	public String mClientid = "";
	public CEPartner mPartner = null;
	public ArrayList<OrderInfo> mOrderList;

	public BMapManager mBMapManager;// 百度地图通用消息管理
	public DBManager mDBManager;// 数据管理器

	/**
	 * Set by init and popAppInfo, and written to the data file whenever the order, position or
	 * broadcast file changes.
	 */
	private OrderInfo mOrderInfo = null;
	private DriverGeo mDriverGeo = null;
	private String mDriverStatus = null;

	public String mLastDriverStatus = null;
	public LocationClient mLocationClient;
	public LocationClientOption mLocationClientOption;
	public MKSearch mMKSearch;
	public ArrayList<MKPoiInfo> mMKPoiInfos;
	public MKRoute mMKRoute;
	public String mBroadcastFileName;
	
	public long mServerOnlineTime = 0L;
	public long mOnlineTime = 0L;
	public long mLastTS = 0L;

	public AppData() {
		bInit = false;
		Log.d(TAG, "bInit:" + bInit);
	}

	public void init(Context context) {
		if (mDriverStatus != null && mPartner != null)
			bInit = true;
		else
			bInit = false;

		bInit = true;
		Log.d(TAG, "appdata init");

		// Defaults come first, so a source missing on disk, such as the data file on a first
		// start, leaves these values in place. The "OFFLINE" status is then overwritten by the
		// stored status, whose own default is also "OFFLINE".
		mOrderInfo = new OrderInfo();
		mDriverStatus = "OFFLINE";
		mBroadcastFileName = "";

		getDefault_info(context);
		getDefault_DriverStatus(context);
		getDefault_CInfo(context);
		popAppInfo(context);
	}

	public String getDriverStatus() {
		Log.d(TAG, "getDriverStatus:" + mDriverStatus);
		return mDriverStatus;
	}

	public OrderInfo getOrderInfo() {
		// Lazy creation covers a data file that stored null for this object.
		if (mOrderInfo == null) {
			mOrderInfo = new OrderInfo();
		}
		return mOrderInfo;
	}

	public DriverGeo getDriverGeo() {
		if (mDriverGeo == null) {
			mDriverGeo = new DriverGeo();
		}
		return mDriverGeo;
	}

	public String getBroadcastFileName() {
		return mBroadcastFileName;
	}

	/**
	 * Only the status key is written here; the serialized file is left as it is.
	 */
	public void changeDriverStatus(Context context, String a_status) {
		Log.e(TAG, "changeDriverStatus" + a_status);
		mDriverStatus = a_status;
		saveDriverStatus(context);
	}

	/**
	 * Each of these rewrites the whole data file with all three values, not just the changed one.
	 */
	public void changeOrderInfo(Context context, OrderInfo a_orderinfo) {
		mOrderInfo = a_orderinfo;
		pushAppInfo(context);
	}

	public void changeDriverGeo(Context context, DriverGeo a_drivergeo) {
		mDriverGeo = a_drivergeo;
		pushAppInfo(context);
	}

	public void changeBraodcastFile(Context context, String a_file) {
		mBroadcastFileName = a_file;
		pushAppInfo(context);
	}

	/**
	 * A null status is skipped, so the previously stored value stays.
	 */
	private void saveDriverStatus(Context context) {
		Log.d(TAG, "save driver info:" + mDriverStatus);
		if (mDriverStatus != null) {
			SharedPreferences sharedPreferences = context.getSharedPreferences("dfs_info", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString(AppConsts.DF_KEY_P_STATUS, mDriverStatus);
			editor.commit();
		}
	}

	public void getDefault_DriverStatus(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("dfs_info", Context.MODE_PRIVATE);

		mDriverStatus = sharedPreferences.getString(AppConsts.DF_KEY_P_STATUS, "OFFLINE");
		Log.d(TAG, "driver info:" + mDriverStatus);
	}

	/************************************
	 * 读取默认存储的司机用户信息
	 * 
	 * @param context
	 */
	public void getDefault_info(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("dfs_info", Context.MODE_PRIVATE);

		// mPartner is always replaced by a new object, filled field by field from preferences with
		// empty or zero defaults.
		mPartner = new CEPartner();
		this.mAuto = sharedPreferences.getBoolean("df_auto", false);
		mPartner.mMobile = sharedPreferences.getString(AppConsts.DF_KEY_P_MOBILE, "");
		// Once saveDefault_info has removed this key, mPassword reads back as an empty string.
		mPartner.mPassword = sharedPreferences.getString(AppConsts.DF_KEY_P_PASSWORD, "");
		mPartner.mToken = sharedPreferences.getString(AppConsts.DF_KEY_P_TOKEN, "");
		mPartner.mAvatar = sharedPreferences.getString(AppConsts.DF_KEY_P_AVATAR, "");
		mPartner.mCard = sharedPreferences.getString(AppConsts.DF_KEY_P_CARD, "");
		mPartner.mCertificate = sharedPreferences.getString(AppConsts.DF_KEY_P_CERTIFICATE, "");
		mPartner.mCompany = sharedPreferences.getString(AppConsts.DF_KEY_P_COMPANY, "");
		mPartner.mName = sharedPreferences.getString(AppConsts.DF_KEY_P_NAME, "");
		mPartner.mPlateno = sharedPreferences.getString(AppConsts.DF_KEY_P_PLATENO, "");
		mPartner.mFlowerNumber = sharedPreferences.getLong(AppConsts.DF_KEY_P_FLOWERNUMBER, 0);
		mPartner.mOrderNumber = sharedPreferences.getLong(AppConsts.DF_KEY_P_ORDERNUMBER, 0);
		mPartner.mID = sharedPreferences.getLong(AppConsts.DF_KEY_P_ID, 0);
	}

	/**
	 * 存储司机用户信息
	 * */
	public void saveDefault_info(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("dfs_info", Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean("df_auto", mAuto);
		editor.putString(AppConsts.DF_KEY_P_MOBILE, mPartner.mMobile);
		// the password is not kept on the device; the stored token serves the next start
		editor.remove(AppConsts.DF_KEY_P_PASSWORD);
		editor.putString(AppConsts.DF_KEY_P_TOKEN, mPartner.mToken);
		editor.putString(AppConsts.DF_KEY_P_AVATAR, mPartner.mAvatar);
		editor.putString(AppConsts.DF_KEY_P_CARD, mPartner.mCard);
		editor.putString(AppConsts.DF_KEY_P_CERTIFICATE, mPartner.mCertificate);
		editor.putString(AppConsts.DF_KEY_P_COMPANY, mPartner.mCompany);
		editor.putString(AppConsts.DF_KEY_P_NAME, mPartner.mName);
		editor.putString(AppConsts.DF_KEY_P_PLATENO, mPartner.mPlateno);
		editor.putLong(AppConsts.DF_KEY_P_FLOWERNUMBER, mPartner.mFlowerNumber);
		editor.putLong(AppConsts.DF_KEY_P_ORDERNUMBER, mPartner.mOrderNumber);
		editor.putLong(AppConsts.DF_KEY_P_ID, mPartner.mID);
		
		// Status is saved with the profile in the same preferences file that saveDriverStatus
		// writes to.
		editor.putString(AppConsts.DF_KEY_P_STATUS, mDriverStatus);
		editor.commit();
	}

	public void clearAuto_info(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("dfs_info", Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = sharedPreferences.edit();
		// Only the auto flag changes; the rest of the stored profile stays.
		this.mAuto = false;
		editor.putBoolean("df_auto", mAuto);
		editor.commit();
	}

	/**
	 * 把订单信息压入文件
	 * */
	private void pushAppInfo(Context ctx) {
		try {
			FileOutputStream fileOutputStream = ctx.openFileOutput(AppConsts.AP_DATA_FILE, Context.MODE_PRIVATE);
			ObjectOutputStream oos = new ObjectOutputStream(fileOutputStream);
			// Write order is version, order info, geo, then file name, and popAppInfo reads in
			// exactly this order, so any change must be made in both. OrderInfo and DriverGeo must
			// be Serializable, or writeObject throws an IOException, which is printed and dropped
			// like the other errors here.
			oos.writeObject(AppConsts.AP_DATA_VER_2);
			oos.writeObject(mOrderInfo);
			oos.writeObject(mDriverGeo);
			oos.writeObject(mBroadcastFileName);
			oos.flush();
			oos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 从文件中拉入订单信息
	 * */
	private void popAppInfo(Context ctx) {
		try {
			FileInputStream fileInputStream = ctx.openFileInput(AppConsts.AP_DATA_FILE);
			ObjectInputStream ois = new ObjectInputStream(fileInputStream);
			// A missing file, an unknown version tag or a read error leaves the fields as init set
			// them. A version 1 file carries no broadcast file name, so that value stays empty.
			String ver = (String) ois.readObject();
			if (ver != null) {
				if (ver.equalsIgnoreCase(AppConsts.AP_DATA_VER_1)) {
					mOrderInfo = (OrderInfo) ois.readObject();
					mDriverGeo = (DriverGeo) ois.readObject();
				} else if (ver.equalsIgnoreCase(AppConsts.AP_DATA_VER_2)) {
					mOrderInfo = (OrderInfo) ois.readObject();
					mDriverGeo = (DriverGeo) ois.readObject();
					mBroadcastFileName = (String) ois.readObject();
				}
			}
			ois.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	public void updateCInfo_OnlineTime(Context context) {

		long l_span = 0L;
		long l_curTS = System.currentTimeMillis();

		// Time counts only when status is not "OFFLINE"; mDriverStatus must be non-null, which
		// init ensures. A clock that moved backwards gives a span of 0.
		if (!mDriverStatus.equals("OFFLINE")) {
			if (l_curTS >= mLastTS)
				l_span = (l_curTS - mLastTS) / 1000L;

			// Example: a last update at 10:00:00 and now 10:02:30 gives 150 s, added in full; now
			// 10:07:00 gives 420 s, above 300, so only 60 s count.
			if (l_span > MAX_INTERVAL_STATUS) {
				l_span = 60L; // 间隔过长时按60秒计
			}
		} else {
			l_span = 0L;
		}

		// On a new date the total restarts from this span instead of adding to the previous day's
		// total.
		if (AppUtils.isTheSameDate(l_curTS, mLastTS)) {
			mOnlineTime += l_span;
		} else
			mOnlineTime = l_span;
		// mLastTS advances even while OFFLINE, so offline time is not counted once the status
		// changes back.
		mLastTS = l_curTS;

		// Uses the "df_cinfo" file, separate from "dfs_info"; getDefault_CInfo reads these two
		// keys back during init.
		SharedPreferences sharedPreferences = context.getSharedPreferences("df_cinfo", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putLong(AppConsts.DF_KEY_P_ONLINETIME, mOnlineTime);
		editor.putLong(AppConsts.DF_KEY_P_TIMESTAMP, mLastTS);
		editor.commit();
	}

	public void getDefault_CInfo(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("df_cinfo", Context.MODE_PRIVATE);
		mOnlineTime = sharedPreferences.getLong(AppConsts.DF_KEY_P_ONLINETIME, 0L);
		mLastTS = sharedPreferences.getLong(AppConsts.DF_KEY_P_TIMESTAMP, 0L);
	}

}
