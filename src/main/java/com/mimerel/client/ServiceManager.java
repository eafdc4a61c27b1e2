package com.mimerel.client;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import com.gallano.taxi.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Starts and stops the push service and its check alarm, whose broadcast AlarmReceiver handles.
 */
public class ServiceManager {
	private static final String LOGTAG = "ServiceManager";

	/**
	 * Check interval in milliseconds: 1000 × 60 = 60 seconds.
	 */
	private final int TimerInterval = 1000 * 60;

	private Context context;

	public ServiceManager(Context context) {
		this.context = context;
	}

	/**
	 * The client's settings, a properties file in res/raw/mimerel (appkey: the app's 32-hex key).
	 */
	public static Properties getSettings(Context context) {
		Properties props = new Properties();
		try {
			InputStream in = context.getResources().openRawResource(R.raw.mimerel);
			props.load(in);
			in.close();
		} catch (IOException e) {
			Log.e(LOGTAG, "settings not read", e);
		}
		return props;
	}

	public void startService() {
		context.startService(new Intent(context, NotificationService.class));
	}

	public void stopService() {
		context.stopService(new Intent(context, NotificationService.class));
	}

	public void startTimer() {
		long firstime = SystemClock.elapsedRealtime() + TimerInterval;
		AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarm.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstime, TimerInterval, getPendingIntent());
	}

	public void stopTimer() {
		AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarm.cancel(getPendingIntent());
	}

	// the same action and request code in start and stop, so cancel finds the alarm
	private PendingIntent getPendingIntent() {
		Intent intent = new Intent();
		intent.setAction(NotificationService.CHECK_ACTION);
		return PendingIntent.getBroadcast(context, 101, intent, 0);
	}
}
