/*
 * Lets a partner create or edit a card image. CREATE mode (intent action card_create_action) shows
 * a skip button, while EDIT mode downloads the current card from the partner's stored URL. A photo
 * is picked from the gallery or taken with the camera and cropped, then saved as card.jpg under
 * FileUtils.AppPhotoFilePath. Submitting uploads that file on a background thread through
 * CoreLayer.doPartnerEdit. Download and upload results arrive through listener callbacks and are
 * turned into Messages for mHandler, which updates the views, saves the partner data and either
 * opens MainActivity or closes the screen.
 */
package com.gallano.taxi.activity;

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
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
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

public class CardEditActivity extends RootActivity implements View.OnClickListener, CoreMsgListener, HttpDownloader.OnCompletionListener, HttpDownloader.OnErrorListener
{
  private final String Tag = getClass().getSimpleName();
  /**
   * Request codes matched in onActivityResult. The crop started after a camera shot reuses
   * PHOTO_PICK_REQUEST_CODE, so both paths end in the branch that reads the returned bitmap.
   */
  private final int PHOTO_PICK_REQUEST_CODE = 1001;
  private final int PHOTO_TAKE_REQUEST_CODE = 1002;
  private MainApp mMainApp;
  private Handler mHandler;
  private ProgressDialog mProgressDialog;
  /**
   * Set when the upload dialog is cancelled. While it is true, onCoreMsg drops every core message,
   * and only a new submit resets it.
   */
  private boolean isRequestCanceled;
  /**
   * The camera output file, which doCropPhoto reads, so it is set only after doTakePhoto has run.
   */
  private File tempPhotoFile;
  private Button backBtn, jumpBtn, submitBtn;
  private TextView titleTv;
  private ImageView cardIv;
  private ProgressBar loadingPb;
  private TextView cardTipsTv;
  private RelativeLayout pickPhotoRl, takePhotoRl;
  private HttpDownloader mDownloader;
  private MReceiver mReceiver;
  private Model mModel;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_card_edit);
    initVars();
    // initControls reads mModel, so it must run after initVars.
    initControls();
    initBroadcastReceiver();
    // Clearing the photo directory means the card.jpg existence check on submit only passes for a
    // photo chosen on this screen.
    FileUtils.deleteDirectory(FileUtils.AppPhotoFilePath);
    if (mModel == Model.EDIT)
    {
      // A null or empty card URL means there is nothing to download, so the placeholder tip
      // replaces the spinner.
      if (mMainApp.getAppData().mPartner.mCard == null || mMainApp.getAppData().mPartner.mCard.equals(""))
      {
        loadingPb.setVisibility(View.GONE);
        cardTipsTv.setVisibility(View.VISIBLE);
      }
      else
      {
        // The result comes back through onCompletion or onError as a message with what set to 0.
        mDownloader.getBitmapFromUrl(mMainApp.getAppData().mPartner.mCard);
      }
    }
    else
    {
      loadingPb.setVisibility(View.GONE);
      cardTipsTv.setVisibility(View.VISIBLE);
    }
  }

  public void initVars()
  {
    mMainApp = (MainApp) this.getApplication();
    isRequestCanceled = false;
    mHandler = new Handler()
    {
      @Override
      public void handleMessage(Message msg)
      {
        // These messages come from onCoreMsg after an upload. arg1 0 means success, and obj holds
        // the server's text.
        if (msg.what == CoreMsg.KJC_EVT_TYPE_PARTNER_EDIT)
        {
          if (msg.arg1 == 0)
          {
            // The partner object that onCoreMsg already replaced is persisted first. A new card
            // then sets the driver ONLINE, announces the change and opens MainActivity, while an
            // edit just shows the server text and closes.
            mMainApp.getAppData().saveDefault_info(CardEditActivity.this);
            if (mModel == Model.CREATE)
            {
              mMainApp.getAppData().changeDriverStatus(CardEditActivity.this, "ONLINE");

              AppUtils.noticeDriverStatusChanged(CardEditActivity.this);

              Intent mainIntent = new Intent(CardEditActivity.this, MainActivity.class);
              startActivity(mainIntent);
              finish();
            }
            else
            {
              AppUtils.toastMessageShort(CardEditActivity.this, (String) msg.obj);
              finish();
            }
          }
          else
          {
            // On failure the screen stays open so the user can submit again.
            AppUtils.toastMessageShort(CardEditActivity.this, (String) msg.obj);
          }
        }
        else if (msg.what == 0)
        {
          // what 0 is the card download. With arg1 0, obj is the decoded Bitmap; otherwise obj is
          // an error text.
          if (msg.arg1 == 0)
          {
            loadingPb.setVisibility(View.GONE);
            cardIv.setImageBitmap((Bitmap) msg.obj);
            cardIv.setVisibility(View.VISIBLE);
          }
          else
          {
            loadingPb.setVisibility(View.GONE);
            AppUtils.toastMessageShort(CardEditActivity.this, (String) msg.obj);
          }
        }
      }
    };
    mDownloader = new HttpDownloader();
    mDownloader.setOnCompletionListener(this);
    mDownloader.setOnErrorListener(this);

    // Any action other than card_create_action selects EDIT.
    if (this.getIntent().getAction().equals("card_create_action"))
    {
      mModel = Model.CREATE;
    }
    else
    {
      mModel = Model.EDIT;
    }
  }

  public void initControls()
  {
    backBtn = (Button) findViewById(R.id.back_btn);
    backBtn.setOnClickListener(this);
    titleTv = (TextView) findViewById(R.id.title_tv);
    if (mModel == Model.CREATE)
    {
      titleTv.setText(this.getResources().getString(R.string.create_card));
    }
    else
    {
      titleTv.setText(this.getResources().getString(R.string.edit_card));
    }
    jumpBtn = (Button) findViewById(R.id.jump_btn);
    // The skip button is only forced visible for CREATE; in EDIT it keeps its layout visibility.
    if (mModel == Model.CREATE)
    {
      jumpBtn.setVisibility(View.VISIBLE);
    }
    jumpBtn.setOnClickListener(this);
    cardIv = (ImageView) findViewById(R.id.card_iv);
    cardTipsTv = (TextView) findViewById(R.id.cardtips_tv);
    pickPhotoRl = (RelativeLayout) findViewById(R.id.pickPhoto_rl);
    pickPhotoRl.setOnClickListener(this);
    takePhotoRl = (RelativeLayout) findViewById(R.id.takePhoto_rl);
    takePhotoRl.setOnClickListener(this);
    submitBtn = (Button) findViewById(R.id.submit_btn);
    submitBtn.setOnClickListener(this);
    loadingPb = (ProgressBar) findViewById(R.id.loading_pb);
    mProgressDialog = new ProgressDialog(this);
    mProgressDialog.setMessage("图片上传中，请稍等...");
    // Cancelling does not stop the upload thread; it only sets the flag that makes onCoreMsg
    // ignore the reply.
    mProgressDialog.setCancelable(true);
    mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
    {
      @Override
      public void onCancel(DialogInterface dialog)
      {
        isRequestCanceled = true;
      }
    });
  }

  public void initBroadcastReceiver()
  {
    IntentFilter filter = new IntentFilter();
    filter.addAction("login_out_action");
    filter.addAction("invalid_user_action");
    mReceiver = new MReceiver();
    registerReceiver(mReceiver, filter);
  }

  @Override
  public void onDestroy()
  {
    unregisterReceiver(mReceiver);
    super.onDestroy();
  }

  @Override
  public void onClick(View v)
  {
    switch (v.getId())
    {
      case R.id.back_btn:

        finish();

        break;

      case R.id.jump_btn:

        // Skipping does what a successful create does: the driver goes ONLINE, the change is
        // announced, MainActivity opens and this screen closes.
        mMainApp.getAppData().changeDriverStatus(this, "ONLINE");

        AppUtils.noticeDriverStatusChanged(this);

        Intent mainIntent = new Intent(this, MainActivity.class);
        startActivity(mainIntent);
        finish();

        break;

      case R.id.pickPhoto_rl:

        doPickPhoto();

        break;

      case R.id.takePhoto_rl:

        doTakePhoto();

        break;

      case R.id.submit_btn:

        // Upload needs card.jpg, which only savePhoto or the no-cropper copy in doCropPhoto
        // writes.
        if (!FileUtils.isFileExists(FileUtils.AppPhotoFilePath + File.separator + "card.jpg"))
        {
          AppUtils.toastMessageShort(this, "请先选取照片后再上传");
          return;
        }

        // The flag is cleared before showing the dialog, so an earlier cancel cannot suppress this
        // request's reply.
        isRequestCanceled = false;
        mProgressDialog.show();

        new Thread(new Runnable()
        {
          @Override
          public void run()
          {
            CoreLayer.getInstance().doPartnerEdit(CardEditActivity.this, mMainApp.mCoreData, AppUtils.getDoPartnerCardEditParams(mMainApp.getAppData().mPartner.mToken, FileUtils.AppPhotoFilePath + File.separator
                    + "card.jpg"));
          }
        }).start();

        break;

    }
  }

  /**
   * 拍照
   */
  private void doTakePhoto()
  {

    // The camera writes its shot into temp_card.jpg through EXTRA_OUTPUT, and onActivityResult
    // then passes it to doCropPhoto. Without external storage nothing is started.
    if (AppUtils.isExternalSDCardExist())
    {
      Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
      FileUtils.createFile(FileUtils.AppPhotoFilePath, "temp_card.jpg");
      tempPhotoFile = new File(FileUtils.AppPhotoFilePath, "temp_card.jpg");
      intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempPhotoFile));
      startActivityForResult(intent, PHOTO_TAKE_REQUEST_CODE);
    }
    else
    {
      AppUtils.toastMessageLong(this, "请先插入sd卡");
    }

  }

  /**
   * 调用图片裁剪界面
   */
  private void doCropPhoto()
  {

    // 启动Android内建的裁切图片的功能
    Intent intent = new Intent("com.android.camera.action.CROP");
    intent.setType("image/*");

    // Checks whether any app answers the crop action. With none, the uncropped shot is copied to
    // card.jpg and shown scaled down by getLoacalBitmap.
    List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, 0);

    int size = list.size();

    if (size == 0)
    {
      AppUtils.toastMessageLong(this, "无法修改图像尺寸：未安装图像裁剪程序");
      FileUtils.copyFile(FileUtils.AppPhotoFilePath, "temp_card.jpg", FileUtils.AppPhotoFilePath, "card.jpg");
      Bitmap bm = getLoacalBitmap(FileUtils.AppPhotoFilePath + File.separator + "card.jpg"); // 从本地取图片(在cdcard中获取)
      cardIv.setImageBitmap(bm);
    }
    else
    {
      // The crop is requested as an inline bitmap of 150 by 100 (3:2). It returns under
      // PHOTO_PICK_REQUEST_CODE, so it is handled like a gallery pick.
      intent.setDataAndType(Uri.fromFile(tempPhotoFile), "image/*");
      intent.putExtra("crop", "true");
      intent.putExtra("aspectX", 3);// 这两项为裁剪框的比例.
      intent.putExtra("aspectY", 2);// x:y=3:2
      intent.putExtra("outputX", 150);// 返回图片的宽度
      intent.putExtra("outputY", 100);// 返回图片的高度

      intent.putExtra("return-data", true); // 不以URI的形式返回结果
      startActivityForResult(intent, PHOTO_PICK_REQUEST_CODE);
    }
  }

  /**
   * 打开系统图库
   */
  private void doPickPhoto()
  {
    if (AppUtils.isExternalSDCardExist())
    {
      // The gallery request carries the same crop extras, and its result is read in the
      // PHOTO_PICK_REQUEST_CODE branch.
      Intent intent = new Intent("android.intent.action.GET_CONTENT");
      intent.addCategory(Intent.CATEGORY_OPENABLE);
      intent.setType("image/*");
      intent.putExtra("crop", "true");
      intent.putExtra("aspectX", 3);// 这两项为裁剪框的比例.
      intent.putExtra("aspectY", 2);// x:y=3:2
      intent.putExtra("outputX", 150);// 返回图片的宽度
      intent.putExtra("outputY", 100);// 返回图片的高度
      intent.putExtra("return-data", true); // 不以URI的形式返回结果

      startActivityForResult(intent, PHOTO_PICK_REQUEST_CODE);
    }
    else
    {
      AppUtils.toastMessageLong(this, "请先插入sd卡");
    }
  }

  /**
   * 加载本地图片
   * 
   * @param url
   * @return
   */
  public Bitmap getLoacalBitmap(String url)
  {
    // The first decode only fills outWidth and outHeight. The second decodes the pixels with the
    // sample size chosen for about 300 by 200.
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(url, options); // 此时返回bm为空

    options.inSampleSize = calculateInSampleSize(options, 300, 200);
    options.inJustDecodeBounds = false;
    return BitmapFactory.decodeFile(url, options);
  }

  /**
   * 计算压缩比例
   * 
   * @param options
   * @param reqWidth
   * @param reqHeight
   * @return
   */
  public int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
  {
    // 源图片的高度和宽度
    final int height = options.outHeight;
    final int width = options.outWidth;
    // 1 means no downscaling and is kept whenever the image already fits the requested size.
    int inSampleSize = 1;
    // 计算出实际宽高和目标宽高的比率
    if (height > reqHeight || width > reqWidth)
    {
      // Each ratio is rounded and the smaller one is used. For 1000 by 400 against 300 by 200,
      // widthRatio is round(3.33)=3 and heightRatio is round(2.0)=2, so the sample size is 2.
      int heightRatio = Math.round((float) height / (float) reqHeight);
      int widthRatio = Math.round((float) width / (float) reqWidth);
      inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
    }
    return inSampleSize;
  }

  /**
   * 保存名片照片
   * 
   * @param photo
   */
  private void savePhoto(Bitmap photo)
  {
    FileOutputStream outStream = null;
    try
    {
      // Overwrites card.jpg at full JPEG quality. Exceptions, including one from a null bitmap,
      // are only logged, and the stream is closed in finally.
      outStream = new FileOutputStream(FileUtils.AppPhotoFilePath + File.separator + "card.jpg");
      photo.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
      outStream.flush();
    }
    catch (FileNotFoundException e)
    {
      e.printStackTrace();
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    catch (NullPointerException e)
    {
      e.printStackTrace();
    }
    finally
    {
      try
      {
        if (outStream != null) outStream.close();
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Any cancelled or failed result discards the temporary camera file, whichever request it
    // belongs to.
    if (resultCode == RESULT_OK)
    {
      switch (requestCode)
      {

        case PHOTO_PICK_REQUEST_CODE:

          // The picked or cropped bitmap is shown and then written to card.jpg, the file that
          // submit uploads.
          Bitmap photo = AppUtils.getPickedPhoto(this, data);
          cardIv.setImageBitmap(photo);
          cardIv.setVisibility(View.VISIBLE);
          cardTipsTv.setVisibility(View.GONE);
          savePhoto(photo);

          break;

        case PHOTO_TAKE_REQUEST_CODE:

          doCropPhoto();

          break;

      }
    }
    else
    {
      FileUtils.deleteFile(FileUtils.AppPhotoFilePath, "temp_card.jpg");
    }
  }

  @Override
  public void onCoreMsg(CoreMsg a_cmsg)
  {

    if (isRequestCanceled)
    {
      return;
    }

    mProgressDialog.dismiss();

    if (a_cmsg.mEventType == CoreMsg.KJC_EVT_TYPE_PARTNER_EDIT)// 编辑司机信息
    {
      Message msg = new Message();
      msg.what = CoreMsg.KJC_EVT_TYPE_PARTNER_EDIT;
      if (a_cmsg.mEventCode == CoreMsgCode.K_CMC_OK)
      {
        // On success the returned partner replaces the stored one here, before mHandler persists
        // it.
        mMainApp.getAppData().mPartner = (CEPartner) a_cmsg.mEventObject;
        msg.arg1 = 0;
        msg.obj = a_cmsg.mEventMsg;
      }
      else
      {
        msg.arg1 = 1;
        msg.obj = a_cmsg.mEventMsg;
      }
      // View updates are posted to mHandler, created in initVars, so views are only touched on
      // that handler's thread.
      mHandler.sendMessage(msg);
    }
  }

  @Override
  public void onError()
  {
    // Download failures and successes share what 0 and are told apart by arg1.
    Message msg = new Message();
    msg.what = 0;
    msg.arg1 = 1;
    msg.obj = "图片加载失败，请检查您的网络状况是否正常";
    mHandler.sendMessage(msg);
  }

  @Override
  public void onCompletion(Object object)
  {
    Message msg = new Message();
    msg.what = 0;
    msg.arg1 = 0;
    msg.obj = object;
    mHandler.sendMessage(msg);
  }

  class MReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      if (intent.getAction().equals("login_out_action"))
      {
        finish();
      }
      else if (intent.getAction().equals("invalid_user_action"))
      {
        Intent loginIntent = new Intent();
        loginIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        loginIntent.putExtra("login_out_reason", intent.getStringExtra("login_out_reason"));
        loginIntent.setClass(CardEditActivity.this, LoginActivity.class);
        startActivity(loginIntent);
        finish();
      }
    }
  }

  /**
   * Chosen once in initVars from the intent action, then read by onCreate, initControls and the
   * upload handler.
   */
  enum Model
  {
    CREATE, EDIT
  }

}
