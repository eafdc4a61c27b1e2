/*
 * Checks a cash coupon code with the server and, if the coupon is unused, spends it on the order
 * passed in the intent. onCreate starts a background fetch of the "cash_coupon" rule text. Submit
 * checks that the code has eight characters, then queries the coupon on a new thread. Each result
 * reaches onCoreMsg, which repackages it by event type into a Message for mHandler; the handler
 * fills in the rule text, shows a coupon detail dialog, or toasts the spend outcome. Confirming an
 * unused coupon posts an internal message with what 0, and the handler then calls doCashCoupon
 * with the partner token, the code and the order id.
 */
package com.gallano.taxi.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.gartetia.taxi.core.CoreLayer;
import com.gartetia.taxi.core.CoreMsg;
import com.gartetia.taxi.core.CoreMsgCode;
import com.gartetia.taxi.core.CoreMsgListener;
import com.gartetia.taxi.core.entity.CECoupon;
import com.gartetia.taxi.core.entity.CERule;
import com.gallano.taxi.R;
import com.gallano.taxi.app.MainApp;
import com.gallano.taxi.entity.AppUtils;

/**
 * 使用代金券验证界面
 */
public class CouponActivity extends RootActivity 
implements View.OnClickListener,CoreMsgListener{
	private Handler mHandler;//消息处理器
	private MainApp mMainApp;
	/**
	 * Defaults to 0 when the intent has no "order_id" extra.
	 */
	private int mOrderId;//服务订单id
	
	private Button backBtn;//返回按钮
	private EditText couponCodeEt;//代金券代码输入框
	private TextView ruleTv;//规则说明
	private ProgressBar loadingPb;//加载代金券代码规则的进度条
	private Button submitBtn;
	
	private ProgressDialog mProgressDialog;
	/**
	 * True after the user cancels the progress dialog. While it is set, onCoreMsg drops every
	 * incoming result, including the rule text, until the next request resets it.
	 */
	private boolean isRequestCanceled;
	
	//广播接收器
	private MReceiver mReceiver;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_coupon);
		
		this.initVars();//初始化变量
		this.initControls();//初始化控件
		this.initBroadcastReceiver();//初始化广播接收器
		this.getRules();//检索代金券规则说明文字
	}
	
	private void initVars(){//初始化变量
		mOrderId = this.getIntent().getIntExtra("order_id", 0);
		isRequestCanceled = false;
		mMainApp = (MainApp)this.getApplication();
		// Runs on the thread that called onCreate and is the only place where views change in
		// response to core results.
		mHandler = new Handler(){
			public void handleMessage(Message msg){
				if(msg.what==CoreMsg.KJC_EVT_TYPE_COMMON_GETRULE){//检索代金券规则
					// Success shows the rule text. Failure shows a fixed fallback string and
					// toasts the server message. The progress bar is hidden in both cases.
					if(msg.arg1 == 0){//成功
						loadingPb.setVisibility(View.GONE);
						ruleTv.setText((String)msg.obj);
					}else{//错误信息
						loadingPb.setVisibility(View.GONE);
						ruleTv.setText(
								CouponActivity.this.getResources().
								getString(R.string.get_rule_failed_tips));
						AppUtils.toastMessageLong(CouponActivity.this, (String)msg.obj);
					}
				}else if(msg.what==CoreMsg.KJC_EVT_TYPE_COMMON_QUERYCOUPON){//验证代金券代码
					if(msg.arg1 == 0){//验证成功
						View view = LayoutInflater.from(CouponActivity.this)
								.inflate(R.layout.altert_coupon, null);
						
						AlertDialog.Builder alertDialog = new AlertDialog.Builder(CouponActivity.this);
						alertDialog.setTitle("代金券详情");
						alertDialog.setView(view);
						//代金券验证信息
						final CECoupon coupon = (CECoupon)msg.obj;
						((TextView)view.findViewById(R.id.couponCode_tv)).setText(coupon.mCouponCode);
						((TextView)view.findViewById(R.id.couponValue_tv)).setText(
								coupon.mCouponValue + "元");
						((TextView)view.findViewById(R.id.couponDueTime_tv)).setText(
								DateFormat.format("yyyy/MM/dd", coupon.mDueTime));
						// Only an unused coupon gets a confirm button that acts. The retry buttons
						// of the other states have no listener and only close the dialog so
						// another code can be entered. A status outside these four shows the
						// dialog without buttons.
						if(coupon.mCouponStatus==CECoupon.TXCouponStatus.CS_WAITING){//代金券未使用
							((TextView)view.findViewById(R.id.couponStatus_tv)).setText("可使用 ");
							((TextView)view.findViewById(R.id.couponStatus_tv)).setTextColor(
									CouponActivity.this.getResources().getColor(R.color.sky_blue));
							alertDialog.setPositiveButton("确认消费", 
									new DialogInterface.OnClickListener(){
										@Override
										public void onClick(DialogInterface dialog, int which) {
											// Posts what 0 with the coupon code instead of calling
											// doCashCoupon here; the handler's branch for 0 sends
											// the spend request.
											Message msg = new Message();
											msg.what = 0;
											msg.obj = coupon.mCouponCode;
											mHandler.sendMessage(msg);
										}
									});
							alertDialog.setNegativeButton("取消",null);
						}else if(coupon.mCouponStatus==CECoupon.TXCouponStatus.CS_USED){//代金券已经使用
							((TextView)view.findViewById(R.id.couponStatus_tv)).setText("已使用 ");
							((TextView)view.findViewById(R.id.couponStatus_tv)).setTextColor(
									CouponActivity.this.getResources().getColor(R.color.gray));
							alertDialog.setPositiveButton("重新验证",null);
							alertDialog.setNegativeButton("取消", null);
						}else if(coupon.mCouponStatus==CECoupon.TXCouponStatus.CS_TIMEOUT){//代金券已过期
							((TextView)view.findViewById(R.id.couponStatus_tv)).setText("已过期 ");
							((TextView)view.findViewById(R.id.couponStatus_tv)).setTextColor(
									CouponActivity.this.getResources().getColor(R.color.sky_blue));
							alertDialog.setPositiveButton("重新验证", null);
							alertDialog.setNegativeButton("取消", null);
						}else if(coupon.mCouponStatus==CECoupon.TXCouponStatus.CS_NOTKNOWN){//错误
							((TextView)view.findViewById(R.id.couponStatus_tv)).setText("错误，请重新验证");
							((TextView)view.findViewById(R.id.couponStatus_tv)).setTextColor(
									CouponActivity.this.getResources().getColor(R.color.sky_blue));
							alertDialog.setPositiveButton("重新验证", null);
							alertDialog.setNegativeButton("取消", null);
						}
						alertDialog.create().show();
					}else{//验证失败
						// On query failure, obj is the server message, shown in a plain dialog.
						new AlertDialog.Builder(CouponActivity.this)
						.setTitle("提示")
						.setMessage((String)msg.obj)
						.setPositiveButton("我知道了", null)
						.create().show();
					}
				}else if(msg.what==CoreMsg.KJC_EVT_TYPE_COMMON_CASHCOUPON){//使用代金券结果
					if(msg.arg1 == 0){//使用代金券成功
						AppUtils.toastMessageLong(CouponActivity.this, (String)msg.obj);
						CouponActivity.this.finish();
					}else{//使用代金券失败
						AppUtils.toastMessageLong(CouponActivity.this, (String)msg.obj);
					}
				}else if(msg.what==0){//使用代金券
					// This request is issued directly on the handler's thread, not on a new
					// Thread, and uses the stored mOrderId.
					isRequestCanceled = false;
					mProgressDialog.show();
					CoreLayer.getInstance().doCashCoupon(CouponActivity.this, 
							mMainApp.mCoreData, 
							AppUtils.getDoCashCouponParams(
									mMainApp.getAppData().mPartner.mToken,
									(String)msg.obj,
									mOrderId));
				}
			}
		};
	}
	
	private void initBroadcastReceiver(){//初始化广播接收器
		IntentFilter filter = new IntentFilter();
		filter.addAction("login_out_action");
		filter.addAction("invalid_user_action");
		mReceiver = new MReceiver();
		this.registerReceiver(mReceiver, filter);
	}
	
	private void initControls(){//初始化控件
		backBtn = (Button) this.findViewById(R.id.back_btn);
		backBtn.setOnClickListener(this);
		
		couponCodeEt = (EditText) this.findViewById(R.id.couponCode_et);
		ruleTv = (TextView) this.findViewById(R.id.rule_tv);
		loadingPb = (ProgressBar) this.findViewById(R.id.loading_pb);
		
		submitBtn = (Button) this.findViewById(R.id.submit_btn);
		submitBtn.setOnClickListener(this);
		
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage("正在提交，请稍等...");
		// Cancelling only hides the dialog and sets isRequestCanceled; the request continues.
		mProgressDialog.setCancelable(true);
		mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
			@Override
			public void onCancel(DialogInterface dialog) {
				isRequestCanceled = true;
			}
		});
	}
	
	private void getRules(){//检索代金券规则说明
		// Runs once per creation. Only the GETRULE branch of the handler hides loadingPb, so the
		// bar stays until that result is handled.
		new Thread(new Runnable(){
			@Override
			public void run() {
				CoreLayer.getInstance().doGetRule(CouponActivity.this,
						mMainApp.mCoreData,
						AppUtils.getDoGetRuleParams("cash_coupon"));
			}
		}).start();
	}
	
	@Override
	public void onClick(View view) {
		switch(view.getId()){
			case R.id.back_btn://返回按钮
			{
				this.finish();
			}
			break;
			case R.id.submit_btn://提交代金券代码
			{//验证代金券代码
				// Only the length is checked: "AB12CD34" passes, while "AB12" gets a toast, and
				// break leaves the switch without sending a request.
				if(couponCodeEt.getText().toString().length()!=8){
					AppUtils.toastMessageShort(CouponActivity.this, "请输入8位有效代金券号");
					break;
				}
				isRequestCanceled = false;
				mProgressDialog.show();
				new Thread(new Runnable(){
					@Override
					public void run() {
						// The code is read from the field again inside the thread, so the value
						// sent is whatever the field holds when the thread runs.
						CoreLayer.getInstance().doQueryCoupon(CouponActivity.this, 
								mMainApp.mCoreData,
								AppUtils.getDoQueryCouponParams(
										mMainApp.getAppData().mPartner.mToken, 
										couponCodeEt.getText().toString()));
					}
				}).start();
			}
			break;
		}
	}
	
	@Override
	public void onDestroy(){
		// Pairs with the registration in onCreate.
		this.unregisterReceiver(mReceiver);//注销消息广播接收器
		super.onDestroy();
	}

	@Override
	public void onCoreMsg(CoreMsg a_cmsg) {
		if(!isRequestCanceled){
			// The dialog may not be showing, for example for the rule fetch started in onCreate,
			// so it is dismissed only when visible.
			if(mProgressDialog.isShowing())//关闭正在提交的等待对话框
				mProgressDialog.dismiss();
			Message msg = new Message();
			msg.what = a_cmsg.mEventType;
			if(a_cmsg.mEventType==CoreMsg.KJC_EVT_TYPE_COMMON_GETRULE){//代金券规则说明
				if(a_cmsg.mEventCode==CoreMsgCode.K_CMC_OK){//成功
					msg.arg1 = 0;
					// On success only the rule's mMsg text is passed on, not the CERule.
					msg.obj = ((CERule)a_cmsg.mEventObject).mMsg;
				}else{//失败
					msg.arg1 = 1;
					msg.obj = a_cmsg.mEventMsg;
				}
			}else if(a_cmsg.mEventType==CoreMsg.KJC_EVT_TYPE_COMMON_QUERYCOUPON){//代金券代码验证
				if(a_cmsg.mEventCode==CoreMsgCode.K_CMC_OK){//成功
					msg.arg1 = 0;
					// On success the whole event object is passed on, and the handler casts it to
					// CECoupon.
					msg.obj = a_cmsg.mEventObject;
				}else{//失败
					msg.arg1 = 1;
					msg.obj = a_cmsg.mEventMsg;
				}
			}else if(a_cmsg.mEventType==CoreMsg.KJC_EVT_TYPE_COMMON_CASHCOUPON){//使用代金券结果
				if(a_cmsg.mEventCode==CoreMsgCode.K_CMC_OK){//成功
					msg.arg1 = 0;
					msg.obj = a_cmsg.mEventMsg;
				}else{//失败
					msg.arg1 = 1;
					msg.obj = a_cmsg.mEventMsg;
				}
			}
			// Sent for every event type; a type that matched no branch above arrives with arg1 0
			// and a null obj.
			mHandler.sendMessage(msg);
		}
	}
	
	class MReceiver extends BroadcastReceiver{//广播监听器
		@Override
		public void onReceive(Context context, Intent intent) {
			// Handles both broadcasts as ComplainActivity does: logout closes the screen, and an
			// invalid user is sent to LoginActivity with the reason, reusing an existing instance,
			// before this screen closes.
			if(intent.getAction().equals("login_out_action")){
				CouponActivity.this.finish();
			}else if(intent.getAction().equals("invalid_user_action")){
				Intent loginIntent = new Intent();
				loginIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				loginIntent.putExtra("login_out_reason", 
						intent.getStringExtra("login_out_reason"));
				loginIntent.setClass(CouponActivity.this, LoginActivity.class);
				CouponActivity.this.startActivity(loginIntent);
				
				CouponActivity.this.finish();
			}
		}
	}
}
