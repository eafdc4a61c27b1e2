/*
 * Shows the ride and gift orders held in the application's shared order list, counts each one down
 * once per second, and lets the driver play an order's voice clip or try to grab it. A one-second
 * TimerTask posts message 0 to a main-thread Handler, which lowers every valid_time, redraws the
 * list, and leaves the screen once no order has time left unless the driver status is "WORKING".
 * Tapping an order sets the status to "WORKING" and starts a background thread that calls the core
 * layer. Its answer arrives in onCoreMsg, which turns it into a Handler message; the Handler tells
 * a background service and then either saves the won order and returns to the main screen, or
 * resets the status to "ONLINE". While shown, the screen is kept awake and the keyguard is
 * disabled.
 */
package com.gallano.taxi.activity;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gartetia.taxi.core.CoreLayer;
import com.gartetia.taxi.core.CoreMsg;
import com.gartetia.taxi.core.CoreMsgCode;
import com.gartetia.taxi.core.CoreMsgListener;
import com.gartetia.taxi.core.entity.CEOrderInfo;
import com.gallano.taxi.R;
import com.gallano.taxi.app.MainApp;
import com.gallano.taxi.db.DBManager;
import com.gallano.taxi.entity.AppUtils;
import com.gallano.taxi.entity.FileUtils;
import com.gallano.taxi.entity.OrderInfo;
import com.gallano.taxi.entity.TaxiMediaPlayer;
import com.gallano.taxi.service.BroadcastListenerService;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The activity is passed as the listener to doGrabGift and doGrabOrder, and onCoreMsg handles only
 * answers delivered on the thread stored in mRequestThread.
 */
public class OrdersActivity extends RootActivity implements CoreMsgListener {
	private final String TAG = getClass().getSimpleName();
	private static final String LOCK_TAG = "OrdersActivity.Lock";
	
	/**
	 * Each tick lowers valid_time by one, so valid_time counts seconds, matching the "s" the
	 * adapter shows after it.
	 */
	private final int TimerPeriod = 1000; // ms
	
	private MainApp mMainApp;
	private DBManager mDBManager;
	private Timer mTimer;
	private TimerTask mTimerTask;
	private Handler mHandler;
	
	private Button backBtn;
	private ListView ordersLv;
	
	private OrderListAdapter mOrderListAdapter;
	private MReceiver mBroadcastReceiver;
	private ProgressDialog mProgressDialog;
	
	/**
	 * The list entry last tapped for grabbing; onCoreMsg copies its audio_name, user_msg and
	 * order_type onto the stored order info, and completeMission copies its audio file.
	 */
	private OrderInfo mOrderInfo;
	/**
	 * Set by the progress dialog's cancel listener and cleared before each new grab; while true,
	 * onCoreMsg drops every answer.
	 */
	private boolean isRequestCanceled;
	// the thread of the latest grab; an answer from an earlier one is dropped
	private volatile Thread mRequestThread;
	
	private MediaPlayer mMediaPlayer;
	
