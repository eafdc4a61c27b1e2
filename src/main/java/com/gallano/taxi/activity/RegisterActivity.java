/*
 * Collects a driver's company, certificate, plate, mobile, name, password and optional referee
 * mobile, checks them, and submits a partner registration through CoreLayer on a worker thread.
 * The Next button, or the Done key on the referee field, runs checkInfoLegality and then
 * doRegister. CoreLayer answers through onCoreMsg, which turns the result into a Message for
 * mHandler, so the follow-up runs on the thread that created the handler. A cancellable progress
 * dialog and the isRequestCanceled flag decide whether a late answer is acted on. On success the
 * returned partner is stored and saved, background services start, and the avatar step opens.
 */
package com.gallano.taxi.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.gartetia.taxi.core.CoreLayer;
import com.gartetia.taxi.core.CoreMsg;
import com.gartetia.taxi.core.CoreMsgCode;
import com.gartetia.taxi.core.CoreMsgListener;
import com.gartetia.taxi.core.entity.CEPartner;
import com.gallano.taxi.R;
import com.gallano.taxi.app.MainApp;
import com.gallano.taxi.entity.AppUtils;

public class RegisterActivity extends RootActivity implements View.OnClickListener, TextView.OnEditorActionListener, CoreMsgListener {

	private final String Tag = getClass().getSimpleName();

	private MainApp mMainApp;
	/**
	 * Set when the user cancels the progress dialog and cleared at each new submit; while it is
	 * set, onCoreMsg drops the answer.
	 */
	private boolean isRequestCanceled;
	private Handler mHandler;

	private Button nextBtn;
	private Button backBtn;
	private EditText companyEt;
	private EditText certificateEt;
	private EditText platenoEt;
	private EditText mobileEt;
	private EditText nameEt;
	private EditText passwordEt;
	private EditText refereeEt;

