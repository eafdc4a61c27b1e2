/*
 * Robolectric tests of the grab flow: an order or gift JSON is pushed into
 * BroadcastListenerService by offer, and the screen intent it yields builds OrderActivity or
 * OrdersActivity, where the grab is tapped and the driver status, toasts, sounds, saved history
 * and map route are checked. The shadow media player is swapped for one that records every source
 * it opens into played, which the tests read to learn what was heard. HeldApi points the API URL
 * property at a local socket that holds requests, so a cancel or a late answer can be timed
 * against them. Each test calls driver() before offering anything, so that the recording players
 * are in place.
 */
package com.gallano.taxi.activity;

import static com.gallano.taxi.broadcast.PushOrderJobsTest.activity;
import static com.gallano.taxi.broadcast.PushOrderJobsTest.orderTaxi;
import static com.gallano.taxi.broadcast.PushOrderJobsTest.service;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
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
import com.gallano.taxi.entity.TaxiMediaPlayer;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Grabbing an order or a gift in OrderActivity, and one of several in OrdersActivity. */
@RunWith(RobolectricTestRunner.class)
public class GrabJobsTest {
	/**
	 * Application from Jobs.app(); its app data (order list, driver status) is where the tests
	 * read the effect of each grab.
	 */
	private MainApp app;
	/**
	 * One service per test: offer sends it pushes with start id 1, assertSound sends it grab
	 * results with start id 2.
	 */
	private ServiceController<BroadcastListenerService> listener;
	// what the players opened, in order
	private final List<String> played = new CopyOnWriteArrayList<String>();

	@Before
	public void setUp() {
		app = Jobs.app();
		listener = Robolectric.buildService(BroadcastListenerService.class).create();
		// Cleared so that a wait for a spoken text cannot be met by speech left over from an
		// earlier test.
		Tts.sLastSpoken = null;
	}

	@Test
	public void wonOrderIsSavedAndMainShowsRouteToPassenger() throws Exception {
		CEPartner me = driver();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// A three-byte file stands as the voice; sounds counts any existing file as playable for
		// 100 ms, so its content does not matter.
		File voice = File.createTempFile("voice", ".amr");
		voice.deleteOnExit();
		Files.write(voice.toPath(), new byte[] { 1, 2, 3 });
		OrderActivity screen = Robolectric.buildActivity(OrderActivity.class,
				offer(orderTaxi("price_plus", "5", "audio", voice.getPath()), OrderActivity.class)).setup().get();
		// The service has added the pushed order at index 0 before the screen opened.
		OrderInfo order = app.getAppData().mOrderList.get(0);
		TextView valid = screen.findViewById(R.id.validTime_tv);
		Jobs.until("countdown", () -> valid.getText().toString().equals("您有29秒的抢单时间"));
		// the new-order chime, then the passenger's voice
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
		// The voice is opened from the app's temp directory under the order's audio_name, not from
		// the temp file's own path.
		Jobs.until("voice", () -> played.contains(FileUtils.AppTempFilePath + "/" + order.audio_name));

		screen.findViewById(R.id.striveOrder_btn).performClick();
		assertEquals("WORKING", app.getAppData().getDriverStatus());
		// The intent for MainActivity the grab produces is kept and delivered to the running main
		// screen below.
		Intent back = activity(MainActivity.class);
		assertEquals("抢单成功，请尽快去接乘客", ShadowToast.getTextOfLatestToast());
		assertSound("grab_order_success", R.raw.anyi_order_success);
		List<OrderInfo> saved = history(me);
		assertEquals(1, saved.size());
		assertEquals(order.order_id, saved.get(0).order_id);
		assertEquals(5, saved.get(0).price_plus);
		assertEquals("人民广场", saved.get(0).user_pos);
		// After a win the voice file is kept under the app's audio directory.
		assertTrue(new File(FileUtils.AppAudioFilePath, order.audio_name).isFile());

		main.newIntent(back);
		assertEquals(View.VISIBLE, main.get().findViewById(R.id.workTab_ll).getVisibility());
		MapView map = main.get().findViewById(R.id.mMapView);
		Jobs.until("route", () -> route(map) != null);
		// Coordinates are in millionths of a degree: 31.23 degrees is 31230000 and 121.47 is
		// 121470000.
		assertEquals(31230000, route(map).getEnd().getLatitudeE6());
		assertEquals(121470000, route(map).getEnd().getLongitudeE6());
	}

