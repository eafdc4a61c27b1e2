/*
 * Changes the signed-in partner's password. Submit checks that all three fields are filled and the
 * two new entries match. It then calls CoreLayer.doPartnerPassword on a background thread with the
 * stored mobile number and the old and new passwords. The reply reaches onCoreMsg, which on
 * success replaces and saves the in-memory partner, then posts to mHandler to show the server
 * message and close the screen, or only show the message on failure. Cancelling the progress
 * dialog makes the reply be ignored, and a broadcast receiver closes the screen on logout and
 * routes to LoginActivity on an invalid user.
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
import com.gartetia.taxi.core.entity.CEPartner;
import com.gallano.taxi.R;
import com.gallano.taxi.app.MainApp;
import com.gallano.taxi.entity.AppUtils;

public class PsdEditActivity extends RootActivity implements
		View.OnClickListener, CoreMsgListener {
	private Button backBtn;
	private EditText oldPswEt;
	private EditText newPswEt;
	private EditText confirmPswEt;
	private Button submitBtn;
	
	private Handler mHandler;
	private MainApp mMainApp;
	private MReceiver mReceiver;
	private ProgressDialog mProgressDialog ;
	
	/**
	 * Set true by cancelling the dialog and checked first in onCoreMsg; submit resets it to false
	 * before each request.
	 */
	private boolean isRequestCanceled;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_psd_edit);

		initVars();
		initControls();
		initBroadcastReceiver();
	}
		
	/**@FUNC    : private void initVars()
	 * @DESC    : 初始化变量
	 */
	@SuppressLint("HandlerLeak")
	private void initVars() {
		mMainApp = (MainApp) this.getApplication();
		isRequestCanceled = false;
		
		// Created in initVars on the UI thread, so handleMessage can show toasts and finish. A
		// success (arg1 0) closes the screen; a failure leaves the fields in place for another
		// try.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == CoreMsg.KJC_EVT_TYPE_PARTNER_PASSWORD) {
						if (msg.arg1 == 0) {
							AppUtils.toastMessageLong(PsdEditActivity.this,
									(String) msg.obj);
							finish();
						} else {
							AppUtils.toastMessageLong(PsdEditActivity.this,
									(String) msg.obj);
						}
				}
			}
		};
	}

	/**@FUNC    : private void initControls()
	 * @DESC    : 初始化控件
	 */
	private void initControls() {
		backBtn = (Button) findViewById(R.id.back_btn);
		backBtn.setOnClickListener(this);
		
		oldPswEt = (EditText) findViewById(R.id.oldPsw_et);
		newPswEt = (EditText) findViewById(R.id.newPsw_et);
		confirmPswEt = (EditText) findViewById(R.id.confirmPsw_et);
		
		submitBtn = (Button) findViewById(R.id.submit_btn);
		submitBtn.setOnClickListener(this);
		
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage("正在提交，请稍等...");
		mProgressDialog.setCancelable(true);
		mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				isRequestCanceled = true;
			}
			
		});
	}
	
	/**@FUNC    : private void initBroadcastReceiver()
	 * @DESC    : 初始化广播接受者
	 */
	private void initBroadcastReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("login_out_action");
		filter.addAction("invalid_user_action");
		mReceiver = new MReceiver();
		this.registerReceiver(mReceiver, filter);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 返回
		case R.id.back_btn:
			this.finish();
			break;

		// 提交
		case R.id.submit_btn:
			// The empty check compares the exact text, so a field holding only spaces counts as
			// filled.
			if (oldPswEt.getText().toString().equals("") || newPswEt.getText().toString().equals("") || confirmPswEt.getText().toString().equals("")) {
				AppUtils.toastMessageShort(this, "请输入完整信息");
			} else if (!newPswEt.getText().toString()
					.equals(confirmPswEt.getText().toString())) {
				AppUtils.toastMessageShort(this, "两次输入的新密码不一致");
			} else {
				// Reset so that a cancel from an earlier attempt does not swallow this reply.
				isRequestCanceled = false;
				mProgressDialog.show();
				new Thread(new Runnable(){
					@Override
					public void run() {
						 // The field texts are read inside the thread when it runs, not when
						 // submit is pressed.
						 CoreLayer.getInstance().doPartnerPassword(PsdEditActivity.this, mMainApp.mCoreData, AppUtils.getDoPasswordParams(mMainApp.getAppData().mPartner.mMobile,
								   oldPswEt.getText().toString(),
								   		newPswEt.getText().toString()));
					}
				}).start();
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void onCoreMsg(CoreMsg cmsg) {
		// A cancelled request returns at once; the dialog was already closed by the cancel.
		if (isRequestCanceled) {
			return;
		} else {
			mProgressDialog.dismiss();

			if (cmsg.mEventType == CoreMsg.KJC_EVT_TYPE_PARTNER_PASSWORD) {
				Message msg = new Message();
				msg.what = CoreMsg.KJC_EVT_TYPE_PARTNER_PASSWORD;

				if (cmsg.mEventCode == CoreMsgCode.K_CMC_OK) {
					// 刷新内存中用户信息
					mMainApp.getAppData().mPartner = (CEPartner) cmsg.mEventObject;
					// 保存默认登录用户信息
					mMainApp.getAppData().saveDefault_info(this);

					msg.arg1 = 0;
					msg.obj = cmsg.mEventMsg;
				} else {
					msg.arg1 = 1;
					msg.obj = cmsg.mEventMsg;
				}
				mHandler.sendMessage(msg);
			}
		}
	}
	
	/**@FUNC    : public void onDestroy()
	 * @DESC    : 注销广播接受者
	 */
	@Override
	public void onDestroy() {
		// 注销广播接受者
		this.unregisterReceiver(mReceiver);
		
		// Unregistering before the parent's onDestroy balances the registration made in onCreate.
		super.onDestroy();
	}
	
	// 广播接受者
	class MReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("login_out_action")) {
				finish();
			} else if (intent.getAction().equals("invalid_user_action")) {// 强制登出
				Intent loginIntent = new Intent();
				// SINGLE_TOP with CLEAR_TOP brings back an existing LoginActivity and clears the
				// activities above it; the logout reason is passed along as an extra.
				loginIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				loginIntent.putExtra("login_out_reason",
						intent.getStringExtra("login_out_reason"));
				loginIntent.setClass(PsdEditActivity.this, LoginActivity.class);
				startActivity(loginIntent);

				finish();
			}
		}
	}
}
