/*
 * Runs the driver login screen: it checks the mobile number and password, then sends the login
 * request to CoreLayer on a worker thread. Replies come back through onCoreMsg, which turns them
 * into Handler messages so that handleMessage does the UI work on the main thread. A successful
 * login stores the partner, sets the status to ONLINE, starts both service managers and their
 * timers, saves the auto-login choice and opens MainActivity. A saved auto-login flag skips the
 * form unless the activity was started with a logout reason. The password-recovery dialog uses the
 * same Handler for its replies and its validation toast.
 */
package com.gallano.taxi.activity;

import android.annotation.SuppressLint;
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
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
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

public class LoginActivity extends RootActivity implements View.OnClickListener, TextView.OnEditorActionListener, CoreMsgListener {
    private final String TAG = getClass().getSimpleName();
    private MainApp mMainApp;
    /**
     * Set when the user cancels the progress dialog and reset at the start of each doLogin;
     * onCoreMsg reads it to drop login replies that arrive after a cancel.
     */
    private boolean isRequestCanceled;
    private ProgressDialog mProgressDialog;
    private EditText mobileEt;
    private EditText passwordEt;
    private TextView forgetPsdTv;
    private CheckBox autoLoginCb;
    private Button registerBtn;
    private Button loginBtn;
    private TextView callTv;
    private Handler mHandler;
    /**
     * Registered in onCreate through initBroadcastListener and unregistered in onDestroy, so those
     * two calls must stay paired.
     */
    private MReceiver mReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        initVars();
        initControls();
        initBroadcastListener();

