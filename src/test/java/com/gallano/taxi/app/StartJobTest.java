/*
 * Checks MainApp.doInit: the test stores a driver, a status and online times, deletes the TTS data
 * file and clears started services and alarms. doInit must then build a new AppData from the
 * stored values while keeping no password, and copy the raw TTS resource whole. It must also start
 * the listener and push services, schedule a 90-second status alarm and install its own uncaught
 * exception handler. Last, the launcher intent must open LoginActivity with the stored mobile
 * filled in and an empty password.
 */
package com.gallano.taxi.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.gallano.taxi.Jobs;
import com.gallano.taxi.R;
import com.gallano.taxi.activity.LoginActivity;
import com.gallano.taxi.service.BroadcastListenerService;
import com.mimerel.client.NotificationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

/** What MainApp's start sets up, and the first screen it leads to. */
@RunWith(RobolectricTestRunner.class)
public class StartJobTest {

	@Test
	public void startReadsBackStoredStateStartsServicesAndOpensLogin() throws Exception {
		MainApp app = Jobs.app();
		// what an earlier run kept: the driver, the status and today's online time
		AppData kept = app.getAppData();
		kept.mPartner.mMobile = "13912345678";
		kept.mPartner.mPassword = "secret1";
		kept.mPartner.mName = "Wang";
		kept.changeDriverStatus(app, "WORKING");
		// saveDefault_info stores the partner and status so doInit can read them back.
		kept.saveDefault_info(app);
		// commit() writes synchronously, so the values are stored before doInit reads them.
		app.getSharedPreferences(AppConsts.DF_SECTION_CINFO, Context.MODE_PRIVATE).edit()
				.putLong(AppConsts.DF_KEY_P_ONLINETIME, 1234L).putLong(AppConsts.DF_KEY_P_TIMESTAMP, 5678L).commit();
		File tts = new File(app.getFilesDir(), "resource.irf");
		// Removed so its presence afterwards comes from doInit's copy.
		tts.delete();
		// Cleared so only services and alarms started by doInit are seen.
		shadowOf(app).clearStartedServices();
		shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().clear();

		app.doInit();

		AppData data = app.getAppData();
		// A new AppData instance, so the values below came from storage, not from the old object.
		assertTrue(data != kept);
		assertEquals("13912345678", data.mPartner.mMobile);
		assertEquals("Wang", data.mPartner.mName);
		assertEquals("WORKING", data.getDriverStatus());
		assertEquals(1234L, data.mOnlineTime);
		assertEquals(5678L, data.mLastTS);
		// the password is not kept on the device
		assertFalse(app.getSharedPreferences("dfs_info", Context.MODE_PRIVATE).contains(AppConsts.DF_KEY_P_PASSWORD));
		assertEquals("driver", app.mCoreData.mClientApp);
		// the TTS data is copied whole
		InputStream raw = app.getResources().openRawResource(R.raw.resource);
		long size = 0;
		// Counts the resource's bytes one at a time to compare with the copied file's length.
		while (raw.read() != -1)
			size++;
		raw.close();
		assertTrue(size > 0);
		assertEquals(size, tts.length());
		// the listener service and the push service start (one of them from its own thread)
		Set<String> started = new HashSet<String>();
		Jobs.until("services started", () -> {
			// Each poll drains the started-service queue into the set, since one service starts
			// from another thread and may come later.
			for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;)
				started.add(i.getComponent().getClassName());
			return started.contains(BroadcastListenerService.class.getName())
					&& started.contains(NotificationService.class.getName());
		});
		// the status alarm: every 90 s, to upload_driver_status_action
		boolean statusAlarm = false;
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
			statusAlarm |= alarm.interval == 90000 && "upload_driver_status_action".equals(shadowOf(alarm.operation).getSavedIntent().getAction());
		assertTrue(statusAlarm);
		// The handler is matched by class name as a nested class of MainApp.
		assertEquals(MainApp.class.getName() + "$GlobalExceptionHandler", Thread.getDefaultUncaughtExceptionHandler().getClass().getName());

		// the launcher screen shows the kept driver's mobile, and asks for the password
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The app's launcher intent must resolve to LoginActivity.
		assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
		assertEquals("13912345678", ((EditText) login.findViewById(R.id.mobile_et)).getText().toString());
		// Only the mobile is filled in; the password field starts empty.
		assertEquals("", ((EditText) login.findViewById(R.id.password_et)).getText().toString());
		assertFalse(login.isFinishing());
	}
}
