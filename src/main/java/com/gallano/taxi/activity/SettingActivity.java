/*
 * Shows the signed-in driver's name, mobile, certificate, company and plate from the shared
 * CEPartner in AppData, and opens the avatar, password and taxi-card editors. The order of calls
 * in onCreate matters: initVars fetches MainApp before initControls reads the partner fields
 * through it. Those values are copied into the views only once, at creation. A receiver registered
 * in onCreate and removed in onDestroy closes the screen on a logout broadcast. When the user is
 * reported invalid, it sends the user to LoginActivity instead.
 */
package com.gallano.taxi.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.gallano.taxi.R;
import com.gallano.taxi.app.MainApp;

public class SettingActivity extends RootActivity implements View.OnClickListener {

	private String Tag = getClass().getSimpleName();
	private MainApp mMainApp;
	private MReceiver mReceiver;

	private Button backBtn;
	private TextView editAvatarTv;// 编辑头像
	private TextView editPasswordTv;// 修改密码
	private TextView editCardTv;// 打车卡设置
	private TextView driverNameTv;// 驾驶员姓名
	private TextView driverMobileTv;// 驾驶员手机
	private TextView driverCertificateTv;// 驾驶员证件号码
	private TextView driverCompanyTv;// 驾驶员所属公司
	private TextView driverPlatenoTv;// 车牌号

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);

		initVars();
		initControls();
		initBroadcastReceiver();
	}

	private void initVars() {
		mMainApp = (MainApp) getApplication();
	}

	private void initControls() {

		backBtn = (Button) findViewById(R.id.back_btn);
		backBtn.setOnClickListener(this);
		editAvatarTv = (TextView) findViewById(R.id.editAvatar_tv);
		editAvatarTv.setOnClickListener(this);
		driverNameTv = (TextView) findViewById(R.id.driverName_tv);
		// mPartner must be non-null here; AppData.getDefault_info, run by AppData.init, assigns a
		// fresh CEPartner.
		driverNameTv.setText(mMainApp.getAppData().mPartner.mName);
		driverMobileTv = (TextView) findViewById(R.id.driverMobile_tv);
		driverMobileTv.setText(mMainApp.getAppData().mPartner.mMobile);
		driverCertificateTv = (TextView) findViewById(R.id.driverCertificate_tv);
		driverCertificateTv.setText(mMainApp.getAppData().mPartner.mCertificate);
		driverCompanyTv = (TextView) findViewById(R.id.driverCompany_tv);
		driverCompanyTv.setText(mMainApp.getAppData().mPartner.mCompany);
		driverPlatenoTv = (TextView) findViewById(R.id.driverPlateno_tv);
		driverPlatenoTv.setText(mMainApp.getAppData().mPartner.mPlateno);

		editPasswordTv = (TextView) findViewById(R.id.editPassword_tv);
		editPasswordTv.setOnClickListener(this);
		editCardTv = (TextView) findViewById(R.id.editCard_tv);
		editCardTv.setOnClickListener(this);
	}

	private void initBroadcastReceiver() {
		IntentFilter filter = new IntentFilter();
		// These action strings must match the ones the senders broadcast; this registration has to
		// stay balanced by the unregisterReceiver call in onDestroy.
		filter.addAction("login_out_action");
		filter.addAction("invalid_user_action");
		mReceiver = new MReceiver();
		registerReceiver(mReceiver, filter);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.back_btn:// 后退按钮
			finish();
			break;
		case R.id.editAvatar_tv:// 编辑头像
			// Opens the same PhotoEditActivity as registration does, told apart only by the action
			// string.
			Intent intent = new Intent("avatar_edit_action");
			intent.setClass(SettingActivity.this, PhotoEditActivity.class);
			startActivity(intent);
			break;
		case R.id.editPassword_tv:// 修改密码
			startActivity(new Intent(SettingActivity.this, PsdEditActivity.class));
			break;
		case R.id.editCard_tv:// 打车卡设置
			Intent intentEditCard = new Intent("card_edit_action");
			intentEditCard.setClass(SettingActivity.this, CardEditActivity.class);
			startActivity(intentEditCard);
			break;
		default:
			break;
		}
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	/**
	 * 接收广播事件
	 * */
	class MReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context content, Intent intent) {
			if (intent.getAction().equals("login_out_action")) {
				finish();
			} else if (intent.getAction().equals("invalid_user_action")) {
				// CLEAR_TOP with SINGLE_TOP brings an existing LoginActivity forward and removes
				// the activities above it rather than stacking a new one. The reason extra from
				// the broadcast is passed on unchanged.
				Intent loginIntent = new Intent();
				loginIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				loginIntent.putExtra("login_out_reason", intent.getStringExtra("login_out_reason"));
				loginIntent.setClass(SettingActivity.this, LoginActivity.class);
				startActivity(loginIntent);
				finish();
			}
		}
	}
}
