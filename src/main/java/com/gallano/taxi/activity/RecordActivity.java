/*
 * Lists the partner's stored order records from the local database and lets the user expand, play,
 * call, complain about, get a coupon for, or delete them. A two-state mode, Browse or Edit,
 * changes what a row tap means. The adapter keeps one boolean per record: in Browse it shows or
 * hides a row's details, and in Edit it marks the row for deletion. The mode button and deletion
 * both rebuild this flag list so that it stays the same length and order as mRecordList. A
 * broadcast receiver closes the screen on logout or account rejection, and onDestroy closes the
 * database and stops playback.
 */
package com.gallano.taxi.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.gallano.taxi.R;
import com.gallano.taxi.app.MainApp;
import com.gallano.taxi.db.DBManager;
import com.gallano.taxi.entity.AppUtils;
import com.gallano.taxi.entity.FileUtils;
import com.gallano.taxi.entity.OrderInfo;

import java.util.ArrayList;
import java.util.List;

public class RecordActivity extends RootActivity implements View.OnClickListener {
    private String Tag = getClass().getSimpleName();

    /**
     * Browse is the starting mode. onClick toggles between the two modes, and getView reads the
     * current mode to decide how each row looks.
     */
    enum Model {
        Edit, Browse
    }

    private Model mModel;
    private Button backBtn;
    private Button modeBtn;
    private Button deleteBtn;
    private ListView recordLv;
    private RecordListAdapter mRecordListAdapter;
    /**
     * Records for the current partner's mobile number, in the order DBManager.query returns them.
     * Positions in this list index the adapter's flags.
     */
    private List<OrderInfo> mRecordList;
    private DBManager mDBManager;
    private MainApp mMainApp;
    private ProgressDialog mProgressDialog;
    private MReceiver mReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record);

        initVars();
        initControls();

        initBroadcastReceiver();
    }

    /**
     * The list must be queried before the adapter is built, because the adapter constructor sizes
     * its flag list from mRecordList.
     */
    private void initVars() {
        mDBManager = new DBManager(this);
        mMainApp = (MainApp) getApplication();
        mRecordList = mDBManager.query(mMainApp.getAppData().mPartner.mMobile);
        mRecordListAdapter = new RecordListAdapter(this);
        mModel = Model.Browse;
    }

    private void initControls() {
        backBtn = (Button) findViewById(R.id.back_btn);
        backBtn.setOnClickListener(this);
        modeBtn = (Button) findViewById(R.id.mode_btn);
        modeBtn.setOnClickListener(this);
        deleteBtn = (Button) findViewById(R.id.delete_btn);
        deleteBtn.setOnClickListener(this);
        recordLv = (ListView) findViewById(R.id.record_lv);
        recordLv.setAdapter(mRecordListAdapter);
    }

    private void initBroadcastReceiver() {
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
                finish();
                break;
            // Each switch calls updateAdapter, which resets every flag to false. Entering Edit
            // therefore collapses expanded rows, and leaving Edit clears any selection.
            case R.id.mode_btn:
                if (mModel == Model.Browse) {
                    mModel = Model.Edit;
                    modeBtn.setText("完成");
                    deleteBtn.setVisibility(View.VISIBLE);
                    mRecordListAdapter.updateAdapter();
                } else {
                    mModel = Model.Browse;
                    modeBtn.setText("编辑");
                    deleteBtn.setVisibility(View.GONE);
                    mRecordListAdapter.updateAdapter();
                }
                break;
            case R.id.delete_btn:
                // The delete button is visible only in Edit mode, so this runs against selection
                // flags.
                mRecordListAdapter.deleteSelectedItems();
                break;
            default:
                break;
        }
    }

    class RecordListAdapter extends BaseAdapter implements View.OnClickListener {
        private LayoutInflater mLayoutInflater;

        // Per-item flag: selected for deletion in edit mode, expanded in browse mode
        public List<Boolean> mRecordSelectedTags;

        /**
         * Starts with one false flag per record. With an empty record list the flag list is empty
         * too.
         */
        public RecordListAdapter(Context context) {
            this.mLayoutInflater = LayoutInflater.from(context);
            this.mRecordSelectedTags = new ArrayList<Boolean>();
            for (int i = 0; i != mRecordList.size(); ++i) {
                mRecordSelectedTags.add(false);
            }
        }

        /**
         * Rebuilds the flags from the current mRecordList size. This keeps get(position) in
         * getView valid after the list has been replaced.
         */
        public void updateAdapter() {
            mRecordSelectedTags.clear();
            for (int i = 0; i != mRecordList.size(); ++i) {
                mRecordSelectedTags.add(false);
            }
            notifyDataSetChanged();
        }

        /**
         * The flag loop runs before mRecordList is replaced, so index i still refers to the same
         * record. Each selected record loses its database row, found by partner mobile and
         * order_id, and its audio file. The list is then queried again and the flags are reset.
         * For example, with flags [false, true, false], only record 1 is removed and two records
         * remain.
         */
        public void deleteSelectedItems() {
            for (int i = 0; i != mRecordSelectedTags.size(); ++i) {
                if (mRecordSelectedTags.get(i)) {
                    mDBManager.delete(mMainApp.getAppData().mPartner.mMobile,
                            mRecordList.get(i).order_id);
                    FileUtils.deleteFile(FileUtils.AppAudioFilePath,
                            mRecordList.get(i).audio_name);
                }
            }
            mRecordList = mDBManager.query(mMainApp.getAppData().mPartner.mMobile);
            updateAdapter();
        }

        @Override
        public int getCount() {
            return mRecordList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself, not the OrderInfo. Click handling uses view tags
            // instead of getItem.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call and convertView is ignored, so nothing from an
            // earlier row carries over and every field below is set fresh.
            convertView = mLayoutInflater.inflate(R.layout.list_record_item, null);

            LinearLayout recordBaseLl = (LinearLayout) convertView.findViewById(R.id.recordBase_ll);
            recordBaseLl.setTag(Integer.valueOf(position));
            recordBaseLl.setOnClickListener(this);

            TextView recordCreateTimeTv = (TextView) convertView.findViewById(R.id.recordCreateTime_tv);
            recordCreateTimeTv.setText(mRecordList.get(position).create_time);
            TextView recordPricePlusTv = (TextView) convertView.findViewById(R.id.recordPricePlus_tv);
            // The surcharge text is set only when price_plus is non-zero. For example, price_plus
            // 5 renders as 加价5元, and 0 leaves the layout's default text.
            if (mRecordList.get(position).price_plus != 0) {
                recordPricePlusTv.setText(String.format("加价%d元", mRecordList.get(position).price_plus));
            }
            TextView recordPositionTv = (TextView) convertView.findViewById(R.id.recordPosition_tv);
            recordPositionTv.setText(mRecordList.get(position).user_pos);

            ImageView recordSwitchIv = (ImageView) convertView.findViewById(R.id.recordSwitch_iv);
            LinearLayout recordExpandLl = (LinearLayout) convertView.findViewById(R.id.recordExpand_ll);
            ImageView recordSelectedIv = (ImageView) convertView.findViewById(R.id.recordSelected_iv);
            // In Edit the row uses the alternate background, stays collapsed and shows the
            // selection mark when flagged. In Browse the same flag expands the details and swaps
            // the tip_show icon for tip_hide.
            if (mModel == Model.Edit) {
                recordBaseLl.setBackgroundResource(R.drawable.record_list_item_bg_1);
                recordSwitchIv.setImageResource(R.drawable.tip_show);
                recordExpandLl.setVisibility(View.GONE);
                if (mRecordSelectedTags.get(position)) {
                    recordSelectedIv.setVisibility(View.VISIBLE);
                } else {
                    recordSelectedIv.setVisibility(View.GONE);
                }
            } else {
                recordBaseLl.setBackgroundResource(R.drawable.record_list_item_bg);
                recordSelectedIv.setVisibility(View.GONE);
                if (mRecordSelectedTags.get(position)) {
                    recordSwitchIv.setImageResource(R.drawable.tip_hide);
                    recordExpandLl.setVisibility(View.VISIBLE);
                } else {
                    recordSwitchIv.setImageResource(R.drawable.tip_show);
                    recordExpandLl.setVisibility(View.GONE);
                }
            }

            Button recordComplainBtn = (Button) convertView.findViewById(R.id.recordComplain_btn);
            // Each button's tag carries the data that its click case parses back. The complain and
            // coupon buttons carry order_id, the call button the user's mobile number, and the row
            // and audio button the position.
            recordComplainBtn.setTag(Integer.valueOf(mRecordList.get(position).order_id));
            recordComplainBtn.setOnClickListener(this);

            Button recordCallBtn = (Button) convertView.findViewById(R.id.recordCall_btn);
            recordCallBtn.setTag(mRecordList.get(position).user_mobile);
            recordCallBtn.setOnClickListener(this);

            Button recordAudioBtn = (Button) convertView.findViewById(R.id.recordAudio_btn);
            recordAudioBtn.setTag(Integer.valueOf(position));
            recordAudioBtn.setOnClickListener(this);

            Button recordCouponBtn = (Button) convertView.findViewById(R.id.recordCoupon_btn);
            recordCouponBtn.setTag(Integer.valueOf(mRecordList.get(position).order_id));
            recordCouponBtn.setOnClickListener(this);

            return convertView;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // Inverts the flag and redraws. Whether this selects or expands the row depends on
                // mModel when getView runs.
                case R.id.recordBase_ll: {
                    int position = Integer.parseInt(v.getTag().toString());
                    mRecordSelectedTags.set(position, !mRecordSelectedTags.get(position));
                    notifyDataSetChanged();
                }
                break;
                case R.id.recordComplain_btn: {
                    int orderid = Integer.parseInt(v.getTag().toString());
                    Intent intent = new Intent();
                    intent.putExtra("order_id", orderid);
                    intent.setClass(RecordActivity.this, ComplainActivity.class);
                    startActivity(intent);
                }
                break;
                case R.id.recordCall_btn: {
                    String mobile = v.getTag().toString();
                    AppUtils.makeCall(RecordActivity.this, mobile);
                }
                break;
                case R.id.recordAudio_btn: {
                    int position = Integer.parseInt(v.getTag().toString());
                    // An empty user_msg means the record has a stored audio file, played by
                    // audio_name as PUSH_ORDER. Otherwise user_msg is played as WEIXIN_ORDER.
                    if (mRecordList.get(position).user_msg.equals("")) {
                        mMainApp.mTaxiMediaPlayer.play(mRecordList.get(position).audio_name, OrderInfo.OrderType.PUSH_ORDER);
                    } else {
                        mMainApp.mTaxiMediaPlayer.play(mRecordList.get(position).user_msg, OrderInfo.OrderType.WEIXIN_ORDER);
                    }
                }
                break;
                case R.id.recordCoupon_btn: {
                    int orderid = Integer.parseInt(v.getTag().toString());
                    Intent intent = new Intent();
                    intent.putExtra("order_id", orderid);
                    intent.setClass(RecordActivity.this, CouponActivity.class);
                    startActivity(intent);
                }
                break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onDestroy() {
        // Closes the database opened in initVars, stops any audio started from a row, and
        // unregisters the receiver registered in onCreate.
        mDBManager.closeDB();
        mMainApp.mTaxiMediaPlayer.stop();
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
                loginIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // CLEAR_TOP with SINGLE_TOP reuses a running LoginActivity and clears the screens
                // above it, and the rejection reason is forwarded in login_out_reason.
                loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                loginIntent.putExtra("login_out_reason", intent.getStringExtra("login_out_reason"));
                loginIntent.setClass(RecordActivity.this, LoginActivity.class);
                RecordActivity.this.startActivity(loginIntent);
                RecordActivity.this.finish();
            }
        }
    }
}
