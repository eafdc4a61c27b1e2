package com.gallano.taxi.broadcast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.gallano.taxi.Jobs;
import com.gallano.taxi.activity.OrderActivity;
import com.gallano.taxi.activity.OrdersActivity;
import com.gallano.taxi.app.MainApp;
import com.gallano.taxi.entity.FileUtils;
import com.gallano.taxi.entity.OrderInfo;
import com.gallano.taxi.service.BroadcastListenerService;
import com.gartetia.taxi.core.CoreLayer;
import com.gartetia.taxi.core.CoreMsg;
import com.iflytek.tts.TtsService.Tts;
import com.ixlerex.push.factory.PushServerFactory;
import com.mimerel.client.NotificationService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.function.Predicate;

import stubserver.PushServer;

/** Orders by push and the push channel: orders pushed to the driver's client id reach the order screens. */
@RunWith(RobolectricTestRunner.class)
public class PushOrderJobsTest {
	private MainApp app;
	private ServiceController<BroadcastListenerService> listener;

	@Before
	public void setUp() {
		app = Jobs.app();
	}

	@Test
	public void pushedOrdersOpenOrderThenOrdersScreen() throws Exception {
		Jobs.loggedInDriver();
		ServiceController<NotificationService> push = Robolectric.buildService(NotificationService.class).create();
		try {
			// the push client applies and hands its client id to the listener service
			Intent idIntent = service(i -> i.hasExtra("clientid_data") && !"0".equals(i.getStringExtra("clientid_data")));
			String clientid = idIntent.getStringExtra("clientid_data");
			listener = Robolectric.buildService(BroadcastListenerService.class, idIntent).create().startCommand(0, 1);
			assertEquals(clientid, app.getAppData().mClientid);

			// the status report carries the client id, so the API server pushes new orders to it
			listener.withIntent(new Intent().putExtra("driver_status", "")).startCommand(0, 2);
			NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
			Jobs.until("status report", () -> shadowOf(nm).getAllNotifications().size() > 0);

			// a passenger orders a taxi with a voice message: the order comes by push, its audio is fetched
			byte[] voice = "#!AMR voice".getBytes("UTF-8");
			File voiceFile = File.createTempFile("voice", ".amr");
			voiceFile.deleteOnExit();
			Files.write(voiceFile.toPath(), voice);
			int orderId = orderTaxi("price_plus", "5", "audio", voiceFile.getPath()).getJSONObject("order").getInt("id");
			deliver();
			activity(OrderActivity.class);
			OrderInfo order = app.getAppData().mOrderList.get(0);
			assertEquals(orderId, order.order_id);
			assertEquals(5, order.price_plus);
			assertArrayEquals(voice, Files.readAllBytes(new File(FileUtils.AppTempFilePath, order.audio_name).toPath()));

			// a WeChat order by hand to the client id, then a gift from the operator: OrdersActivity
			String send = System.getProperty("push.server.url") + "send.htm?clientid=" + clientid;
			assertEquals("ok", post(send, "{\"type\":\"weixin_order\",\"order\":{\"id\":9001},\"info\":{\"msg\":\"100%我在南门\"}}"));
			deliver();
			Intent orders = activity(OrdersActivity.class);
			assertEquals("100%我在南门", app.getAppData().mOrderList.get(1).user_msg);
			// the screen chimes, then speaks the newest order, the passenger's message as written
			Robolectric.buildActivity(OrdersActivity.class, orders).setup();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
			Jobs.until("announcement", () -> "100%我在南门，距离0.0公里".equals(Tts.sLastSpoken));
			post(System.getProperty("taxi.api.url"), "cmd=push_gift&price=8&countdown=20");
			deliver();
			activity(OrdersActivity.class);
			assertEquals(OrderInfo.OrderType.PUSH_GIFT, app.getAppData().mOrderList.get(2).order_type);
			assertEquals(8, app.getAppData().mOrderList.get(2).price);

			// with three pending the list is full; a report still fetches the new broadcast audio
			post(send, "{\"type\":\"push_report\",\"report\":{\"id\":7,\"audio\":\"" + order.audio_url + "\"}}");
			deliver();
			Jobs.until("broadcast audio", () -> order.audio_name.equals(app.getAppData().getBroadcastFileName()));
			assertTrue(new File(FileUtils.AppBroadcastAudioFilePath, order.audio_name).isFile());
			assertEquals(3, app.getAppData().mOrderList.size());
			assertNull(shadowOf(app).getNextStartedActivity());

			// an order reaching a driver who is not ONLINE is dropped
			app.getAppData().mOrderList.clear();
			app.getAppData().changeDriverStatus(app, "WORKING");
			post(send, "{\"type\":\"weixin_order\",\"order\":{\"id\":9002}}");
			deliver();
			assertEquals(0, app.getAppData().mOrderList.size());
			assertNull(shadowOf(app).getNextStartedActivity());
		} finally {
			push.destroy();
		}
	}

