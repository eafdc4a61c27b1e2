/*
 * Tests RecordActivity's order history. Orders are written with DBManager under two drivers'
 * mobiles and an audio file is created; the screen must list only the logged-in driver's orders.
 * Row buttons are tapped on views taken from the adapter: expand, call, complain and coupon
 * carrying the order id, and playback of a saved voice file or speech of the text message. In edit
 * mode a selected row is deleted with its audio file, which the database and file system then
 * confirm.
 */
package com.gallano.taxi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.gallano.taxi.Jobs;
import com.gallano.taxi.R;
import com.gallano.taxi.app.MainApp;
import com.gallano.taxi.db.DBManager;
import com.gallano.taxi.entity.FileUtils;
import com.gallano.taxi.entity.OrderInfo;
import com.gartetia.taxi.core.entity.CEPartner;
import com.iflytek.tts.TtsService.Tts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The order history of the partner. */
@RunWith(RobolectricTestRunner.class)
public class RecordJobTest {

	@Test
	public void historyListsPartnersOrdersToExpandCallPlayComplainCouponAndDelete() throws Exception {
		MainApp app = Jobs.app();
		CEPartner me = Jobs.loggedInDriver();
		// A list that can be added to from another thread while the test reads it; played file
		// paths are expected to land here.
		List<String> played = new CopyOnWriteArrayList<String>();
		GrabJobsTest.sounds(played);
		// Cleared so the wait below sees only speech caused by this test.
		Tts.sLastSpoken = null;
		// saved as a won order is saved: a voice order, a WeChat order, and another driver's
		DBManager db = new DBManager(app);
		db.insert(me.mMobile, order(501, 5, "order_501.amr", ""));
		db.insert(me.mMobile, order(502, 0, "", "我在南门"));
		// Stored under another driver's mobile, so it must not appear in this list.
		db.insert("13900000000", order(503, 0, "", ""));
		db.closeDB();
		// The voice order's file must exist for playback, and for the delete to remove it.
		FileUtils.createFile(FileUtils.AppAudioFilePath, "order_501.amr");

		RecordActivity screen = Robolectric.buildActivity(RecordActivity.class).setup().get();
		ListView list = screen.findViewById(R.id.record_lv);
		// Two rows: the other driver's order is left out.
		assertEquals(2, list.getAdapter().getCount());
		// price_plus 5 is shown as an added fare.
		assertEquals("加价5元", ((TextView) row(list, 0).findViewById(R.id.recordPricePlus_tv)).getText().toString());
		assertEquals("人民广场", ((TextView) row(list, 1).findViewById(R.id.recordPosition_tv)).getText().toString());

		// Expanding is per row: only the tapped row's extra part shows.
		click(list, 0, R.id.recordBase_ll);
		assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.recordExpand_ll).getVisibility());
		assertEquals(View.GONE, row(list, 1).findViewById(R.id.recordExpand_ll).getVisibility());

		click(list, 0, R.id.recordCall_btn);
		// The call is started through the application, so it is read from the app's started
		// activities; the number comes from order(501, ...).
		Intent call = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:13800000501", call.getDataString());
		click(list, 1, R.id.recordComplain_btn);
		assertEquals(502, opened(app, ComplainActivity.class).getIntExtra("order_id", 0));
		click(list, 1, R.id.recordCoupon_btn);
		assertEquals(502, opened(app, CouponActivity.class).getIntExtra("order_id", 0));

		// the voice order plays its saved file, the WeChat order is read out
		click(list, 0, R.id.recordAudio_btn);
		assertTrue(played.contains(FileUtils.AppAudioFilePath + "/order_501.amr"));
		click(list, 1, R.id.recordAudio_btn);
		// This order has no audio file name, so its message is spoken instead; speech is
		// asynchronous, hence the polling.
		Jobs.until("message read out", () -> "我在南门".equals(Tts.sLastSpoken));

		// edit: the one selected goes, with its voice file
		Button mode = screen.findViewById(R.id.mode_btn);
		// Edit mode relabels the button and shows the delete button; rows show no selection mark
		// until tapped.
		mode.performClick();
		assertEquals("完成", mode.getText().toString());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.delete_btn).getVisibility());
		assertEquals(View.GONE, row(list, 0).findViewById(R.id.recordSelected_iv).getVisibility());
		// In edit mode tapping a row selects it instead of expanding it.
		click(list, 0, R.id.recordBase_ll);
		assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.recordSelected_iv).getVisibility());
		// Deleting drops the selected row from the list and removes its audio file from disk.
		screen.findViewById(R.id.delete_btn).performClick();
		assertEquals(1, list.getAdapter().getCount());
		assertFalse(new File(FileUtils.AppAudioFilePath, "order_501.amr").exists());
		db = new DBManager(app);
		// Only order 502 is left for the driver, and the other driver's order is untouched.
		assertEquals(502, db.query(me.mMobile).get(0).order_id);
		assertEquals(1, db.query("13900000000").size());
		db.closeDB();
	}

	private static OrderInfo order(int id, int pricePlus, String audio, String msg) {
		OrderInfo o = new OrderInfo();
		o.order_id = id;
		o.price_plus = pricePlus;
		o.audio_name = audio;
		o.user_msg = msg;
		o.user_pos = "人民广场";
		// The mobile is derived from the id, e.g. 501 gives 13800000501.
		o.user_mobile = "13800000" + id;
		o.create_time = "2024-05-01 08:00:00";
		return o;
	}

	private static View row(ListView list, int i) {
		// Asks the adapter for a new view each time, with nothing to recycle, so it reflects the
		// adapter's current state rather than the laid-out child.
		return list.getAdapter().getView(i, null, list);
	}

	private static void click(ListView list, int i, int view) {
		row(list, i).findViewById(view).performClick();
	}

	private static Intent opened(MainApp app, Class<?> screen) {
		// Fails unless the next activity started through the application is the expected screen,
		// and returns its intent for the extras.
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return intent;
	}
}
