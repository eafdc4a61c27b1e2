/*
 * Provides the "more" menu screen, which opens other screens, checks for app updates through
 * UmengUpdateAgent, and logs the driver out. An update check shows a cancelable progress dialog,
 * and the agent reports back through onUpdateReturned and OnDownloadEnd; these listeners are set
 * in initVars and cleared in onDestroy. Logout sets the driver OFFLINE, stops both service
 * managers, turns off auto-login, broadcasts login_out_action and posts a notification with
 * today's online time that reopens LoginActivity. A receiver for invalid_user_action sends the
 * user to LoginActivity with the reason it was given.
 */
package com.gallano.taxi.activity;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gallano.taxi.R;
import com.gallano.taxi.app.MainApp;
import com.gallano.taxi.entity.AppUtils;
import com.umeng.update.UmengDownloadListener;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

public class MoreActivity extends RootActivity implements View.OnClickListener, UmengDownloadListener, UmengUpdateListener {
    private MainApp mMainApp;
    /**
     * Set when the update-check dialog is cancelled and reset before each check, so that
     * onUpdateReturned ignores a result that arrives after a cancel.
     */
    private boolean isRequestCanceled;
    private LinearLayout userCenterLl;
    private TextView userCenterTv;
    private TextView activeCenterTv;
    private TextView offlineMapTv;
    private LinearLayout updateCheckLl;
    private TextView versionTv;
    private ProgressDialog mProgressDialog;
    private TextView recommendDriverTv;
    private TextView recommendPassengerTv;
    private TextView feedbackTv;
    private TextView aboutTv;
    private Button loginOutBtn;
    private Button backBtn;
    private MReceiver mReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more);
        initVars();
        initControls();
        initBroadcastReceiver();
    }

    /**
     * The update listeners are set on the agent class and point at this activity until onDestroy
     * clears them. Auto popup is turned off, so onUpdateReturned alone decides what the user sees.
     */
    private void initVars() {
        isRequestCanceled = false;
        mMainApp = (MainApp) getApplication();

        UmengUpdateAgent.setUpdateOnlyWifi(false);// 非Wi-Fi网络下也检查更新
        UmengUpdateAgent.setUpdateAutoPopup(false);
        UmengUpdateAgent.setUpdateListener(this);
        UmengUpdateAgent.setOnDownloadListener(this);
    }

    private void initControls() {
        userCenterLl = (LinearLayout) findViewById(R.id.userCenter_ll);
        userCenterLl.setOnClickListener(this);
        userCenterTv = (TextView) findViewById(R.id.userCenter_tv);
        // Reads mPartner directly, so the partner must already be set, as it is after login or
        // auto-login.
        userCenterTv.setText(mMainApp.getAppData().mPartner.mName);
        activeCenterTv = (TextView) findViewById(R.id.activeCenter_tv);
        activeCenterTv.setOnClickListener(this);
        offlineMapTv = (TextView) findViewById(R.id.offlineMap_tv);
        offlineMapTv.setOnClickListener(this);
        versionTv = (TextView) findViewById(R.id.version_tv);
        versionTv.setText(mMainApp.mCoreData.mAppVersion);
        updateCheckLl = (LinearLayout) findViewById(R.id.updateCheck_ll);
        updateCheckLl.setOnClickListener(this);
        recommendDriverTv = (TextView) findViewById(R.id.recommendDriver_tv);
        recommendDriverTv.setOnClickListener(this);
        recommendPassengerTv = (TextView) findViewById(R.id.recommendPassenger_tv);
        recommendPassengerTv.setOnClickListener(this);
        feedbackTv = (TextView) findViewById(R.id.feedback_tv);
        feedbackTv.setOnClickListener(this);
        aboutTv = (TextView) findViewById(R.id.about_tv);
        aboutTv.setOnClickListener(this);
        loginOutBtn = (Button) findViewById(R.id.loginOut_btn);
        loginOutBtn.setOnClickListener(this);
        backBtn = (Button) findViewById(R.id.back_btn);
        backBtn.setOnClickListener(this);

        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage("正在检查版本更新...");
        mProgressDialog.setCancelable(true);
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                isRequestCanceled = true;
            }
        });
    }

    private void initBroadcastReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("invalid_user_action");
        mReceiver = new MReceiver();
        registerReceiver(mReceiver, filter);
    }

    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.back_btn:
            finish();
            break;

        case R.id.userCenter_ll:
            startActivity(new Intent(this, SettingActivity.class));
            break;

        case R.id.activeCenter_tv:
            startActivity(new Intent(this, ActiveActivity.class));
            break;

        case R.id.offlineMap_tv:
            startActivity(new Intent(this, OfflineMapActivity.class));
            break;

        case R.id.updateCheck_ll:
            // Reset before every check so that a cancel from an earlier check does not hide this
            // result.
            isRequestCanceled = false;
            mProgressDialog.show();
            UmengUpdateAgent.update(this);
            break;

        case R.id.recommendDriver_tv:
            Intent recommendDriverIntent = new Intent();
            recommendDriverIntent.putExtra("recommend_type", "Driver");
            recommendDriverIntent.setClass(this, RecommendActivity.class);
            this.startActivity(recommendDriverIntent);
            break;

        case R.id.recommendPassenger_tv:
            Intent recommendPassengerIntent = new Intent();
            recommendPassengerIntent.putExtra("recommend_type", "User");
            recommendPassengerIntent.setClass(this, RecommendActivity.class);
            this.startActivity(recommendPassengerIntent);
            break;

        case R.id.feedback_tv:
            startActivity(new Intent(this, FeedbackActivity.class));
            break;

        case R.id.about_tv:
            startActivity(new Intent(this, AboutActivity.class));
            break;

        case R.id.loginOut_btn:
            new AlertDialog.Builder(this).setTitle("提示").setMessage("确定要退出登录？")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            mMainApp.getAppData().changeDriverStatus(MoreActivity.this, "OFFLINE");
                            AppUtils.noticeDriverStatusChanged(MoreActivity.this);

                            // Each manager's timer is stopped before its service, which is the
                            // reverse of the start order used in LoginActivity.
                            mMainApp.mServiceManger.stopTimer();
                            mMainApp.mServiceManger.stopService();
                            mMainApp.mBroadcastServiceManager.stopTimer();
                            mMainApp.mBroadcastServiceManager.stopService();

                            SharedPreferences preferences = getSharedPreferences("app_settings", MODE_PRIVATE);
                            // Clearing is_auto_login makes the next LoginActivity show the form
                            // instead of jumping to MainActivity.
                            preferences.edit().putBoolean("is_auto_login", false).commit();
                            preferences.edit().putBoolean("is_main_activity_first_create", true).commit();
                            
                            // Any LoginActivity still running receives this broadcast and finishes
                            // itself.
                            AppUtils.sendBroadcast(MoreActivity.this, "login_out_action");

                            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                            Notification n = new Notification(R.drawable.logo_offline, "微打车司机端下班啦", System.currentTimeMillis());
                            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                            // NEW_TASK is needed because the intent is started through a
                            // PendingIntent built from the application context. CLEAR_TOP with
                            // SINGLE_TOP reuses an existing LoginActivity at the top of the stack,
                            // which then gets onNewIntent instead of onCreate.
                            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            PendingIntent pIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                            // mOnlineTime is treated as seconds. For example, 5430 gives 5430/3600
                            // = 1 hour and 5430%3600 = 1830, then 1830/60 = 30 minutes.
                            n.setLatestEventInfo(getApplicationContext(), n.tickerText, String.format("今日在线：%d小时%d分", mMainApp.mAppData.mOnlineTime / 3600L,
                                    mMainApp.mAppData.mOnlineTime % 3600L / 60L), pIntent);
                            
                            // The string resource id is used as the notification id, so a later
                            // logout replaces this notification instead of adding another one.
                            nm.notify(R.string.app_name, n);
                            finish();
                        }
                    }).setNegativeButton("取消", null).show();
            break;

        default:
            break;
        }
    }

    /**
     * Status 0 opens the agent's update dialog, 1 and 3 show toasts, and any other status only
     * dismisses the progress dialog. A cancelled check is ignored entirely, and the dialog it
     * belonged to is already closed.
     */
    public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo) {
        if (!isRequestCanceled) {
            mProgressDialog.dismiss();
            switch (updateStatus) {
            case 0: // has update
                UmengUpdateAgent.showUpdateDialog(this, updateInfo);
                break;

            case 1: // has no update
                AppUtils.toastMessageShort(this, "您当前使用的已是最新版本");
                break;

            case 3: // time out
                AppUtils.toastMessageShort(this, "请求超时，请稍后再试");
                break;
            }
        }
    }

    /**
     * Result 0 is a failed download and 1 a successful one; other values show nothing. Unlike the
     * update check, this callback does not look at isRequestCanceled.
     */
    public void OnDownloadEnd(int result) {
        switch (result) {
        case 0:
            AppUtils.toastMessageLong(this, "微打车司机端下载失败，请稍后再试");
            break;

        case 1:
            AppUtils.toastMessageLong(this, "已成功下载微打车司机端最新版本");
            break;
        }
    }

    /**
     * Sends the user to LoginActivity with the reason taken from the broadcast. With SINGLE_TOP
     * and CLEAR_TOP, an existing LoginActivity gets the reason through onNewIntent; otherwise a
     * new one shows it in onCreate and skips auto-login.
     */
    class MReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("invalid_user_action")) {
                Intent loginIntent = new Intent();
                loginIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                loginIntent.putExtra("login_out_reason", intent.getStringExtra("login_out_reason"));
                loginIntent.setClass(MoreActivity.this, LoginActivity.class);
                startActivity(loginIntent);
                finish();
            }
        }

    }

    @Override
    public void onDestroy() {
        // Clearing the agent's listeners means it holds no reference to this activity after it is
        // destroyed.
        unregisterReceiver(mReceiver);
        UmengUpdateAgent.setUpdateListener(null);
        UmengUpdateAgent.setOnDownloadListener(null);
        super.onDestroy();
    }
}
