/*
 * Lets a partner recommend either a driver or a passenger by phone number, and shows the matching
 * rules text. At start it asks the core layer for the rule on a worker thread, and the submit
 * button or the IME Done action sends the recommendation. Core results arrive in onCoreMsg, which
 * turns each one into a Message: what holds the event type, arg1 holds 0 or 1 and obj holds a
 * payload. These messages go to a handler that updates views and shows toasts. isRequestCanceled
 * is shared between the cancelable progress dialog and onCoreMsg, and a broadcast receiver ends
 * the screen on logout or account rejection.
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
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.gartetia.taxi.core.CoreLayer;
import com.gartetia.taxi.core.CoreMsg;
import com.gartetia.taxi.core.CoreMsgCode;
import com.gartetia.taxi.core.CoreMsgListener;
import com.gartetia.taxi.core.entity.CERule;
import com.gallano.taxi.R;
import com.gallano.taxi.app.MainApp;
import com.gallano.taxi.entity.AppUtils;

public class RecommendActivity extends RootActivity implements CoreMsgListener {

    /**
     * Fixed once in initVars. It picks the title and tip text, the rule key sent by getRules, and
     * which core call submitPhone makes.
     */
    enum RecommendType {
        Driver,
        Passenger,
    }

    private final String Tag = getClass().getSimpleName();

    /**
     * Set to true when the user cancels the progress dialog and reset to false at each submit.
     * While it is true, onCoreMsg drops every result, the rule result included.
     */
    private boolean isRequestCanceled;
    private Handler mHandler;
    private MainApp mMainApp;
    private ProgressDialog mProgressDialog;
    private MReceiver mReceiver;

    private RecommendType mType;
    private TextView titleTv;
    private TextView tipTv;
    private Button backBtn;
    private EditText phoneEt;
    private TextView ruleTv;
    private ProgressBar loadingPb;
    private Button submitBtn;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recommend);

        // initVars must run first because initControls reads mType. The views and mHandler must
        // exist before getRules starts, since its result is posted to the handler and shown in
        // ruleTv.
        initVars();
        initControls();

        initBroadcastReceiver();

        getRules();
    }

    @SuppressLint("HandlerLeak")
    private void initVars() {
        isRequestCanceled = false;
        mMainApp = (MainApp) getApplication();

        // The extra must be present, or equals is called on null. Only the exact string "Driver"
        // selects Driver; any other value, such as "driver", gives Passenger.
        String recommend_type = getIntent().getStringExtra("recommend_type");
        if (recommend_type.equals("Driver")) {
            mType = RecommendType.Driver;
        } else {
            mType = RecommendType.Passenger;
        }

        // Created in onCreate on the UI thread, so handleMessage runs there. View updates are made
        // here, not in onCoreMsg, which can be reached from the getRules worker thread.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // arg1 == 0 marks a successful request
                if (msg.what == CoreMsg.KJC_EVT_TYPE_COMMON_GETRULE) {
                    // The loading spinner is hidden whether the rule request succeeds or fails.
                    loadingPb.setVisibility(View.GONE);
                    if (msg.arg1 == 0) {
                        // On success obj holds the CERule taken from mEventObject; on failure it
                        // holds the core error message string, which is shown as a toast under a
                        // fixed failure text.
                        CERule rule = (CERule) msg.obj;
                        ruleTv.setText(rule.mMsg);
                    } else {
                        ruleTv.setText(getResources().getString(R.string.get_rule_failed_tips));
                        AppUtils.toastMessageLong(RecommendActivity.this, (String) msg.obj);
                    }
                } else if (msg.what == CoreMsg.KJC_EVT_TYPE_COMMON_RECOMMENDPARTNER) {
                    // Success shows the returned message and closes the screen. Failure only shows
                    // the message, so the user stays on the screen and can correct the number and
                    // resubmit.
                    if (msg.arg1 == 0) {
                        AppUtils.toastMessageLong(RecommendActivity.this, (String) msg.obj);
                        finish();
                    } else {
                        AppUtils.toastMessageLong(RecommendActivity.this, (String) msg.obj);
                    }
                } else if (msg.what == CoreMsg.KJC_EVT_TYPE_COMMON_RECOMMENDUSER) {
                    if (msg.arg1 == 0) {
                        AppUtils.toastMessageLong(RecommendActivity.this, (String) msg.obj);
                        finish();
                    } else {
                        AppUtils.toastMessageLong(RecommendActivity.this, (String) msg.obj);
                    }
                }
            }
        };
    }

    private void initControls() {
        titleTv = (TextView) findViewById(R.id.title_tv);
        tipTv = (TextView) findViewById(R.id.tip_tv);
        if (mType == RecommendType.Driver) {
            titleTv.setText(getResources().getString(R.string.recommend_driver));
            tipTv.setText(getResources().getString(R.string.recommend_driver_tips));
        } else {
            titleTv.setText(getResources().getString(R.string.recommend_passenger));
            tipTv.setText(getResources().getString(R.string.recommend_passenger_tips));
        }

        backBtn = (Button) findViewById(R.id.back_btn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        phoneEt = (EditText) findViewById(R.id.phone_et);
        phoneEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done triggers the same submit path as the button. Returning false leaves the
                // event unconsumed, so the default editor handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submitPhone();
                }
                return false;
            }
        });

        ruleTv = (TextView) findViewById(R.id.rule_tv);
        loadingPb = (ProgressBar) findViewById(R.id.loading_pb);
        submitBtn = (Button) findViewById(R.id.submit_btn);
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitPhone();
            }
        });

        // Cancelling the dialog does not stop the request. It only sets isRequestCanceled, so the
        // answer that arrives later is dropped.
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

    private void initBroadcastReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("login_out_action");
        filter.addAction("invalid_user_action");
        mReceiver = new MReceiver();
        registerReceiver(mReceiver, filter);
    }

    private void submitPhone() {
        // Only the length is checked: exactly 11 characters passes whatever they are. A 10-digit
        // entry gets a short toast and sends nothing.
        if (phoneEt.getText().length() != 11) {
            AppUtils.toastMessageShort(this, "请填写正确的手机号码");
        } else {
            // Cleared before each send so that a cancel from an earlier attempt does not swallow
            // this result.
            isRequestCanceled = false;
            mProgressDialog.show();
            // Both branches build their parameters with the same helper from the partner ID and
            // the typed number; only the core call differs by type.
            if (mType == RecommendType.Driver) {
                CoreLayer.getInstance().doRecommendPartner(this, mMainApp.mCoreData,
                        AppUtils.getDoRecommendPartnerParams(mMainApp.getAppData().mPartner.mID, phoneEt.getText().toString()));
            } else {
                CoreLayer.getInstance().doRecommendUser(this, mMainApp.mCoreData,
                        AppUtils.getDoRecommendPartnerParams(mMainApp.getAppData().mPartner.mID, phoneEt.getText().toString()));
            }
        }
    }

    /**
     * The core call runs on a new thread. The rule key matches the type: "recommend_partner" for
     * drivers and "recommend_user" for passengers.
     */
    private void getRules() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (mType == RecommendType.Driver) {
                    CoreLayer.getInstance().doGetRule(RecommendActivity.this, mMainApp.mCoreData,
                            AppUtils.getDoGetRuleParams("recommend_partner"));
                } else {
                    CoreLayer.getInstance().doGetRule(RecommendActivity.this, mMainApp.mCoreData,
                            AppUtils.getDoGetRuleParams("recommend_user"));
                }
            }
        }).start();
    }

    @Override
    public void onCoreMsg(CoreMsg cmsg) {
        if (!isRequestCanceled) {
            // Dismissed for every result, including the rule result at startup, even when no
            // submit dialog is showing.
            mProgressDialog.dismiss();
            // Event code 200 is treated as success
            if (cmsg.mEventType == CoreMsg.KJC_EVT_TYPE_COMMON_GETRULE) {
                // arg1 becomes 0 only when mEventCode equals K_CMC_OK and 1 for any other code.
                // The handler branches on this value.
                Message msg = new Message();
                msg.what = CoreMsg.KJC_EVT_TYPE_COMMON_GETRULE;
                if (cmsg.mEventCode == CoreMsgCode.K_CMC_OK) {
                    msg.arg1 = 0;
                    msg.obj = cmsg.mEventObject;
                } else {
                    msg.arg1 = 1;
                    msg.obj = cmsg.mEventMsg;
                }
                mHandler.sendMessage(msg);
            } else if (cmsg.mEventType == CoreMsg.KJC_EVT_TYPE_COMMON_RECOMMENDPARTNER) {
                Message msg = new Message();
                msg.what = CoreMsg.KJC_EVT_TYPE_COMMON_RECOMMENDPARTNER;
                if (cmsg.mEventCode == CoreMsgCode.K_CMC_OK) {
                    msg.arg1 = 0;
                    msg.obj = cmsg.mEventMsg;
                } else {
                    msg.arg1 = 1;
                    msg.obj = cmsg.mEventMsg;
                }
                mHandler.sendMessage(msg);
            } else if (cmsg.mEventType == CoreMsg.KJC_EVT_TYPE_COMMON_RECOMMENDUSER) {
                Message msg = new Message();
                msg.what = CoreMsg.KJC_EVT_TYPE_COMMON_RECOMMENDUSER;
                if (cmsg.mEventCode == CoreMsgCode.K_CMC_OK) {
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

    @Override
    public void onDestroy() {
        // Pairs with initBroadcastReceiver, which onCreate calls once.
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    class MReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("login_out_action")) {
                finish();
            } else if (intent.getAction().equals("invalid_user_action")) {
                Intent loginIntent = new Intent();
                // CLEAR_TOP with SINGLE_TOP reuses a running LoginActivity and clears the screens
                // above it, and the rejection reason is passed on unchanged.
                loginIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                loginIntent.putExtra("login_out_reason", intent.getStringExtra("login_out_reason"));
                loginIntent.setClass(RecommendActivity.this, LoginActivity.class);
                RecommendActivity.this.startActivity(loginIntent);
                RecommendActivity.this.finish();
            }
        }
    }
}
