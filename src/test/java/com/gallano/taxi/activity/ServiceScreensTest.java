package com.gallano.taxi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.gallano.taxi.Jobs;
import com.gallano.taxi.R;
import com.gartetia.taxi.core.CoreLayerTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The screens a driver uses around an order: complain, coupon, recommend, feedback. */
@RunWith(RobolectricTestRunner.class)
public class ServiceScreensTest {

	// The chosen reason goes to the server (307), its answer is shown and the screen closes
	@Test
	public void complain() throws Exception {
		Jobs.loggedInDriver();
		int id = CoreLayerTest.order(CoreLayerTest.passenger(), 30);
		ComplainActivity a = start(ComplainActivity.class, new Intent().putExtra("order_id", id));
		a.findViewById(R.id.reason2_rbtn).performClick();
		a.findViewById(R.id.submit_btn).performClick();
		Jobs.until("the complaint's answer", a::isFinishing);
		assertEquals("投诉已提交，我们会尽快处理", ShadowToast.getTextOfLatestToast());
	}

	// The rules (107), a code's details (108) in a dialog, then cashed (109)
	@Test
	public void coupon() throws Exception {
		Jobs.loggedInDriver();
		CouponActivity a = start(CouponActivity.class, new Intent().putExtra("order_id", 1));
		TextView rule = a.findViewById(R.id.rule_tv);
		Jobs.until("the coupon rules", () -> rule.getText().toString().startsWith("请输入乘客出示的8位代金券号"));
		AlertDialog details = query(a, "EF56GH78");
		assertEquals("EF56GH78", text(details, R.id.couponCode_tv));
		assertEquals("10元", text(details, R.id.couponValue_tv));
		assertEquals("2099/12/31", text(details, R.id.couponDueTime_tv));
		assertEquals("可使用 ", text(details, R.id.couponStatus_tv));
		details.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Jobs.until("the cash answer", a::isFinishing);
		assertEquals("代金券使用成功", ShadowToast.getTextOfLatestToast());
	}

	// A code not 8 long is not sent; used, timed-out and unknown coupons answer as the server has them
	@Test
	public void couponRefusals() throws Exception {
		Jobs.loggedInDriver();
		CouponActivity a = start(CouponActivity.class, new Intent());
		((EditText) a.findViewById(R.id.couponCode_et)).setText("AB12CD3");
		a.findViewById(R.id.submit_btn).performClick();
		assertEquals("请输入8位有效代金券号", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		AlertDialog used = query(a, "JK90LM12");
		assertEquals("已使用 ", text(used, R.id.couponStatus_tv));
		assertEquals("重新验证", used.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertEquals("已过期 ", text(query(a, "NP34QR56"), R.id.couponStatus_tv));
		assertEquals("代金券不存在，请核对券号", shadowOf(query(a, "ZZ00ZZ00")).getMessage().toString());
		assertFalse(a.isFinishing());
	}

	// Each kind shows its rule (107) and recommends a new number (105 driver, 106 passenger)
	@Test
	public void recommend() throws Exception {
		Jobs.loggedInDriver();
		recommend("Driver", "每成功推荐一位司机");
		recommend("User", "每成功推荐一位乘客");
	}

	// The text goes to the server (102), its answer is shown and the screen closes
	@Test
	public void feedback() throws Exception {
		Jobs.loggedInDriver();
		FeedbackActivity a = start(FeedbackActivity.class, new Intent());
		((EditText) a.findViewById(R.id.advice_et)).setText("接单提示音再大一些");
		a.findViewById(R.id.submit_btn).performClick();
		Jobs.until("the feedback's answer", a::isFinishing);
		assertEquals("感谢您的反馈", ShadowToast.getTextOfLatestToast());
	}

	// Wrong input stays on the screen with a toast: empty feedback, a 10-digit number, a number already
	// registered (the server's refusal), a complaint without an order (the server's refusal)
	@Test
	public void inputRefusals() throws Exception {
		String mobile = Jobs.loggedInDriver().mMobile;
		FeedbackActivity feedback = start(FeedbackActivity.class, new Intent());
		feedback.findViewById(R.id.submit_btn).performClick();
		assertEquals("请先输入反馈信息后再提交", ShadowToast.getTextOfLatestToast());
		RecommendActivity recommend = start(RecommendActivity.class, new Intent().putExtra("recommend_type", "Driver"));
		EditText phone = recommend.findViewById(R.id.phone_et);
		phone.setText("1390000000");
		recommend.findViewById(R.id.submit_btn).performClick();
		assertEquals("请填写正确的手机号码", ShadowToast.getTextOfLatestToast());
		phone.setText(mobile);
		recommend.findViewById(R.id.submit_btn).performClick();
		Jobs.until("the recommend refusal", () -> "该司机已注册".equals(ShadowToast.getTextOfLatestToast()));
		ComplainActivity complain = start(ComplainActivity.class, new Intent());
		complain.findViewById(R.id.submit_btn).performClick();
		Jobs.until("the complaint refusal", () -> "订单不存在".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(feedback.isFinishing() || recommend.isFinishing() || complain.isFinishing());
	}

	private static void recommend(String type, String rule) throws Exception {
		RecommendActivity a = start(RecommendActivity.class, new Intent().putExtra("recommend_type", type));
		TextView ruleTv = a.findViewById(R.id.rule_tv);
		Jobs.until("the " + type + " rule", () -> ruleTv.getText().toString().startsWith(rule));
		((EditText) a.findViewById(R.id.phone_et)).setText(Jobs.newMobile());
		a.findViewById(R.id.submit_btn).performClick();
		Jobs.until("the " + type + " recommend answer", a::isFinishing);
		assertEquals("推荐成功", ShadowToast.getTextOfLatestToast());
	}

	// Types a code, submits it and returns the dialog that shows the answer
	private static AlertDialog query(CouponActivity a, String code) throws Exception {
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) a.findViewById(R.id.couponCode_et)).setText(code);
		a.findViewById(R.id.submit_btn).performClick();
		Jobs.until("the answer for " + code, () -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d != before && !(d instanceof ProgressDialog);
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String text(AlertDialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	private static <T extends Activity> T start(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent.setClass(Jobs.app(), screen)).setup().get();
	}
}
