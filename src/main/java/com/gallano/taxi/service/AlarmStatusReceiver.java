/*
 * Receives broadcasts and, for each one, asks the owning BroadcastListenerService to start itself
 * again with an empty "driver_status" extra.
 */
package com.gallano.taxi.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

class AlarmStatusReceiver extends BroadcastReceiver {
	private final String LOGTAG = getClass().getSimpleName();
	private BroadcastListenerService broadcastService; 
	
    public AlarmStatusReceiver(BroadcastListenerService broadcastService) {
    	super();
    	this.broadcastService = broadcastService;
    }
    
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Log.d(LOGTAG, "Message fired...............");
		{
			Intent serviceIntent = new Intent();
			serviceIntent.putExtra("driver_status", "");
			serviceIntent.setClass(context, BroadcastListenerService.class);
			// The intent targets the same service class, so Android delivers it to the running
			// instance's onStartCommand rather than creating a second one.
			broadcastService.startService(serviceIntent);
		}
	}

}
