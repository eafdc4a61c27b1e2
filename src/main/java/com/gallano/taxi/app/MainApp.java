/*
 * Builds the app-wide shared state once the process starts. onCreate installs a crash handler that
 * logs and exits, then runs doInit. doInit creates the app data, fills the core client-identity
 * data, and sets up the Baidu map, search and location objects. It then imports the TTS engine,
 * starts the listener service and media player, and starts the push and cloud service managers.
 * Other components reach these through the public fields. initCoreData fills CoreData from fixed
 * values, telephony, manifest meta-data and package info.
 */
package com.gallano.taxi.app;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.gartetia.taxi.core.CoreData;
import com.gallano.taxi.R;
import com.gallano.taxi.entity.AppUtils;
import com.gallano.taxi.entity.TaxiMediaPlayer;
import com.gallano.taxi.service.BroadcastListenerService;
import com.gallano.taxi.service.BroadcastServiceManager;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.MKRoute;
import com.baidu.mapapi.MKSearch;
import com.mimerel.client.ServiceManager;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;

public class MainApp extends Application {
	private final String TAG = "MainApp";
	protected boolean bInit = false;

	// 应用程序数据对象
	public AppData mAppData = null;

	// 核心数据
	public CoreData mCoreData = null;

	// 口袋云服务管理器
	public ServiceManager mServiceManger;

	// 消息播放器
	public TaxiMediaPlayer mTaxiMediaPlayer;


	// 推送服务管理器
	public BroadcastServiceManager mBroadcastServiceManager;

	public AppData getAppData(){
		return mAppData;
	};

	/**
	 * Logs the thread and the full trace through Logger, so output depends on Logger's outputLog
	 * flag. It then ends the process with status 0 instead of passing the error on.
	 */
	private class GlobalExceptionHandler implements Thread.UncaughtExceptionHandler {

		private String getErrorInfo(Throwable throwable) {
			Writer writer = new StringWriter();
			PrintWriter pw = new PrintWriter(writer);
			throwable.printStackTrace(pw);
			pw.close();
			return writer.toString();
		}

		public void uncaughtException(Thread thread, Throwable ex) {
			Logger.Log("uncaughtException....thread name = "+thread.getName()+" " +thread.toString());
			Logger.Log(getErrorInfo(ex));
			System.exit(0);
		}
	}

	// 收到消息时执行初始化
	private Handler mApplicationHandler = new Handler() {
		// Any message reruns the full doInit, replacing every field and starting the services and
		// timers again.
		public void handleMessage(Message msg) {
			doInit();
		}
	};

	public void doInit() {
		Log.e(TAG,"MainApp doInit");
		// Set before any work, so it stays true even if a later step throws.
		bInit = true;
		
		// 应用程序数据初始化
		mAppData = new AppData();
		mAppData.init(getApplicationContext());

		// 核心数据初始化
		mCoreData  = new  CoreData();
		// Needs mCoreData assigned on the line above, since every helper it calls writes into it.
		initCoreData();

		// 地图相关数据
		mAppData.mBMapManager = new BMapManager(getApplicationContext());
		// The map manager is initialised with its key before start() is called; the search and
		// route objects are created only after that.
		mAppData.mBMapManager.init("3C03F634DC6C579288D462288227617D35EE7C1C",null);
		mAppData.mBMapManager.start();

		mAppData.mMKSearch = new MKSearch();
		mAppData.mMKRoute = new MKRoute();
		mAppData.mMKPoiInfos = new ArrayList<>();

		// The option object is filled with GPS on, the bd09ll coordinate type, cache disabled and
		// POI settings (5 results, distance 1000, extra info). It is then handed to the client in
		// setLocOption.
		mAppData.mLocationClient = new LocationClient(getApplicationContext());
		mAppData.mLocationClientOption = new LocationClientOption();
		mAppData.mLocationClientOption.setOpenGps(true);
		mAppData.mLocationClientOption.setAddrType("all");
		mAppData.mLocationClientOption.setCoorType("bd09ll");
		mAppData.mLocationClientOption.disableCache(true);
		mAppData.mLocationClientOption.setPoiNumber(5);
		mAppData.mLocationClientOption.setPoiDistance(1000);
		mAppData.mLocationClientOption.setPoiExtraInfo(true);
		mAppData.mLocationClient.setLocOption(mAppData.mLocationClientOption);
		
		// 语音引擎
		AppUtils.importXunFeiTtsEngine(getApplicationContext(),
				R.raw.resource);

		
		// 订单列表
		mAppData.mOrderList = new ArrayList<>();

		
		// 消息监听服务
		startService(new Intent(MainApp.this, BroadcastListenerService.class));

		
		// 语音消息
		mTaxiMediaPlayer = new TaxiMediaPlayer(MainApp.this);

		// 推送服务
		mBroadcastServiceManager = new BroadcastServiceManager(getApplicationContext());
		// Each manager is started and then has its timer started; the cloud manager below follows
		// the same order.
		mBroadcastServiceManager.startService();
		mBroadcastServiceManager.startTimer();

		
		// 口袋云服务
		mServiceManger = new ServiceManager(getApplicationContext());
		mServiceManger.startService();
		mServiceManger.startTimer();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Installed before doInit, so a crash during initialisation is also logged and exits.
		Thread.setDefaultUncaughtExceptionHandler(new GlobalExceptionHandler());
		doInit();

		Log.e(TAG,"MainApp onCreate");
	}
	
