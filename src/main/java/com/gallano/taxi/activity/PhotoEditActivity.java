/*
 * Lets the user pick an avatar from the camera or the gallery, shows it, saves it as avatar.jpg
 * under FileUtils.AppPhotoFilePath and uploads it with CoreLayer.doPartnerEdit. The launch
 * Intent's action sets the mode. CREATE offers a skip button and goes on to CardEditActivity after
 * a good upload. EDIT first downloads the current avatar with HttpDownloader. Camera, crop and
 * gallery results arrive in onActivityResult. Download and upload results become Messages handled
 * on mHandler, which tells them apart by what: 0 for the download, KJC_EVT_TYPE_PARTNER_EDIT for
 * the upload. A broadcast receiver closes the screen on logout and routes to LoginActivity on an
 * invalid user.
 */
package com.gallano.taxi.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.gartetia.taxi.core.CoreLayer;
import com.gartetia.taxi.core.CoreMsg;
import com.gartetia.taxi.core.CoreMsgCode;
import com.gartetia.taxi.core.CoreMsgListener;
import com.gartetia.taxi.core.entity.CEPartner;
import com.gallano.taxi.R;
import com.gallano.taxi.app.MainApp;
import com.gallano.taxi.entity.AppUtils;
import com.gallano.taxi.entity.FileUtils;
import com.gallano.taxi.entity.HttpDownloader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class PhotoEditActivity extends RootActivity implements View.OnClickListener,
		CoreMsgListener, HttpDownloader.OnCompletionListener, HttpDownloader.OnErrorListener {
	/**
	 * Set once in initVars from the launch action, then read by initControls, onCreate and the
	 * upload result branch of mHandler.
	 */
	enum Model {
		CREATE, EDIT
	}

	private String Tag = this.getClass().getSimpleName();
	private Button backBtn;
	private Button jumpBtn;
	private TextView titleTv;
	private Button submitBtn;
	private ImageView photoIv;
	private LinearLayout pickPhotoLl;
	private LinearLayout takePhotoLl;

	/**
	 * The gallery pick and the crop step share PHOTO_PICK_REQUEST_CODE, so onActivityResult treats
	 * both results the same way.
	 */
	private final int PHOTO_PICK_REQUEST_CODE = 1001;
	private final int PHOTO_TAKE_REQUEST_CODE = 1002;
	/**
	 * Set only by doTakePhoto; doCropPhoto passes it to the cropper as its input, so a crop is
	 * only started after a camera shot.
	 */
	private File tempPhotoFile;

	private MainApp mMainApp;
	private MReceiver mReceiver;
	private Model mModel;
	private ProgressBar bufferingPb;
	private ProgressDialog mProgressDialog;
	/**
	 * Set true when the user cancels the upload dialog so onCoreMsg ignores the late reply; each
	 * submit resets it to false.
	 */
	private boolean isRequestCanceled;

	private HttpDownloader mDownloader;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_photo_edit);

		// initVars must run before initControls, because initControls reads mModel; onCreate then
		// uses the downloader that initVars creates.
		initVars();
		initControls();
		initBroadcastReceiver();

		// 先删除临时文件
		FileUtils.deleteFile(FileUtils.AppPhotoFilePath);
		// In EDIT mode with an avatar the spinner stays visible until onCompletion or onError
		// posts a what=0 message that hides it.
		if (mModel == Model.EDIT) {
			// 加载头像
			if (mMainApp.getAppData().mPartner.mAvatar != null
					&& !(mMainApp.getAppData().mPartner.mAvatar.equals(""))) {
				// 从网络下载头像
				mDownloader
						.getBitmapFromUrl(mMainApp.getAppData().mPartner.mAvatar);
			} else {
				bufferingPb.setVisibility(View.GONE);
			}
		} else {
			bufferingPb.setVisibility(View.GONE);
		}
	}

	// 初始化变量
	private void initVars() {
		mMainApp = (MainApp) getApplication();
		mDownloader = new HttpDownloader();
		mDownloader.setOnCompletionListener(this);
		mDownloader.setOnErrorListener(this);

		String actionStr = getIntent().getAction();
		// Only the exact action "avatar_create_action" selects CREATE; any other action string
		// selects EDIT.
		if (actionStr.equals("avatar_create_action")) {
			mModel = Model.CREATE;
		} else {
			mModel = Model.EDIT;
		}

		isRequestCanceled = false;
	}

	// 初始化控件
	public void initControls() {
		titleTv = (TextView) findViewById(R.id.title_tv);

		backBtn = (Button) findViewById(R.id.back_btn);
		backBtn.setOnClickListener(this);

		jumpBtn = (Button) findViewById(R.id.jump_btn);

		bufferingPb = (ProgressBar) findViewById(R.id.buffering_pb);

		submitBtn = (Button) findViewById(R.id.submit_btn);
		submitBtn.setOnClickListener(this);

		takePhotoLl = (LinearLayout) findViewById(R.id.takePhoto_ll);
		takePhotoLl.setOnClickListener(this);
		pickPhotoLl = (LinearLayout) findViewById(R.id.pickPhoto_ll);
		pickPhotoLl.setOnClickListener(this);

		photoIv = (ImageView) findViewById(R.id.photo_iv);

		// CREATE never downloads, so the spinner is hidden at once; EDIT shows it here, and
		// onCreate hides it again if there is no avatar to fetch.
		if (mModel == Model.CREATE) {
			titleTv.setText(getResources().getString(R.string.create_avatar));

			jumpBtn.setVisibility(View.VISIBLE);
			jumpBtn.setOnClickListener(this);

			bufferingPb.setVisibility(View.GONE);
		} else if (mModel == Model.EDIT) {
			titleTv.setText(getResources().getString(R.string.edit_avatar));

			jumpBtn.setVisibility(View.GONE);

			bufferingPb.setVisibility(View.VISIBLE);
		}

		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage("头像上传中,请稍等...");
		mProgressDialog.setCancelable(true);
		// Cancelling does not stop the upload thread; it only marks the reply to be dropped in
		// onCoreMsg.
		mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				isRequestCanceled = true;
			}
		});
	}

	// 初始化广播接收者
	private void initBroadcastReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("login_out_action");
		filter.addAction("invalid_user_action");
		mReceiver = new MReceiver();
		registerReceiver(mReceiver, filter);
	}

	class MReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("login_out_action")) {
				finish();
			} else if (intent.getAction().equals("invalid_user_action")) {
				Intent loginIntent = new Intent();
				// SINGLE_TOP with CLEAR_TOP brings back an existing LoginActivity in the task and
				// clears the activities above it, and the broadcast's reason extra is passed
				// along.
				loginIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				loginIntent.putExtra("login_out_reason",
						intent.getStringExtra("login_out_reason"));
				loginIntent.setClass(PhotoEditActivity.this, LoginActivity.class);
				startActivity(loginIntent);

				finish();
			}
		}
	}

	/**
	 * Writes the bitmap as a quality-100 JPEG over avatar.jpg, the file that submit looks for and
	 * uploads. Errors, including the NullPointerException from a null bitmap, are caught and
	 * printed, and the stream is closed in finally.
	 */
	protected void savePhoto(Bitmap bitmap) {
		FileOutputStream outStream = null;
		try {
			outStream = new FileOutputStream(
					FileUtils.AppPhotoFilePath + File.separator + "avatar.jpg");
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
			outStream.flush();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} finally {
			try {
				if (outStream != null) outStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	// 调用相机拍摄照片
	private void doTakePhoto() {
		// EXTRA_OUTPUT makes the camera write the shot into temp_avatar.jpg, so the result Intent
		// carries no image and doCropPhoto reads the file instead.
		if (AppUtils.isExternalSDCardExist()) {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
			FileUtils.createFile(FileUtils.AppPhotoFilePath, "temp_avatar.jpg");
			tempPhotoFile = new File(FileUtils.AppPhotoFilePath,
					"temp_avatar.jpg");
			intent.putExtra(MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(tempPhotoFile));
			startActivityForResult(intent, PHOTO_TAKE_REQUEST_CODE);
		} else {
			AppUtils.toastMessageLong(this, "请先插入sd卡");
		}
	}

	// 裁剪照片
	private void doCropPhoto() {

		// Asks the package manager for crop activities. If there are none, the uncropped shot is
		// copied to avatar.jpg and a downsampled preview is shown. Otherwise the cropper is
		// launched for a 1:1, 100x100 crop, with return-data set so the bitmap comes back in the
		// result.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setType("image/*");
		List<ResolveInfo> list = getPackageManager().queryIntentActivities(
				intent, 0);
		int size = list.size();
		if (size == 0) {
			AppUtils.toastMessageLong(this, "无法修改图像尺寸：未安装图像裁剪程序");
			// The copy gives submit a file to find even without a cropper; the preview is decoded
			// from that copy.
			FileUtils.copyFile(FileUtils.AppPhotoFilePath, "temp_avatar.jpg",
					FileUtils.AppPhotoFilePath, "avatar.jpg");
			Bitmap bitmap = getLoacalBitmap(FileUtils.AppPhotoFilePath
					+ File.separator + "avatar.jpg");
			photoIv.setImageBitmap(bitmap);
			return;
		} else {
			intent.setDataAndType(Uri.fromFile(tempPhotoFile), "image/*");
			intent.putExtra("crop", "true");
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			intent.putExtra("outputX", 100);
			intent.putExtra("outputY", 100);
			intent.putExtra("return-data", true);
			startActivityForResult(intent, PHOTO_PICK_REQUEST_CODE);
		}
	}

	// 从图库选取照片
	private void doPickPhoto() {
		if (AppUtils.isExternalSDCardExist()) {// 是否包含sd卡
			// The same crop extras ask the picker for a square 100x100 crop returned as data; the
			// result comes back under PHOTO_PICK_REQUEST_CODE.
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("image/*");
			intent.putExtra("crop", "true");
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			intent.putExtra("outputX", 100);
			intent.putExtra("outputY", 100);
			intent.putExtra("return-data", true);
			startActivityForResult(intent, PHOTO_PICK_REQUEST_CODE);
		} else {
			AppUtils.toastMessageLong(this, "请先插入sd卡");
		}
	}

	// 加载本地图片
	public Bitmap getLoacalBitmap(String url) {
		// Two decode passes: the first reads only the bounds into outWidth and outHeight, and the
		// second decodes pixels at the sample size chosen for a 200x200 target.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(url, options); // 此时返回bm为空

		options.inSampleSize = calculateInSampleSize(options, 200, 200);
		// 这一次才是真正的读进来， 对options参数也需要进行赋值修改
		options.inJustDecodeBounds = false;

		return BitmapFactory.decodeFile(url, options);
	}

	// 压缩展示图片
	public int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		// Example: a 1600x1200 image against 200x200 gives heightRatio round(6.0)=6 and widthRatio
		// round(8.0)=8, so 6 is used. An image no larger than the target keeps 1, and 210x210 also
		// gives round(1.05)=1.
		if (height > reqHeight || width > reqWidth) {

			final int heightRatio = Math.round((float) height
					/ (float) reqHeight);
			final int widthRatio = Math.round((float) width / (float) reqWidth);

			// 选择宽和高中最小的比率作为inSampleSize的值，这样可以保证最终图片的宽和高
			// 一定都会大于等于目标的宽和高。
			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
		}
		return inSampleSize;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 返回
		case R.id.back_btn:
			finish();
			break;

		// 跳过并进入名片编辑
		case R.id.jump_btn:
			Intent intent2Activity = new Intent("card_create_action");
			intent2Activity.setClass(this, CardEditActivity.class);
			startActivity(intent2Activity);
			break;

		// 提交
		case R.id.submit_btn:
			// Upload needs avatar.jpg, written by savePhoto or by the no-cropper copy in
			// doCropPhoto; without it only a toast is shown.
			if (FileUtils.isFileExists(FileUtils.AppPhotoFilePath
					+ File.separator + "avatar.jpg")) {
				isRequestCanceled = false;
				mProgressDialog.show();
				// The upload runs off the UI thread, and its reply comes back through onCoreMsg.
				new Thread(new Runnable() {
					@Override
					public void run() {
						CoreLayer.getInstance().doPartnerEdit(
								PhotoEditActivity.this, mMainApp.mCoreData,
								AppUtils.getDoPartnerAvatarEditParams(
										mMainApp.getAppData().mPartner.mToken,
										FileUtils.AppPhotoFilePath
												+ File.separator
												+ "avatar.jpg"));
					}
				}).start();
			} else {
				AppUtils.toastMessageShort(this, "请选取照片后再上传");
			}
			break;

		// 从图库选取照片
		case R.id.pickPhoto_ll:
			doPickPhoto();
			break;

		// 拍摄照片
		case R.id.takePhoto_ll:
			doTakePhoto();
			break;

		default:
			break;
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@SuppressLint("HandlerLeak")
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == CoreMsg.KJC_EVT_TYPE_PARTNER_EDIT) {
				// 提交头像处理结果
				if (msg.arg1 == 0) {
					// Both modes save the partner that onCoreMsg just stored. CREATE moves on to
					// CardEditActivity and leaves this screen open, while EDIT shows the server
					// message and finishes.
					if (mModel == Model.CREATE) {
						// 保存默认登录用户信息
						mMainApp.getAppData().saveDefault_info(
								PhotoEditActivity.this);
						// 进入名片新建
						Intent intent2Activity = new Intent(
								"card_create_action");
						intent2Activity.setClass(PhotoEditActivity.this,
								CardEditActivity.class);
						startActivity(intent2Activity);
					} else {
						mMainApp.getAppData().saveDefault_info(
								PhotoEditActivity.this);
						AppUtils.toastMessageLong(PhotoEditActivity.this,
								(String) msg.obj);
						finish();
					}
				} else {
					AppUtils.toastMessageLong(PhotoEditActivity.this,
							(String) msg.obj);
				}
			} else if (msg.what == 0) {
				// 显示头像加载结果
				if (msg.arg1 == 0) {
					bufferingPb.setVisibility(View.GONE);

					// 加载头像
					photoIv.setImageBitmap((Bitmap) msg.obj);
				} else {
					bufferingPb.setVisibility(View.GONE);
					AppUtils.toastMessageShort(PhotoEditActivity.this,
							(String) msg.obj);
				}
			}
		}
	};

	@Override
	public void onCoreMsg(CoreMsg cmsg) {
		// When cancelled, the reply is dropped whole, without dismissing or posting anything. The
		// partner is replaced before the message is posted, so saveDefault_info in the handler
		// saves the new data.
		if (!isRequestCanceled) {
			mProgressDialog.dismiss();

			if (cmsg.mEventType == CoreMsg.KJC_EVT_TYPE_PARTNER_EDIT) {
				Message msg = new Message();
				msg.what = CoreMsg.KJC_EVT_TYPE_PARTNER_EDIT;

				if (cmsg.mEventCode == CoreMsgCode.K_CMC_OK) {
					// 刷新内存中用户信息
					mMainApp.getAppData().mPartner = (CEPartner) cmsg.mEventObject;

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
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On a non-OK result, such as the user backing out, only temp_avatar.jpg is removed; an
		// avatar.jpg from an earlier choice stays and can still be submitted.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case PHOTO_TAKE_REQUEST_CODE:
				// Hides the spinner in case the EDIT download has not finished yet.
				bufferingPb.setVisibility(View.GONE);
				doCropPhoto();
				break;
			case PHOTO_PICK_REQUEST_CODE:
				// Crops land here with the bitmap in the "data" extra, gallery picks with it or with
				// the image's URI alone.
				Bitmap bitmap = AppUtils.getPickedPhoto(this, data);
				photoIv.setImageBitmap(bitmap);
				// Saving the same bitmap that was just shown makes the uploaded file match the
				// preview.
				savePhoto(bitmap);
				break;
			default:
				break;
			}
		} else {
			FileUtils.deleteFile(FileUtils.AppPhotoFilePath, "temp_avatar.jpg");
		}
	}

	@Override
	public void onError() {
		// A download failure is posted as what 0 and arg1 1 with a message string, which the
		// handler shows as a toast after hiding the spinner.
		Message msg = new Message();
		msg.what = 0;
		msg.arg1 = 1;
		msg.obj = "没有上传头像或头像加载失败";
		mHandler.sendMessage(msg);
	}

	@Override
	public void onCompletion(Object object) {
		// A finished download is posted as what 0 and arg1 0 with the downloaded object, which the
		// handler casts to Bitmap and shows.
		Message msg = new Message();
		msg.what = 0;
		msg.arg1 = 0;
		msg.obj = object;
		mHandler.sendMessage(msg);
	}

	@Override
	public void onDestroy() {
		// Balances the registerReceiver call made in onCreate.
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}
}
