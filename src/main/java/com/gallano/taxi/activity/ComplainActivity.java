/*
 * Lets the user pick one of three preset complaint reasons for an order and submit it. Choosing a
 * radio button stores that reason's string resource text. Pressing submit shows a cancellable
 * progress dialog and calls CoreLayer.doPartnerEvaluate on a new thread with the order id and that
 * text, passing this activity, which is a CoreMsgListener. onCoreMsg drops the outcome if the
 * dialog was cancelled; otherwise it packs the outcome into a Message for mHandler, which toasts
 * the server text and closes the screen on success. A receiver registered in onCreate and removed
 * in onDestroy closes the screen on logout, or sends the user to LoginActivity when the account is
 * invalid.
 */
package com.gallano.taxi.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;

import com.gartetia.taxi.core.CoreLayer;
import com.gartetia.taxi.core.CoreMsg;
import com.gartetia.taxi.core.CoreMsgCode;
import com.gartetia.taxi.core.CoreMsgListener;
import com.gallano.taxi.R;
import com.gallano.taxi.app.MainApp;
import com.gallano.taxi.entity.AppUtils;

/**
 * 投诉界面
 */
public class ComplainActivity extends RootActivity 
implements View.OnClickListener,RadioGroup.OnCheckedChangeListener,CoreMsgListener{
	private String Tag = getClass().getSimpleName();//调试
	
	private Handler mHandler;//消息处理器
	private MainApp mMainApp;
	/**
	 * Order the complaint is about, read from the "order_id" extra; it is -1 when the extra is
	 * absent.
	 */
	private int mOrderId;
	
	private Button backBtn;
	private RadioGroup reasonsRGp;
	private Button submitBtn;
	
	//提交相关
	private String mComplainContent;//投诉内容
	private ProgressDialog mProgressDialog;
	/**
	 * Set when the user cancels the progress dialog so that a later result is ignored; it is
	 * cleared again on each submit.
	 */
	private boolean isRequestCanceled;
	
	//广播接收器
	private MReceiver mReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_complain);
		
		this.initVars();//初始化变量
		this.initControls();//初始化控件
		this.initBroadcastReceiver();//初始化广播接收器
	}
	
	@SuppressLint("HandlerLeak")
	private void initVars(){//初始化变量
		mMainApp = (MainApp) this.getApplication();
		isRequestCanceled = false;
		mOrderId = this.getIntent().getIntExtra("order_id", -1);
		
		// Built on the thread running onCreate, so handleMessage runs there. arg1 0 means success,
		// and obj carries the server text, which is toasted in both cases.
		mHandler = new Handler(){
			public void handleMessage(Message msg){
				if(msg.what == CoreMsg.KJC_EVT_TYPE_PARTNER_EVALUATE){//服务商操作
					if(msg.arg1 == 0){//投诉服务商成功
						AppUtils.toastMessageLong(ComplainActivity.this, (String)msg.obj);
						ComplainActivity.this.finish();
					}else{//失败
						AppUtils.toastMessageLong(ComplainActivity.this, (String)msg.obj);
					}
				}
			}
		};
	}
	
	private void initControls(){//初始化控件
		//返回按钮
		backBtn = (Button) this.findViewById(R.id.back_btn);
		backBtn.setOnClickListener(this);
		
		//提交按钮
		submitBtn = (Button) this.findViewById(R.id.submit_btn);
		submitBtn.setOnClickListener(this);
		
		//理由单选组
		reasonsRGp = (RadioGroup) this.findViewById(R.id.reasons_rgp);
		reasonsRGp.setOnCheckedChangeListener(this);
		// The listener is set first so that this default selection fires onCheckedChanged and
		// fills mComplainContent with reason1; in the other order the field would stay null until
		// the user taps a button.
		reasonsRGp.check(R.id.reason1_rbtn);
		
		//正在提交的等待对话框
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage("正在提交您的投诉信息，请稍等...");
		// Lets the back key cancel the dialog; the request thread is not stopped, and only its
		// result is ignored through isRequestCanceled.
		mProgressDialog.setCancelable(true);
		mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
			public void onCancel(DialogInterface dialog){
				isRequestCanceled = true;//取消请求，忽略之后返回的结果
			}
		});
	}
	
	private void initBroadcastReceiver(){//初始化广播接收器
		IntentFilter filter = new IntentFilter();
		filter.addAction("login_out_action");
		filter.addAction("invalid_user_action");
		mReceiver = new MReceiver();
		this.registerReceiver(mReceiver, filter);
	}
	
	@Override
	public void onClick(View view) {//监听器
		switch(view.getId()){
			case R.id.back_btn://返回按钮
			{
				this.finish();
			}
			break;
			case R.id.submit_btn://提交投诉按钮
			{
				isRequestCanceled = false;
				mProgressDialog.show();
				// The core call runs on its own thread, off the UI thread, and reads
				// mComplainContent when the thread runs.
				new Thread(new Runnable(){
					@Override
					public void run() {
						CoreLayer.getInstance().doPartnerEvaluate(
								ComplainActivity.this, 
								mMainApp.mCoreData,
								AppUtils.getDoPartnerEvaluate(mOrderId, mComplainContent));
					}
				}).start();
			}
			break;
		}
	}
	
	@Override
	public void onCheckedChanged(RadioGroup view, int id) {
		// IDs other than the three reason buttons leave mComplainContent unchanged.
		switch(id){
			case R.id.reason1_rbtn:
			{
				mComplainContent = this.getResources().getString(R.string.reason1);
			}
			break;
			case R.id.reason2_rbtn:
			{
				mComplainContent = this.getResources().getString(R.string.reason2);
			}
			break;
			case R.id.reason3_rbtn:
			{
				mComplainContent = this.getResources().getString(R.string.reason3);
			}
			break;
		}
	}
	
	@Override
	public void onCoreMsg(CoreMsg a_cmsg) {
		// A result that arrives after a cancel is dropped entirely; the dialog was already closed
		// by the cancel.
		if(!isRequestCanceled){
			mProgressDialog.dismiss();//关闭正在提交的等待对话框
			if(a_cmsg.mEventType==CoreMsg.KJC_EVT_TYPE_PARTNER_EVALUATE){//服务商操作
				// Re-posts the result to mHandler: arg1 is 0 for K_CMC_OK and 1 otherwise, with
				// the server message as obj in both cases.
				Message msg = new Message();
				msg.what = a_cmsg.mEventType;
				if(a_cmsg.mEventCode==CoreMsgCode.K_CMC_OK){//成功
					msg.arg1 = 0;
					msg.obj = a_cmsg.mEventMsg;
				}else{
					msg.arg1 = 1;
					msg.obj = a_cmsg.mEventMsg;
				}
				mHandler.sendMessage(msg);
			}
		}
	}
	
	@Override
	public void onDestroy(){
		// Pairs with registerReceiver in onCreate so the receiver does not stay registered after
		// this activity is destroyed.
		this.unregisterReceiver(mReceiver);//注销消息广播接收器
		super.onDestroy();
	}
	
	class MReceiver extends BroadcastReceiver{//广播监听器
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("login_out_action")){
				ComplainActivity.this.finish();
			}else if(intent.getAction().equals("invalid_user_action")){
				// CLEAR_TOP with SINGLE_TOP reuses an existing LoginActivity in the task and
				// removes the activities above it; the logout reason from the broadcast is
				// forwarded.
				Intent loginIntent = new Intent();
				loginIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				loginIntent.putExtra("login_out_reason", 
						intent.getStringExtra("login_out_reason"));
				loginIntent.setClass(ComplainActivity.this, LoginActivity.class);
				ComplainActivity.this.startActivity(loginIntent);
				
				ComplainActivity.this.finish();
			}
		}
	}
}
