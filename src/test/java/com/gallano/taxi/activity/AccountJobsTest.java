/*
 * Robolectric tests of login, password recovery, registration and password change, run against the
 * stub servers that Jobs.app starts. Drivers are set up directly through CoreLayer, then each test
 * types into a screen's fields, clicks, and polls the main looper with Jobs.until for the toast or
 * the next screen, because the answers come from other threads. Every mobile comes from
 * Jobs.newMobile, so a test never meets a driver the stub server kept from an earlier test.
 */
package com.gallano.taxi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.gallano.taxi.Jobs;
import com.gallano.taxi.R;
import com.gallano.taxi.app.AppConsts;
import com.gallano.taxi.app.MainApp;
import com.gallano.taxi.entity.AppUtils;
import com.gartetia.taxi.core.CoreLayer;
import com.mimerel.client.NotificationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Log in, recover a password, register, change the password. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
	/**
	 * Field ids in the order that fill types its texts; the first column of the register-check
	 * cases indexes this array, from 0 for company to 6 for referee.
	 */
	private static final int[] REGISTER_FIELDS = { R.id.company_et, R.id.certificate_et, R.id.plateno_et, R.id.mobile_et,
			R.id.name_et, R.id.password_et, R.id.referee_et };

	@Test
	public void loginSavesDriverGoesOnlineAndAutoLoginsNextTime() throws Exception {
		MainApp app = Jobs.app();
		String mobile = registered();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.mobile_et, mobile);
		type(login, R.id.password_et, "123456");
		((CheckBox) login.findViewById(R.id.autoLogin_cb)).setChecked(true);
		// Empties the started-service queue, so startedServices later sees only what the login
		// click started.
		shadowOf(app).clearStartedServices();
		login.findViewById(R.id.login_btn).performClick();

		// nextScreen polls, because the login answer arrives on another thread before MainActivity
		// is started.
		assertEquals(MainActivity.class.getName(), nextScreen(login).getComponent().getClassName());
		assertTrue(login.isFinishing());
		SharedPreferences saved = app.getSharedPreferences("dfs_info", Context.MODE_PRIVATE);
		assertEquals(mobile, saved.getString(AppConsts.DF_KEY_P_MOBILE, null));
		assertFalse(saved.getString(AppConsts.DF_KEY_P_TOKEN, "").isEmpty());
		assertEquals("ONLINE", saved.getString(AppConsts.DF_KEY_P_STATUS, null));
		assertEquals("ONLINE", app.getAppData().getDriverStatus());
		assertTrue(startedServices(app).contains(NotificationService.class.getName()));

		// the next start logs in by itself
		app.getAppData().changeDriverStatus(app, "OFFLINE");
		// With auto-login saved, a fresh LoginActivity goes on to MainActivity during setup
		// without any click and sets the status back from OFFLINE to ONLINE.
		LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
		assertTrue(again.isFinishing());
		assertEquals("ONLINE", app.getAppData().getDriverStatus());
	}

	@Test
	public void loginRefusesBadInputAndShowsTheServersMessage() throws Exception {
		Jobs.app();
		String mobile = registered();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		View loginBtn = login.findViewById(R.id.login_btn);
		// Ten digits, one fewer than a mobile has, gives the mobile-format message.
		type(login, R.id.mobile_et, "1391234567");
		type(login, R.id.password_et, "123456");
		assertEquals("请填写正确的手机号码", toastAfter(loginBtn));
		type(login, R.id.mobile_et, mobile);
		// A five-character password is refused on its form; 654321 below is well formed but is not
		// the registered 123456, so the third toast is the server's refusal.
		type(login, R.id.password_et, "12345");
		assertEquals("请填写正确的密码", toastAfter(loginBtn));
		type(login, R.id.password_et, "654321");
		assertEquals("密码错误，请重新输入", toastAfter(loginBtn));
		assertFalse(login.isFinishing());
		// None of the three refusals opens another screen.
		assertEquals(null, shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void forgotPasswordShowsTheServersAnswer() throws Exception {
		Jobs.app();
		String mobile = registered();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Each row holds the text typed into the dialog and the toast expected: a seven-digit
		// number, a fresh unregistered mobile, and the registered mobile, whose message repeats
		// it.
		String[][] cases = { { "1391234", "请填写正确的手机号码" }, { Jobs.newMobile(), "该手机号尚未注册" },
				{ mobile, "密码已通过短信发送到" + mobile + "，请注意查收" } };
		for (String[] c : cases) {
			login.findViewById(R.id.forgetPsd_tv).performClick();
			// The dialog is opened anew for every case, and the newest one is used.
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) shadowOf(dialog).getView()).setText(c[0]);
			assertEquals(c[1], toastAfter(dialog.getButton(AlertDialog.BUTTON_POSITIVE)));
		}
	}

	@Test
	public void registerSavesDriverAndGoesOnToTheAvatar() throws Exception {
		MainApp app = Jobs.app();
		String mobile = Jobs.newMobile();
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		// All seven register fields are filled, with the referee left empty.
		fill(register, "Company", "C123456", "A12345", mobile, "Driver", "123456", "");
		register.findViewById(R.id.next_btn).performClick();

		Intent next = nextScreen(register);
		assertEquals(PhotoEditActivity.class.getName(), next.getComponent().getClassName());
		// The avatar screen is opened with the action for creating an avatar.
		assertEquals("avatar_create_action", next.getAction());
		assertTrue(register.isFinishing());
		assertEquals("Driver", app.getAppData().mPartner.mName);
		assertEquals(mobile, app.getSharedPreferences("dfs_info", Context.MODE_PRIVATE).getString(AppConsts.DF_KEY_P_MOBILE, null));
	}

	@Test
	public void registerChecksEachFieldAndShowsTheServersRefusal() throws Exception {
		Jobs.app();
		String taken = registered();
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		// Each row holds an index into REGISTER_FIELDS, the text that spoils that field, and the
		// toast expected; for example {"5", "12345"} puts a five-character password. The last row
		// puts the already registered mobile into field 3 to get the server's refusal.
		String[][] cases = { { "0", "", "请填写所属公司信息" }, { "1", "", "请填写您的准驾证号" }, { "2", "", "请填写您的车牌号" },
				{ "3", "1391234567", "请填写正确的手机号码" }, { "4", "", "请填写您的姓名" }, { "5", "12345", "请确保您的密码至少为6位" },
				{ "6", "139", "请填写正确的推荐人手机号码" }, { "3", taken, "该手机号已注册" } };
		for (String[] c : cases) {
			// All fields are refilled with valid values and a new mobile, so only the one spoiled
			// field can fail.
			fill(register, "Company", "C123456", "A12345", Jobs.newMobile(), "Driver", "123456", "");
			type(register, REGISTER_FIELDS[Integer.parseInt(c[0])], c[1]);
			assertEquals(c[2], toastAfter(register.findViewById(R.id.next_btn)));
		}
		assertFalse(register.isFinishing());
	}

	@Test
	public void changePasswordSavesTheNewOne() throws Exception {
		MainApp app = Jobs.app();
		// The logged-in driver's password is 123456, the old password typed below.
		Jobs.loggedInDriver();
		PsdEditActivity edit = Robolectric.buildActivity(PsdEditActivity.class).setup().get();
		passwords(edit, "123456", "654321", "654321");
		assertEquals("密码修改成功", toastAfter(edit.findViewById(R.id.submit_btn)));
		assertTrue(edit.isFinishing());
		assertEquals("654321", app.getAppData().mPartner.mPassword);
		// The token saved in preferences must equal the driver's token after the change.
		assertEquals(app.getAppData().mPartner.mToken, app.getSharedPreferences("dfs_info", Context.MODE_PRIVATE).getString(AppConsts.DF_KEY_P_TOKEN, null));
	}

	@Test
	public void changePasswordChecksAndServerRefusal() throws Exception {
		MainApp app = Jobs.app();
		Jobs.loggedInDriver();
		PsdEditActivity edit = Robolectric.buildActivity(PsdEditActivity.class).setup().get();
		View submit = edit.findViewById(R.id.submit_btn);
		passwords(edit, "123456", "", "654321");
		assertEquals("请输入完整信息", toastAfter(submit));
		passwords(edit, "123456", "654321", "654322");
		assertEquals("两次输入的新密码不一致", toastAfter(submit));
		// The new passwords match, but the old one is wrong, so only the server can refuse it.
		passwords(edit, "111111", "654321", "654321");
		assertEquals("原密码错误", toastAfter(submit));
		assertFalse(edit.isFinishing());
		// After all three refusals the password in memory is still 123456.
		assertEquals("123456", app.getAppData().mPartner.mPassword);
	}

	// A driver registered on the API server with password 123456
	private static String registered() {
		String mobile = Jobs.newMobile();
		// Registration must succeed with code 200, or every test that uses this mobile fails here.
		assertEquals(200, Jobs.call(c -> CoreLayer.getInstance().doPartnerRegister(c, Jobs.app().mCoreData,
				AppUtils.getDoPartnerRegisterParams("Company", "C123456", "A12345", mobile, "Driver", "123456", ""))).mEventCode);
		return mobile;
	}

	private static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	/**
	 * Types texts into the register fields in order; it takes at most seven texts, one for each
	 * entry of REGISTER_FIELDS.
	 */
	private static void fill(Activity screen, String... texts) {
		for (int i = 0; i < texts.length; i++)
			type(screen, REGISTER_FIELDS[i], texts[i]);
	}

	private static void passwords(Activity screen, String old, String fresh, String confirm) {
		type(screen, R.id.oldPsw_et, old);
		type(screen, R.id.newPsw_et, fresh);
		type(screen, R.id.confirmPsw_et, confirm);
	}

	// Clicks and waits for the toast that answers
	static String toastAfter(View click) throws Exception {
		// Clears earlier toasts, or a toast from a previous step would satisfy the wait at once.
		ShadowToast.reset();
		click.performClick();
		Jobs.until("a toast", () -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	static Intent nextScreen(Activity screen) throws Exception {
		Intent[] next = new Intent[1];
		// intents handed to other apps (camera, gallery, crop) are passed over
		Jobs.until("the next screen", () -> (next[0] = shadowOf(screen).getNextStartedActivity()) != null
				&& next[0].getComponent() != null);
		return next[0];
	}

	/**
	 * Drains the started-service queue into a set of class names; duplicates collapse, and a
	 * second call sees only services started since the first.
	 */
	private static java.util.Set<String> startedServices(MainApp app) {
		java.util.Set<String> started = new java.util.HashSet<String>();
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;)
			started.add(i.getComponent().getClassName());
		return started;
	}
}
