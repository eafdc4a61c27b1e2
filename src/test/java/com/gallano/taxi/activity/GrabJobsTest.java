package com.gallano.taxi.activity;

import static com.gallano.taxi.broadcast.PushOrderJobsTest.activity;
import static com.gallano.taxi.broadcast.PushOrderJobsTest.orderTaxi;
import static com.gallano.taxi.broadcast.PushOrderJobsTest.service;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.MKRoute;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.Overlay;
import com.baidu.mapapi.RouteOverlay;
import com.gallano.taxi.Jobs;
import com.gallano.taxi.R;
import com.gallano.taxi.app.MainApp;
import com.gallano.taxi.broadcast.PushOrderJobsTest;
import com.gallano.taxi.db.DBManager;
import com.gallano.taxi.entity.AppUtils;
import com.gallano.taxi.entity.FileUtils;
import com.gallano.taxi.entity.OrderInfo;
import com.gallano.taxi.service.BroadcastListenerService;
import com.gartetia.taxi.core.CoreLayer;
import com.gartetia.taxi.core.entity.CEPartner;
import com.iflytek.tts.TtsService.Tts;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Jobs 11 and 12: grabbing an order or a gift in OrderActivity, and one of several in OrdersActivity. */
@RunWith(RobolectricTestRunner.class)
public class GrabJobsTest {
	private MainApp app;
	private ServiceController<BroadcastListenerService> listener;
	// what the players opened, in order
	private final List<String> played = new CopyOnWriteArrayList<String>();

	@Before
	public void setUp() {
		app = Jobs.app();
		listener = Robolectric.buildService(BroadcastListenerService.class).create();
		Tts.sLastSpoken = null;
	}

	@Test
	public void wonOrderIsSavedAndMainShowsRouteToPassenger() throws Exception {
		CEPartner me = driver();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		File voice = File.createTempFile("voice", ".amr");
		voice.deleteOnExit();
		Files.write(voice.toPath(), new byte[] { 1, 2, 3 });
		OrderActivity screen = Robolectric.buildActivity(OrderActivity.class,
				offer(orderTaxi("price_plus", "5", "audio", voice.getPath()), OrderActivity.class)).setup().get();
		OrderInfo order = app.getAppData().mOrderList.get(0);
		TextView valid = screen.findViewById(R.id.validTime_tv);
		Jobs.until("countdown", () -> valid.getText().toString().equals("您有29秒的抢单时间"));
		// the new-order chime, then the passenger's voice
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
		Jobs.until("voice", () -> played.contains(FileUtils.AppTempFilePath + "/" + order.audio_name));

		screen.findViewById(R.id.striveOrder_btn).performClick();
		assertEquals("WORKING", app.getAppData().getDriverStatus());
		Intent back = activity(MainActivity.class);
		assertEquals("抢单成功，请尽快去接乘客", ShadowToast.getTextOfLatestToast());
		assertSound("grab_order_success", R.raw.anyi_order_success);
		List<OrderInfo> saved = history(me);
		assertEquals(1, saved.size());
		assertEquals(order.order_id, saved.get(0).order_id);
		assertEquals(5, saved.get(0).price_plus);
		assertEquals("人民广场", saved.get(0).user_pos);
		assertTrue(new File(FileUtils.AppAudioFilePath, order.audio_name).isFile());

		main.newIntent(back);
		assertEquals(View.VISIBLE, main.get().findViewById(R.id.workTab_ll).getVisibility());
		MapView map = main.get().findViewById(R.id.mMapView);
		Jobs.until("route", () -> route(map) != null);
		assertEquals(31230000, route(map).getEnd().getLatitudeE6());
		assertEquals(121470000, route(map).getEnd().getLongitudeE6());
	}

	@Test
	public void lostTimedOutAndGiftGrabsPlayTheirSoundsAndReturn() throws Exception {
		String rival = Jobs.loggedInDriver().mToken;
		CEPartner me = driver();
		JSONObject taken = orderTaxi();
		rivalGrabs(rival, id(taken));
		assertEquals("订单已被其他司机抢走", grab(taken, "grab_order_failure", R.raw.anyi_order_failure));
		assertEquals("订单超时", grab(orderTaxi("valid_time", "0"), "grab_order_timeout", R.raw.anyi_order_timeout));

		// a gift is announced by speech; the first grab wins it, a second one loses
		JSONObject gift = new JSONObject(PushOrderJobsTest.post(System.getProperty("taxi.api.url"),
				"cmd=push_gift&price=8&countdown=20")).getJSONObject("data");
		assertEquals("恭喜您抢到8元红包", grab(gift, "grab_gift_success", R.raw.anyi_gift_success));
		Jobs.until("gift announcement", () -> "抢红包啦".equals(Tts.sLastSpoken));
		assertEquals("没抢到，还有机会哦！", grab(gift, "grab_gift_failure", R.raw.anyi_gift_failure));
		assertEquals(0, history(me).size());

		// left alone, the countdown runs out and the screen gives the order up
		gift.getJSONObject("gift").put("countdown", 1);
		OrderActivity screen = Robolectric.buildActivity(OrderActivity.class, offer(gift, OrderActivity.class)).setup().get();
		activity(MainActivity.class);
		assertTrue(screen.isFinishing());
		assertTrue(app.getAppData().mOrderList.isEmpty());
	}