        // A logout reason means the user was sent here after being logged out, so the reason is
        // shown and auto-login is skipped; without this, autoLoginCheck could send the user
        // straight back to MainActivity.
        if (getIntent().hasExtra("login_out_reason")) {
            AppUtils.toastMessageLong(this,getIntent().getStringExtra("login_out_reason"));
        }else{
            autoLoginCheck();
        }
    }

    /**
     * Must run before initControls, which reads mMainApp. The Handler is created here on the main
     * thread, so handleMessage runs there; the "what" values it handles are the login result, the
     * recovery result, and 0 for a local validation toast.
     */
    @SuppressLint("HandlerLeak")
    public void initVars() {
        isRequestCanceled = false;
        mMainApp = (MainApp) getApplication();
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // 301: partner login result
                if (msg.what == CoreMsg.KJC_EVT_TYPE_PARTNER_LOGIN) {
                    // onCoreMsg sets arg1 to 0 only when the core reply was OK with a non-null
                    // event object, and this cast relies on that object being the partner.
                    if (msg.arg1 == 0) {
                        mMainApp.getAppData().mPartner = (CEPartner) msg.obj;
                        mMainApp.getAppData().changeDriverStatus(getApplicationContext(), "ONLINE");
                        AppUtils.noticeDriverStatusChanged(LoginActivity.this);
                        
                        // Runs after mPartner is replaced, so it works on the partner that just
                        // logged in.
                        mMainApp.getAppData().saveDefault_info(LoginActivity.this);

                        mMainApp.mServiceManger.startService();
                        mMainApp.mServiceManger.startTimer();
                        
                        mMainApp.mBroadcastServiceManager.startService();
                        mMainApp.mBroadcastServiceManager.startTimer();
                        
                        // The checkbox is read when the reply arrives, not when the request was
                        // sent, so the saved auto-login choice is whatever the box shows at that
                        // moment.
                        getSharedPreferences("app_settings", MODE_PRIVATE).edit().putBoolean("is_auto_login", autoLoginCb.isChecked()).commit();
                        getSharedPreferences("app_settings", MODE_PRIVATE).edit().putBoolean("is_invalid_user_handled", false).commit();
                        
                        startActivity(new Intent(LoginActivity.this, MainActivity.class));
                        // Finishing keeps the login screen off the back stack once MainActivity is
                        // open.
                        finish();
                    } else {
                        AppUtils.toastMessageLong(LoginActivity.this, (String) msg.obj);
                    }
                } else if (msg.what == CoreMsg.KJC_EVT_TYPE_PARTNER_GETPASSWORD) {
                    // 309: get password result
                    AppUtils.toastMessageLong(LoginActivity.this, (String) msg.obj);
                }else if(msg.what == 0){
                	// what 0 is posted by the recovery dialog when the entered number is not 11
                	// characters long.
                	AppUtils.toastMessageLong(LoginActivity.this, (String) msg.obj);
				}
            }
        };

    }

    /**
     * Pre-fills both fields from the stored partner, which must already be non-null because its
     * fields are read directly. Cancelling the progress dialog only sets isRequestCanceled; the
     * worker thread that sent the request keeps running.
     */
    public void initControls() {
        mobileEt = (EditText) findViewById(R.id.mobile_et);
        if(mMainApp.getAppData().mPartner.mMobile != null){
        	mobileEt.setText(mMainApp.getAppData().mPartner.mMobile);
        }
        passwordEt = (EditText) findViewById(R.id.password_et);
        if(mMainApp.getAppData().mPartner.mPassword != null){
        	passwordEt.setText(mMainApp.getAppData().mPartner.mPassword);
        }
        passwordEt.setOnEditorActionListener(this);

        forgetPsdTv = (TextView) findViewById(R.id.forgetPsd_tv);
        forgetPsdTv.setOnClickListener(this);

        autoLoginCb = (CheckBox) findViewById(R.id.autoLogin_cb);

        registerBtn = (Button) findViewById(R.id.register_btn);
        registerBtn.setOnClickListener(this);

        loginBtn = (Button) findViewById(R.id.login_btn);
        loginBtn.setOnClickListener(this);

        callTv = (TextView) findViewById(R.id.call_tv);
        callTv.setOnClickListener(this);

        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage("正在登录，请稍等...");
        mProgressDialog.setCancelable(true);
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                isRequestCanceled = true;
            }
        });
    }
    private void initBroadcastListener() {
    	IntentFilter filter = new IntentFilter();
    	filter.addAction("login_out_action");
    	mReceiver = new MReceiver();
    	registerReceiver(mReceiver,filter);
	}
    
    /**
     * When a running LoginActivity is reused (for example through SINGLE_TOP and CLEAR_TOP flags),
     * onCreate does not run, so the logout reason is shown here; auto-login is not checked again
     * on this path.
     */
    @Override
    public void onNewIntent(Intent intent){
    	if(intent.hasExtra("login_out_reason")){
    		AppUtils.toastMessageLong(this,intent.getStringExtra("login_out_reason"));
    	}
    	super.onNewIntent(intent);
    }
    
    @Override
    public void onDestroy(){
    	unregisterReceiver(mReceiver);
    	
    	super.onDestroy();
    }
    
    /**
     * is_auto_login defaults to false. When it is true, this repeats the success path of
     * handleMessage (status ONLINE, both services and timers, MainActivity) without contacting the
     * server, and mPartner keeps whatever the app data already holds.
     */
    private void autoLoginCheck(){
    	if(getSharedPreferences("app_settings",MODE_PRIVATE).getBoolean("is_auto_login", false)){
    		mMainApp.getAppData().changeDriverStatus(this, "ONLINE");
    		AppUtils.noticeDriverStatusChanged(LoginActivity.this);
    		mMainApp.mServiceManger.startService();
            mMainApp.mServiceManger.startTimer();
            mMainApp.mBroadcastServiceManager.startService();
            mMainApp.mBroadcastServiceManager.startTimer();
            startActivity(new Intent(this, MainActivity.class));
            finish();
    	}
    }
    
    /**
     * The mobile number is checked first and only one toast is shown. For example, a 10-character
     * number fails on the mobile rule whatever the password is, while an 11-character number with
     * a 5-character password fails on the password rule.
     */
    private boolean checkInfoLegality() {
        boolean res = false;

        if (mobileEt.getText().toString().length() != 11) {
            AppUtils.toastMessageLong(this, "请填写正确的手机号码");
        } else if (passwordEt.getText().toString().length() < 6) {
            AppUtils.toastMessageLong(this, "请填写正确的密码");
        } else {
            res = true;
        }

        return res;
    }

    /**
     * Returning false leaves the keyboard's default handling of the action in place, even after a
     * login has been started.
     */
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE && checkInfoLegality()) {
            doLogin();
        }

        return false;
    }
    /**
     * Closes this screen when a login_out_action broadcast arrives; MoreActivity sends it during
     * logout.
     */
    class MReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("login_out_action")){
				finish();
			}
		}
    	
    }
    /**
     * The flag is reset before the dialog is shown so that an earlier cancel cannot suppress this
     * request's reply. The core call runs on a new thread, and its result arrives through
     * onCoreMsg rather than as a return value.
     */
    private void doLogin() {
        isRequestCanceled = false;
        mProgressDialog.show();
        new Thread(new Runnable() {
            public void run() {
                CoreLayer.getInstance().doPartnerLogin(LoginActivity.this, mMainApp.mCoreData, AppUtils.getUserLoginParams(mobileEt.getText().toString(), passwordEt.getText().toString()));
            }
        }).start();
    }

    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.call_tv:
            AppUtils.makeCall(this, "4000000000");
            break;
            
        case R.id.forgetPsd_tv:
            // The filter caps input at 11 characters.
            final EditText recoveryMobileEt = new EditText(this);
            recoveryMobileEt.setInputType(InputType.TYPE_CLASS_PHONE);
            recoveryMobileEt.setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});
            new AlertDialog.Builder(this)
                    .setTitle("请输入需要找回密码的手机号")
                    .setView(recoveryMobileEt)
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            if (recoveryMobileEt.getText().toString().length() != 11) {
                                // The error is posted through mHandler with what 0 so it reaches
                                // the same toast path as the core replies.
                                Message msg = new Message();
                                msg.what = 0;
                                msg.obj = "请填写正确的手机号码";
                                mHandler.sendMessage(msg);
                            } else {
                                // The recovery reply comes back through onCoreMsg as a GETPASSWORD
                                // event, and that event is passed on even after a login cancel.
                                new Thread(new Runnable() {
                                    public void run() {
                                        CoreLayer.getInstance().doPartnerGetPassword(LoginActivity.this, mMainApp.mCoreData,
                                                AppUtils.getDoPartnerGetPasswordParams(recoveryMobileEt.getText().toString()));
                                    }
                                }).start();
                            }
                        }
                    }).setNegativeButton("取消", null).create().show();
            break;

        case R.id.register_btn:
            startActivity(new Intent(this, RegisterActivity.class));
            break;

        case R.id.login_btn:
            if (checkInfoLegality()) {
                doLogin();
            }
            break;

        default:
            break;
        }
    }

    /**
     * Turns core replies into Handler messages. A login counts as successful only if the code is
     * OK and an event object is present. An OK reply with a null object becomes a failure whose
     * text is mEventMsg, so handleMessage never casts a null partner.
     */
    public void onCoreMsg(CoreMsg coreMsg) {
        // Once cancelled, login replies are dropped, and the dialog stays closed; a recovery reply
        // is always shown.
        if (!isRequestCanceled || coreMsg.mEventType == CoreMsg.KJC_EVT_TYPE_PARTNER_GETPASSWORD) {
            mProgressDialog.dismiss();
            if (coreMsg.mEventType == CoreMsg.KJC_EVT_TYPE_PARTNER_LOGIN) {
                Message msg = new Message();
                msg.what = CoreMsg.KJC_EVT_TYPE_PARTNER_LOGIN;
                if (coreMsg.mEventCode == CoreMsgCode.K_CMC_OK) {
                    if (coreMsg.mEventObject != null) {
                        msg.arg1 = 0;
                        msg.obj = coreMsg.mEventObject;
                    } else {
                        msg.arg1 = 1;
                        msg.obj = coreMsg.mEventMsg;
                    }
                } else {
                    msg.arg1 = 1;
                    msg.obj = coreMsg.mEventMsg;
                }
                mHandler.sendMessage(msg);
            } else if (coreMsg.mEventType == CoreMsg.KJC_EVT_TYPE_PARTNER_GETPASSWORD) {
                Message msg = new Message();
                msg.what = CoreMsg.KJC_EVT_TYPE_PARTNER_GETPASSWORD;
                // Both branches carry mEventMsg, so the server's text is shown for both success
                // and failure.
                if (coreMsg.mEventCode == CoreMsgCode.K_CMC_OK) {
                    msg.arg1 = 0;
                    msg.obj = coreMsg.mEventMsg;
                } else {
                    msg.arg1 = 1;
                    msg.obj = coreMsg.mEventMsg;
                }
                mHandler.sendMessage(msg);
            }
        }
    }
}
