/*
 * Runs the core layer's calls against the API server and checks the CoreMsg each one yields
 * through Jobs.call. The helpers build on each other: passenger gets a code from the server and
 * logs in for a token, order places an order at (30.5, 114.3) with that token, and grab returns a
 * command rather than a result, so one grab can go to expect for success or to Jobs.call to read
 * an error code. expect asserts both the event type and K_CMC_OK. errorPaths rewrites the system
 * property taxi.api.url and restores it in its finally block.
 */
package com.gartetia.taxi.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.gallano.taxi.Jobs;
import com.gallano.taxi.app.AppData;
import com.gallano.taxi.entity.AppUtils;
import com.gartetia.taxi.core.entity.CEPartner;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.HashMap;
import java.util.function.Consumer;

/** The core layer's calls against the API server: the passenger's side, the core's errors, the server's rules. */
@RunWith(RobolectricTestRunner.class)
public class CoreLayerTest {
	/**
	 * The singleton that every test and static helper calls.
	 */
	private static final CoreLayer core = CoreLayer.getInstance();

	// Log in with a code, find the online driver nearby, order, follow the order, evaluate, check version
	@Test
	public void passengerCalls() throws Exception {
		// The driver must report its position first, so that the search 0.001 degree of latitude
		// north, about 111 m, within radius 1000 finds its mobile.
		CEPartner driver = onlineDriver();
		CoreData data = Jobs.app().mCoreData;
		String token = passenger();
		CoreMsg near = expect(CoreMsg.KJC_EVT_TYPE_USER_NEARBYTAXI,
				c -> core.getNearbyTaxi(c, data, params("lat", "30.501", "lng", "114.3", "radius", "1000")));
		assertTrue(near.mEventObject.toString().contains(driver.mMobile));
		// Valid for 30 seconds, long enough for the query and the grab that follow; until a grab,
		// the order stays waiting.
		int id = order(token, 30);
		assertEquals("waiting", query(token, id).getJSONObject("order").getString("status"));
		// A successful grab moves the order to coming, and the next query names the grabbing
		// driver as partner.
		expect(CoreMsg.KJC_EVT_TYPE_PARTNER_GRABORDER, grab(driver.mToken, id));
		JSONObject coming = query(token, id);
		assertEquals("coming", coming.getJSONObject("order").getString("status"));
		assertEquals(driver.mMobile, coming.getJSONObject("partner").getString("mobile"));
		CoreMsg deal = expect(CoreMsg.KJC_EVT_TYPE_USER_UPDATEORDER,
				c -> core.doUpdateOrder(c, data, params("token", token, "order_id", "" + id, "status", "deal")));
		assertEquals("deal", ((JSONObject) deal.mEventObject).getJSONObject("order").getString("status"));
		assertEquals("评价成功", expect(CoreMsg.KJC_EVT_TYPE_USER_EVALUATE, c -> core.doUserEvaluate(c, data,
				params("token", token, "order_id", "" + id, "level", "5", "content", "很好"))).mEventMsg);
		// With no parameters the server still answers its version, which must equal the app's own
		// mAppVersion, with update false.
		JSONObject version = (JSONObject) expect(CoreMsg.KJC_EVT_TYPE_COMMON_CHECKVERSION,
				c -> core.doCheckVersion(c, data, params())).mEventObject;
		assertFalse(version.getBoolean("update"));
		assertEquals(data.mAppVersion, version.getString("version"));
	}

	// No server answers 7002, an answer that cannot be read 7003
	@Test
	public void errorPaths() throws Exception {
		CoreData data = Jobs.app().mCoreData;
		String api = System.getProperty("taxi.api.url");
		// Port 0 gets a free port; closing the socket leaves nothing listening there, so the call
		// is refused and must come back as K_CMC_ERR_APP_NETWORK.
		ServerSocket socket = new ServerSocket(0);
		int closed = socket.getLocalPort();
		socket.close();
		try {
			System.setProperty("taxi.api.url", "http://127.0.0.1:" + closed + "/api/data.php");
			CoreMsg none = Jobs.call(c -> core.doCheckVersion(c, data, params()));
			assertEquals(CoreMsg.KJC_EVT_TYPE_COMMON_CHECKVERSION, none.mEventType);
			assertEquals(CoreMsgCode.K_CMC_ERR_APP_NETWORK, none.mEventCode);
			assertEquals(CoreMsgCode.APP_MSG_ERR_NETWORK, none.mEventMsg);
			// A path on the same server whose answer the core cannot read as its data, giving
			// K_CMC_ERR_APP_DATA instead of a network error.
			System.setProperty("taxi.api.url", api.replace("data.php", "files/none.txt"));
			CoreMsg bad = Jobs.call(c -> core.doCheckVersion(c, data, params()));
			assertEquals(CoreMsgCode.K_CMC_ERR_APP_DATA, bad.mEventCode);
			assertEquals(CoreMsgCode.APP_MSG_ERR_DATA, bad.mEventMsg);
		} finally {
			// Restored even when an assertion fails, so later tests reach the real server.
			System.setProperty("taxi.api.url", api);
		}
	}