	@Test
	public void lostTimedOutAndGiftGrabsPlayTheirSoundsAndReturn() throws Exception {
		// The token of an earlier login is kept as the rival before driver() logs in the driver
		// under test.
		String rival = Jobs.loggedInDriver().mToken;
		CEPartner me = driver();
		JSONObject taken = orderTaxi();
		// The server gives the order to the rival first, so the grab below must lose.
		rivalGrabs(rival, id(taken));
		assertEquals("订单已被其他司机抢走", grab(taken, "grab_order_failure", R.raw.anyi_order_failure));
		// With valid_time 0 the order has already run out when it is grabbed.
		assertEquals("订单超时", grab(orderTaxi("valid_time", "0"), "grab_order_timeout", R.raw.anyi_order_timeout));

		// a gift is announced by speech; the first grab wins it, a second one loses
		JSONObject gift = new JSONObject(PushOrderJobsTest.post(System.getProperty("taxi.api.url"),
				"cmd=push_gift&price=8&countdown=20")).getJSONObject("data");
		assertEquals("恭喜您抢到8元红包", grab(gift, "grab_gift_success", R.raw.anyi_gift_success));
		Jobs.until("gift announcement", () -> "抢红包啦".equals(Tts.sLastSpoken));
		assertEquals("没抢到，还有机会哦！", grab(gift, "grab_gift_failure", R.raw.anyi_gift_failure));
		// No order was won here, and a won gift is not saved to history.
		assertEquals(0, history(me).size());

		// left alone, the countdown runs out and the screen gives the order up
		gift.getJSONObject("gift").put("countdown", 1);
		OrderActivity screen = Robolectric.buildActivity(OrderActivity.class, offer(gift, OrderActivity.class)).setup().get();
		activity(MainActivity.class);
		assertTrue(screen.isFinishing());
		assertTrue(app.getAppData().mOrderList.isEmpty());
	}

