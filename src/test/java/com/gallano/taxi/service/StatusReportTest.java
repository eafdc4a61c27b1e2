package com.gallano.taxi.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import com.gallano.taxi.Jobs;
import com.gallano.taxi.R;
import com.gallano.taxi.activity.LoginActivity;
import com.gallano.taxi.activity.MainActivity;
import com.gallano.taxi.app.AppData;
import com.gallano.taxi.app.MainApp;
import com.gallano.taxi.entity.AppUtils;
import com.gartetia.taxi.core.CoreLayer;
import com.gartetia.taxi.core.entity.CEPartner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.time.Duration;

/** The status report of BroadcastListenerService and TaxiManager (event 304) and what its answers do. */
@RunWith(RobolectricTestRunner.class)
public class StatusReportTest {
	private MainApp app;
	private CEPartner driver;
	private BroadcastListenerService service;
	private NotificationManager nm;

	@Before
	public void setUp() {
		driver = Jobs.loggedInDriver();
		app = Jobs.app();
		nm = app.getSystemService(NotificationManager.class);
		service = Robolectric.buildService(BroadcastListenerService.class).create().get();
	}

	// 200: today's online time grows by the time since the last report (60 s after a gap over 300 s, none while OFFLINE), the notification shows the server's time.
	@Test
	public void answeredReportCountsOnlineTime() throws Exception {
		AppData data = app.getAppData();
		data.mOnlineTime = 600;
		data.mLastTS = System.currentTimeMillis() - 120000;
		report();
		assertEquals(720, data.mOnlineTime, 1);
		assertEquals(data.mOnlineTime, app.getSharedPreferences("df_cinfo", 0).getLong("df_cinfo_onlinetime", -1));
		assertEquals("今日在线：0小时0分", text(notification("司机出车中")));

		data.mLastTS = System.currentTimeMillis() - 1000000;
		long before = data.mOnlineTime;
		report();
		assertEquals(before + 60, data.mOnlineTime);

		nm.cancelAll();
		data.changeDriverStatus(app, "OFFLINE");
		before = data.mOnlineTime;
		report();
		assertEquals(before, data.mOnlineTime);
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
	}

	// Every 90 s the status alarm makes the service report again.
	@Test
	public void alarmReportsEvery90Seconds() throws Exception {
		AlarmManager alarms = app.getSystemService(AlarmManager.class);
		ScheduledAlarm timer = null;
		for (ScheduledAlarm a : shadowOf(alarms).getScheduledAlarms())
			timer = "upload_driver_status_action".equals(shadowOf(a.operation).getSavedIntent().getAction()) ? a : timer;
		assertNotNull("no status alarm", timer);
		assertEquals(90000, timer.interval);
		while (shadowOf(app).getNextStartedService() != null)
			;
		shadowOf(alarms).fireAlarm(timer);
		Jobs.until("the alarm to reach the service", () -> {
			Intent i = shadowOf(app).getNextStartedService();
			return i != null && i.hasExtra("driver_status");
		});
	}

	// Each start holds the wake lock for two seconds, so two starts close together leave it free after.
	@Test
	public void startsCloseTogetherLeaveTheWakeLockFree() throws Exception {
		Field shared = BroadcastListenerService.class.getDeclaredField("lockStatic");
		shared.setAccessible(true);
		// earlier tests' services ended before their two seconds passed
		shared.set(null, null);
		service.onStartCommand(new Intent(), 0, 1);
		service.onStartCommand(new Intent(), 0, 2);
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertFalse(lock.isHeld());
	}

	// 8010: the same driver logged in on another phone, so this phone's token is refused: logout to LoginActivity with the reason.
	@Test
	public void loginElsewhereLogsOut() throws Exception {
		assertEquals(200, Jobs.call(c -> CoreLayer.getInstance().doPartnerLogin(c, app.mCoreData,
				AppUtils.getUserLoginParams(driver.mMobile, "123456"))).mEventCode);
		app.getSharedPreferences("app_settings", 0).edit().putBoolean("is_auto_login", true).commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		report();
		Jobs.until("the logout", () -> main.isFinishing());

		Intent login = shadowOf(main).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		String reason = login.getStringExtra("login_out_reason");
		assertTrue(reason, reason != null && reason.contains("重新登录"));
		assertEquals("OFFLINE", app.getAppData().getDriverStatus());
		assertFalse(app.getSharedPreferences("app_settings", 0).getBoolean("is_auto_login", true));
		assertTrue(shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertEquals(LoginActivity.class.getName(), shadowOf(notification("司机异常退出").contentIntent)
				.getSavedIntent().getComponent().getClassName());
		Robolectric.buildActivity(LoginActivity.class, login).setup();
		assertEquals(reason, ShadowToast.getTextOfLatestToast());
	}

	// 7002: no connection to the API server: the notification says so, with today's online time kept on the phone.
	@Test
	public void noNetworkNotifies() throws Exception {
		String api = System.getProperty("taxi.api.url");
		int closed;
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		app.getAppData().mOnlineTime = 5430;
		app.getAppData().mLastTS = System.currentTimeMillis();
		System.setProperty("taxi.api.url", "http://127.0.0.1:" + closed + "/api/data.php");
		try {
			report();
		} finally {
			System.setProperty("taxi.api.url", api);
		}
		assertEquals("今日在线：1小时30分", text(notification("司机网络连接异常")));
	}

	// Sends the current status through the service and waits until its task queue has handled the answer.
	private void report() throws Exception {
		service.onStartCommand(new Intent(app, BroadcastListenerService.class).putExtra("driver_status", ""), 0, 1);
		service.getExecutorService().submit(() -> { }).get();
	}

	private Notification notification(String title) throws Exception {
		Jobs.until("the notification " + title, () -> {
			Notification n = shadowOf(nm).getNotification(R.string.app_name);
			return n != null && n.extras.getCharSequence(Notification.EXTRA_TITLE).toString().endsWith(title);
		});
		return shadowOf(nm).getNotification(R.string.app_name);
	}

	private static String text(Notification n) {
		return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}
}
