/*
 * Runs the driver's main screen: a map centred on the driver's position, plus buttons and panels
 * that change with the driver status stored in the application data (ONLINE, OFFLINE or WORKING).
 * onCreate sets up fields, views, the map SDK and a broadcast receiver, then calls
 * changeActivityState, which picks one of the three on*Status display methods. Clicks, map
 * gestures and broadcasts change the same shared views, the isAutomaticPositionEnable flag and the
 * "app_settings" preferences. Location and route broadcasts recentre the map or draw the route to
 * the passenger. The status methods keep the map hidden unless an offline map is found or the
 * driver has allowed the online map.
 */
package com.gallano.taxi.activity;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gartetia.taxi.core.CoreLayer;
import com.gallano.taxi.R;
import com.gallano.taxi.app.MainApp;
import com.gallano.taxi.entity.AppUtils;
import com.gallano.taxi.entity.FileUtils;
import com.gallano.taxi.entity.OrderInfo;
import com.gallano.taxi.service.BroadcastListenerService;
import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.ItemizedOverlay;
import com.baidu.mapapi.MKOLSearchRecord;
import com.baidu.mapapi.MKOLUpdateElement;
import com.baidu.mapapi.MKOfflineMap;
import com.baidu.mapapi.MKPlanNode;
import com.baidu.mapapi.MKSearch;
import com.baidu.mapapi.MapActivity;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.MyLocationOverlay;
import com.baidu.mapapi.OverlayItem;
import com.baidu.mapapi.RouteOverlay;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles its own clicks, map touches and gesture callbacks, so every listener in this screen
 * routes back into this instance and its shared fields.
 */
public class MainActivity extends MapActivity implements View.OnClickListener, View.OnTouchListener, GestureDetector.OnGestureListener
{
	/**
	 * Map engine taken from the application data; it is started in initMapComponents and onResume
	 * and stopped in onPause.
	 */
	private BMapManager mBMapManager;
	private MKSearch mMKSearch;
	private MyLocationOverlay mLocationOverlay;
	private MapView mMapView;
	/**
	 * Its tag holds 1 while the driver is shown as online and 0 while offline; onClick reads the
	 * tag to decide which way to toggle.
	 */
	private Button carBtn;
	private Button moreBtn;
	private Button locateBtn;
	/**
	 * Tag 0 means live traffic is off and 1 means on; it starts at 0 in initControls.
	 */
	private Button trafficBtn;
	/**
	 * Tag 1 means the online map is shown and 0 means hidden; the tag is only set by the status
	 * methods and the map-button handler.
	 */
	private Button mapBtn;
	private Button hornBtn;
	private Button rankBtn;
	private Button recordBtn;
	private Button passengerAudioBtn;
	private TextView getPassengerTv;
	private TextView passengerMobileTv;
	private Button complainBtn;
	private LinearLayout decorateLl;
	private LinearLayout normalTabLl;
	private LinearLayout workTabLl;
	/**
	 * Replaced on every playNoticeAudio call, so this field always holds the latest player, which
	 * onDestroy releases.
	 */
	private MediaPlayer mMediaPlayer;
	private ImageView offworkIv;
	private ImageView offlinemapIv;
	private MainApp mMainApp;
	private MKOfflineMap mOfflineMap;
	private Handler mHandler;
	private MainActivityBroadcastReceiver mReceiver;
	/**
	 * The "app_settings" store holds the first-create flag, the map-allowed choice and a cached
	 * offline-map-installed result.
	 */
	private SharedPreferences mSharedPreferences;
	
	private GestureDetector mGestureDetector;
	/**
	 * When true, location broadcasts recentre the map on the driver. Any gesture on the map clears
	 * it so the driver's panning is kept; the locate button and onResume set it again.
	 */
	private boolean isAutomaticPositionEnable;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		MobclickAgent.onError(this);
        
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		
		// Order matters: initVars supplies mMainApp and the preferences, and initControls supplies
		// mMapView, and initMapComponents and relocate need both.
		initVars();
		initControls();
		initMapComponents();
		initBroadcastReceiver();
		
		relocate();
		
		// The flag defaults to true, so the block runs the first time this screen is created after
		// the stored value is missing; it writes false at once so later creations skip it.
		if(mSharedPreferences.getBoolean("is_main_activity_first_create", true))
		{
			mSharedPreferences.edit().putBoolean("is_main_activity_first_create", false).commit();
			
			// Marks the driver ONLINE before changeActivityState below, so the first screen shown
			// is the online layout.
			mMainApp.mAppData.changeDriverStatus(this, "ONLINE");
			AppUtils.noticeDriverStatusChanged(this);
			
			// The GPS and update checks run 500 ms later, after the layout has been set up,
			// instead of inside onCreate.
			mHandler.postDelayed(mCreationRunnable, 500);
			
			playNoticeAudio(R.raw.anyi_work_start);
		}
		
