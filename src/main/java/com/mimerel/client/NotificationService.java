package com.mimerel.client;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;

import com.gallano.taxi.service.BroadcastListenerService;

/**
 * Keeps the push connection: connects when created, and AlarmReceiver reconnects it on each
 * check alarm.
 */
public class NotificationService extends Service {

	/** Action of the check alarm that ServiceManager sets. */
	public static final String CHECK_ACTION = "mimerel_check_action";

	private final String LOGTAG = getClass().getSimpleName();

	private XmppManager xmppManager;
	private BroadcastReceiver alarmReceiver = new AlarmReceiver(this);
	// set once destroyed, so late connection callbacks start nothing
	private boolean destroyed;

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(LOGTAG, "onCreate");
		xmppManager = new XmppManager(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction(CHECK_ACTION);
		registerReceiver(alarmReceiver, filter);
		connect();
	}

	@Override
	public void onDestroy() {
		Log.d(LOGTAG, "onDestroy");
		destroyed = true;
		unregisterReceiver(alarmReceiver);
		disconnect();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public XmppManager getXmppManager() {
		return xmppManager;
	}

	public void connect() {
		if (!destroyed) {
			xmppManager.connect();
		}
	}

	public void disconnect() {
		xmppManager.disconnect();
	}

	/**
	 * Hands the current client id to BroadcastListenerService, which reports it with the status.
	 */
	public void startListenerService() {
		if (!destroyed) {
			Intent intent = new Intent(this, BroadcastListenerService.class);
			intent.putExtra("clientid_data", xmppManager.getClientid());
			startService(intent);
		}
	}
}