	@Test
	public void droppedConnectionResetsClientIdAndReconnectsOnCheck() throws Exception {
		// a key that is no MD5 is refused before the server is asked
		assertEquals("appkey is not allowed null", assertThrows(IllegalArgumentException.class,
				() -> PushServerFactory.build("not-an-md5", null)).getMessage());
		String url = System.getProperty("push.server.url");
		PushServer first = new PushServer(0, 0), second = new PushServer(0, 0);
		first.start();
		System.setProperty("push.server.url", first.getUrl());
		ServiceController<NotificationService> push = Robolectric.buildService(NotificationService.class).create();
		try {
			String before = service(i -> i.hasExtra("clientid_data") && !"0".equals(i.getStringExtra("clientid_data")))
					.getStringExtra("clientid_data");
			assertTrue(push.get().getXmppManager().isConnected());
			// the server goes away: MessageReceiverImpl disconnects and hands the listener id "0"
			first.stop();
			service(i -> "0".equals(i.getStringExtra("clientid_data")));
			assertFalse(push.get().getXmppManager().isConnected());
			// the next check alarm connects again, to the server now answering, with a new client id
			second.start();
			System.setProperty("push.server.url", second.getUrl());
			app.sendBroadcast(new Intent(NotificationService.CHECK_ACTION));
			String after = service(i -> i.hasExtra("clientid_data") && !"0".equals(i.getStringExtra("clientid_data")))
					.getStringExtra("clientid_data");
			assertNotEquals(before, after);
			assertEquals("ok", post(second.getUrl() + "send.htm?clientid=" + after, "{\"type\":\"weixin_order\"}"));
			assertEquals("{\"type\":\"weixin_order\"}", service(i -> i.hasExtra("json_data")).getStringExtra("json_data"));
		} finally {
			push.destroy();
			second.stop();
			System.setProperty("push.server.url", url);
		}
	}

	// The next pushed message, as MessageReceiverImpl starts the listener service, handed to it
	private void deliver() throws Exception {
		listener.withIntent(service(i -> i.hasExtra("json_data"))).startCommand(0, 3);
	}

	// Shared with the grab and history tests: the next started screen of that class
	public static Intent activity(Class<?> screen) throws Exception {
		Intent[] found = new Intent[1];
		Jobs.until(screen.getSimpleName(), () -> {
			for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;) {
				if (screen.getName().equals(i.getComponent().getClassName()))
					return (found[0] = i) != null;
			}
			return false;
		});
		return found[0];
	}

	// The next started-service intent to BroadcastListenerService that matches
	public static Intent service(Predicate<Intent> match) throws Exception {
		Intent[] found = new Intent[1];
		Jobs.until("a listener service intent", () -> {
			for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null;) {
				if (BroadcastListenerService.class.getName().equals(i.getComponent().getClassName()) && match.test(i))
					return (found[0] = i) != null;
			}
			return false;
		});
		return found[0];
	}

	// A new passenger orders a taxi at People's Square; the answer's data is the order as pushed
	public static JSONObject orderTaxi(String... more) throws Exception {
		MainApp app = (MainApp) RuntimeEnvironment.getApplication();
		String mobile = Jobs.newMobile().replaceFirst("^139", "158");
		CoreMsg code = Jobs.call(c -> CoreLayer.getInstance().doGetCode(c, app.mCoreData, params("mobile", mobile)));
		String sms = ((JSONObject) code.mEventObject).getString("code");
		CoreMsg login = Jobs.call(c -> CoreLayer.getInstance().doUserLogin(c, app.mCoreData, params("mobile", mobile, "code", sms)));
		HashMap<String, String> p = params(more);
		p.putAll(params("token", ((JSONObject) login.mEventObject).getString("token"), "lat", "31.23", "lng", "121.47",
				"position", "人民广场"));
		CoreMsg ordered = Jobs.call(c -> CoreLayer.getInstance().doOrderTaxi(c, app.mCoreData, p));
		assertEquals(200, ordered.mEventCode);
		return (JSONObject) ordered.mEventObject;
	}

	private static HashMap<String, String> params(String... kv) {
		HashMap<String, String> p = new HashMap<String, String>();
		for (int i = 0; i < kv.length; i += 2)
			p.put(kv[i], kv[i + 1]);
		return p;
	}

	// The answer of a 200, else null
	public static String post(String url, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setDoOutput(true);
		OutputStream out = c.getOutputStream();
		out.write(body.getBytes("UTF-8"));
		out.close();
		return c.getResponseCode() == 200 ? new String(c.getInputStream().readAllBytes(), "UTF-8") : null;
	}
}
