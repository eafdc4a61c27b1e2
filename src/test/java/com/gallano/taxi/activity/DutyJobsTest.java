/*
 * Robolectric tests of the duty screens against the stub servers. Each test starts with a driver
 * logged in through Jobs and a saved position, builds MainActivity, or MoreActivity for logout,
 * clicks, and checks views, preferences, sounds, notifications and what the server reports back
 * through CoreLayer. Status changes that the app sends as service intents are taken from
 * Robolectric's started-service queue and handed by hand to one BroadcastListenerService instance,
 * which the tests drive through onStartCommand. Waits go through Jobs.until, which idles the main
 * looper while the app's threads answer.
 */
package com.gallano.taxi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.ItemizedOverlay;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.RouteOverlay;
import com.gallano.taxi.Jobs;
import com.gallano.taxi.R;
import com.gallano.taxi.app.MainApp;
import com.gallano.taxi.entity.AppUtils;
import com.gallano.taxi.entity.DriverGeo;
import com.gallano.taxi.entity.FileUtils;
import com.gallano.taxi.entity.OrderInfo;
import com.gallano.taxi.service.BroadcastListenerService;
import com.gartetia.taxi.core.CoreLayer;
import com.gartetia.taxi.core.CoreMsg;
import com.gartetia.taxi.core.entity.CEPartner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** The driver on and off duty, on the map and on an order (MainActivity), and the logout (MoreActivity). */
@RunWith(RobolectricTestRunner.class)
public class DutyJobsTest {
	/**
	 * The driver's saved position, which is also the point nearby() searches around and the
	 * position used to grab an order.
	 */
	private static final double LAT = 31.2304, LNG = 121.4737;
	private MainApp app;
	private CEPartner driver;
	/**
	 * Created lazily by service() and reused within a test, so report() and the test body drive
	 * the same instance.
	 */
	private BroadcastListenerService service;

	@Before
	public void setUp() {
		// The driver is logged in and its status set to ONLINE before the application is read for
		// the other fields.
		driver = Jobs.loggedInDriver();
		app = Jobs.app();
		// every sound and audio file plays as a one-second clip
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		DriverGeo geo = new DriverGeo();
		geo.mLatitude = LAT;
		geo.mLongitude = LNG;
		app.getAppData().changeDriverGeo(app, geo);
	}

	// The car button takes the driver off and on duty, with its sound, notification and the status the server keeps.
	@Test
	public void carButtonGoesOffAndOnDuty() throws Exception {
		MainActivity main = main();
		View car = main.findViewById(R.id.car_btn);
		// Feeds the last status intent the app queued to the service, then polls the server until
		// its nearby list agrees.
		report();
		Jobs.until("the server to list the driver ONLINE", () -> nearby());

		// The first click goes off duty: the saved status becomes OFFLINE, the off-work image
		// shows, and the stop sound and notice play.
		car.performClick();
		assertEquals("OFFLINE", app.getSharedPreferences("dfs_info", 0).getString("df_p_status", null));
		assertEquals(View.VISIBLE, main.findViewById(R.id.offwork_iv).getVisibility());
		assertNotice(main, R.raw.anyi_work_stop, "司机下班了");
		report();
		Jobs.until("the server to take the driver off the map", () -> !nearby());

		// The second click comes back on duty with the start sound and notice.
		car.performClick();
		assertEquals("ONLINE", app.getAppData().getDriverStatus());
		assertEquals(View.GONE, main.findViewById(R.id.offwork_iv).getVisibility());
		assertNotice(main, R.raw.anyi_work_start, "司机出车中");
		report();
		Jobs.until("the server to list the driver ONLINE again", () -> nearby());
	}

