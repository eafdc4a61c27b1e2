/*
 * Shows the about screen, whose back button closes it and whose call text view places a call
 * through AppUtils.makeCall. A receiver registered in onCreate and removed in onDestroy closes the
 * screen on a logout broadcast and, for an invalid user, reopens LoginActivity with the
 * broadcast's reason.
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
import com.gallano.taxi.entity.AppUtils;

public class AboutActivity extends RootActivity implements View.OnClickListener {

	private String Tag = getClass().getSimpleName();
	private Button backBtn;
	private TextView callTv;
	private MReceiver mReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);

		backBtn = (Button) findViewById(R.id.back_btn);
		backBtn.setOnClickListener(this);
		callTv = (TextView) findViewById(R.id.call_tv);
		callTv.setOnClickListener(this);

		// Only these two actions reach MReceiver. Registering here and unregistering in onDestroy
		// keep the pair balanced over the activity's life.
		IntentFilter filter = new IntentFilter();
		filter.addAction("login_out_action");
		filter.addAction("invalid_user_action");
		mReceiver = new MReceiver();
		registerReceiver(mReceiver, filter);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.back_btn:
			this.finish();
			break;
		case R.id.call_tv:
			AppUtils.makeCall(this, "4000000000");
			break;
		}

	}

	@Override
	public void onDestroy() {
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	class MReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context content, Intent intent) {

			if (intent.getAction().equals("login_out_action")) {

				finish();

			} else if (intent.getAction().equals("invalid_user_action")) {

				Intent loginIntent = new Intent();
				// SINGLE_TOP with CLEAR_TOP brings an existing LoginActivity to the top and
				// removes the activities above it. The reason extra is copied across unchanged.
				loginIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				loginIntent.putExtra("login_out_reason", intent.getStringExtra("login_out_reason"));
				loginIntent.setClass(AboutActivity.this, LoginActivity.class);
				startActivity(loginIntent);
				finish();

			}
		}
	}

}
