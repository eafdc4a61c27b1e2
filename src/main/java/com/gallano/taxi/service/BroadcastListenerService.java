/*
 * Runs the driver app's background work: it takes commands through onStart, turns location fixes
 * and map search results into shared app data plus broadcasts, and reacts to partner-status
 * messages with notifications or a forced logout. Each onStart takes a CPU wake lock and a Wi-Fi
 * lock, then hands both back two seconds later on the main-thread Handler. Intent extras are
 * checked in a fixed order, and the first of clientid_data, driver_status or open_broadcast that
 * is present stops the later checks. New orders from json_data go into the app-wide order list and
 * open order screens, while report audio replaces the looping broadcast clip. One MediaPlayer
 * field is shared by the broadcast clip and the grab result sounds, and the isBroadcasting flag
 * tracks its async prepare and completion.
 */
package com.gallano.taxi.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.gartetia.taxi.core.CoreMsg;
import com.gartetia.taxi.core.CoreMsgCode;
import com.gartetia.taxi.core.CoreMsgListener;
import com.gartetia.taxi.core.entity.CEDataBox;
import com.gallano.taxi.R;
import com.gallano.taxi.activity.LoginActivity;
import com.gallano.taxi.activity.MainActivity;
import com.gallano.taxi.activity.OrderActivity;
import com.gallano.taxi.activity.OrdersActivity;
import com.gallano.taxi.app.MainApp;
import com.gallano.taxi.entity.AppUtils;
import com.gallano.taxi.entity.DriverGeo;
import com.gallano.taxi.entity.FileUtils;
import com.gallano.taxi.entity.HttpDownloader;
import com.gallano.taxi.entity.OrderInfo;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.MKAddrInfo;
import com.baidu.mapapi.MKBusLineResult;
import com.baidu.mapapi.MKDrivingRouteResult;
import com.baidu.mapapi.MKPoiResult;
import com.baidu.mapapi.MKSearch;
import com.baidu.mapapi.MKSearchListener;
import com.baidu.mapapi.MKSuggestionResult;
import com.baidu.mapapi.MKTransitRouteResult;
import com.baidu.mapapi.MKWalkingRouteResult;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

