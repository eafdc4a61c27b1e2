/*
 * Shows the first pending order or gift from the shared order list, counts down its grab time, and
 * lets the driver try to grab it. onCreate sets up the views, registers a broadcast receiver,
 * plays a sound and holds a wake lock. It also starts a one-second Timer whose task posts message
 * 0 to mHandler. The grab button cancels the timer, sets the driver status to WORKING and calls
 * CoreLayer on a background thread; onCoreMsg turns the result into a Message handled by mHandler
 * on the UI thread. Most outcomes end in completedMission or abandonMission, which clear the
 * shared order list, cancel the timer and return to MainActivity.
 */
package com.gallano.taxi.activity;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.gartetia.taxi.core.CoreLayer;
import com.gartetia.taxi.core.CoreMsg;
import com.gartetia.taxi.core.CoreMsgCode;
import com.gartetia.taxi.core.CoreMsgListener;
import com.gartetia.taxi.core.entity.CEOrderInfo;
import com.gallano.taxi.R;
import com.gallano.taxi.app.MainApp;
import com.gallano.taxi.db.DBManager;
import com.gallano.taxi.entity.AppUtils;
import com.gallano.taxi.entity.FileUtils;
import com.gallano.taxi.entity.OrderInfo;
import com.gallano.taxi.entity.TaxiMediaPlayer;
import com.gallano.taxi.service.BroadcastListenerService;

import java.util.Timer;
import java.util.TimerTask;

/**
 * CoreLayer reports grab results through onCoreMsg, which only builds a Message; the UI work
 * happens later in mHandler.
 */