	// 8010 for a token a newer login replaced, 8011 for a second grab, 8012 for a grab after the valid time,
	// and a used or timed-out coupon refused when cashed
	@Test
	public void serverRules() throws Exception {
		AppData appData = Jobs.app().getAppData();
		CoreData data = Jobs.app().mCoreData;
		CEPartner old = Jobs.loggedInDriver();
		// A second login with the same mobile replaces the token, so the status report built from
		// the app data afterwards is refused with K_CMC_INVALID_TOKEN.
		expect(CoreMsg.KJC_EVT_TYPE_PARTNER_LOGIN, c -> core.doPartnerLogin(c, data, AppUtils.getUserLoginParams(old.mMobile, "123456")));
		assertEquals(CoreMsgCode.K_CMC_INVALID_TOKEN,
				Jobs.call(c -> core.doPartnerStatus(c, data, AppUtils.getDoPartnerStatusParams(appData))).mEventCode);
		CEPartner first = Jobs.loggedInDriver(), second = Jobs.loggedInDriver();
		String token = passenger();
		int id = order(token, 30);
		// The first grab wins; the second driver's grab of the same id gets K_CMC_ORDER_GRABED.
		expect(CoreMsg.KJC_EVT_TYPE_PARTNER_GRABORDER, grab(first.mToken, id));
		assertEquals(CoreMsgCode.K_CMC_ORDER_GRABED, Jobs.call(grab(second.mToken, id)).mEventCode);
		// Valid for 0 seconds, so the 20 ms sleep is enough for it to lapse before the grab, which
		// gets K_CMC_ORDER_TIMEOUT.
		int late = order(token, 0);
		Thread.sleep(20);
		assertEquals(CoreMsgCode.K_CMC_ORDER_TIMEOUT, Jobs.call(grab(second.mToken, late)).mEventCode);
		// cash already asserts K_CMC_FAILURE, so only the message tells a used coupon from an
		// expired one.
		assertEquals("该代金券已使用", cash(second.mToken, "JK90LM12").mEventMsg);
		assertEquals("该代金券已过期", cash(second.mToken, "NP34QR56").mEventMsg);
	}

	/** A passenger logged in with the code the server sends; returns the passenger's token. */
	public static String passenger() throws JSONException {
		CoreData data = Jobs.app().mCoreData;
		String mobile = Jobs.newMobile();
		// The server returns the code in its answer, so no SMS is read.
		CoreMsg code = expect(CoreMsg.KJC_EVT_TYPE_USER_GETCODE, c -> core.doGetCode(c, data, params("mobile", mobile)));
		String sms = ((JSONObject) code.mEventObject).getString("code");
		CoreMsg login = expect(CoreMsg.KJC_EVT_TYPE_USER_LOGIN, c -> core.doUserLogin(c, data, params("mobile", mobile, "code", sms)));
		return ((JSONObject) login.mEventObject).getString("token");
	}

	/** The passenger's order at (30.5, 114.3), valid for the given seconds; returns its id. */
	public static int order(String token, int validSeconds) throws JSONException {
		// valid_time is in seconds and decides when a grab is refused as timed out.
		CoreMsg order = expect(CoreMsg.KJC_EVT_TYPE_USER_ORDERTAXI, c -> core.doOrderTaxi(c, Jobs.app().mCoreData,
				params("token", token, "lat", "30.5", "lng", "114.3", "position", "江汉路", "msg", "两人",
						"valid_time", "" + validSeconds)));
		return ((JSONObject) order.mEventObject).getJSONObject("order").getInt("id");
	}

	// A logged-in driver whose status and position at (30.5, 114.3) the server has
	private static CEPartner onlineDriver() {
		CEPartner driver = Jobs.loggedInDriver();
		AppData appData = Jobs.app().getAppData();
		// Set on the shared geo object before the status call, which reads the position from the
		// app data.
		appData.getDriverGeo().mLatitude = 30.5;
		appData.getDriverGeo().mLongitude = 114.3;
		expect(CoreMsg.KJC_EVT_TYPE_PARTNER_STATUS,
				c -> core.doPartnerStatus(c, Jobs.app().mCoreData, AppUtils.getDoPartnerStatusParams(appData)));
		return driver;
	}

	private static JSONObject query(String token, int id) {
		return (JSONObject) expect(CoreMsg.KJC_EVT_TYPE_USER_QUERYORDER,
				c -> core.doQueryOrder(c, Jobs.app().mCoreData, params("token", token, "order_id", "" + id))).mEventObject;
	}

	/**
	 * Each run of the returned command places a new grab, so one command can be passed to expect
	 * or Jobs.call.
	 */
	private static Consumer<CoreMsgListener> grab(String token, int id) {
		return c -> core.doGrabOrder(c, Jobs.app().mCoreData, AppUtils.getDoGrabOrderParams(token, 30.5, 114.3, "江汉路", id, ""));
	}

	private static CoreMsg cash(String token, String code) {
		CoreMsg msg = Jobs.call(c -> core.doCashCoupon(c, Jobs.app().mCoreData, AppUtils.getDoCashCouponParams(token, code, 0)));
		assertEquals(CoreMsgCode.K_CMC_FAILURE, msg.mEventCode);
		return msg;
	}

	// One call that must answer 200 with the given event type
	private static CoreMsg expect(int type, Consumer<CoreMsgListener> command) {
		CoreMsg msg = Jobs.call(command);
		assertEquals(type, msg.mEventType);
		// The server's message is the failure text, so a refused call shows why.
		assertEquals(msg.mEventMsg, CoreMsgCode.K_CMC_OK, msg.mEventCode);
		return msg;
	}

	private static HashMap<String, String> params(String... keyValues) {
		HashMap<String, String> params = new HashMap<String, String>();
		// The i + 1 bound drops a trailing key with no value: ("a", "1", "b") gives {a=1}, and no
		// arguments give an empty map.
		for (int i = 0; i + 1 < keyValues.length; i += 2)
			params.put(keyValues[i], keyValues[i + 1]);
		return params;
	}
}