	@Override
	public void onTerminate() {

		super.onTerminate();
		Log.e(TAG,"MainApp onTerminate");
	}

	//*******************核心数据********************//
	
	private void initCoreData() {
		// Order matters: getApp_info writes a default market, and getChannelCode then overwrites
		// it from manifest meta-data. Reversing the two would lose the channel value.
		getApp_info();

		getDevice_uuid(getApplicationContext());// 获得唯一设备号

		getChannelCode(getApplicationContext());
		// getPackageInfo can throw if the package name is not found. Then only the trace is
		// printed and the version fields keep whatever CoreData already held.
		try {
			getVersionName(getApplicationContext());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void getApp_info() {
		mCoreData.mClientAgent = "android";	//ClientInfo.client_agent
		mCoreData.mMarket = "C299";			//ClientInfo.channel_code
		mCoreData.mClientApp = "driver"; 	//ClientInfo.client_app_code
	}

	/**
	 * 获得手机的唯一标识，手机的IMEI.
	 */
	@SuppressWarnings("deprecation")
	private void getDevice_uuid(Context context) {

		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// String concatenation turns a null device id into the text "null" rather than leaving the
		// field null.
		mCoreData.mDevice_uuid = tm.getDeviceId() + "";

		// Joins model, release and SDK with underscores; for example, model X, release 4.4 and SDK
		// 19 give "X_4.4_19".
		String ua = android.os.Build.MODEL+
				"_" + android.os.Build.VERSION.RELEASE+
				"_" + android.os.Build.VERSION.SDK;

		mCoreData.mDevice_ua = ua;
	}

	/**
	 * Get App versionName and versionCode from Manifest
	 * @param context
	 * @throws Exception
	 */
	private void getVersionName(Context context) throws Exception {
		// 获取packagemanager的实例
		PackageManager packageManager = context.getPackageManager();
		// getPackageName()是当前应用的包名
		PackageInfo packInfo = packageManager.getPackageInfo(
				context.getPackageName(), 0);
		mCoreData.mAppVersion = packInfo.versionName;
		mCoreData.mAppVerCode = packInfo.versionCode;

	}
	
	private void getChannelCode(Context context) {
		// A null result means the key is absent or the lookup failed, and the fixed fallback
		// market is used.
		String channel_code = getMetaData(context, "UMENG_CHANNEL");
		if (null != channel_code) {
			mCoreData.mMarket = channel_code;
		} else {
			mCoreData.mMarket = "C299";
		}
	}
	
	
	/**
	 * Returns the meta-data value via toString, so a numeric entry comes back as text. It returns
	 * null when the app info, bundle or key is missing, or when any exception is thrown, since the
	 * catch is empty.
	 */
	private static String getMetaData(Context context, String metaKey) {
		Bundle metaData = null;
		String appCode = null;
		try {
			ApplicationInfo ai = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);
			if (null != ai) {
				metaData = ai.metaData; // 配置信息写在meta-data标签中
			}

			if (null != metaData) {
				Object value = metaData.get(metaKey);
				if (null != value)
					appCode = value.toString();
			}
		} catch (Exception e) {
		}
		return appCode;
	}

	
}