public class OrderActivity extends RootActivity implements View.OnClickListener,
        CoreMsgListener {
    private final String TAG = getClass().getSimpleName();
    private final static String LOCK_TAG = "OrderActivity.Lock";
    /**
     * Period in milliseconds: each tick lowers valid_time by one, so valid_time counts seconds.
     */
    private final long TimerPeriod = 1000;

    private Handler mHandler;
    private TimerTask mTimerTask;

    private Timer mTimer;
    private MainApp mMainApp;
    private DBManager mDBManager;
    private ProgressDialog mProgressDialog;
    /**
     * Set when the progress dialog is cancelled; once true, onCoreMsg drops every later result.
     */
    private boolean isRequestCanceled;
    /**
     * Captured once from entry 0 of the shared list, and still used by completedMission and
     * onCoreMsg after that list is cleared.
     */
    private OrderInfo mOrderInfo;
    private MReceiver mBroadcastReceiver;
    private MediaPlayer mMediaPlayer;

    private Button backBtn;
    private TextView validTimeTv;
    private TextView valueTv;
    private TextView additionTv;
    private TextView distanceTv;
    private TextView positionTv;
    private TextView creditTv;
    private Button striveOrderBtn;
    private TextView titleTv;
    private ImageButton voiceIBtn;

    private PowerManager.WakeLock wakeLock = null;
    private KeyguardManager.KeyguardLock keyguardLock = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A non-null bundle means the activity is being recreated; it does not rebuild its state
        // and returns to MainActivity instead, leaving fields null, which is why onDestroy
        // null-checks them.
        if (savedInstanceState != null) {
            backToMainActivity();
        } else {
            setContentView(R.layout.activity_order);

            initVars();
            initControls();
            initBroadcastReceiver();
            mMediaPlayer.start();
            mMainApp.mTaxiMediaPlayer.playLastest();

            // A delay of 0 makes the first tick show the countdown at once, before any decrement.
            mTimer.schedule(mTimerTask, 0, TimerPeriod);
            acquireWakeLock();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @SuppressLint("HandlerLeak")
    private void initVars() {
        mMainApp = (MainApp) getApplication();
        isRequestCanceled = false;
        // The shared list must hold at least one order when this screen starts; an empty list
        // throws here.
        mOrderInfo = mMainApp.getAppData().mOrderList.get(0);
        mMediaPlayer = MediaPlayer.create(this, R.raw.anyi_new_order);
        mDBManager = new DBManager(this);
        mTimer = new Timer();

        // Created during onCreate on the main thread, so handleMessage runs there. what is 0 for a
        // timer tick or one of the two CoreMsg event types, with arg1 carrying the outcome code
        // set in onCoreMsg.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // For a gift, arg1 0 means success and any other value means failure. Both tell
                // BroadcastListenerService through a boolean extra and then give the gift up, so
                // no order is stored.
                if (msg.what == CoreMsg.KJC_EVT_TYPE_GRABGIFT) {
                    if (msg.arg1 == 0) {
                        AppUtils.toastMessageLong(OrderActivity.this,
                                (String) msg.obj);
                        Intent intent = new Intent();
                        intent.putExtra("grab_gift_success",
                                true);
                        intent.setClass(OrderActivity.this,
                                BroadcastListenerService.class);
                        startService(intent);

                        abandonMission();
                    } else {
                        AppUtils.toastMessageLong(OrderActivity.this,
                                (String) msg.obj);
                        Intent intent = new Intent();
                        intent.putExtra("grab_gift_failure",
                                true);
                        intent.setClass(OrderActivity.this,
                                BroadcastListenerService.class);
                        startService(intent);

                        abandonMission();
                    }
                } else if (msg.what == CoreMsg.KJC_EVT_TYPE_PARTNER_GRABORDER) {
                    // arg1 0 means the order was won and is stored by completedMission; 1 means
                    // another driver got it; any other value is the fallback case built in
                    // onCoreMsg.
                    if (msg.arg1 == 0) {
                        AppUtils.toastMessageLong(OrderActivity.this,
                                (String) msg.obj);
                        Intent intent = new Intent();
                        intent.putExtra("grab_order_success",
                                true);
                        intent.setClass(OrderActivity.this,
                                BroadcastListenerService.class);
                        startService(intent);

                        completedMission();
                    } else if (msg.arg1 == 1) {
                        AppUtils.toastMessageLong(OrderActivity.this,
                                (String) msg.obj);
                        Intent intent = new Intent();
                        intent.putExtra("grab_order_failure",
                                true);
                        intent.setClass(OrderActivity.this,
                                BroadcastListenerService.class);
                        startService(intent);

                        abandonMission();
                    } else {
                        AppUtils.toastMessageLong(OrderActivity.this,
                                (String) msg.obj);
                        Intent intent = new Intent();
                        intent.putExtra("grab_order_timeout",
                                true);
                        intent.setClass(OrderActivity.this,
                                BroadcastListenerService.class);
                        startService(intent);

                        abandonMission();
                    }
                } else if (msg.what == 0) {
                    // Timer tick: count down the remaining grab time
                    if (mMainApp.getAppData().mOrderList.size() == 0) {

                    } else {
                        // The value is shown before it is decremented. With valid_time 3, ticks
                        // show 3, 2, 1 and 0, and the order is given up on the tick that shows 0,
                        // about three seconds after start.
                        validTimeTv.setText(String.format("您有%d秒的抢单时间",
                                mMainApp.getAppData().mOrderList.get(0).valid_time));
                        if (mMainApp.getAppData().mOrderList.get(0).valid_time <= 0) {
                            // The grab button sets WORKING before its request is answered, so a
                            // tick that was already queued when the timer was cancelled does not
                            // abandon an order that is mid-grab.
                            if (!mMainApp
                                    .getAppData()
                                    .getDriverStatus()
                                    .equals("WORKING")) {
                                abandonMission();
                            }
                        }
                        else {
                            // The decrement writes to the shared list entry, which is also what
                            // the display and the zero check read.
                            mMainApp.getAppData().mOrderList.get(0).valid_time--;
                        }
                    }
                }
            }
        };

        mTimerTask = new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the Timer's own thread, so it only posts a message and leaves
                // view updates to the main-thread handler.
                mHandler.sendEmptyMessage(0);
            }
        };
    }

    public void initControls() {
        backBtn = (Button) findViewById(R.id.back_btn);
        backBtn.setOnClickListener(this);

        titleTv = (TextView) findViewById(R.id.title_tv);
        titleTv.setOnClickListener(this);

        voiceIBtn = (ImageButton) findViewById(R.id.voice_ibtn);
        voiceIBtn.setOnClickListener(this);

        validTimeTv = (TextView) findViewById(R.id.validTime_tv);
        striveOrderBtn = (Button) findViewById(R.id.striveOrder_btn);
        striveOrderBtn.setOnClickListener(this);

        valueTv = (TextView) findViewById(R.id.value_tv);
        additionTv = (TextView) findViewById(R.id.addition_tv);
        distanceTv = (TextView) findViewById(R.id.distance_tv);
        positionTv = (TextView) findViewById(R.id.position_tv);
        creditTv = (TextView) findViewById(R.id.credit_tv);

        // PUSH_ORDER and WEIXIN_ORDER share one layout with distance, notice and position.
        // PUSH_GIFT shows only the value line. Any other type keeps the layout's defaults.
        switch (mOrderInfo.order_type) {
        case PUSH_ORDER:
        case WEIXIN_ORDER:
            titleTv.setText(getResources().getString(R.string.order));
            voiceIBtn.setImageResource(R.drawable.voice_play);
            striveOrderBtn.setBackgroundResource(R.drawable.strive_order_bg);

            // The four branches cover whether price_plus and time_plus are zero; for example,
            // price_plus 5 with time_plus 0 shows only the price text with 5, and both zero hides
            // the view.
            if (mOrderInfo.price_plus != 0 && mOrderInfo.time_plus != 0) {
                additionTv.setText(String.format("加价%d元，等待%d分钟",
                        mOrderInfo.price_plus, mOrderInfo.time_plus));
            } else if (mOrderInfo.price_plus != 0 && mOrderInfo.time_plus == 0) {
                additionTv.setText(String.format("加价%d元", mOrderInfo.price_plus));
            } else if (mOrderInfo.price_plus == 0 && mOrderInfo.time_plus != 0) {
                additionTv.setText(String.format("愿等%d分钟", mOrderInfo.time_plus));
            } else {
                additionTv.setVisibility(View.GONE);
            }
            // user_distance is divided by 1000.0 and shown with one decimal, so 1500 becomes 1.5.
            distanceTv.setText(String.format("距离：%.1f公里",
                    mOrderInfo.user_distance / 1000.0));
            creditTv.setText(mOrderInfo.user_notice);
            positionTv.setText(mOrderInfo.user_pos);

            valueTv.setVisibility(View.GONE);
            break;
        case PUSH_GIFT:
            titleTv.setText(getResources().getString(R.string.gift));
            voiceIBtn.setImageResource(R.drawable.voice_play_ex);
            striveOrderBtn.setBackgroundResource(R.drawable.strive_gift_bg);

            additionTv.setVisibility(View.GONE);
            positionTv.setVisibility(View.GONE);
            distanceTv.setVisibility(View.GONE);
            creditTv.setVisibility(View.GONE);

            valueTv.setText(String.format("%d元红包单", mOrderInfo.price));
            break;
        default:
            break;
        }

        // Cancelling the dialog marks the request as cancelled so onCoreMsg ignores its result,
        // and gives the order up.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage("正在生成订单...");
        // Being cancelable lets the back key dismiss the dialog, which fires the onCancel listener
        // below.
        mProgressDialog.setCancelable(true);
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                isRequestCanceled = true;
                abandonMission();
            }
        });
    }

    /**
     * Registered only on the fresh-start path of onCreate and unregistered in onDestroy; MReceiver
     * handles the four actions.
     */
    private void initBroadcastReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("update_ui_action");
        filter.addAction("change_mission_action");
        filter.addAction("login_out_action");
        filter.addAction("invalid_user_action");
        mBroadcastReceiver = new MReceiver();
        registerReceiver(mBroadcastReceiver, filter);
    }

    /**
     * CLEAR_TOP with SINGLE_TOP removes activities stacked above an existing MainActivity and
     * delivers this intent to that instance instead of creating a new one; this screen then
     * finishes itself.
     */
    private void backToMainActivity() {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.setClass(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // The order is given up before the default back handling closes the screen.
        abandonMission();
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        synchronized (this) {
            releaseWakeLock();
        }

        // These null checks matter on the recreation path, where onCreate skipped registration and
        // creation of these objects.
        if (mBroadcastReceiver != null) {
            unregisterReceiver(mBroadcastReceiver);
        }
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
        }
        if (mTimer != null) {
            mTimer.cancel();
            // Nulling the timer lets abandonMission's null check skip it if called afterwards.
            mTimer = null;
        }
        if (mDBManager != null) {
            mDBManager.closeDB();
        }

        super.onDestroy();
    }

    /**
     * Runs only after a successful grab, when onCoreMsg has already stored the server's order as
     * getOrderInfo, which is what gets inserted here.
     */
    private void completedMission() {
        mTimer.cancel();
        mMainApp.mTaxiMediaPlayer.stop();
        mMainApp.getAppData().mOrderList.clear();
        // The order's audio is copied out of the temp directory before that directory is deleted
        // on the next line; reversing the two steps would lose the file.
        FileUtils.copyFile(FileUtils.AppTempFilePath, mOrderInfo.audio_name,
                FileUtils.AppAudioFilePath, mOrderInfo.audio_name);
        FileUtils.deleteDirectory(FileUtils.AppTempFilePath);
        // The order is saved in the database under the partner's mobile number.
        mDBManager.insert(mMainApp.getAppData().mPartner.mMobile, mMainApp
                .getAppData().getOrderInfo());

        backToMainActivity();
    }

    /**
     * Gives up the current order or gift by stopping playback, clearing the shared list and
     * deleting temp audio. It puts the driver status back to ONLINE, undoing the WORKING set by
     * the grab button. Timer.cancel has no effect if repeated, so this can be reached more than
     * once.
     */
    private void abandonMission() {
        if (mTimer != null) {
            mTimer.cancel();
        }
        mMainApp.mTaxiMediaPlayer.stop();
        mMainApp.getAppData().mOrderList.clear();
        FileUtils.deleteDirectory(FileUtils.AppTempFilePath);
        mMainApp.getAppData().changeDriverStatus(getApplicationContext(),
                "ONLINE");
        backToMainActivity();
    }

    // Dismisses the keyguard and wakes the screen so the order is visible
    private void acquireWakeLock() {
        // The keyguard is disabled only if it is currently showing; releaseWakeLock re-enables it
        // only when input is not restricted at that time.
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        keyguardLock = keyguardManager.newKeyguardLock(LOCK_TAG);
        if (keyguardManager.inKeyguardRestrictedInputMode()) {
            keyguardLock.disableKeyguard();
        }

        if (wakeLock == null) {
            Log.d(TAG, "Acquiring wake lock");
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // ACQUIRE_CAUSES_WAKEUP turns the screen on when acquired, and SCREEN_DIM_WAKE_LOCK
            // keeps it on, at least dimmed. It is acquired without a timeout, so it stays held
            // until releaseWakeLock in onDestroy; the null check above prevents a second acquire.
            wakeLock = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP
                    | PowerManager.SCREEN_DIM_WAKE_LOCK, this.getClass()
                    .getCanonicalName());
            wakeLock.acquire();
        }
    }

    private void releaseWakeLock() {
        if (keyguardLock != null) {
            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            if (!keyguardManager.inKeyguardRestrictedInputMode()) {
                keyguardLock.reenableKeyguard();
            }
        }

        // isHeld guards against releasing a lock that is not held, which would throw.
        if (wakeLock != null && wakeLock.isHeld()) {
            Log.d(TAG, "Releasing wake lock");
            wakeLock.release();
            wakeLock = null;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.back_btn: {
            abandonMission();
            break;
        }
        case R.id.voice_ibtn: {
            // The icon shows the action a tap will take: while playing, it switches to the play
            // icon and stops; otherwise it shows pause and replays entry 0. Gifts use the _ex icon
            // variants.
            if (mMainApp.mTaxiMediaPlayer.getState() == TaxiMediaPlayer.PlayerState.Playing) {
                if (mOrderInfo.order_type == OrderInfo.OrderType.PUSH_GIFT) {
                    voiceIBtn.setImageResource(R.drawable.voice_play_ex);
                } else {
                    voiceIBtn.setImageResource(R.drawable.voice_play);
                }
                mMainApp.mTaxiMediaPlayer.stop();
            } else {
                if (mOrderInfo.order_type == OrderInfo.OrderType.PUSH_GIFT) {
                    voiceIBtn.setImageResource(R.drawable.voice_pause_ex);
                } else {
                    voiceIBtn.setImageResource(R.drawable.voice_pause);
                }
                mMainApp.getAppData().mOrderList.get(0).isReferencedAudioPlayed = false;
                mMainApp.mTaxiMediaPlayer.playByOrder(0);
            }
            break;
        }
        case R.id.striveOrder_btn: {
            // Disabling the button stops a second tap from sending a second request. Cancelling
            // the timer ends the countdown, and WORKING keeps any queued tick from abandoning the
            // order.
            v.setEnabled(false);
            mTimer.cancel();
            mMainApp.getAppData().changeDriverStatus(this,
                    "WORKING");
            mProgressDialog.show();

            if (mOrderInfo.order_type == OrderInfo.OrderType.PUSH_GIFT) {
                // The network call runs off the main thread; this activity is passed to CoreLayer,
                // and the result is handled in onCoreMsg.
                new Thread(new Runnable() {
                    public void run() {
                        CoreLayer.getInstance().doGrabGift(
                                OrderActivity.this,
                                mMainApp.mCoreData,
                                AppUtils.getDoGrabGiftParams(
                                        mOrderInfo.order_id,
                                        mMainApp.getAppData().mPartner.mToken));
                    }
                }).start();
            } else {
                new Thread(new Runnable() {
                    public void run() {
                        // The grab request carries the partner token, the driver's latitude,
                        // longitude and position text, the order id, and an empty final argument.
                        CoreLayer.getInstance().doGrabOrder(
                                OrderActivity.this,
                                mMainApp.mCoreData,
                                AppUtils.getDoGrabOrderParams(
                                        mMainApp.getAppData().mPartner.mToken,
                                        mMainApp.getAppData().getDriverGeo().mLatitude,
                                        mMainApp.getAppData().getDriverGeo().mLongitude,
                                        mMainApp.getAppData().getDriverGeo().mPosition,
                                        mOrderInfo.order_id, ""));
                    }
                }).start();
            }
            break;
        }
        default:
            break;
        }
    }

    @Override
    public void onCoreMsg(CoreMsg a_cmsg) {
        // After a cancel, abandonMission has already run, so the result is dropped and the dialog
        // is left alone.
        if (!isRequestCanceled) {
            mProgressDialog.dismiss();
            // An event type other than the two handled below leaves what at 0, the same code the
            // handler uses for a timer tick.
            Message msg = new Message();
            if (a_cmsg.mEventType == CoreMsg.KJC_EVT_TYPE_GRABGIFT) {
                msg.what = CoreMsg.KJC_EVT_TYPE_GRABGIFT;
                // A gift result gets arg1 0 with the server's message on OK; any other code gets
                // arg1 1 with a fixed text.
                if (a_cmsg.mEventCode == CoreMsgCode.K_CMC_OK) {
                    msg.arg1 = 0;
                    msg.obj = a_cmsg.mEventMsg;
                } else {
                    msg.arg1 = 1;
                    msg.obj = "没抢到，还有机会哦！";
                }
            } else if (a_cmsg.mEventType == CoreMsg.KJC_EVT_TYPE_PARTNER_GRABORDER) {
                msg.what = CoreMsg.KJC_EVT_TYPE_PARTNER_GRABORDER;
                if (a_cmsg.mEventCode == CoreMsgCode.K_CMC_OK) {
                    // On success, the server's CEOrderInfo becomes the stored current order.
                    // audio_name, user_msg and order_type are copied over from the pushed order,
                    // and create_time is set to now; completedMission then uses audio_name to keep
                    // the audio file.
                    CEOrderInfo result = (CEOrderInfo) a_cmsg.mEventObject;
                    OrderInfo oi_data = new OrderInfo();
                    oi_data.initWithCEOrderInfo(result);
                    mMainApp.getAppData().changeOrderInfo(
                            getApplicationContext(), oi_data);
                    mMainApp.getAppData().getOrderInfo().audio_name = mOrderInfo.audio_name;
                    mMainApp.getAppData().getOrderInfo().user_msg = mOrderInfo.user_msg;
                    mMainApp.getAppData().getOrderInfo().order_type = mOrderInfo.order_type;
                    mMainApp.getAppData().getOrderInfo().create_time = AppUtils
                            .getTimeString(System.currentTimeMillis());
                    msg.arg1 = 0;
                    msg.obj = a_cmsg.mEventMsg;
                } else if (a_cmsg.mEventCode == CoreMsgCode.K_CMC_ORDER_GRABED) {
                    msg.arg1 = 1;
                    msg.obj = a_cmsg.mEventMsg;
                } else {
                    msg.arg1 = 2;
                    msg.obj = "订单超时";
                }
            }

            mHandler.sendMessage(msg);
        }
    }

    /**
     * Registered without a handler, so onReceive runs on the main thread and may update views
     * directly.
     */
    public class MReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Keeps the voice icon in step with the shared player when playback changes elsewhere;
            // here a playing state shows the pause icon, matching onClick.
            if (action.equals("update_ui_action")) {
                if (mMainApp.mTaxiMediaPlayer.getState() == TaxiMediaPlayer.PlayerState.Playing) {
                    if (mOrderInfo.order_type == OrderInfo.OrderType.PUSH_GIFT) {
                        voiceIBtn.setImageResource(R.drawable.voice_pause_ex);
                    } else {
                        voiceIBtn.setImageResource(R.drawable.voice_pause);
                    }
                } else {
                    if (mOrderInfo.order_type == OrderInfo.OrderType.PUSH_GIFT) {
                        voiceIBtn.setImageResource(R.drawable.voice_play_ex);
                    } else {
                        voiceIBtn.setImageResource(R.drawable.voice_play);
                    }
                }
            } else if (action.equals("change_mission_action")) {
                // These actions only close the screen; unlike abandonMission, they leave the order
                // list and driver status as they are.
                finish();
            } else if (action.equals("invalid_user_action")) {
                // The logout reason from the incoming broadcast is forwarded to LoginActivity,
                // which is brought to the top in place of this screen.
                Intent loginIntent = new Intent();
                loginIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                loginIntent.putExtra("login_out_reason",
                        intent.getStringExtra("login_out_reason"));
                loginIntent.setClass(OrderActivity.this, LoginActivity.class);
                OrderActivity.this.startActivity(loginIntent);
                finish();
            } else if (action.equals("login_out_action")) {
                finish();
            }
        }
    }
}