	private ProgressDialog mProgressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);

		initVars();
		initControls();
	}

	@SuppressLint("HandlerLeak")
	private void initVars() {

		mMainApp = (MainApp) getApplication();
		isRequestCanceled = false;

		// Created in onCreate without a Looper argument, so it is bound to the main thread. It
		// reads arg1 0 as success with a CEPartner in obj, and any other value as failure with a
		// message string in obj.
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case CoreMsg.KJC_EVT_TYPE_PARTNER_REGISTER:
					if (msg.arg1 == 0) {
						// The new partner replaces the stored one and is written to preferences
						// before the services and timers start and the activity closes.
						mMainApp.getAppData().mPartner = (CEPartner) msg.obj;
						mMainApp.getAppData().saveDefault_info(RegisterActivity.this);
						mMainApp.mServiceManger.startService();
						mMainApp.mServiceManger.startTimer();
						mMainApp.mBroadcastServiceManager.startService();
						mMainApp.mBroadcastServiceManager.startTimer();

						// The action string told to PhotoEditActivity differs from the one
						// SettingActivity sends when editing an avatar.
						Intent intent = new Intent("avatar_create_action");
						intent.setClass(RegisterActivity.this, PhotoEditActivity.class);
						startActivity(intent);
						finish();
					} else {
						AppUtils.toastMessageLong(RegisterActivity.this, (String) msg.obj);
					}
					break;
				}
			}
		};
	}

	public void initControls() {
		nextBtn = (Button) findViewById(R.id.next_btn);
		nextBtn.setOnClickListener(this);
		backBtn = (Button) findViewById(R.id.back_btn);
		backBtn.setOnClickListener(this);
		companyEt = (EditText) findViewById(R.id.company_et);
		certificateEt = (EditText) findViewById(R.id.certificate_et);
		platenoEt = (EditText) findViewById(R.id.plateno_et);
		mobileEt = (EditText) findViewById(R.id.mobile_et);
		nameEt = (EditText) findViewById(R.id.name_et);
		passwordEt = (EditText) findViewById(R.id.password_et);
		refereeEt = (EditText) findViewById(R.id.referee_et);
		// Only the last field gets the editor listener, so Done submits from there.
		refereeEt.setOnEditorActionListener(this);
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage("正在提交注册信息...");
		mProgressDialog.setCancelable(true);
		// Cancelling does not stop the worker thread; it only makes onCoreMsg ignore whatever
		// answer arrives.
		mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				isRequestCanceled = true;
			}
		});
	}

	// 提交注册请求到后台服务
	private void doRegister() {
		// Reset first so that an earlier cancel does not suppress this request's answer.
		isRequestCanceled = false;
		mProgressDialog.show();

		new Thread(new Runnable() {
			public void run() {
				// This activity is passed as the listener, so CoreLayer reports back through
				// onCoreMsg; the field text is read inside the thread when it runs.
				CoreLayer.getInstance().doPartnerRegister(RegisterActivity.this, mMainApp.mCoreData,
						AppUtils.getDoPartnerRegisterParams(companyEt.getText().toString(), certificateEt.getText().toString(),
								platenoEt.getText().toString(), mobileEt.getText().toString(), nameEt.getText().toString(),
								passwordEt.getText().toString(), refereeEt.getText().toString()));
			}
		}).start();
	}

	/**
	 * 检查信息合法性
	 * */
	private boolean checkInfoLegality() {
		// Checks run in field order and stop at the first failure, and only that failure is
		// toasted. Mobile must be exactly 11 characters and the password at least 6. The referee
		// may be empty or 11 characters, so "138" fails while "" passes.
		boolean Legality = false;
		//所属公司
		if (companyEt.getText().toString().equals("")) {
			AppUtils.toastMessageShort(this, "请填写所属公司信息");
		} else if (certificateEt.getText().toString().equals("")) {//准驾证号
			AppUtils.toastMessageShort(this, "请填写您的准驾证号");
		} else if (platenoEt.getText().toString().equals("")) {//车牌号
			AppUtils.toastMessageShort(this, "请填写您的车牌号");
		} else if (mobileEt.getText().toString().length() != 11) {//手机号
			AppUtils.toastMessageShort(this, "请填写正确的手机号码");
		} else if (nameEt.getText().toString().equals("")) {//姓名
			AppUtils.toastMessageShort(this, "请填写您的姓名");
		} else if (passwordEt.getText().toString().length() < 6) {
			AppUtils.toastMessageShort(this, "请确保您的密码至少为6位");
		} else if ((refereeEt.getText().toString().length() != 0) && (refereeEt.getText().toString().length() != 11)) {
			AppUtils.toastMessageShort(this, "请填写正确的推荐人手机号码");
		} else
			Legality = true;
		return Legality;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if ((actionId == EditorInfo.IME_ACTION_DONE) && (checkInfoLegality()))
			doRegister();
		// Returning false leaves the action unconsumed, so the editor's default Done handling
		// still runs.
		return false;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.back_btn:// 后退按钮
			finish();
			break;
		case R.id.next_btn:// 注册
			if (checkInfoLegality())
				doRegister();
			break;
		default:
			break;
		}
	}

	public void onCoreMsg(CoreMsg a_cmsg) {
		// A cancelled request is ignored entirely: the dialog, already closed by the cancel, is
		// left alone and no navigation happens.
		if (isRequestCanceled == false) {
			mProgressDialog.dismiss();
			switch (a_cmsg.mEventType) {
			case CoreMsg.KJC_EVT_TYPE_PARTNER_REGISTER:
				// Builds the Message that mHandler decodes: arg1 0 with the partner object on
				// success, arg1 1 with the error text otherwise.
				Message msg = new Message();
				msg.what = CoreMsg.KJC_EVT_TYPE_PARTNER_REGISTER;
				if (a_cmsg.mEventCode == CoreMsgCode.K_CMC_OK) {
					msg.arg1 = 0;
					msg.obj = a_cmsg.mEventObject;
				} else {
					msg.arg1 = 1;
					msg.obj = a_cmsg.mEventMsg;
				}
				mHandler.sendMessage(msg);
				break;
			}
		}
	}
}
