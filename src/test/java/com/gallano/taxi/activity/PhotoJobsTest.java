package com.gallano.taxi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static com.gallano.taxi.activity.AccountJobsTest.nextScreen;
import static com.gallano.taxi.activity.AccountJobsTest.toastAfter;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallano.taxi.Jobs;
import com.gallano.taxi.R;
import com.gallano.taxi.app.AppConsts;
import com.gallano.taxi.app.MainApp;
import com.gallano.taxi.entity.AppUtils;
import com.gallano.taxi.entity.FileUtils;
import com.gartetia.taxi.core.CoreLayer;
import com.gartetia.taxi.core.CoreMsg;
import com.gartetia.taxi.core.entity.CEPartner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** The avatar and the taxi card, made and edited, and the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class PhotoJobsTest {
	/**
	 * Both are set again in setUp for each test; me is the logged-in driver whose token signs the
	 * uploads.
	 */
	private MainApp app;
	private CEPartner me;

	@Before
	public void setUp() {
		app = Jobs.app();
		me = Jobs.loggedInDriver();
		// The screens refuse to pick or take photos without mounted storage, as the refusal test
		// shows after switching it off.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Without a provider under this authority, scanning the camera's file output has nothing
		// to answer it.
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
	}

	/**
	 * The system's media provider, as far as Android uses it here: for an app targeting old
	 * Android it scans a camera intent's file:// output, which then stays the same file.
	 */
	public static class MediaScanner extends ContentProvider {
		@Override
		public Bundle call(String method, String path, Bundle extras) {
			Bundle scanned = new Bundle();
			scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
			return scanned;
		}

		/**
		 * Every other operation does nothing: queries and inserts give null, and deletes and
		 * updates report zero rows.
		 */
		public boolean onCreate() { return true; }
		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues values, String s, String[] a) { return 0; }
	}

	@Test
	public void avatarCreatePicksUploadsAndGoesOnToTheCard() throws Exception {
		// The create action shows the jump button; the edit actions below hide it.
		PhotoEditActivity edit = screen(PhotoEditActivity.class, "avatar_create_action");
		assertEquals(View.VISIBLE, edit.findViewById(R.id.jump_btn).getVisibility());
		pickFromGallery(edit, R.id.pickPhoto_ll, 100, 100);
		// The picked 100x100 bitmap is written to avatar.jpg before any upload.
		assertTrue(new File(FileUtils.AppPhotoFilePath, "avatar.jpg").length() > 0);
		edit.findViewById(R.id.submit_btn).performClick();

		Intent next = nextScreen(edit);
		assertEquals(CardEditActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("card_create_action", next.getAction());
		String avatar = app.getAppData().mPartner.mAvatar;
		// The avatar is passed as the message, so a failure shows the URL that was actually
		// stored.
		assertTrue(avatar, avatar.startsWith("http://127.0.0.1:"));
		// The new URL is also kept in the dfs_info preferences under the avatar key.
		assertEquals(avatar, app.getSharedPreferences("dfs_info", Context.MODE_PRIVATE).getString(AppConsts.DF_KEY_P_AVATAR, null));
	}

	@Test
	public void avatarEditShowsTheCurrentOneAndUploadsATakenPhoto() throws Exception {
		// An avatar is uploaded first so the edit screen has one to show; before lets the test
		// prove a new one replaced it.
		String before = uploaded("avatar", 100, 100).mAvatar;
		PhotoEditActivity edit = screen(PhotoEditActivity.class, "avatar_edit_action");
		assertEquals(View.GONE, edit.findViewById(R.id.jump_btn).getVisibility());
		// The 100x100 size proves the shown image is the one just uploaded; the avatar screen's
		// spinner is buffering_pb.
		shows(edit, R.id.buffering_pb, R.id.photo_iv, 100, 100);
		// taken with the camera; no crop app here, so the photo is used as taken
		ShadowToast.reset();
		takeWithCamera(edit, R.id.takePhoto_ll, 300, 200);
		// No crop activity is registered in this test, so the screen reports that and keeps the
		// photo as taken.
		assertEquals("无法修改图像尺寸：未安装图像裁剪程序", ShadowToast.getTextOfLatestToast());
		// Equal lengths show avatar.jpg holds the camera's temp_avatar.jpg unchanged.
		assertEquals(new File(FileUtils.AppPhotoFilePath, "temp_avatar.jpg").length(), new File(FileUtils.AppPhotoFilePath, "avatar.jpg").length());
		assertEquals("头像上传成功", toastAfter(edit.findViewById(R.id.submit_btn)));
		assertTrue(edit.isFinishing());
		assertNotEquals(before, app.getAppData().mPartner.mAvatar);
		assertEquals(app.getAppData().mPartner.mAvatar, app.getSharedPreferences("dfs_info", Context.MODE_PRIVATE).getString(AppConsts.DF_KEY_P_AVATAR, null));
	}

	@Test
	public void cardCreateTakesCropsUploadsAndGoesOnline() throws Exception {
		// The status starts OFFLINE so the switch to ONLINE after the card is made can be seen.
		app.getAppData().changeDriverStatus(app, "OFFLINE");
		ResolveInfo cropper = new ResolveInfo();
		cropper.activityInfo = new ActivityInfo();
		cropper.activityInfo.packageName = "com.android.camera";
		cropper.activityInfo.name = "com.android.camera.CropImage";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("com.android.camera.action.CROP").setType("image/*"), cropper);
		CardEditActivity edit = screen(CardEditActivity.class, "card_create_action");
		assertEquals(View.VISIBLE, edit.findViewById(R.id.jump_btn).getVisibility());
		takeWithCamera(edit, R.id.takePhoto_rl, 300, 200);
		ShadowActivity.IntentForResult crop = shadowOf(edit).getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		// The crop request points at the file the camera wrote, temp_card.jpg.
		assertEquals(new File(FileUtils.AppPhotoFilePath, "temp_card.jpg").getPath(), crop.intent.getData().getPath());
		// The cropper's answer carries a 150x100 bitmap in "data"; receiving it hides the tips
		// text and writes card.jpg.
		shadowOf(edit).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo(150, 100)));
		assertEquals(View.GONE, edit.findViewById(R.id.cardtips_tv).getVisibility());
		assertTrue(new File(FileUtils.AppPhotoFilePath, "card.jpg").length() > 0);
		edit.findViewById(R.id.submit_btn).performClick();

		// Creating the card ends the setup steps: the screen opens MainActivity, finishes and the
		// driver goes ONLINE.
		assertEquals(MainActivity.class.getName(), nextScreen(edit).getComponent().getClassName());
		assertTrue(edit.isFinishing());
		assertEquals("ONLINE", app.getAppData().getDriverStatus());
		assertTrue(app.getAppData().mPartner.mCard.startsWith("http://127.0.0.1:"));
		assertEquals(app.getAppData().mPartner.mCard, app.getSharedPreferences("dfs_info", Context.MODE_PRIVATE).getString(AppConsts.DF_KEY_P_CARD, null));
	}

	@Test
	public void cardEditShowsTheCurrentOneAndUploadsAPickedPhoto() throws Exception {
		String before = uploaded("card", 150, 100).mCard;
		CardEditActivity edit = screen(CardEditActivity.class, "card_edit_action");
		assertEquals(View.GONE, edit.findViewById(R.id.jump_btn).getVisibility());
		// The card screen's spinner is loading_pb; the 150x100 size matches the card uploaded
		// above.
		shows(edit, R.id.loading_pb, R.id.card_iv, 150, 100);
		pickFromGallery(edit, R.id.pickPhoto_rl, 150, 100);
		assertEquals("名片上传成功", toastAfter(edit.findViewById(R.id.submit_btn)));
		assertTrue(edit.isFinishing());
		assertNotEquals(before, app.getAppData().mPartner.mCard);
		assertEquals(app.getAppData().mPartner.mCard, app.getSharedPreferences("dfs_info", Context.MODE_PRIVATE).getString(AppConsts.DF_KEY_P_CARD, null));
	}

	// A gallery that leaves out the crop returns the image's URI alone: it is read from there
	@Test
	public void photosPickedAsAUriAloneAreShownAndSaved() throws Exception {
		// The picked image lives outside the app's photo folder, so the screens must read it
		// through its URI.
		File image = File.createTempFile("picked", ".jpg");
		save(photo(150, 100), image);
		Activity[] screens = { screen(PhotoEditActivity.class, "avatar_create_action"), screen(CardEditActivity.class, "card_create_action") };
		int[][] views = { { R.id.pickPhoto_ll, R.id.photo_iv }, { R.id.pickPhoto_rl, R.id.card_iv } };
		String[] saved = { "avatar.jpg", "card.jpg" };
		for (int i = 0; i < screens.length; i++) {
			// The result holds only a data URI and no "data" bitmap.
			pickFromGallery(screens[i], views[i][0], new Intent().setData(Uri.fromFile(image)));
			// A width of 150 shows the displayed bitmap was decoded from that URI.
			Bitmap shown = ((BitmapDrawable) ((ImageView) screens[i].findViewById(views[i][1])).getDrawable()).getBitmap();
			assertEquals(150, shown.getWidth());
			assertTrue(new File(FileUtils.AppPhotoFilePath, saved[i]).length() > 0);
		}
		image.delete();
	}

	@Test
	public void jumpSkipsTheAvatarAndTheCard() throws Exception {
		// Set OFFLINE so the final check proves that skipping both steps still brings the driver
		// online.
		app.getAppData().changeDriverStatus(app, "OFFLINE");
		PhotoEditActivity avatar = screen(PhotoEditActivity.class, "avatar_create_action");
		avatar.findViewById(R.id.jump_btn).performClick();
		Intent next = shadowOf(avatar).getNextStartedActivity();
		assertEquals(CardEditActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("card_create_action", next.getAction());
		// The card screen is started with the action the avatar screen asked for, as the next step
		// would be.
		CardEditActivity card = screen(CardEditActivity.class, next.getAction());
		card.findViewById(R.id.jump_btn).performClick();
		assertEquals(MainActivity.class.getName(), shadowOf(card).getNextStartedActivity().getComponent().getClassName());
		assertTrue(card.isFinishing());
		assertEquals("ONLINE", app.getAppData().getDriverStatus());
	}

	@Test
	public void photoScreensRefuseWithoutPhotoOrStorageAndReportAFailedLoad() throws Exception {
		PhotoEditActivity avatar = screen(PhotoEditActivity.class, "avatar_create_action");
		// The two screens word their empty-submit toasts differently.
		assertEquals("请选取照片后再上传", toastAfter(avatar.findViewById(R.id.submit_btn)));
		CardEditActivity card = screen(CardEditActivity.class, "card_create_action");
		assertEquals("请先选取照片后再上传", toastAfter(card.findViewById(R.id.submit_btn)));
		// a cancelled camera leaves no temp file behind
		card.findViewById(R.id.takePhoto_rl).performClick();
		// The camera request is answered with RESULT_CANCELED and no data; the screen must then
		// remove the temp file it had prepared.
		ShadowActivity.IntentForResult camera = shadowOf(card).getNextStartedActivityForResult();
		shadowOf(card).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
		assertFalse(new File(FileUtils.AppPhotoFilePath, "temp_card.jpg").exists());
		// From here the taps on both screens must be refused with the insert-card toast.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertEquals("请先插入sd卡", toastAfter(avatar.findViewById(R.id.pickPhoto_ll)));
		assertEquals("请先插入sd卡", toastAfter(card.findViewById(R.id.takePhoto_rl)));
		// an avatar the server no longer has
		app.getAppData().mPartner.mAvatar = System.getProperty("taxi.api.url").replace("data.php", "files/none.jpg");
		PhotoEditActivity edit = screen(PhotoEditActivity.class, "avatar_edit_action");
		// The failure toast arrives after the download attempt, so it is polled; the spinner must
		// be hidden afterwards.
		Jobs.until("the load to fail", () -> "没有上传头像或头像加载失败".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.GONE, edit.findViewById(R.id.buffering_pb).getVisibility());
	}

	@Test
	public void settingsShowTheDriverAndOpenTheEditors() throws Exception {
		// The settings screen takes no action.
		SettingActivity settings = screen(SettingActivity.class, null);
		// Paired by index with texts: each TextView must show the matching partner field.
		int[] views = { R.id.driverName_tv, R.id.driverMobile_tv, R.id.driverCertificate_tv, R.id.driverCompany_tv, R.id.driverPlateno_tv };
		String[] texts = { me.mName, me.mMobile, me.mCertificate, me.mCompany, me.mPlateno };
		for (int i = 0; i < views.length; i++)
			assertEquals(texts[i], ((TextView) settings.findViewById(views[i])).getText().toString());
		// Each entry is the view to tap, the screen it must open and that intent's action; the
		// password screen is opened with no action.
		Object[][] opens = { { R.id.editAvatar_tv, PhotoEditActivity.class, "avatar_edit_action" },
				{ R.id.editPassword_tv, PsdEditActivity.class, null }, { R.id.editCard_tv, CardEditActivity.class, "card_edit_action" } };
		for (Object[] open : opens) {
			settings.findViewById((Integer) open[0]).performClick();
			Intent next = shadowOf(settings).getNextStartedActivity();
			assertEquals(((Class<?>) open[1]).getName(), next.getComponent().getClassName());
			assertEquals(open[2], next.getAction());
		}
	}

	// The partner after uploading a photo of that size as its avatar or card, kept as the app keeps it
	private CEPartner uploaded(String what, int width, int height) throws Exception {
		// The photo is written to a temporary file, since the edit call takes a file path; the
		// file is deleted after the call.
		File file = File.createTempFile(what, ".jpg");
		save(photo(width, height), file);
		String path = file.getPath();
		// The avatar or card params are chosen by what; any other value uploads a card.
		CoreMsg answer = Jobs.call(c -> CoreLayer.getInstance().doPartnerEdit(c, app.mCoreData, what.equals("avatar")
				? AppUtils.getDoPartnerAvatarEditParams(me.mToken, path) : AppUtils.getDoPartnerCardEditParams(me.mToken, path)));
		file.delete();
		// Event code 200 is the success the rest of the helper relies on.
		assertEquals(200, answer.mEventCode);
		// The returned partner replaces the app's copy, as the app itself does after an upload.
		app.getAppData().mPartner = (CEPartner) answer.mEventObject;
		return app.getAppData().mPartner;
	}

	private static <T extends Activity> T screen(Class<T> type, String action) {
		// The intent carries the action and an explicit class; setup() then runs create, start and
		// resume.
		return Robolectric.buildActivity(type, new Intent(action).setClass(Jobs.app(), type)).setup().get();
	}

	// The gallery answers its pick (cropped as asked) with the bitmap in "data"
	private static void pickFromGallery(Activity screen, int button, int width, int height) {
		// A cropped pick comes back with the bitmap itself in "data" rather than a URI.
		pickFromGallery(screen, button, new Intent().putExtra("data", photo(width, height)));
	}

	private static void pickFromGallery(Activity screen, int button, Intent result) {
		screen.findViewById(button).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
		// The screen must ask for any image type through ACTION_GET_CONTENT.
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		assertEquals("image/*", pick.intent.getType());
		shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, result);
	}

	// The camera writes its photo where the screen asked
	private static void takeWithCamera(Activity screen, int button, int width, int height) throws Exception {
		screen.findViewById(button).performClick();
		ShadowActivity.IntentForResult take = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, take.intent.getAction());
		// The photo exists only where the screen asked; the answer intent itself is empty, so the
		// screen must read that path.
		save(photo(width, height), new File(((Uri) take.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		shadowOf(screen).receiveResult(take.intent, Activity.RESULT_OK, new Intent());
	}

	// Waits for the download from the partner's URL to be shown: the spinner hidden, the image in place
	private static void shows(Activity screen, int spinner, int image, int width, int height) throws Exception {
		ImageView view = (ImageView) screen.findViewById(image);
		// The download happens off the test thread, so the view is polled until it holds a bitmap.
		Jobs.until("the image from the server", () -> view.getDrawable() instanceof BitmapDrawable);
		Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
		assertEquals(width, shown.getWidth());
		assertEquals(height, shown.getHeight());
		assertEquals(View.GONE, screen.findViewById(spinner).getVisibility());
	}

	private static Bitmap photo(int width, int height) {
		// One solid colour is enough to make a JPEG with a non-zero length.
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.rgb(200, 60, 20));
		return bitmap;
	}

	private static void save(Bitmap bitmap, File file) throws Exception {
		FileOutputStream out = new FileOutputStream(file);
		// JPEG at quality 90; the stream is closed only if compress returns.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
	}
}