	// GPS prompt, map shown only after confirming, re-centred by location updates unless the driver moved it, locate, traffic.
	@Test
	public void mapFollowsLocationAndItsControls() throws Exception {
		LocationManager lm = app.getSystemService(LocationManager.class);
		// With GPS switched off, MainActivity prompts to open the location settings, and the
		// positive button starts that settings screen.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		service();
		MainActivity main = main();
		// Runs main-looper tasks due within 500 ms, which include the GPS prompt that dialogButton
		// clicks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		dialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());

		MapView map = main.findViewById(R.id.mMapView);
		View mapBtn = main.findViewById(R.id.map_btn);
		assertEquals(View.GONE, map.getVisibility());
		// The map opens only through a confirmation dialog: cancelling keeps it hidden, and
		// accepting shows it and saves is_map_allowed.
		mapBtn.performClick();
		dialogButton(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(View.GONE, map.getVisibility());
		mapBtn.performClick();
		dialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals(View.VISIBLE, map.getVisibility());
		assertTrue(settings().getBoolean("is_map_allowed", false));

		// A fix while the map is untouched moves the centre to it at zoom 16.
		shadowOf(lm).simulateLocation(fix(31.3, 121.5));
		Jobs.until("the map to follow the fix", () -> centredOn(map, 31.3, 121.5));
		assertEquals(16, map.getZoomLevel());
		// once the driver touches the map, fixes no longer move it until locate
		map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		shadowOf(lm).simulateLocation(fix(31.4, 121.6));
		shadowOf(Looper.getMainLooper()).idle();
		// The touched map stays where it was, but the fix still updates the driver's saved
		// position.
		assertEquals(31.4, app.getAppData().getDriverGeo().mLatitude, 1e-9);
		assertTrue(centredOn(map, 31.3, 121.5));
		main.findViewById(R.id.locate_btn).performClick();
		Jobs.until("locate to re-centre the map", () -> centredOn(map, 31.4, 121.6));

		View traffic = main.findViewById(R.id.traffic_btn);
		// Each traffic click flips the map's traffic layer and shows a toast for the new state.
		traffic.performClick();
		assertTrue(map.isTraffic());
		assertEquals("已开启实时路况", ShadowToast.getTextOfLatestToast());
		traffic.performClick();
		assertFalse(map.isTraffic());
		assertEquals("已关闭实时路况", ShadowToast.getTextOfLatestToast());

		// A third map click hides the map; reading with a default of true proves that false was
		// stored.
		mapBtn.performClick();
		assertEquals(View.GONE, map.getVisibility());
		assertFalse(settings().getBoolean("is_map_allowed", true));
	}

	// A won order shows the route and the passenger; audio, call, complain; "picked up" goes back ONLINE and reaches the server.
	@Test
	public void workingOrderEndsWithPickup() throws Exception {
		String[] passenger = new String[2];
		// The passenger orders 0.01 degrees north and east of the driver; passenger receives the
		// passenger's mobile and token.
		JSONObject ordered = passengerOrder(passenger, 31.2404, 121.4837);
		OrderInfo order = new OrderInfo();
		order.initWithJson(ordered.toString());
		// The driver wins the order on the server first, so the pickup below can be recorded
		// there.
		assertEquals(200, Jobs.call(c -> CoreLayer.getInstance().doGrabOrder(c, app.mCoreData,
				AppUtils.getDoGrabOrderParams(driver.mToken, LAT, LNG, "here", order.order_id, ""))).mEventCode);
		// the won order's audio, kept where OrderActivity keeps it
		FileUtils.writeFileFromStream(FileUtils.AppAudioFilePath, order.audio_name, new ByteArrayInputStream(new byte[] { 1, 2, 3 }));
		app.getAppData().changeOrderInfo(app, order);
		app.getAppData().changeDriverStatus(app, "WORKING");
		settings().edit().putBoolean("is_main_activity_first_create", false).commit();
		service();
		MainActivity main = main();
		MapView map = main.findViewById(R.id.mMapView);
		// The route is drawn once the map has three overlays; index 1 is the route and index 2 the
		// passenger's pin.
		Jobs.until("the route to the passenger", () -> map.getOverlays().size() == 3);
		GeoPoint end = ((RouteOverlay) map.getOverlays().get(1)).getRoute().getEnd();
		GeoPoint pin = ((ItemizedOverlay<?>) map.getOverlays().get(2)).getItem(0).getPoint();
		// Map points are in micro-degrees: 31.2404 × 1e6 = 31240400, with a tolerance of 1 for
		// rounding.
		assertEquals(31240400, end.getLatitudeE6(), 1);
		assertEquals(121483700, pin.getLongitudeE6(), 1);
		// The map stays centred on the driver, not on the passenger.
		assertTrue(centredOn(map, LAT, LNG));
		// While working, the car button is hidden and the work tab is shown.
		assertEquals(View.GONE, main.findViewById(R.id.car_btn).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.workTab_ll).getVisibility());

		main.findViewById(R.id.passengerAudio_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The app's media wrapper keeps its player in a private field, which is read by reflection
		// to check the source and playback.
		MediaPlayer voice = ReflectionHelpers.getField(app.mTaxiMediaPlayer, "mediaPlayer");
		assertEquals(DataSource.toDataSource(FileUtils.AppAudioFilePath + File.separator + order.audio_name), shadowOf(voice).getDataSource());
		assertTrue(voice.isPlaying());
		main.findViewById(R.id.passengerMobile_tv).performClick();
		assertEquals("tel:" + passenger[0], shadowOf(main).getNextStartedActivity().getDataString());
		main.findViewById(R.id.complain_btn).performClick();
		Intent complain = shadowOf(main).getNextStartedActivity();
		assertEquals(ComplainActivity.class.getName(), complain.getComponent().getClassName());
		// The complaint screen gets the order id as an int extra, and -1 would mean that it is
		// missing.
		assertEquals(order.order_id, complain.getIntExtra("order_id", -1));

		// Picking up the passenger ends the order locally: the status is ONLINE, only one overlay
		// is left and the car button is back.
		main.findViewById(R.id.getPassenger_tv).performClick();
		assertEquals("ONLINE", app.getAppData().getDriverStatus());
		assertEquals(1, map.getOverlays().size());
		assertEquals(View.VISIBLE, main.findViewById(R.id.car_btn).getVisibility());
		// Queries the order as the passenger, using the passenger's token, until the server's
		// status reads deal.
		Jobs.until("the server to record the pickup", () -> "deal".equals(((JSONObject) Jobs.call(c -> CoreLayer.getInstance()
				.doQueryOrder(c, app.mCoreData, params("token", passenger[1], "order_id", "" + order.order_id))).mEventObject)
				.getJSONObject("order").getString("status")));
	}

	// The horn button toggles the broadcast; a push_report fetches a new broadcast file that replaces the old one.
	@Test
	public void hornTogglesBroadcastAndReportReplacesIt() throws Exception {
		File old = new File(FileUtils.AppBroadcastAudioFilePath, "old.amr");
		FileUtils.writeFileFromStream(FileUtils.AppBroadcastAudioFilePath, old.getName(), new ByteArrayInputStream(new byte[] { 1 }));
		// Records the old file as the current broadcast, so the test can check that the report
		// replaces it.
		app.getAppData().changeBraodcastFile(app, "old.amr");
		MainActivity main = main();
		BroadcastListenerService service = service();
		// The service's own broadcast player, read by reflection.
		MediaPlayer player = ReflectionHelpers.getField(service, "broadcastMediaPlayer");
		main.findViewById(R.id.horn_btn).performClick();
		// The horn click only queues an intent; the last one with open_broadcast is handed to the
		// service by hand, with start ids after report's 1.
		service.onStartCommand(started("open_broadcast"), 0, 2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(DataSource.toDataSource(old.getPath()), shadowOf(player).getDataSource());
		assertTrue(player.isPlaying());
		main.findViewById(R.id.horn_btn).performClick();
		service.onStartCommand(started("open_broadcast"), 0, 3);
		assertFalse(player.isPlaying());

		// A new order's audio URL on the server serves as the report's audio; its last path
		// segment is the name the new file is expected to get.
		String audio = passengerOrder(new String[2], LAT, LNG).getJSONObject("info").getString("audio");
		String name = audio.substring(audio.lastIndexOf('/') + 1);
		// A push_report message in the json_data extra, in the form the service takes from a push.
		service.onStartCommand(new Intent(app, BroadcastListenerService.class)
				.putExtra("json_data", "{\"type\":\"push_report\",\"report\":{\"id\":1,\"audio\":\"" + audio + "\"}}"), 0, 4);
		Jobs.until("the new broadcast to play", () -> player.isPlaying());
		assertEquals(name, app.getAppData().getBroadcastFileName());
		assertEquals(DataSource.toDataSource(FileUtils.AppBroadcastAudioFilePath + File.separator + name), shadowOf(player).getDataSource());
		// Once the new file plays, the old broadcast file is deleted.
		assertFalse(old.exists());
	}

	// Logging out from More goes OFFLINE, stops the services and timers, closes the screens, notifies.
	@Test
	public void logoutFromMore() throws Exception {
		// Auto-login is set first, so the test can see logout clear it.
		settings().edit().putBoolean("is_auto_login", true).commit();
		MainActivity main = main();
		AlarmManager alarms = app.getSystemService(AlarmManager.class);
		// Building MainActivity schedules alarms, and logout must cancel every one of them.
		assertFalse(shadowOf(alarms).getScheduledAlarms().isEmpty());
		MoreActivity more = Robolectric.buildActivity(MoreActivity.class, new Intent(main, MoreActivity.class)).setup().get();
		more.findViewById(R.id.loginOut_btn).performClick();
		dialogButton(DialogInterface.BUTTON_POSITIVE);

		assertEquals("OFFLINE", app.getAppData().getDriverStatus());
		// Logout queues a status intent for the listener service.
		assertNotNull(started("driver_status"));
		assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
		List<String> stopped = new ArrayList<String>();
		// Drains the stopped-service queue; both services must be in it, and the list is the
		// failure message.
		for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null;)
			stopped.add(i.getComponent().getClassName());
		assertTrue(stopped.toString(), stopped.contains(BroadcastListenerService.class.getName())
				&& stopped.contains("com.mimerel.client.NotificationService"));
		assertFalse(settings().getBoolean("is_auto_login", true));
		assertTrue(main.isFinishing());
		assertTrue(more.isFinishing());
		// The notification is posted under the app name's resource id, and tapping it opens
		// LoginActivity.
		Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(R.string.app_name);
		assertTrue(n.extras.getCharSequence(Notification.EXTRA_TITLE).toString().endsWith("司机端下班啦"));
		assertEquals(LoginActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	private MainActivity main() {
		// Built with an explicit intent, so the activity's getIntent is not empty.
		return Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
	}

	private BroadcastListenerService service() {
		if (service == null)
			service = Robolectric.buildService(BroadcastListenerService.class).create().get();
		return service;
	}

	private SharedPreferences settings() {
		return app.getSharedPreferences("app_settings", 0);
	}

	// The last service intent the app started that carries the extra (the ones before it are dropped).
	private Intent started(String extra) {
		// Drains the whole queue and keeps the last intent with the extra, so a second call finds
		// only intents started after the first.
		Intent found = null;
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;)
			found = i.hasExtra(extra) ? i : found;
		return found;
	}

	// Runs the status change the app sent through the listener service, as Android would.
	private void report() {
		Intent sent = started("driver_status");
		assertNotNull("no status sent", sent);
		// Start id 1; the tests that call onStartCommand directly use 2, 3 and 4.
		service().onStartCommand(sent, 0, 1);
	}

	private boolean nearby() throws Exception {
		// True when the server's nearby-taxi list around LAT, LNG has an entry with the driver's
		// mobile.
		JSONArray taxis = (JSONArray) Jobs.call(c -> CoreLayer.getInstance().getNearbyTaxi(c, app.mCoreData,
				params("lat", "" + LAT, "lng", "" + LNG))).mEventObject;
		for (int i = 0; i < taxis.length(); i++) {
			if (taxis.getJSONObject(i).getString("mobile").equals(driver.mMobile))
				return true;
		}
		return false;
	}

	private void assertNotice(MainActivity main, int sound, String title) {
		// The activity's sound player, read by reflection to check which raw resource plays.
		MediaPlayer player = ReflectionHelpers.getField(main, "mMediaPlayer");
		assertEquals(sound, shadowOf(player).getSourceResId());
		assertTrue(player.isPlaying());
		Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(R.string.app_name);
		assertTrue(n.extras.getCharSequence(Notification.EXTRA_TITLE).toString().endsWith(title));
	}

	private void dialogButton(int which) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		// Idles the main looper so the work queued by the click has run before the next check.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Location fix(double lat, double lng) {
		Location l = new Location(LocationManager.NETWORK_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		// The fix gets both wall-clock and elapsed-realtime times, which Android's location API
		// needs for a complete fix.
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return l;
	}

	private static boolean centredOn(MapView map, double lat, double lng) {
		GeoPoint c = map.getMapCenter();
		// Compares in micro-degrees after the int cast on both sides; a missing centre counts as
		// not centred.
		return c != null && c.getLatitudeE6() == (int) (lat * 1e6) && c.getLongitudeE6() == (int) (lng * 1e6);
	}

	// A passenger (mobile and token kept in who) orders a taxi at the point with a recorded message; the order as the server pushes it.
	private JSONObject passengerOrder(String[] who, double lat, double lng) throws Exception {
		String mobile = Jobs.newMobile();
		// The passenger logs in with the code the server issues, writes a few bytes to a temp file
		// as the recording, orders with it, and the file is deleted once the call has returned.
		CoreMsg code = Jobs.call(c -> CoreLayer.getInstance().doGetCode(c, app.mCoreData, params("mobile", mobile)));
		CoreMsg login = Jobs.call(c -> CoreLayer.getInstance().doUserLogin(c, app.mCoreData,
				params("mobile", mobile, "code", ((JSONObject) code.mEventObject).optString("code"))));
		String token = ((JSONObject) login.mEventObject).getString("token");
		File recording = File.createTempFile("voice", ".amr");
		Files.write(recording.toPath(), new byte[] { 35, 33, 65, 77, 82 });
		CoreMsg order = Jobs.call(c -> CoreLayer.getInstance().doOrderTaxi(c, app.mCoreData, params("token", token,
				"lat", "" + lat, "lng", "" + lng, "position", "People's Square", "msg", "", "audio", recording.getPath())));
		recording.delete();
		who[0] = mobile;
		who[1] = token;
		return (JSONObject) order.mEventObject;
	}

	private static HashMap<String, String> params(String... keyValues) {
		HashMap<String, String> p = new HashMap<String, String>();
		// Pairs the arguments as key then value; an odd trailing key is dropped.
		for (int i = 0; i + 1 < keyValues.length; i += 2)
			p.put(keyValues[i], keyValues[i + 1]);
		return p;
	}
}
