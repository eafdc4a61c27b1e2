/*
 * Sends free-text feedback, together with the partner's mobile number, through
 * CoreLayer.doGiveAdvice. Submit rejects empty input, shows a cancellable progress dialog and
 * makes the call on a new thread. onCoreMsg ignores the result if the dialog was cancelled;
 * otherwise it forwards the result to mHandler, which toasts the server message and closes the
 * screen on success. The logout and invalid-user receiver works as in the other screens and is
 * registered from onCreate until onDestroy.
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
import android.widget.EditText;

import com.gartetia.taxi.core.CoreLayer;
import com.gartetia.taxi.core.CoreMsg;
import com.gartetia.taxi.core.CoreMsgCode;
import com.gartetia.taxi.core.CoreMsgListener;
import com.gallano.taxi.R;
import com.gallano.taxi.app.MainApp;
import com.gallano.taxi.entity.AppUtils;

/**
 * 意见反馈界面
 */
public class FeedbackActivity extends RootActivity 
implements View.OnClickListener,CoreMsgListener{
	private String Tag = getClass().getSimpleName();//调试
	
	private Handler mHandler;//消息处理器
	private MainApp mMainApp;
	
	private Button backBtn;
	private EditText adviceEt;
	private Button submitBtn;
	
	//广播接收器
	private MReceiver mReceiver;
	
	private ProgressDialog mProgressDialog;
	/**
	 * Set by cancelling the dialog and cleared on each submit; while it is set, results are
	 * discarded.
	 */
	private boolean isRequestCanceled;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_feedback);
		
		this.initVars();//初始化变量
		this.initiControls();//初始化控件
		this.initBroadcastReceiver();//初始化广播接收器
	}
	
	@SuppressLint("HandlerLeak")
	private void initVars(){//初始化变量
		mMainApp = (MainApp) this.getApplication();
		isRequestCanceled = false;
		// arg1 0 is success. obj is the server message, toasted in both cases, and only success
		// finishes the activity.
		mHandler = new Handler(){
			public void handleMessage(Message msg){
				if(msg.what==CoreMsg.KJC_EVT_TYPE_COMMON_GIVEADVICE){//意见反馈
					if(msg.arg1==0){//反馈成功
						AppUtils.toastMessageLong(FeedbackActivity.this, (String)msg.obj);
						FeedbackActivity.this.finish();
					}else{//反馈失败
						AppUtils.toastMessageLong(FeedbackActivity.this, (String)msg.obj);
					}
				}
			}
		};
	}
	
	private void initiControls(){//初始化控件
		backBtn = (Button) this.findViewById(R.id.back_btn);
		backBtn.setOnClickListener(this);
		adviceEt = (EditText) this.findViewById(R.id.advice_et);
		submitBtn = (Button) this.findViewById(R.id.submit_btn);
		submitBtn.setOnClickListener(this);
		
		//正在提交的等待对话框
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage("正在提交您的反馈信息...");
		// The back key cancels the dialog; the request keeps running and its result is then
		// ignored.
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
	public void onClick(View view) {
		switch(view.getId()){
			case R.id.back_btn://返回按钮
			{
				this.finish();
			}
			break;
			case R.id.submit_btn://提交反馈信息
			{
				// Only an exactly empty string is refused; text made only of spaces is still sent.
				if(adviceEt.getText().toString().equals("")){
					AppUtils.toastMessageShort(FeedbackActivity.this, "请先输入反馈信息后再提交");
					break;
				}
				isRequestCanceled = false;
				mProgressDialog.show();//显示正在提交的等待对话框
				new Thread(new Runnable(){
					@Override
					public void run() {
						// The text is read from the field inside the thread, at the moment the
						// call is built.
						CoreLayer.getInstance().doGiveAdvice(FeedbackActivity.this, mMainApp.mCoreData, 
								AppUtils.getFeedbackParams(
										mMainApp.getAppData().mPartner.mMobile,
										adviceEt.getText().toString()));
					}
				}).start();
			}
			break;
		}
	}
	
	@Override
	public void onCoreMsg(CoreMsg a_cmsg) {
		if(!isRequestCanceled){
			// Dismissed for any event that arrives while not cancelled, even one that is not a
			// feedback result.
			mProgressDialog.dismiss();
			if(a_cmsg.mEventType==CoreMsg.KJC_EVT_TYPE_COMMON_GIVEADVICE){//意见反馈
				Message msg = new Message();
				msg.what = a_cmsg.mEventType;
				// K_CMC_OK maps to arg1 0 and any other code to 1.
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
		// Pairs with the registration in onCreate.
		this.unregisterReceiver(mReceiver);//注销消息广播接收器
		super.onDestroy();
	}
	
	class MReceiver extends BroadcastReceiver{//广播监听器
		@Override
		public void onReceive(Context context, Intent intent) {
			// Logout closes the screen. An invalid user goes to LoginActivity with the forwarded
			// reason, reusing an existing instance through CLEAR_TOP and SINGLE_TOP, and then this
			// screen closes.
			if(intent.getAction().equals("login_out_action")){
				FeedbackActivity.this.finish();
			}else if(intent.getAction().equals("invalid_user_action")){
				Intent loginIntent = new Intent();
				loginIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				loginIntent.putExtra("login_out_reason", 
						intent.getStringExtra("login_out_reason"));
				loginIntent.setClass(FeedbackActivity.this, LoginActivity.class);
				FeedbackActivity.this.startActivity(loginIntent);
				
				FeedbackActivity.this.finish();
			}
		}
	}
}