		changeActivityState();
	}
	
	/**
	 * Posted once from onCreate; it may show the GPS prompt dialog and then starts the update
	 * check.
	 */
	private Runnable mCreationRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			gpsEnableCheck();
			versionUpdateCheck();
		}
	};
	
	private void initVars()
	{
		mMainApp = (MainApp)this.getApplication();
		// Touch events from the map are passed to this detector in onTouch, which calls back the
		// gesture methods at the end of the class.
		mGestureDetector = new GestureDetector(this);
		// An initial player exists only so that the first playNoticeAudio call has something to
		// release.
		mMediaPlayer = new MediaPlayer();
		isAutomaticPositionEnable = true;
		
		mHandler = new Handler();
		mSharedPreferences = getSharedPreferences("app_settings", Context.MODE_PRIVATE);
	}
	
    public void initControls()
    {
    	offworkIv = (ImageView)findViewById(R.id.offwork_iv);
    	offlinemapIv = (ImageView)findViewById(R.id.offlinemap_iv);
    	
    	mMapView = (MapView)findViewById(R.id.mMapView);
    	// Map touches feed the gesture detector, whose callbacks switch off automatic recentring.
    	mMapView.setOnTouchListener(this);
    	
    	complainBtn = (Button)findViewById(R.id.complain_btn);
    	complainBtn.setOnClickListener(this);
    	
    	locateBtn = (Button)findViewById(R.id.locate_btn);
    	locateBtn.setOnClickListener(this);
    	
    	trafficBtn = (Button)findViewById(R.id.traffic_btn);
    	trafficBtn.setOnClickListener(this);
    	trafficBtn.setTag(0);
    	
    	mapBtn = (Button)findViewById(R.id.map_btn);
    	mapBtn.setOnClickListener(this);
    	
    	hornBtn = (Button)findViewById(R.id.horn_btn);
    	hornBtn.setOnClickListener(this);
    	
    	rankBtn = (Button)findViewById(R.id.rank_btn);
    	rankBtn.setOnClickListener(this);
    	
    	recordBtn = (Button)findViewById(R.id.record_btn);
    	recordBtn.setOnClickListener(this);
    	
    	moreBtn = (Button)findViewById(R.id.more_btn);
    	moreBtn.setOnClickListener(this);
    	
    	carBtn = (Button)findViewById(R.id.car_btn);
    	carBtn.setOnClickListener(this);
    	
    	decorateLl = (LinearLayout)findViewById(R.id.decorate_ll);
    	normalTabLl = (LinearLayout)findViewById(R.id.normalTab_ll);
    	workTabLl = (LinearLayout)findViewById(R.id.workTab_ll);
    	
    	passengerAudioBtn = (Button)findViewById(R.id.passengerAudio_btn);
    	passengerAudioBtn.setOnClickListener(this);
    	
    	getPassengerTv = (TextView)findViewById(R.id.getPassenger_tv);
    	getPassengerTv.setOnClickListener(this);
    	
    	passengerMobileTv = (TextView)findViewById(R.id.passengerMobile_tv);
    	passengerMobileTv.setOnClickListener(this);
    }
    
	private void initMapComponents()
	{
		mBMapManager = mMainApp.getAppData().mBMapManager;
		// The manager must be started before initMapActivity and before the overlays below use it.
		mBMapManager.start();
		mMKSearch = mMainApp.getAppData().mMKSearch;
		
		super.initMapActivity(mBMapManager);
		
		mOfflineMap = new MKOfflineMap();
		// The offline-map helper is scanned at start so that isOfflineMapInstalled can later
		// search it by city.
		mOfflineMap.init(mBMapManager, null);
		mOfflineMap.scan();
		
		mLocationOverlay = new MyLocationOverlay(this, mMapView);
		mLocationOverlay.enableMyLocation();
		// The location overlay is the base overlay; the pickup handler clears the overlays and
		// adds this one back.
		mMapView.getOverlays().add(mLocationOverlay);
		mMapView.invalidate();
	}
	
	private void initBroadcastReceiver()
	{
		// Handles six actions: logout, invalid user, position update, location update, location
		// failure and drive route update. Only five have branches in the receiver, so
		// position_update_action is received but ignored. The receiver is unregistered in
		// onDestroy.
		IntentFilter filter = new IntentFilter();
		filter.addAction("login_out_action");
		filter.addAction("invalid_user_action");
		filter.addAction("position_update_action");
		filter.addAction("location_update_action");
		filter.addAction("location_update_failed_actioin");
		filter.addAction("drive_route_update_action");
		
		mReceiver = new MainActivityBroadcastReceiver();
        this.registerReceiver(mReceiver, filter);
	}
	
	/**
	 * Defaults to false, so the online map stays hidden until the driver confirms the map-button
	 * dialog.
	 */
	private boolean isMapAllowed()
	{
		return mSharedPreferences.getBoolean("is_map_allowed", false);
	}
	
	/**
	 * Decides whether an offline map exists for the driver's city. With no offline map folder it
	 * returns false. With no known city, or when a city search does not return exactly one record,
	 * it returns the last cached answer. Otherwise it reads the download state of that city and
	 * stores the result.
	 */
	private boolean isOfflineMapInstalled()
	{
		boolean isInstalled = false;
		
		if(!FileUtils.isFileExists(FileUtils.BaiduOfflineMapRootPath))
		{
			isInstalled = false;
		}
		else if((mMainApp.getAppData().getDriverGeo().mCity == null)||(mMainApp.getAppData().getDriverGeo().mCity.equals("")))
		{
			isInstalled = mSharedPreferences.getBoolean("is_offlinemap_installed", false);
		}
		else
		{
			// For example, a city name that matches two records, or none, falls through to the
			// cached preference below.
			ArrayList<MKOLSearchRecord> records = mOfflineMap.searchCity(mMainApp.getAppData().getDriverGeo().mCity);
			if((records != null)&&(records.size() == 1))
			{
				MKOLUpdateElement mapInfo = mOfflineMap.getUpdateInfo(records.get(0).cityID);
				
				if(mapInfo != null)
				{
					// status 4: download finished
					if((mapInfo.status == MKOLUpdateElement.FINISHED)||((mapInfo.ratio == 100)))
					{
						isInstalled = true;
						mSharedPreferences.edit().putBoolean("is_offlinemap_installed", true).commit();
					}
					else
					{
						isInstalled = false;
						mSharedPreferences.edit().putBoolean("is_offlinemap_installed", false).commit();
					}
				}
				else
				{
					// No update info means no download for that city; false is returned but the
					// cache is left as it was.
					isInstalled = false;
				}
			}
			else
			{
				isInstalled = mSharedPreferences.getBoolean("is_offlinemap_installed", false);
			}
		}
		
		return isInstalled;
	}
    
    private void versionUpdateCheck()
    {
    	// Allows the update check over any network and turns off the library's own popup, so the
    	// listener below decides whether to show the dialog.
    	UmengUpdateAgent.setUpdateOnlyWifi(false);
    	UmengUpdateAgent.setUpdateAutoPopup(false);
		UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
			
			@Override
	        public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo) {
	            switch (updateStatus) {
	            // Status 0 is the only one handled; every other status is ignored and no dialog
	            // appears.
	            case 0: 
	            	UmengUpdateAgent.showUpdateDialog(MainActivity.this, updateInfo);
	                break;
	            }
	        }
	    });
		
		UmengUpdateAgent.update(this);
    }
    
    private void gpsEnableCheck()
    {
    	LocationManager lm = (LocationManager)this.getSystemService(Context.LOCATION_SERVICE);
    	// The prompt appears only when the GPS provider is off. Confirming opens the system
    	// location settings; cancelling just closes the dialog.
    	if(!lm.isProviderEnabled(LocationManager.GPS_PROVIDER))
    	{
    		AlertDialog gpsDialog = new AlertDialog.Builder(this)
    		.setTitle("提示")
    		.setMessage("检测到未开启GPS定位，可能会影响接单效率，是否现在开启？")
    		.setPositiveButton("确定", new DialogInterface.OnClickListener()
    		{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
				}
			})
			.setNegativeButton("取消", null)
			.create();
    		gpsDialog.show();
    	}
    }
    
    
    private void playNoticeAudio(int audioId)
    {
    	// Volume is raised to maximum first so the status sound can be heard.
    	AppUtils.adjustToMaxVolume(this);
    	
		// The previous player is released before a new one is made, so only one player is held at
		// a time.
		mMediaPlayer.release();
    	mMediaPlayer = MediaPlayer.create(this, audioId);
    	mMediaPlayer.start();
    }
    
    /**
     * 文件描述: 更改司机状态显示
     */
    private void changeActivityState()
    {
    	// Status strings other than ONLINE, OFFLINE and WORKING leave every view as it was, but
    	// the status-change notice below is still sent.
    	if(mMainApp.getAppData().getDriverStatus().equals("ONLINE"))
        {
        	onDriverStatusOnline();
        }
        else if(mMainApp.getAppData().getDriverStatus().equals("OFFLINE"))
        {
        	onDriverStatusOffline();
        }
        else if(mMainApp.getAppData().getDriverStatus().equals("WORKING"))
        {
        	onDriverStatusWorking();
        }
        
    	AppUtils.noticeDriverStatusChanged(this);
    }
    
    @Override
    public void onPause()
    {
        // Stops automatic recentring and the map engine while the screen is hidden; onResume turns
        // both back on.
        isAutomaticPositionEnable = false;
    	mBMapManager.stop();
    	
    	super.onPause();
    }
    
    @Override
    public void onResume()
    { 
        isAutomaticPositionEnable = true;
    	mBMapManager.start();
    	
    	super.onResume();
    }
    
    @Override
    public void onDestroy()
    {
    	unregisterReceiver(mReceiver);
    	mMediaPlayer.release();
    	
    	super.onDestroy();
    }
    
    /**
     * Opens the home screen instead of finishing, so this activity and its state stay alive behind
     * it.
     */
    @Override
    public void onBackPressed()
    {
    	Intent homeIntent = new Intent(Intent.ACTION_MAIN);
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        homeIntent.addCategory(Intent.CATEGORY_HOME);     
        this.startActivity(homeIntent);
    }
    
    /**
     * When an existing instance is brought back with a new intent, for example from the status
     * notification, the map is recentred and the layout is rebuilt for the current status.
     */
    @Override
    public void onNewIntent(Intent intent)
    {
    	relocate();
        changeActivityState();

        super.onNewIntent(intent);
    }
    
    /**
     * 文件描述: 重新定位
     */
    private void relocate()
    {    	
    	// A product of latitude and longitude below 1e-7 counts as no position; for example,
    	// latitude 0 and longitude 116 give 0, so the toast is shown.
    	if((mMainApp.getAppData().getDriverGeo().mLatitude
    		* mMainApp.getAppData().getDriverGeo().mLongitude) < 1e-7)
    	{
    		AppUtils.toastMessageShort(this, "暂时无法定位您的位置，请检查您的网络连接是否正常");
    	}
    	else
    	{
    		mMapView.getController().setCenter(AppUtils.reverseCoordinateToGeoPoint(mMainApp.getAppData()
        		.getDriverGeo().mLatitude, mMainApp.getAppData().getDriverGeo().mLongitude));
    		mMapView.getController().setZoom(16);
    	}
    }
    
    /**
     * 文件描述: 添加驾车路线的覆盖函数
     */
    private void addDriveRouteOverlay()
    {
    	// The overlay draws the route stored in the application data, so mMKRoute must already be
    	// set; the receiver calls this only on a route-update broadcast.
    	RouteOverlay routeOverlay = new RouteOverlay(this, mMapView);
		routeOverlay.setData(mMainApp.getAppData().mMKRoute);
		mMapView.getOverlays().add(routeOverlay);
		mMapView.invalidate();
    }
      
    /**
     * 添加乘客位置覆盖物
     */
    private void addPassengerOverlay()
    {
    	// Pins the passenger at the order's coordinates. The anchor is bottom-centre, from
    	// OverlayItemT.
    	Drawable marker = getResources().getDrawable(R.drawable.passenger_pin);
    	OverlayItemT overlay = new OverlayItemT(marker);
    	// Degrees are scaled to microdegrees by multiplying by 1e6 and cutting to int; for
    	// example, 39.915 becomes 39915000.
    	GeoPoint geo = new GeoPoint((int)(mMainApp.getAppData().getOrderInfo().user_lat * 1e6), (int)(mMainApp.getAppData().getOrderInfo().user_lng * 1e6));
		overlay.addItem(geo);
		mMapView.getOverlays().add(overlay);
		mMapView.invalidate();
    }
    
    /**
     * 文件描述: 获取驾车服务导航路线
     */
    private void getDriveRoute(GeoPoint startPoint, GeoPoint endPoint)
    {
    	MKPlanNode stNode = new MKPlanNode();
    	stNode.pt = startPoint;
    	MKPlanNode enNode = new MKPlanNode();
    	enNode.pt = endPoint;
    	mMKSearch.setDrivingPolicy(0);
    	mMKSearch.drivingSearch("", stNode, "", enNode);
    }

	/**
	 * MapActivity requires this override; false reports that no route is being displayed.
	 */
	@Override
	protected boolean isRouteDisplayed()
	{
		return false;
	}

	/**
	 * 文件描述: 司机运输中的显示处理
	 */
	private void onDriverStatusWorking()
	{
		carBtn.setVisibility(View.GONE);
        moreBtn.setVisibility(View.GONE);
        complainBtn.setVisibility(View.VISIBLE);
        
        // Case one: no offline map and the online map not allowed, so the map is hidden and the
        // offline-map image is shown. Case two: no offline map but the online map allowed, so the
        // map is shown with the map toggle in its used state. Case three: an offline map is
        // present, so the map is always shown and the toggle is hidden.
        if(!isOfflineMapInstalled())
		{
        	if(!isMapAllowed())
            {
    			locateBtn.setVisibility(View.GONE);
    	    	trafficBtn.setVisibility(View.GONE);
            	mapBtn.setBackgroundResource(R.drawable.map_unused);
            	mapBtn.setTag(0);
            	mapBtn.setVisibility(View.VISIBLE);
            	
    	        mMapView.setVisibility(View.GONE);
    	        
    	        offlinemapIv.setVisibility(View.VISIBLE);
    	        offworkIv.setVisibility(View.GONE);
            }
			else
			{
		        locateBtn.setVisibility(View.VISIBLE);
		    	trafficBtn.setVisibility(View.VISIBLE);
            	mapBtn.setBackgroundResource(R.drawable.map_used);
            	mapBtn.setTag(1);
            	mapBtn.setVisibility(View.VISIBLE);
            	
    	        mMapView.setVisibility(View.VISIBLE);
    	        
    	        offlinemapIv.setVisibility(View.GONE);
    	        offworkIv.setVisibility(View.GONE);
			}
		}
		else
		{
			locateBtn.setVisibility(View.VISIBLE);
	    	trafficBtn.setVisibility(View.VISIBLE);
	    	mapBtn.setVisibility(View.GONE);
	    	
	        mMapView.setVisibility(View.VISIBLE);
	        offlinemapIv.setVisibility(View.GONE);
	        offworkIv.setVisibility(View.GONE);
		}
        
        decorateLl.setVisibility(View.GONE);
        normalTabLl.setVisibility(View.GONE);
        workTabLl.setVisibility(View.VISIBLE);
        
        // No order means no route request; the WORKING layout is still shown without a route.
        if(mMainApp.getAppData().getOrderInfo() != null)
        {
        	getDriveRoute(AppUtils.reverseCoordinateToGeoPoint(mMainApp.getAppData().getDriverGeo().mLatitude, mMainApp.getAppData().getDriverGeo().mLongitude)
        			,AppUtils.reverseCoordinateToGeoPoint(mMainApp.getAppData().getOrderInfo().user_lat, mMainApp.getAppData().getOrderInfo().user_lng));
        }
	}
	
	/**
	 * 文件描述: 司机未上班的显示处理
	 */
	private void onDriverStatusOffline()
	{
		carBtn.setTag(0);
		carBtn.setBackgroundResource(R.drawable.work_off);
		carBtn.setVisibility(View.VISIBLE);
        locateBtn.setVisibility(View.GONE);
        trafficBtn.setVisibility(View.GONE);
        mapBtn.setVisibility(View.GONE);
        
        offworkIv.setVisibility(View.VISIBLE);
        offlinemapIv.setVisibility(View.GONE);
        mMapView.setVisibility(View.GONE);

        decorateLl.setVisibility(View.VISIBLE);
        normalTabLl.setVisibility(View.VISIBLE);
        workTabLl.setVisibility(View.GONE);
	}
	
	/**
	 * 文件描述: 司机上班的显示处理
	 */
	private void onDriverStatusOnline()
	{
		carBtn.setTag(1);
		carBtn.setBackgroundResource(R.drawable.work_on);
		carBtn.setVisibility(View.VISIBLE);
        moreBtn.setVisibility(View.VISIBLE);
        complainBtn.setVisibility(View.GONE);
        
        if(!isOfflineMapInstalled())
		{
        	if(!isMapAllowed())
            {
    			locateBtn.setVisibility(View.GONE);
    	    	trafficBtn.setVisibility(View.GONE);
            	mapBtn.setBackgroundResource(R.drawable.map_unused);
            	mapBtn.setTag(0);
            	mapBtn.setVisibility(View.VISIBLE);
            	
    	        mMapView.setVisibility(View.GONE);
    	        
    	        offlinemapIv.setVisibility(View.VISIBLE);
    	        offworkIv.setVisibility(View.GONE);
            }
			else
			{
		        locateBtn.setVisibility(View.VISIBLE);
		    	trafficBtn.setVisibility(View.VISIBLE);
            	mapBtn.setBackgroundResource(R.drawable.map_used);
            	mapBtn.setTag(1);
            	mapBtn.setVisibility(View.VISIBLE);
            	
    	        mMapView.setVisibility(View.VISIBLE);
    	        
    	        offlinemapIv.setVisibility(View.GONE);
    	        offworkIv.setVisibility(View.GONE);
			}
		}
		else
		{
			locateBtn.setVisibility(View.VISIBLE);
	    	trafficBtn.setVisibility(View.VISIBLE);
	    	mapBtn.setVisibility(View.GONE);
	    	
	        mMapView.setVisibility(View.VISIBLE);
	        offlinemapIv.setVisibility(View.GONE);
	        offworkIv.setVisibility(View.GONE);
		}
        
        decorateLl.setVisibility(View.VISIBLE);
        normalTabLl.setVisibility(View.VISIBLE);
        workTabLl.setVisibility(View.GONE);
	}
	
	/**
	 * 文件描述: 更新通知
	 */
	private void updateNotification(int iconId, String title)
	{
		NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
    	Notification n = new Notification(iconId, title, System.currentTimeMillis());
    	
    	Intent intent = new Intent(getApplication(), MainActivity.class);
    	// FLAG_UPDATE_CURRENT reuses request code 0, so the pending intent is updated in place and
    	// no second one is made.
    	PendingIntent pIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    	
    	// mServerOnlineTime is split into hours and minutes; for example, 5430 gives 5430 / 3600 =
    	// 1 hour and (5430 % 3600) / 60 = 30 minutes.
    	n.setLatestEventInfo(getApplicationContext(), title, String.format("今日在线：%d小时%d分", mMainApp.getAppData().mServerOnlineTime / 3600, (mMainApp.getAppData().mServerOnlineTime % 3600) / 60), pIntent);
    	nm.notify(R.string.app_name, n);
	}
	
	/**
	 * 按钮事件监听
	 */
	@Override
	public void onClick(View view)
	{
		switch(view.getId())
		{
		case R.id.car_btn:
		{
			// The car button's tag shows the current state: tag 1 (online) switches the driver to
			// OFFLINE and tag 0 switches to ONLINE. Each switch updates the status, the layout,
			// the sound and the notification.
			if(Integer.parseInt(carBtn.getTag().toString()) == 1)
			{
				mMainApp.getAppData().changeDriverStatus(getApplicationContext(), "OFFLINE");
				AppUtils.noticeDriverStatusChanged(this);
				
				onDriverStatusOffline();
				playNoticeAudio(R.raw.anyi_work_stop);
				updateNotification(R.drawable.logo_offline, "微打车司机下班了");
			}
			else
			{
				mMainApp.getAppData().changeDriverStatus(getApplicationContext(), "ONLINE");
				AppUtils.noticeDriverStatusChanged(this);
				
				onDriverStatusOnline();
				playNoticeAudio(R.raw.anyi_work_start);
				updateNotification(R.drawable.logo_online, "微打车司机出车中");
			}
			break;
		}
		case R.id.more_btn:
		{
			startActivity(new Intent(this, MoreActivity.class));
			break;
		}
		case R.id.complain_btn:
		{
			Intent intent = new Intent();
			// This button is shown only in the WORKING layout, and it reads the current order's
			// id.
			intent.putExtra("order_id", mMainApp.getAppData().getOrderInfo().order_id);
			intent.setClass(this, ComplainActivity.class);
			startActivity(intent);
			break;
		}
		case R.id.locate_btn:
		{
			isAutomaticPositionEnable = true;
    
			// The scan interval is set to 500 ms for this one location request and then back to
			// 90000 ms. Re-enabling automatic positioning lets the resulting broadcast recentre
			// the map.
			mMainApp.getAppData().mLocationClient.getLocOption().setScanSpan(500);
			mMainApp.getAppData().mLocationClient.requestLocation();
			mMainApp.getAppData().mLocationClient.getLocOption().setScanSpan(90000);
			break;
		}
		case R.id.traffic_btn:
		{
			// The tag starts at 0, so the first click turns live traffic on and the next turns it
			// off.
			if(Integer.parseInt(view.getTag().toString()) == 1)
			{
				AppUtils.toastMessageShort(this, "已关闭实时路况");
				view.setBackgroundResource(R.drawable.traffic_off);
				view.setTag(0);
				mMapView.setTraffic(false);
				mMapView.invalidate();
			}
			else
			{
				AppUtils.toastMessageShort(this, "已开启实时路况");
				view.setBackgroundResource(R.drawable.traffic_on);
				view.setTag(1);
				mMapView.setTraffic(true);
				mMapView.invalidate();
			}
			break;
		}
		case R.id.horn_btn:
		{
			Intent intent = new Intent();
			intent.putExtra("open_broadcast", true);
			intent.setClass(this, BroadcastListenerService.class);
			startService(intent);
			break;
		}
		case R.id.map_btn:
		{
			// Hiding the map takes effect at once and is saved. Showing it needs the driver to
			// confirm a data-usage dialog, and only the positive button shows the map and stores
			// true.
			if(Integer.parseInt(view.getTag().toString()) == 1)
			{
				locateBtn.setVisibility(View.GONE);
		    	trafficBtn.setVisibility(View.GONE);
            	mapBtn.setBackgroundResource(R.drawable.map_unused);
            	mapBtn.setTag(0);
            	mapBtn.setVisibility(View.VISIBLE);
            	
    	        mMapView.setVisibility(View.GONE);
    	        
    	        offlinemapIv.setVisibility(View.VISIBLE);
    	        
				mSharedPreferences.edit().putBoolean("is_map_allowed", false).commit();
			}
			else
			{
				new AlertDialog.Builder(this)
				.setTitle("提示")
				.setMessage("未安装离线地图的情况下将会产生较大的数据流量，是否仍然显示地图？")
    			.setPositiveButton("确定", new DialogInterface.OnClickListener()
    			{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
				        locateBtn.setVisibility(View.VISIBLE);
				    	trafficBtn.setVisibility(View.VISIBLE);
                    	mapBtn.setBackgroundResource(R.drawable.map_used);
                    	mapBtn.setTag(1);
                    	mapBtn.setVisibility(View.VISIBLE);

				        mMapView.setVisibility(View.VISIBLE);

				        offlinemapIv.setVisibility(View.GONE);
				        
				        mSharedPreferences.edit().putBoolean("is_map_allowed", true).commit();
					}
				})
    			.setNegativeButton("取消", null)
    			.create().show();
			}
			
			break;
		}
		case R.id.record_btn:
		{
			startActivity(new Intent(this, RecordActivity.class));
			break;
		}
		case R.id.rank_btn:
		{
			startActivity(new Intent(this, RankActivity.class));
			break;
		}
		case R.id.passengerAudio_btn:
		{
			// Nothing plays without an order. Push orders play their audio name and WeChat orders
			// play the user message; other order types are ignored.
			if(mMainApp.getAppData().getOrderInfo() != null)
			{
				switch(mMainApp.getAppData().getOrderInfo().order_type)
				{
				case PUSH_ORDER:
				{
					mMainApp.mTaxiMediaPlayer.play(mMainApp.getAppData().getOrderInfo().audio_name, OrderInfo.OrderType.PUSH_ORDER);
					break;
				}
				case WEIXIN_ORDER:
				{
					mMainApp.mTaxiMediaPlayer.play(mMainApp.getAppData().getOrderInfo().user_msg, OrderInfo.OrderType.WEIXIN_ORDER);
					break;
				}
				default:
					break;
				}
			}
			break;
		}
		case R.id.getPassenger_tv:
		{
			// Picking up the passenger returns the status to ONLINE, and the pickup call runs on a
			// separate thread so the network work stays off the UI thread.
			mMainApp.getAppData().changeDriverStatus(getApplicationContext(), "ONLINE");
			AppUtils.noticeDriverStatusChanged(this);
			
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					CoreLayer.getInstance().doPartnerPickup(null, mMainApp.mCoreData, AppUtils.getDoPartnerPickupParams(mMainApp.getAppData().mPartner.mToken, mMainApp.getAppData().getOrderInfo().order_id));
				}
			}).start();
			
			onDriverStatusOnline();
			
			// Clearing the overlays removes the route and the passenger pin; the driver's location
			// overlay is then added back.
			mMapView.getOverlays().clear();
			mMapView.getOverlays().add(mLocationOverlay);
			mMapView.invalidate();
			
			relocate();
			break;
		}
		case R.id.passengerMobile_tv:
		{
			AppUtils.makeCall(this, mMainApp.getAppData().getOrderInfo().user_mobile);
			break;
		}
		}
	}

	/**
	 * Receives the actions registered in initBroadcastReceiver while the activity exists, and runs
	 * its handlers on the main thread, so they can change views directly.
	 */
	class MainActivityBroadcastReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if(action.equals("location_update_action"))
			{
				// Recentres only while automatic positioning is on and the map can be shown, that
				// is, when an offline map is installed or the online map is allowed.
				if(isAutomaticPositionEnable&&((isOfflineMapInstalled())||isMapAllowed()))
				{
					relocate();
				}
			}
			else if(action.equals("location_update_failed_actioin"))
			{
				AppUtils.toastMessageShort(MainActivity.this, "暂时无法定位您的位置，请检查您的网络连接是否正常");
			}
			else if(action.equals("drive_route_update_action"))
			{
				// Route updates are drawn only in WORKING status; in other states the broadcast is
				// ignored.
				if(mMainApp.getAppData().getDriverStatus().equals("WORKING"))
				{
					addDriveRouteOverlay();
					addPassengerOverlay();
					
					// The span is twice the start-to-end difference on each axis, so both ends
					// fit; for example, start and end 10000 microdegrees apart in latitude give a
					// span of 20000. The map then moves to the route start.
					mMapView.getController().zoomToSpan(Math.abs(mMainApp.getAppData().mMKRoute.getStart().getLatitudeE6() - mMainApp.getAppData().mMKRoute.getEnd().getLatitudeE6()) * 2, 
							Math.abs(mMainApp.getAppData().mMKRoute.getStart().getLongitudeE6() - mMainApp.getAppData().mMKRoute.getEnd().getLongitudeE6()) * 2);
					mMapView.getController().animateTo(mMainApp.getAppData().mMKRoute.getStart());
				}
			}
			else if(action.equals("login_out_action"))
			{
				finish();
			}
			else if(action.equals("invalid_user_action"))
			{
				// SINGLE_TOP with CLEAR_TOP reuses an existing login screen and removes the
				// screens above it. The logout reason is passed on, and this screen then finishes.
				Intent loginIntent = new Intent();
				loginIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				loginIntent.putExtra("login_out_reason", intent.getStringExtra("login_out_reason"));
				loginIntent.setClass(MainActivity.this, LoginActivity.class);
				startActivity(loginIntent);
				
				finish();
			}
		}
	}
	
	/**
	 * A minimal itemized overlay that keeps its points in a list. It is used for the passenger
	 * pin.
	 */
	class OverlayItemT extends ItemizedOverlay<OverlayItem>
	{
		private List<OverlayItem> geoList = new ArrayList<OverlayItem>();
	 
	    public OverlayItemT(Drawable marker)
	    {
	        // boundCenterBottom puts the marker's bottom centre on the point, so the pin's tip
	        // marks the location.
	        super(boundCenterBottom(marker));
	    }
	    
	    public void addItem(GeoPoint geoPoint)
	    {
	    	OverlayItem item = new OverlayItem(geoPoint, null, null);
	    	geoList.add(item);
	    	// populate must run after each change to the list so the overlay reads size and
	    	// createItem again and draws the new item.
	    	populate();
	    }
	 
	    @Override
	    protected OverlayItem createItem(int position)
	    {
	        return geoList.get(position);
	    }
	 
	    @Override
	    public int size()
	    {
	        return geoList.size();
	    }
	}
	
	@Override
	public boolean onTouch(View view, MotionEvent event)
	{
		// Passes every map touch to the gesture detector; its return value decides whether the
		// touch counts as handled.
		return mGestureDetector.onTouchEvent(event);
	}

	@Override
	public boolean onDown(MotionEvent e)
	{
        // Each gesture callback from here on turns off automatic recentring and returns false, so
        // the map still gets the touch for its own panning and zoom.
        isAutomaticPositionEnable = false;

		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY)
	{
        isAutomaticPositionEnable = false;

		return false;
	}

	@Override
	public void onLongPress(MotionEvent e)
	{
        isAutomaticPositionEnable = false;

	}
	
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY)
	{
        isAutomaticPositionEnable = false;

		return false;
	}

	@Override
	public void onShowPress(MotionEvent e)
	{
        isAutomaticPositionEnable = false;

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e)
	{
        isAutomaticPositionEnable = false;

		return false;
	}
}