//用于从后台监听广播接收器
public class BroadcastListenerService extends Service implements
		MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,BDLocationListener,MKSearchListener,CoreMsgListener {

	private final String TAG = this.getClass().getSimpleName();

	public static final String LOCK_NAME_STATIC = "BLS.WakeLock";
	public static final String LOCK_NAME_WIFI = "BLS.WifiLock";
	/**
	 * Process-wide partial wake lock, created lazily by getLock and shared by every instance; it
	 * is nulled again once no hold remains.
	 */
	private static PowerManager.WakeLock lockStatic = null;
	/**
	 * Process-wide Wi-Fi lock; it is not reference counted, so one release frees it however many
	 * times onStart acquired it.
	 */
	private static WifiManager.WifiLock sWifiLock = null;
	private final int TimerInterval = 3000*30;
	private AlarmManager mAlarmManager;
	private PendingIntent mPendingIntent;
	/**
	 * Receives the upload_driver_status_action broadcast; registered in onCreate and unregistered
	 * in onDestroy.
	 */
	private BroadcastReceiver mAlarmReceiver = new AlarmStatusReceiver(this);

	private BMapManager mBMapManager;
	private MKSearch mMKSearch;

	private MainApp mMainApp;
	// 广播
	private MediaPlayer broadcastMediaPlayer;
	private boolean isBroadcasting;

	private TaxiManager mTaxiManager;

	private Handler mLockHandler;
	/* 存放异步任务的工作队列 */
	private ExecutorService mExecutorService = Executors
			.newSingleThreadExecutor();

	public ExecutorService getExecutorService() {
		return mExecutorService;
	}

	/* 存放异步任务的工作队列任务提交器和计数器 */
	public class TaskTracker {
		/**
		 * Owning service; both counter methods lock and change the tracker that this service
		 * returns, not necessarily this object.
		 */
		final BroadcastListenerService broadcastService;
		public int count;

		public TaskTracker(BroadcastListenerService broadcastService) {
			this.broadcastService = broadcastService;
			count = 0;
		}

		/**
		 * Adds one to the shared count while holding the tracker's monitor, so increase and
		 * decrease from different threads don't lose updates.
		 */
		public void increase() {
			synchronized (broadcastService.getTaskTracker()) {
				broadcastService.getTaskTracker().count++;
				Log.d(TAG, "Incremented task count to " + count);
			}
		}

		public void decrease() {
			synchronized (broadcastService.getTaskTracker()) {
				broadcastService.getTaskTracker().count--;
				Log.d(TAG, "Decremented task count to " + count);
			}
		}
	}

	/**
	 * Sends work to the service's single-thread executor, so submitted tasks run one at a time in
	 * submission order.
	 */
	public class TaskSubmitter {
		final BroadcastListenerService broadcastService;

		public TaskSubmitter(BroadcastListenerService broadcastService) {
			this.broadcastService = broadcastService;
		}

		/**
		 * Returns null instead of throwing when the task is null or the executor is already shut
		 * down, so callers must check for null before using the Future.
		 */
		public Future<?> submit(Runnable task) {
			Future<?> result = null;
			if (!broadcastService.getExecutorService().isTerminated()
					&& !broadcastService.getExecutorService().isShutdown() && task != null) {
				result = broadcastService.getExecutorService().submit(task);
			}
			return result;
		}
	}
	private TaskSubmitter taskSubmitter = new TaskSubmitter(this);

	public TaskSubmitter getTaskSubmitter() {
		return taskSubmitter;
	}

	private TaskTracker taskTracker = new TaskTracker(this);

	public TaskTracker getTaskTracker() {
		return taskTracker;
	}

	/**
	 * Each call adds one hold to the reference-counted lock, and each hold needs its own release.
	 */
	public static void acquireStaticLock(Context context) {
		getLock(context).acquire();
	}

	/**
	 * Static and synchronized so that concurrent first callers share one lock instead of each
	 * creating their own.
	 */
	private synchronized static PowerManager.WakeLock getLock(Context context) {
		if (lockStatic == null) {
			PowerManager mgr = (PowerManager) context
					.getSystemService(Context.POWER_SERVICE);
			lockStatic = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
					LOCK_NAME_STATIC);
			// Counted mode: the CPU stays awake until releases equal acquires.
			lockStatic.setReferenceCounted(true);
		}
		return lockStatic;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		MobclickAgent.onError(this);
		Log.e(TAG, "Service onCreate");
		// Created on the main thread, so the delayed lock release in onStart also runs there.
		mLockHandler = new Handler();

		// Variables are set up before the map components, because initMapComponents reads mMainApp
		// through getmMainApp.
		initVars();
		initMapComponents();
		// 注册接收器
		registerAlarmReceiver();
	}

	public static Intent getIntent(Context ctx) {
		return new Intent(ctx, BroadcastListenerService.class);
	}

	public TaxiManager getTaxiManager() {
		return mTaxiManager;
	}

	/**
	 * 初始化变量
	 */
	private void initVars() {
		mMainApp = (MainApp) getApplication();
		// 初始化广播
		broadcastMediaPlayer = new MediaPlayer();
		// The service itself receives prepare, completion and error callbacks, and these keep
		// isBroadcasting in step with playback.
		broadcastMediaPlayer.setOnPreparedListener(this);
		broadcastMediaPlayer.setOnErrorListener(this);
		broadcastMediaPlayer.setOnCompletionListener(this);
		isBroadcasting = false;

		// The TaxiManager reports driver status for uploadDriverStatus.
		mTaxiManager = new TaxiManager(this);
	}

	// 注册接收器，当接收到广播消息之后，会执行该接收器的内容
	private void registerAlarmReceiver() {
		IntentFilter filter = new IntentFilter();
		// Only this action is matched; the receiver gets nothing else.
		filter.addAction("upload_driver_status_action");
		registerReceiver(mAlarmReceiver, filter);
	}

	private void unregisterAlarmReceiver() {
		this.unregisterReceiver(mAlarmReceiver);
	}

	/**
	 * Uses the location client and map objects owned by the application's data holder, so they
	 * live longer than this service.
	 */
	private void initMapComponents() {
		getmMainApp().getAppData().mLocationClient.registerLocationListener(this);
		getmMainApp().getAppData().mLocationClient.start();
		// A short scan span is set before the first request, then widened to 3000*30 for later
		// updates.
		getmMainApp().getAppData().mLocationClient.getLocOption().setScanSpan(500);
		getmMainApp().getAppData().mLocationClient.requestLocation();
		getmMainApp().getAppData().mLocationClient.getLocOption().setScanSpan(3000*30);
		
		mBMapManager = ((MainApp)getApplication()).getAppData(). mBMapManager;
		mMKSearch = ((MainApp)getApplication()).getAppData(). mMKSearch;
		
		// Registers this service as the search listener, which sends route and POI results to the
		// onGet* callbacks below.
		mMKSearch.init(mBMapManager, this);
		
		// Limits POI search results to 20 per page for every search, since the setting is static.
		MKSearch.setPoiPageCapacity(20);
		
		mBMapManager.start();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		if (intent != null) {
			// A null intent skips every step, including the lock hold and the delayed release.
			acquireStaticLock(this);

			// 锁定WIFI
			if (sWifiLock == null) {
				WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
				sWifiLock = wm.createWifiLock(LOCK_NAME_WIFI);
				// Reference counting is off, so repeated onStart calls stack no holds; the single
				// release in the delayed Runnable frees the lock fully.
				sWifiLock.setReferenceCounted(false);
			}
			if (sWifiLock != null) {
				sWifiLock.acquire();
			}

			// Cleared by the first handled command among client id, driver status and open
			// broadcast, which makes them exclusive; json_data leaves it set, so grab_* extras can
			// still run in the same call.
			boolean bNext = true;

			// 得到客户端ID
			if (intent.hasExtra("clientid_data")) {
				// The client id is only stored here, for other parts of the app to read.
				String data = intent.getStringExtra("clientid_data");
				getmMainApp().getAppData().mClientid = data;
				Log.e(TAG, "CLIENTID:" + getmMainApp().getAppData().mClientid);
				bNext = false;
			}

			// Location updates run only while the driver isn't OFFLINE; the status itself is read
			// from app data, not from the extra.
			if (bNext && intent.hasExtra("driver_status")) {
				if (((MainApp) getApplication()).getAppData().getDriverStatus()
						.equals("OFFLINE")) {
					// 关闭定位
					((MainApp) getApplication()).getAppData().mLocationClient
							.stop();
				} else {
					// 打开定位
					((MainApp) getApplication()).getAppData().mLocationClient
							.start();
				}

				uploadDriverStatus();

				bNext = false;
			}

			if (bNext && intent.hasExtra("open_broadcast")) {
				// Toggles playback: a second open_broadcast while playing stops it, otherwise the
				// clip is loaded and started.
				if (isBroadcasting) {
					broadcastMediaPlayer.stop();
					isBroadcasting = false;
				} else {
					// reset returns the player to its idle state so that setDataSource is allowed;
					// the listeners are set again on the current instance.
					try {
						broadcastMediaPlayer.reset();
						broadcastMediaPlayer.setDataSource(FileUtils.AppBroadcastAudioFilePath
								+ File.separator
								+ mMainApp.getAppData().getBroadcastFileName());
						broadcastMediaPlayer.setOnPreparedListener(this);
						broadcastMediaPlayer.setOnCompletionListener(this);
						broadcastMediaPlayer.setOnErrorListener(this);
						// Returns at once; playback starts in onPrepared, which also sets
						// isBroadcasting to true.
						broadcastMediaPlayer.prepareAsync();
					} catch (IllegalArgumentException e) {
						isBroadcasting = false;
					} catch (IllegalStateException e) {
						isBroadcasting = false;
					} catch (IOException e) {
						isBroadcasting = false;
					}
				}

				bNext = false;

			}

			if (bNext && intent.hasExtra("json_data")) {
				// Orders are ignored unless the status is exactly ONLINE, and a null status counts
				// as not online.
				if (getmMainApp().getAppData().getDriverStatus() == null
						|| !getmMainApp().getAppData().getDriverStatus()
								.equals("ONLINE")) {
				} else {
					final OrderInfo newOrder = new OrderInfo();
					newOrder.initWithJson(intent.getStringExtra("json_data"));
					// The distance to the customer is measured from the last stored driver
					// position.
					newOrder.updateUserDistance(
							getmMainApp().getAppData().getDriverGeo().mLatitude,
							getmMainApp().getAppData().getDriverGeo().mLongitude);

					// Orders are accepted only while fewer than three are pending, so each add
					// raises the size that notifyNewOrder switches on.
					if (getmMainApp().getAppData().getDriverStatus()
							.equals("ONLINE")
							&& getmMainApp().getAppData().mOrderList != null
							&& getmMainApp().getAppData().mOrderList.size() < 3) {
						switch (newOrder.order_type) {
						case PUSH_ORDER:
							// When the audio name would resolve outside the temp folder (or is
							// empty), the order is added at once without downloading; otherwise
							// the audio is fetched first.
							if (!isInsideFolder(FileUtils.AppTempFilePath,
									newOrder.audio_name)) {
								getmMainApp().getAppData().mOrderList
										.add(newOrder);
								notifyNewOrder();
								break;
							}
							// Success and failure both add the order, so a failed download still
							// lets the order through, but only after the download attempt has
							// finished.
							HttpDownloader d = new HttpDownloader();
							d.setOnCompletionListener(new HttpDownloader.OnCompletionListener() {

								@Override
								public void onCompletion(Object obj) {
									getmMainApp().getAppData().mOrderList
											.add(newOrder);
									notifyNewOrder();
								}

							});
							d.setOnErrorListener(new HttpDownloader.OnErrorListener() {

								@Override
								public void onError() {
									getmMainApp().getAppData().mOrderList
											.add(newOrder);
									notifyNewOrder();
								}

							});
							d.downloadFile(newOrder.getAudioUrlTs(), 
									FileUtils.AppTempFilePath,
									newOrder.audio_name);
							break;
						case WEIXIN_ORDER:
							getmMainApp().getAppData().mOrderList.add(newOrder);
							notifyNewOrder();
							break;
						case PUSH_GIFT:
							getmMainApp().getAppData().mOrderList.add(newOrder);
							notifyNewOrder();
							break;

						default:
							break;
						}
					}

					// Report audio is downloaded into the broadcast folder only when its name
					// resolves inside that folder; only a completion listener is set, so a failed
					// download changes nothing.
					if (newOrder.order_type == OrderInfo.OrderType.PUSH_REPORT
							&& isInsideFolder(FileUtils.AppBroadcastAudioFilePath,
									newOrder.audio_name)) {
						HttpDownloader d = new HttpDownloader();
						d.setOnCompletionListener(new HttpDownloader.OnCompletionListener() {

							@Override
							public void onCompletion(Object obj) {
								// 更换广播文件
								mMainApp.getAppData().changeBraodcastFile(
										mMainApp.getApplicationContext(),
										newOrder.audio_name);

								// While the clip is playing, the old files are kept and playback
								// goes on; the new file takes effect on the next load.
								if (!isBroadcasting) {
									// 清空缓存音频文件
									FileUtils
											.deleteFilesExcept(
													FileUtils.AppBroadcastAudioFilePath,
													mMainApp.getAppData()
															.getBroadcastFileName());

									// Plays the new clip right away only when no order is pending,
									// so it doesn't talk over an order screen.
									if (mMainApp.getAppData().mOrderList
											.size() == 0) {
										try {
											broadcastMediaPlayer.reset();
											broadcastMediaPlayer
													.setDataSource(FileUtils.AppBroadcastAudioFilePath
															+ File.separator
															+ mMainApp
																	.getAppData()
																	.getBroadcastFileName());
											broadcastMediaPlayer
													.setOnPreparedListener(BroadcastListenerService.this);
											broadcastMediaPlayer
													.setOnCompletionListener(BroadcastListenerService.this);
											broadcastMediaPlayer
													.setOnErrorListener(BroadcastListenerService.this);
											broadcastMediaPlayer
													.prepareAsync();
										} catch (IllegalArgumentException e) {
											isBroadcasting = false;
										} catch (IllegalStateException e) {
											isBroadcasting = false;
										} catch (IOException e) {
											isBroadcasting = false;
										}
									}
								}

							}

						});

						d.downloadFile(newOrder.getAudioUrlTs(), 
								FileUtils.AppBroadcastAudioFilePath,
								newOrder.audio_name);
					}
				}
			}

			// 留资成功
			if (bNext && intent.hasExtra("grab_gift_success")) {
				// Each grab_* extra releases the service player and replaces it with one built by
				// MediaPlayer.create. No listeners are set on it, so its playback never changes
				// isBroadcasting.
				broadcastMediaPlayer.release();
				// MediaPlayer.create already prepares the player, so start can follow at once.
				broadcastMediaPlayer = MediaPlayer.create(this,
						R.raw.anyi_gift_success);
				broadcastMediaPlayer.start();
			}

			if (bNext && intent.hasExtra("grab_gift_failure")) {
				broadcastMediaPlayer.release();
				broadcastMediaPlayer = MediaPlayer.create(this,
						R.raw.anyi_gift_failure);
				broadcastMediaPlayer.start();
			}

			if (bNext && intent.hasExtra("grab_order_success")) {
				broadcastMediaPlayer.release();
				broadcastMediaPlayer = MediaPlayer.create(this,
						R.raw.anyi_order_success);
				broadcastMediaPlayer.start();
			}

			if (bNext && intent.hasExtra("grab_order_failure")) {
				broadcastMediaPlayer.release();
				broadcastMediaPlayer = MediaPlayer.create(this,
						R.raw.anyi_order_failure);
				broadcastMediaPlayer.start();
			}

			if (bNext && intent.hasExtra("grab_order_timeout")) {
				broadcastMediaPlayer.release();
				broadcastMediaPlayer = MediaPlayer.create(this,
						R.raw.anyi_order_timeout);
				broadcastMediaPlayer.start();
			}

			// 两秒后释放wakelock
			mLockHandler.postDelayed(new Runnable() {

				// Runs two seconds after each start, which gives the work above time to begin
				// while the CPU is held awake.
				@Override
				public void run() {
					// The delayed release runs once per start and gives back that start's hold.
					// Each reference is dropped once nothing holds its lock, so the next onStart
					// builds fresh locks.
					if (lockStatic != null && lockStatic.isHeld()) {
						lockStatic.release();
						if (!lockStatic.isHeld()) lockStatic = null;
					}
					if (sWifiLock != null && sWifiLock.isHeld()) {
						sWifiLock.release();
						sWifiLock = null;
					}
				}

			}, 2000);
		}
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "Service onDestroy");

		// Unregisters the alarm receiver first, so no status broadcast reaches a service that is
		// tearing down.
		this.unregisterAlarmReceiver();
		// After shutdown, TaskSubmitter.submit returns null instead of queuing new work.
		mExecutorService.shutdown();

		if (mMainApp.getAppData().mLocationClient != null) {
			mMainApp.getAppData().mLocationClient.stop();
			mMainApp.getAppData().mLocationClient.unRegisterLocationListener(this);
		}
		// Releases whichever player is current, either the broadcast player or the last grab-sound
		// player.
		broadcastMediaPlayer.release();

		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void start() {

		Log.d(TAG, "broadcast start()...  alarm");
		registerAlarmReceiver();

	}

	/**
	 * Canonical paths resolve "..", so for folder /a/b the name x.mp3 gives /a/b/x.mp3 (true) and
	 * ../c gives /a/c (false). A name that resolves to the folder itself fails the separator
	 * check, and null, empty or unresolvable names give false.
	 */
	private static boolean isInsideFolder(String folder, String name) {
		if (name == null || name.length() == 0) {
			return false;
		}
		try {
			File base = new File(folder).getCanonicalFile();
			File target = new File(base, name).getCanonicalFile();
			return target.getPath().startsWith(base.getPath() + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	private void startActivityFromService(Context ctx, Class<?> activityClass) {
		Intent intent = new Intent();
		intent.setClass(ctx, activityClass);
		// NEW_TASK is needed to start an activity from a service context; CLEAR_TOP with
		// SINGLE_TOP reuses a running instance of the target screen.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	}

	private void notifyNewOrder() {
		// Switches on the list size after the add: with 1 order, all audio stops and the
		// single-order screen opens; with 2, the list screen opens and change_mission_action is
		// sent; with 3, only the list screen opens; any other size does nothing.
		switch (getmMainApp().getAppData().mOrderList.size()) {
		case 1:
			// 停止常驻广播
			((MainApp) getApplication()).mTaxiMediaPlayer.stop();
			broadcastMediaPlayer.stop();
			isBroadcasting = false;
			startActivityFromService(this, OrderActivity.class);
			break;
		case 2:
			startActivityFromService(this, OrdersActivity.class);
			sendBroadcast(new Intent("change_mission_action"));
			break;
		case 3:
			startActivityFromService(this, OrdersActivity.class);
			break;
		default:
			break;
		}
	}

	// 上传接车状态
	private void uploadDriverStatus() {
		mTaxiManager.reportPartnerStatus();
	}

	/**
	 * Every notice is posted under the app_name id, so a new one replaces the notice before it.
	 */
	private void sendNotification(int code) {
		NotificationManager nm = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = new Notification();
		Intent intent = new Intent();
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		switch (code) {
		case CoreMsgCode.K_CMC_OK: {
			// OK and network-error notices are shown only when is_main_activity_first_create is
			// false and the driver is neither OFFLINE nor unknown.
			if (!getSharedPreferences("app_settings", Context.MODE_PRIVATE)
					.getBoolean("is_main_activity_first_create", false)) {
				if ((mMainApp.getAppData().getDriverStatus() == null)
						|| mMainApp.getAppData().getDriverStatus()
								.equals("OFFLINE")) {
				} else {
					String title = "微打车司机出车中";
					n.icon = R.drawable.logo_online;
					n.tickerText = title;
					intent.setClass(getApplication(), MainActivity.class);
					// Turns seconds into hours and minutes, for example 5025 s gives 5025/3600 = 1
					// hour and 5025%3600/60 = 1425/60 = 23 minutes.
					n.setLatestEventInfo(
							getApplicationContext(),
							title,
							String.format("今日在线：%d小时%d分",
									mMainApp.getAppData().mServerOnlineTime / 3600,
									mMainApp.getAppData().mServerOnlineTime % 3600 / 60),
							PendingIntent.getActivity(getApplicationContext(),
									0, intent,
									PendingIntent.FLAG_UPDATE_CURRENT));
					nm.notify(R.string.app_name, n);
				}
			}
		}
			break;

		// The invalid-token notice has no status check and opens the login screen.
		case CoreMsgCode.K_CMC_INVALID_TOKEN: {
			String title = "微打车司机异常退出";
			n.icon = R.drawable.logo_offline;
			n.tickerText = title;
			intent.setClass(getApplication(), LoginActivity.class);
			n.setLatestEventInfo(getApplicationContext(), title, "您的账号已在其它地方登陆，如有问题请联系客服", PendingIntent.getActivity(
							getApplicationContext(), 0, intent,
							PendingIntent.FLAG_UPDATE_CURRENT));
			nm.notify(R.string.app_name, n);
		}
			break;

		case CoreMsgCode.K_CMC_ERR_APP_NETWORK: {
			if (!getSharedPreferences("app_settings", Context.MODE_PRIVATE)
					.getBoolean("is_main_activity_first_create", false)) {
				if ((mMainApp.getAppData().getDriverStatus() == null)
						|| mMainApp.getAppData().getDriverStatus()
								.equals("OFFLINE")) {
				} else {
					String title = "微打车司机网络连接异常";
					n.icon = R.drawable.logo_offline;
					n.tickerText = title;
					intent.setClass(getApplication(), MainActivity.class);
					// Uses the local mOnlineTime, while the OK notice uses the server-sent
					// mServerOnlineTime.
					n.setLatestEventInfo(
							getApplicationContext(),
							title,
							String.format("今日在线：%d小时%d分",
									mMainApp.getAppData().mOnlineTime / 3600,
									mMainApp.getAppData().mOnlineTime % 3600 / 60),
							PendingIntent.getActivity(getApplicationContext(),
									0, intent,
									PendingIntent.FLAG_UPDATE_CURRENT));
					nm.notify(R.string.app_name, n);
				}
			}
		}
			break;
		}
	}

	@Override
	public void onCoreMsg(CoreMsg coreMsg) {
		// Only partner-status events are handled; every other event type is ignored.
		if (coreMsg.mEventType == CoreMsg.KJC_EVT_TYPE_PARTNER_STATUS) {
			if (coreMsg.mEventCode == CoreMsgCode.K_CMC_INVALID_TOKEN) {
				// 退出登录,停序注册广播，和服务
				SharedPreferences sp = getSharedPreferences(
						"app_settings", Context.MODE_PRIVATE);
				// The is_invalid_user_handled flag makes the logout run once, even if several
				// invalid-token messages arrive.
				if (sp.getBoolean("is_invalid_user_handled", false) == false) {

					// The driver goes OFFLINE and auto-login is turned off before
					// invalid_user_action is sent, so receivers already see the logged-out state.
					mMainApp.getAppData().changeDriverStatus(this, "OFFLINE");
					AppUtils.noticeDriverStatusChanged(this);

					sp.edit()
							.putBoolean("is_auto_login", false)
							.commit();
					sp.edit()
							.putBoolean(
									"is_main_activity_first_create",
									true).commit();

					// 标记已经处理无效用户
					sp.edit()
							.putBoolean(
									"is_invalid_user_handled",
									true).commit();

					// 发送广播消息，告诉注册此广播的组件，登录失败
					Intent intent = new Intent("invalid_user_action");
					intent.putExtra("login_out_reason", coreMsg.mEventMsg);
					this.sendBroadcast(intent);

					// The timers and the other service are stopped before this service calls
					// stopSelf, and the notice is posted last.
					mMainApp.mServiceManger.stopTimer();
					mMainApp.mServiceManger.stopService();
					mMainApp.mBroadcastServiceManager.stopTimer();

					this.stopSelf();

					sendNotification(CoreMsgCode.K_CMC_INVALID_TOKEN);
				}

			} else if (coreMsg.mEventCode == CoreMsgCode.K_CMC_OK) {
				// Records the online time locally on every OK message, whether or not a data box
				// came with it.
				mMainApp.getAppData()
						.updateCInfo_OnlineTime(getApplicationContext());

				// A null data box leaves the previous server online time unchanged.
				CEDataBox boxData = (CEDataBox) coreMsg.mEventObject;
				if (boxData != null) {
					mMainApp.getAppData().mServerOnlineTime = boxData.mDriverStatus.mOnlineTime;
				}

				sendNotification(CoreMsgCode.K_CMC_OK);
			} else if (coreMsg.mEventCode == CoreMsgCode.K_CMC_ERR_APP_NETWORK) {
				sendNotification(CoreMsgCode.K_CMC_ERR_APP_NETWORK);
			}
		}
	}

	@Override
	public void onReceiveLocation(BDLocation location) {
		if (location == null) {
			sendBroadcast(new Intent("location_update_failed_actioin"));
			return;
		}

		// A latitude/longitude product of 1e-7 or less counts as a failed fix, which covers a zero
		// coordinate or signs that differ; for example 30 and 120 give 3600 and pass.
		if (location.getLatitude() * location.getLongitude() <= 0.0000001) {
			sendBroadcast(new Intent("location_update_failed_actioin"));
			return;
		}

		DriverGeo geo = new DriverGeo();

		// Empty address or city strings leave those fields as DriverGeo's defaults instead of
		// overwriting them with "".
		if (location.getAddrStr() != null && !location.getAddrStr().equals("")) {
			geo.mPosition = location.getAddrStr();
		}
		if (location.getCity() != null && !location.getCity().equals("")) {
			geo.mCity = location.getCity();
		}
		geo.mLatitude = location.getLatitude();
		// A longitude of 0.1 or less leaves mLongitude at its default.
		if (location.getLongitude() > 0.1) {
			geo.mLongitude = location.getLongitude();
		}

		// The fix is stored in app data before location_update_action is sent, so receivers can
		// read it from there.
		getmMainApp().getAppData().changeDriverGeo(getApplicationContext(), geo);

		sendBroadcast(new Intent("location_update_action"));
	}

	@Override
	public void onGetAddrResult(MKAddrInfo arg0, int arg1) {
		
	}


	@Override
	public void onGetBusDetailResult(MKBusLineResult arg0, int arg1) {
		
	}

	/**
	 * Stores only the first route of the first plan, and returns without broadcasting when any
	 * part of that chain is null.
	 */
	@Override
	public void onGetDrivingRouteResult(MKDrivingRouteResult driveRouteResult,
			int arg1) {
        //获取驾车路线结果
		if(driveRouteResult == null || driveRouteResult.getPlan(0)==null||driveRouteResult.getPlan(0).getRoute(0)==null){
			return;
		}
		getmMainApp().getAppData().mMKRoute = driveRouteResult.getPlan(0).getRoute(0);
		
		sendBroadcast(new Intent("drive_route_update_action"));
		
	}

	@Override
	public void onGetPoiDetailSearchResult(int arg0, int arg1) {
		
	}

	@Override
	public void onGetPoiResult(MKPoiResult poiResult, int arg1, int arg2) {
		if(poiResult==null || poiResult.getAllPoi()==null){
			return ;
		}
		
		// Replaces the stored POI list with the whole result, then sends poi_update_action.
		getmMainApp().getAppData().mMKPoiInfos = poiResult.getAllPoi();
		
		sendBroadcast(new Intent("poi_update_action"));
		
		
	}

	@Override
	public void onGetRGCShareUrlResult(String arg0, int arg1) {
		
	}

	@Override
	public void onGetSuggestionResult(MKSuggestionResult arg0, int arg1) {
		
	}

	@Override
	public void onGetTransitRouteResult(MKTransitRouteResult arg0, int arg1) {
		
	}

	@Override
	public void onGetWalkingRouteResult(MKWalkingRouteResult arg0, int arg1) {
		
	}

	@Override
	public void onReceivePoi(BDLocation arg0) {
		
	}
	
	
	public MainApp getmMainApp() {
		return mMainApp;
	}

	/**
	 * Returning false means not handled, so the framework then calls onCompletion as well.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		isBroadcasting = false;
		return false;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		isBroadcasting = false;
	}

	/**
	 * Runs after prepareAsync finishes; this is the only place isBroadcasting becomes true.
	 */
	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();
		isBroadcasting = true;
	}

}