	@Test
	public void ordersScreenListsCountsDownPlaysAnyAndGrabsOne() throws Exception {
		String rival = Jobs.loggedInDriver().mToken;
		CEPartner me = driver();
		JSONObject first = orderTaxi("time_plus", "5"), second = orderTaxi("price_plus", "3");
		offer(first, OrderActivity.class);
		OrdersActivity screen = Robolectric.buildActivity(OrdersActivity.class, offer(second, OrdersActivity.class)).setup().get();
		ListView list = screen.findViewById(R.id.orders_lv);
		assertEquals(2, list.getAdapter().getCount());
		Jobs.until("countdown", () -> text(row(list, 1), R.id.validTime_tv).equals("28s\n抢单"));
		assertEquals("加价3元", text(row(list, 1), R.id.addition_tv));

		row(list, 1).findViewById(R.id.voice_btn).performClick();
		Jobs.until("announcement", () -> "加价3元，愿等0分钟，距离0.0公里".equals(Tts.sLastSpoken));

		// the second was taken by another driver: told so, and the screen stays
		rivalGrabs(rival, id(second));
		row(list, 1).findViewById(R.id.striveOrder_rl).performClick();
		Jobs.until("lost", () -> "订单已被其他司机抢走".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(screen.isFinishing());
		assertEquals("ONLINE", app.getAppData().getDriverStatus());
		assertFalse(row(list, 1).findViewById(R.id.striveOrder_rl).isEnabled());

		row(list, 0).findViewById(R.id.striveOrder_rl).performClick();
		activity(MainActivity.class);
		assertEquals("WORKING", app.getAppData().getDriverStatus());
		assertEquals(id(first), history(me).get(0).order_id);
		assertEquals(1, history(me).size());
	}

	// Logs a driver in; as Jobs.app() sets the players' sources, the recording ones are set after it
	private CEPartner driver() {
		CEPartner me = Jobs.loggedInDriver();
		sounds(played);
		return me;
	}

	/**
	 * The host has no codecs: a resource or a file "plays" for 100 ms, and any other source fails to
	 * open, as on a device. Each source opened is added to played.
	 */
	public static void sounds(List<String> played) {
		ShadowMediaPlayer.setMediaInfoProvider(ds -> {
			try {
				Field source = DataSource.class.getDeclaredField("dataSource");
				source.setAccessible(true);
				String s = (String) source.get(ds);
				played.add(s);
				return s.startsWith("android.resource:") || new File(s).isFile() ? new ShadowMediaPlayer.MediaInfo(100, 0) : null;
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
		});
	}

	// The order reaches the listener service as a push does; returns the screen it opens
	private Intent offer(JSONObject json, Class<?> screen) throws Exception {
		listener.withIntent(new Intent().putExtra("json_data", json.toString())).startCommand(0, 1);
		return activity(screen);
	}

	// Grabs in OrderActivity; returns the toast once the screen is back to MainActivity
	private String grab(JSONObject json, String result, int sound) throws Exception {
		OrderActivity screen = Robolectric.buildActivity(OrderActivity.class, offer(json, OrderActivity.class)).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
		screen.findViewById(R.id.striveOrder_btn).performClick();
		activity(MainActivity.class);
		assertTrue(screen.isFinishing());
		assertEquals("ONLINE", app.getAppData().getDriverStatus());
		assertSound(result, sound);
		return ShadowToast.getTextOfLatestToast();
	}

	// The result the screen hands the listener service plays its sound
	private void assertSound(String result, int sound) throws Exception {
		Intent intent = service(i -> i.hasExtra(result));
		played.clear();
		listener.withIntent(intent).startCommand(0, 2);
		assertTrue(played.contains("android.resource://com.gallano.taxi/" + sound));
	}

	private void rivalGrabs(String rival, int order) {
		assertEquals(200, Jobs.call(c -> CoreLayer.getInstance().doGrabOrder(c, app.mCoreData,
				AppUtils.getDoGrabOrderParams(rival, 31.2, 121.4, "", order, ""))).mEventCode);
	}

	private List<OrderInfo> history(CEPartner me) {
		DBManager db = new DBManager(app);
		List<OrderInfo> saved = db.query(me.mMobile);
		db.closeDB();
		return saved;
	}

	private static MKRoute route(MapView map) {
		for (Overlay o : map.getOverlays())
			if (o instanceof RouteOverlay)
				return ((RouteOverlay) o).getRoute();
		return null;
	}

	private static View row(ListView list, int i) {
		return list.getAdapter().getView(i, null, list);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static int id(JSONObject order) throws Exception {
		return order.getJSONObject("order").getInt("id");
	}
}