	// The chime's player replaces the last one, which is released; a voice file the player cannot
	// open is passed over and the order's numbers are spoken instead
	@Test
	public void unreadableVoiceIsSpokenAsNumbers() throws Exception {
		driver();
		// The player in use before the order arrives; the chime must release it.
		MediaPlayer before = field(app.mTaxiMediaPlayer, "mediaPlayer");
		File voice = File.createTempFile("voice", ".amr");
		voice.deleteOnExit();
		Files.write(voice.toPath(), new byte[] { 1, 2, 3 });
		Intent offered = offer(orderTaxi("price_plus", "5", "audio", voice.getPath()), OrderActivity.class);
		// Read after offer, since the audio name exists only once the service has added the order.
		String file = FileUtils.AppTempFilePath + "/" + app.getAppData().mOrderList.get(0).audio_name;
		// Opening that path throws, which is the unreadable-voice case.
		ShadowMediaPlayer.addException(DataSource.toDataSource(file), new IOException("unreadable"));
		Robolectric.buildActivity(OrderActivity.class, offered).setup();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(before).getState());
		// 150 ms covers the 100 ms chime so the voice is tried next.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
		// Numbers read as extra price 5, wait 0 minutes, distance 0.0 km.
		Jobs.until("the numbers", () -> "加价5元，愿等0分钟，距离0.0公里".equals(Tts.sLastSpoken));
		Jobs.until("the queue to end", () -> app.mTaxiMediaPlayer.getState() == TaxiMediaPlayer.PlayerState.Stopped);
	}

	// Cancelling the grab's progress gives the order up: ONLINE again, nothing pending
	@Test
	public void cancelledGrabGivesTheOrderUp() throws Exception {
		driver();
		OrderActivity screen = Robolectric.buildActivity(OrderActivity.class, offer(orderTaxi(), OrderActivity.class)).setup().get();
		try (HeldApi api = new HeldApi()) {
			screen.findViewById(R.id.striveOrder_btn).performClick();
			// The grab's request is held by the local server, so the progress dialog is still up
			// when cancelled.
			Jobs.until("the grab to reach the server", () -> api.held.size() == 1);
			ShadowDialog.getLatestDialog().cancel();
			activity(MainActivity.class);
			assertTrue(screen.isFinishing());
			assertEquals("ONLINE", app.getAppData().getDriverStatus());
			assertTrue(app.getAppData().mOrderList.isEmpty());
			// The held request is answered before the server closes, so the app's pending call
			// ends on a 500.
			api.answer();
		}
	}

	// The answer to a grab given up does not count for the grab tapped after it
	@Test
	public void answerToACancelledGrabIsDropped() throws Exception {
		driver();
		// The first order is pushed first, so the orders list shows two rows.
		offer(orderTaxi(), OrderActivity.class);
		OrdersActivity screen = Robolectric.buildActivity(OrdersActivity.class, offer(orderTaxi(), OrdersActivity.class)).setup().get();
		ListView list = screen.findViewById(R.id.orders_lv);
		try (HeldApi api = new HeldApi()) {
			row(list, 0).findViewById(R.id.striveOrder_rl).performClick();
			Jobs.until("the first grab to reach the server", () -> api.held.size() == 1);
			ShadowDialog.getLatestDialog().cancel();
			// Runs what the cancel posted before the status is checked.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("ONLINE", app.getAppData().getDriverStatus());
			row(list, 1).findViewById(R.id.striveOrder_rl).performClick();
			Jobs.until("the second grab to reach the server", () -> api.held.size() == 2);
			// Cleared so the null check below sees only toasts after the first answer.
			ShadowToast.reset();
			api.answer();
			// A dropped answer gives no event to wait for, so a fixed pause comes before checking
			// that nothing changed.
			Thread.sleep(300);
			shadowOf(Looper.getMainLooper()).idle();
			// Still WORKING and no toast: the first answer was not applied to the second grab.
			assertEquals("WORKING", app.getAppData().getDriverStatus());
			assertNull(ShadowToast.getTextOfLatestToast());
			api.answer();
			// The second, live answer is a 500, which the app shows as a timed-out order.
			Jobs.until("the second answer", () -> "订单超时".equals(ShadowToast.getTextOfLatestToast()));
			assertEquals("ONLINE", app.getAppData().getDriverStatus());
		}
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
		// Row 1 holds the second order; the countdown text is its seconds and the grab label.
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
		// The lost row's grab stays disabled while the row remains.
		assertFalse(row(list, 1).findViewById(R.id.striveOrder_rl).isEnabled());

		row(list, 0).findViewById(R.id.striveOrder_rl).performClick();
		activity(MainActivity.class);
		assertEquals("WORKING", app.getAppData().getDriverStatus());
		// The won first order is the only one saved.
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
				// The source string sits in a private field of DataSource, read by reflection.
				Field source = DataSource.class.getDeclaredField("dataSource");
				source.setAccessible(true);
				String s = (String) source.get(ds);
				played.add(s);
				// An android.resource URI or an existing file gets a 100 ms duration; any other
				// string, such as a path that does not exist, gets null and fails to open.
				return s.startsWith("android.resource:") || new File(s).isFile() ? new ShadowMediaPlayer.MediaInfo(100, 0) : null;
			} catch (ReflectiveOperationException e) {
				// A reflection failure fails the test rather than letting a source be judged
				// wrongly.
				throw new AssertionError(e);
			}
		});
	}

	// The order reaches the listener service as a push does; returns the screen it opens
	private Intent offer(JSONObject json, Class<?> screen) throws Exception {
		// The order goes in as a push's json_data extra; activity(screen) then returns the screen
		// intent the service started.
		listener.withIntent(new Intent().putExtra("json_data", json.toString())).startCommand(0, 1);
		return activity(screen);
	}

	// Grabs in OrderActivity; returns the toast once the screen is back to MainActivity
	private String grab(JSONObject json, String result, int sound) throws Exception {
		// Speech count taken before offering, so the wait below sees only this order's
		// announcement.
		int speeches = Tts.sSpeechCount;
		OrderActivity screen = Robolectric.buildActivity(OrderActivity.class, offer(json, OrderActivity.class)).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
		// grabbed once the announcement is heard
		Jobs.until("the announcement", () -> Tts.sSpeechCount > speeches);
		screen.findViewById(R.id.striveOrder_btn).performClick();
		activity(MainActivity.class);
		assertTrue(screen.isFinishing());
		assertEquals("ONLINE", app.getAppData().getDriverStatus());
		assertSound(result, sound);
		// The toast left by the grab's result is what the caller compares.
		return ShadowToast.getTextOfLatestToast();
	}

	// The result the screen hands the listener service plays its sound
	private void assertSound(String result, int sound) throws Exception {
		// The started-service intent carrying the result extra is found and replayed into the
		// service.
		Intent intent = service(i -> i.hasExtra(result));
		// Cleared so only what this command opens is checked.
		played.clear();
		MediaPlayer before = field(listener.get(), "broadcastMediaPlayer");
		listener.withIntent(intent).startCommand(0, 2);
		assertTrue(played.contains("android.resource://com.gallano.taxi/" + sound));
		// the player it replaces is released
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(before).getState());
	}

	/** The API server for a while: it holds each request and answers one, as a server error, when told. */
	private static class HeldApi implements AutoCloseable {
		/**
		 * The real API URL, put back in close.
		 */
		private final String url = System.getProperty("taxi.api.url");
		/**
		 * Port 0 takes any free port, bound to loopback only.
		 */
		private final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		/**
		 * Written by the accept thread and read by the test thread, hence a copy-on-write list.
		 */
		final List<Socket> held = new CopyOnWriteArrayList<Socket>();
		/**
		 * Index of the next held request to answer.
		 */
		private int answered = 0;

		HeldApi() throws IOException {
			// The accept loop ends when close closes the server socket and accept throws.
			new Thread(() -> {
				try {
					while (true)
						held.add(server.accept());
				} catch (IOException closed) {
				}
			}).start();
			// The app's API calls go to the local socket while this property holds.
			System.setProperty("taxi.api.url", "http://127.0.0.1:" + server.getLocalPort() + "/api/data.php");
		}

		// Answers the oldest request not yet answered, and waits until the app has read the answer
		void answer() throws IOException {
			// The first call answers held[0], the second held[1]; it throws if that request has
			// not arrived.
			Socket s = held.get(answered++);
			s.getOutputStream().write("HTTP/1.1 500 Held\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("US-ASCII"));
			// Closing the output marks the answer's end; reading to end of stream waits until the
			// app has closed its side, after reading the answer.
			s.shutdownOutput();
			InputStream in = s.getInputStream();
			while (in.read() != -1) {
			}
		}

		/**
		 * Restores the URL first, then closes the listener and each held connection.
		 */
		public void close() throws IOException {
			System.setProperty("taxi.api.url", url);
			server.close();
			for (Socket s : held)
				s.close();
		}
	}

	@SuppressWarnings("unchecked")
	private static <T> T field(Object owner, String name) throws Exception {
		// Looks only at the object's own class, not its superclasses.
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(owner);
	}

	private void rivalGrabs(String rival, int order) {
		// The rival grabs as a 31.2, 121.4 position; 200 means the server gave it the order.
		assertEquals(200, Jobs.call(c -> CoreLayer.getInstance().doGrabOrder(c, app.mCoreData,
				AppUtils.getDoGrabOrderParams(rival, 31.2, 121.4, "", order, ""))).mEventCode);
	}

	private List<OrderInfo> history(CEPartner me) {
		DBManager db = new DBManager(app);
		// History is queried by the driver's mobile, and the database closed again.
		List<OrderInfo> saved = db.query(me.mMobile);
		db.closeDB();
		return saved;
	}

	private static MKRoute route(MapView map) {
		// The first route overlay's route, or null while none has been drawn.
		for (Overlay o : map.getOverlays())
			if (o instanceof RouteOverlay)
				return ((RouteOverlay) o).getRoute();
		return null;
	}

	private static View row(ListView list, int i) {
		// A new row view is built on each call, so it shows the adapter's current state.
		return list.getAdapter().getView(i, null, list);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static int id(JSONObject order) throws Exception {
		// The order id sits under the JSON's "order" object.
		return order.getJSONObject("order").getInt("id");
	}
}