	/**
	 * Both locks are taken in acquireWakeLock and given back in releaseWakeLock; onNewIntent does
	 * both in turn.
	 */
	private PowerManager.WakeLock wakeLock = null;
	private KeyguardManager.KeyguardLock keyguardLock = null;
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A saved state means the system is recreating the activity, so it goes straight back to
		// the main screen without building the list or starting the timer.
		if(savedInstanceState != null) {
			backToMainActivity();
		} else {
			setContentView(R.layout.activity_orders);
			
			initVars();
			initControls();
			initBroadcastReceiver();
			
			// The first tick runs with no delay, so counting down starts as soon as the screen is
			// built; mHandler is already set by initVars by then.
			mTimer.schedule(mTimerTask, 0, TimerPeriod);
			
			// 开始播放语音订单
			mMainApp.mTaxiMediaPlayer.playLastest();
			
			acquireWakeLock();
		}
	}
	
	@SuppressLint("HandlerLeak")
	private void initVars() {
		isRequestCanceled = false;		
		
		mMainApp = (MainApp) this.getApplication();
		mOrderInfo = new OrderInfo();
		mDBManager = new DBManager(this);
		
		mTimer = new Timer();
		// Runs on the Timer's own thread and only posts message 0, so the shared order list and
		// the adapter are touched only on the main thread.
		mTimerTask = new TimerTask() {
			@Override
			public void run() {
				mHandler.sendEmptyMessage(0);
			}
		};
		
		mHandler = new Handler() {
	        public void handleMessage(Message msg) {   
	        	// Message layout: what is the core event type, or 0 for a timer tick; arg1 is 0
	        	// for success, 1 for a lost grab and 2 for an order timeout; obj is the text to
	        	// toast.
	        	if (msg.what == CoreMsg.KJC_EVT_TYPE_GRABGIFT) {
	        		if (msg.arg1 == 0) {
	        			// 抢到礼包
	        			AppUtils.toastMessageLong(OrdersActivity.this, (String)msg.obj);
	        			
	        			// The service learns the outcome only through which boolean extra is set.
	        			Intent intent = new Intent();
			    		intent.putExtra("grab_gift_success", true);
			    		intent.setClass(OrdersActivity.this, BroadcastListenerService.class);
			    		startService(intent);
	        			
	        			mMainApp.getAppData().changeDriverStatus(OrdersActivity.this, "ONLINE");
	        		} else if (msg.arg1 == 1) {
	        			// 没抢到礼包
	        			AppUtils.toastMessageLong(OrdersActivity.this, (String)msg.obj);
	        			
	        			Intent intent = new Intent();
			    		intent.putExtra("grab_gift_failure", true);
			    		intent.setClass(OrdersActivity.this, BroadcastListenerService.class);
			    		startService(intent);
	        			
	        			mMainApp.getAppData().changeDriverStatus(OrdersActivity.this, "ONLINE");
	        		}
	        	} else if (msg.what == CoreMsg.KJC_EVT_TYPE_PARTNER_GRABORDER) {
	        		if (msg.arg1 == 0) {
	        			// 抢到订单
	        			AppUtils.toastMessageLong(OrdersActivity.this, (String)msg.obj);
	        			
	        			Intent intent = new Intent();
			    		intent.putExtra("grab_order_success", true);
			    		intent.setClass(OrdersActivity.this, BroadcastListenerService.class);
			    		startService(intent);
	        			
	        			// Unlike the other branches, the status stays "WORKING" here, because
	        			// completeMission saves the order and leaves the screen.
	        			completeMission();
	        		} else if (msg.arg1 == 1) {
	        			// 没抢到订单
	        			AppUtils.toastMessageLong(OrdersActivity.this, (String)msg.obj);
	        			
	        			Intent intent = new Intent();
			    		intent.putExtra("grab_order_failure", true);
			    		intent.setClass(OrdersActivity.this, BroadcastListenerService.class);
			    		startService(intent);
	        			
	        			mMainApp.getAppData().changeDriverStatus(OrdersActivity.this, "ONLINE");
	        		} else if (msg.arg1 == 2) {
	        			// 超时
	        			AppUtils.toastMessageLong(OrdersActivity.this, (String)msg.obj);
	        			
	        			Intent intent = new Intent();
			    		intent.putExtra("grab_order_timeout", true);
			    		intent.setClass(OrdersActivity.this, BroadcastListenerService.class);
			    		startService(intent);
	        			
	        			mMainApp.getAppData().changeDriverStatus(OrdersActivity.this, "ONLINE");
	        		}
	        	} else if (msg.what == 0) {
	        		boolean isValidOrderLeft = false;
	        		for (OrderInfo order : mMainApp.getAppData().mOrderList) {
	        			if (order.valid_time > 0) {
	        				order.valid_time--;
	        				
	        				isValidOrderLeft = true;
	        			}
	        		}
	        		
	        		if (isValidOrderLeft) {
						mOrderListAdapter.notifyDataSetChanged();
					} else {
						// 没有有效的订单了
						if (!mMainApp.getAppData().getDriverStatus().equals("WORKING")) {
							abandonMission();
						}						
					}
	        	}
	        }
	    };
	}
	
	private void initControls() {
		backBtn = (Button) findViewById(R.id.back_btn);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				abandonMission();
			}
		});
		
		ordersLv = (ListView) findViewById(R.id.orders_lv);
		mOrderListAdapter = new OrderListAdapter(this);
		ordersLv.setAdapter(mOrderListAdapter);
		
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage("正在生成订单...");
		mProgressDialog.setCancelable(true);
		mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// A late answer is then ignored by onCoreMsg, so the driver is put back to
				// "ONLINE" here.
				isRequestCanceled = true;
				// 抢单已经取消了，因此需要重置司机状态为“待命”
				mMainApp.getAppData().changeDriverStatus(OrdersActivity.this, "ONLINE");
			}			
		});
	}
	
	private void initBroadcastReceiver() {
		IntentFilter filter = new IntentFilter();
		// The receiver stays registered until onDestroy unregisters it.
		filter.addAction("update_ui_action");
		filter.addAction("login_out_action");
		filter.addAction("invalid_user_action");
		
		mBroadcastReceiver = new MReceiver();
		registerReceiver(mBroadcastReceiver, filter);
	}
	
	private void backToMainActivity() {
		Intent intent = new Intent();
		// CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity and closes the activities
		// above it; finish closes this one too.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.setClass(this, MainActivity.class);
		startActivity(intent);
		finish();
	}	
	
	@Override
    public void onNewIntent(Intent intent) {
		// When the activity is started again while already open, the latest voice order plays
		// again and the wake lock is renewed.
		mMainApp.mTaxiMediaPlayer.playLastest();
		
        super.onNewIntent(intent);
        
        // acquireWakeLock only makes a new wake lock when the field is null, so releasing first
        // lets a fresh ACQUIRE_CAUSES_WAKEUP lock turn the screen on again.
        releaseWakeLock();
        acquireWakeLock();
    }
	
	@Override
	public void onBackPressed() {
		abandonMission();
		
		super.onBackPressed();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		releaseWakeLock();
		
		if (mBroadcastReceiver != null) {
			unregisterReceiver(mBroadcastReceiver);
		}
		
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
		}
		
		if (mDBManager != null) {
			mDBManager.closeDB();
		}
		
		// Stops further ticks, so no late tick can call abandonMission after the activity is gone.
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		
		super.onDestroy();
	}
	
	/*
	 * 唤醒屏幕并使屏幕保持唤醒状态
	 */
	private void acquireWakeLock() {
		KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
		// A new keyguard lock is made on every call, and the keyguard is disabled only if it is
		// currently showing.
		keyguardLock = keyguardManager.newKeyguardLock(LOCK_TAG);
		if (keyguardManager.inKeyguardRestrictedInputMode()) {
			keyguardLock.disableKeyguard();
		}
		
		if (wakeLock == null) {
			Log.d(TAG, "Acquiring wake lock");
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			// A dim-screen lock with ACQUIRE_CAUSES_WAKEUP turns the screen on at once and keeps
			// it on until released.
			wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, getClass().getCanonicalName());
			wakeLock.acquire();
		}
	}
	
	/*
	 * 恢复之前状态
	 */
	private void releaseWakeLock() {
		if (keyguardLock != null) {
			KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
			// The keyguard is turned back on only when it is not already in restricted input mode.
			if (!keyguardManager.inKeyguardRestrictedInputMode()) {
				keyguardLock.reenableKeyguard();
			}
		}
		
		// The field is cleared only after a held lock is released, which is what lets the next
		// acquireWakeLock make a new one.
		if (wakeLock != null && wakeLock.isHeld()) {
			Log.d(TAG, "Releasing wake lock");
			wakeLock.release();
			wakeLock = null;
		}
	}
		
	public class MReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			//定义动作时，我们就给它制定了一种格式，这是一个字符串，以便于接受者过滤
			if(intent.getAction().equals("update_ui_action")) {
				// Redraws from the shared list, for example after other code has changed it.
				mOrderListAdapter.notifyDataSetChanged();
			} else if(intent.getAction().equals("invalid_user_action")) {
				Intent loginIntent = new Intent();
				loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				loginIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				// The reason sent with the broadcast is passed on so the login screen can receive
				// it.
				loginIntent.putExtra("login_out_reason", intent.getStringExtra("login_out_reason"));
				loginIntent.setClass(OrdersActivity.this, LoginActivity.class);
				startActivity(loginIntent);
				finish();
			} else if(intent.getAction().equals("login_out_action")) {
				finish();
			}
		}
	}
	
	/*
	 * 完成抢单动作后需要做的清理工作
	 */
	private void completeMission() {
		// 改变司机状态为“工作”
		mMainApp.getAppData().changeDriverStatus(this, "WORKING");
		
		// Stops the shared player so no voice order keeps playing after the grab.
		mMainApp.mTaxiMediaPlayer.stop();
		
		// Cancelling the timer first keeps a later tick from calling abandonMission, which would
		// reset the status to "ONLINE".
		if (mTimer != null) {
			mTimer.cancel();
		}
		
		// 清空当前订单列表
		mMainApp.getAppData().mOrderList.clear();
		
		// 保存订单语音文件，并清理抢单中产生的临时目录
		FileUtils.copyFile(FileUtils.AppTempFilePath, mOrderInfo.audio_name, FileUtils.AppAudioFilePath, mOrderInfo.audio_name);
		FileUtils.deleteDirectory(FileUtils.AppTempFilePath);
		
		// 将订单保存在数据库中
		mDBManager.insert(mMainApp.getAppData().mPartner.mMobile, mMainApp.getAppData().getOrderInfo());
		
		// 跳转到操作界面
		backToMainActivity();
	}
	
	/*
	 * 取消抢单后需要做的清理工作
	 */
	private void abandonMission() {
		// 改变司机状态为“待命”
		mMainApp.getAppData().changeDriverStatus(this, "ONLINE");
		
		// 停止播放当前语音订单
		mMainApp.mTaxiMediaPlayer.stop();
		
		// Same order of steps as completeMission, but nothing is saved and the status goes back to
		// "ONLINE"; it is reached from the back button, the back key and the tick that finds no
		// valid order.
		if (mTimer != null) {
			mTimer.cancel();
		}
		
		// 清空当前订单列表
		mMainApp.getAppData().mOrderList.clear();
		
		// 清理抢单中产生的临时目录
		FileUtils.deleteDirectory(FileUtils.AppTempFilePath);
		
		// 跳转到操作界面
		backToMainActivity();
	}
	
	@Override
	public void onCoreMsg(CoreMsg cmsg) {
		// Answers arriving after the dialog was cancelled, or to an earlier grab, are dropped
		// entirely. The driver status was already reset by the cancel listener.
		if (!isRequestCanceled && Thread.currentThread() == mRequestThread) {
			mProgressDialog.dismiss();
			
			Message msg = new Message();
			// For any other event type, what stays 0, so the Handler treats the message as a timer
			// tick.
			if (cmsg.mEventType == CoreMsg.KJC_EVT_TYPE_GRABGIFT) {
				msg.what = CoreMsg.KJC_EVT_TYPE_GRABGIFT;
				
				if (cmsg.mEventCode == CoreMsgCode.K_CMC_OK) {
					msg.arg1 = 0;
					msg.obj = cmsg.mEventMsg;
				} else {
					msg.arg1 = 1;
					msg.obj = "没抢到，下次还有机会哦";
				}
			} else if (cmsg.mEventType == CoreMsg.KJC_EVT_TYPE_PARTNER_GRABORDER) {
				msg.what = CoreMsg.KJC_EVT_TYPE_PARTNER_GRABORDER;
				
				if (cmsg.mEventCode == CoreMsgCode.K_CMC_OK) {
					// 成功获取了新的订单，还得将新订单和原有的语音文件对应起来
					CEOrderInfo result = (CEOrderInfo)cmsg.mEventObject;
					
					// The order from the server becomes the stored order; audio_name, user_msg and
					// order_type come from the tapped order and create_time from the current
					// clock.
					OrderInfo oi_data = new OrderInfo();
					oi_data.initWithCEOrderInfo(result);
					mMainApp.getAppData().changeOrderInfo(getApplicationContext(), oi_data);
					mMainApp.getAppData().getOrderInfo().audio_name = mOrderInfo.audio_name;
					mMainApp.getAppData().getOrderInfo().user_msg = mOrderInfo.user_msg;
					mMainApp.getAppData().getOrderInfo().order_type = mOrderInfo.order_type;
					mMainApp.getAppData().getOrderInfo().create_time = AppUtils.getTimeString(System.currentTimeMillis());
					
					msg.arg1 = 0;
					msg.obj = cmsg.mEventMsg;
				} else if (cmsg.mEventCode == CoreMsgCode.K_CMC_ORDER_GRABED) {
					msg.arg1 = 1;
					msg.obj = cmsg.mEventMsg;
				} else {
					msg.arg1 = 2;
					msg.obj = "订单超时";
				}				
			}
			
			// Hands the result to the main thread, where the Handler updates the screen and starts
			// the service.
			mHandler.sendMessage(msg);
		} 
	}
	
	public class OrderListAdapter extends BaseAdapter implements View.OnClickListener {
		private LayoutInflater mInflater;
		
		public OrderListAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount() {
			// Reads the shared list live, so a tick or broadcast only needs notifyDataSetChanged
			// to show changes.
			return mMainApp.getAppData().mOrderList.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call and convertView is not reused, so no setting is
			// left over from an earlier row.
			convertView = mInflater.inflate(R.layout.list_order_item, null);
			OrderInfo order = mMainApp.getAppData().mOrderList.get(position);
			
			Button voiceBtn = (Button) convertView.findViewById(R.id.voice_btn);
			// Both clickable views carry their row position as a tag, which onClick parses back
			// into the list index.
			voiceBtn.setTag(position);
			voiceBtn.setOnClickListener(this);
			TextView distanceTv = (TextView) convertView.findViewById(R.id.distance_tv);
			TextView additionTv = (TextView) convertView.findViewById(R.id.addition_tv);
			TextView positionTv = (TextView) convertView.findViewById(R.id.position_tv);
			TextView creditTv = (TextView) convertView.findViewById(R.id.credit_tv);
			TextView validTimeTv = (TextView) convertView.findViewById(R.id.validTime_tv);
			TextView valueTv = (TextView) convertView.findViewById(R.id.value_tv);
			RelativeLayout striveOrderRl = (RelativeLayout) convertView.findViewById(R.id.striveOrder_rl);
			striveOrderRl.setTag(position);
			striveOrderRl.setOnClickListener(this);
			
			if (order.order_type == OrderInfo.OrderType.PUSH_GIFT) {
				// 红包单
				if (mMainApp.mTaxiMediaPlayer.getId() == position && mMainApp.mTaxiMediaPlayer.getState() == TaxiMediaPlayer.PlayerState.Playing) {
					voiceBtn.setBackgroundResource(R.drawable.pause);
				} else {
					voiceBtn.setBackgroundResource(R.drawable.play_ex);
				}
				
				distanceTv.setVisibility(View.GONE);
				positionTv.setVisibility(View.GONE);
				additionTv.setVisibility(View.GONE);
				creditTv.setVisibility(View.GONE);
				// Gift orders show only the price, for example price 5 gives "5元红包单".
				valueTv.setText(String.format("%d元红包单", order.price));
				
				validTimeTv.setText(String.format("%ds\n抢单", order.valid_time));
				striveOrderRl.setBackgroundResource(R.drawable.strive_ex_bg);
				// A row at 0 seconds, including one just grabbed, cannot be tapped again.
				if (order.valid_time <= 0) {
					striveOrderRl.setEnabled(false);
					striveOrderRl.setBackgroundResource(R.drawable.strive_ex_pressed);
				}
			} else {
				// 普通单
				if (mMainApp.mTaxiMediaPlayer.getId() == position && mMainApp.mTaxiMediaPlayer.getState() == TaxiMediaPlayer.PlayerState.Playing) {
					voiceBtn.setBackgroundResource(R.drawable.pause);
				} else {
					voiceBtn.setBackgroundResource(R.drawable.play);
				}
				
				// user_distance is divided by 1000 for one decimal place, for example 2300 gives
				// "距离：2.3公里".
				distanceTv.setText(String.format("距离：%.1f公里", order.user_distance / 1000.0));
				positionTv.setText(order.user_pos);
				// 将加价和等待分开显示
				if( (order.price_plus != 0) && (order.time_plus != 0) ){
					//既有加价又有时间
					additionTv.setText(String.format("加价%d元，等待%d分钟", order.price_plus, order.time_plus));
				}else if( (order.price_plus != 0) && (order.time_plus == 0) ){
					//仅仅有加价，没有等待时间
					additionTv.setText(String.format("加价%d元", order.price_plus));
				}else if( (order.price_plus == 0) && (order.time_plus != 0) ){
					//仅仅有等待时间，没有加价
					additionTv.setText(String.format("等待%d分钟", order.time_plus));
				}else{
					//什么都没有，给他隐藏起来
					additionTv.setVisibility(View.GONE);
				}
				creditTv.setText(order.user_notice);
				valueTv.setVisibility(View.GONE);
				validTimeTv.setText(String.format("%ds\n抢单", order.valid_time));
				striveOrderRl.setBackgroundResource(R.drawable.strive_bg);
				if (order.valid_time <= 0) {
					striveOrderRl.setEnabled(false);
					striveOrderRl.setBackgroundResource(R.drawable.strive_pressed);
				}
			}	
			
			return convertView;
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.voice_btn:
				// Tapping the row that is playing stops it; any other tap plays that row's order.
				int position = Integer.parseInt(v.getTag().toString());
				if (mMainApp.mTaxiMediaPlayer.getId() == position && mMainApp.mTaxiMediaPlayer.getState() == TaxiMediaPlayer.PlayerState.Playing) {
					v.setBackgroundResource(R.drawable.play);
					
					// 停止播放
					mMainApp.mTaxiMediaPlayer.stop();
				} else {
					v.setBackgroundResource(R.drawable.pause);
					
					// 修改播放次数标志
					mMainApp.getAppData().mOrderList.get(position).isReferencedAudioPlayed = false;
	
					// 处于其它播放状态
					mMainApp.mTaxiMediaPlayer.playByOrder(position);
				}
				
				break;
				
			case R.id.striveOrder_rl:
				// 抢单
				final int pos = Integer.parseInt(v.getTag().toString());
				
				// 改变司机状态为“工作”
				mMainApp.getAppData().changeDriverStatus(OrdersActivity.this, "WORKING");
				
				// The status becomes "WORKING" before valid_time is set to 0, so the next tick
				// cannot close the screen while the grab is pending.
				isRequestCanceled = false;
				mOrderInfo = mMainApp.getAppData().mOrderList.get(pos);
				// Zero removes the order from the countdown and disables its row on the next
				// redraw.
				mMainApp.getAppData().mOrderList.get(pos).valid_time = 0;
				mProgressDialog.show();
				
				if (mOrderInfo.order_type == OrderInfo.OrderType.PUSH_GIFT) {
					// 抢礼包
					(mRequestThread = new Thread(new Runnable() {
						public void run() {
							CoreLayer.getInstance().doGrabGift(OrdersActivity.this, mMainApp.mCoreData, AppUtils.getDoGrabGiftParams(mOrderInfo.order_id, mMainApp.getAppData().mPartner.mToken));
						}
					})).start();
				} else {
					// 抢单
					(mRequestThread = new Thread(new Runnable() {
						public void run() {
							// The request sends the partner token, the driver's latitude,
							// longitude and position, the order id and an empty last value.
							CoreLayer.getInstance().doGrabOrder(
									OrdersActivity.this,
									mMainApp.mCoreData,
									AppUtils.getDoGrabOrderParams(mMainApp.getAppData().mPartner.mToken,
											mMainApp.getAppData().getDriverGeo().mLatitude,
											mMainApp.getAppData().getDriverGeo().mLongitude,
											mMainApp.getAppData().getDriverGeo().mPosition,
											mOrderInfo.order_id, ""));
						}
					})).start();
				}
				
				break;
			}
		}
	}
}
