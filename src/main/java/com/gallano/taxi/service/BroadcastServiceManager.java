/*
 * Starts and stops BroadcastListenerService and manages a repeating alarm that broadcasts
 * "upload_driver_status_action". stopTimer must rebuild the same intent and request code as
 * startTimer so the alarm can be cancelled.
 */
package com.gallano.taxi.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

public class BroadcastServiceManager {
	private Context context;
	
	/**
	 * 90 000 ms, i.e. 90 seconds between alarms.
	 */
	private final int TimerInterval = 1000 * 90;
	
	public BroadcastServiceManager(Context context) 
	{
		this.context = context;
	}
	public void startService() 
	{
		// The start request is sent from a new thread, so this method returns without waiting for
		// it.
		new Thread(new Runnable(){
			@Override
			public void run() 
			{
				Intent intent = BroadcastListenerService.getIntent(context);
				context.startService(intent);
			}}).start();
	}

	public void stopService() {
		Intent intent = BroadcastListenerService.getIntent(context);
		context.stopService(intent);
	}
	
	public void startTimer(){
		Intent intent = new Intent();
		intent.setAction("upload_driver_status_action");
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 100, intent, 0);
		// The first alarm is due 10 seconds after the call, measured on the elapsed-realtime
		// clock, which keeps counting during sleep.
		long firstime = SystemClock.elapsedRealtime() + 10000;
		AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// The wakeup type wakes the device, and the inexact repeat lets the system batch the
		// alarms, so the times are not exact.
		alarm.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP , firstime, TimerInterval, pendingIntent);
	}
	
	public void stopTimer(){
		// must match the intent used in startTimer so the alarm's PendingIntent is found
		Intent intent = new Intent();
		intent.setAction("upload_driver_status_action");
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 100, intent, 0);
		AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarm.cancel(pendingIntent );
	}

}
