/*
 * Broadcast receiver that, for every intent it gets, whatever its action, checks the service's
 * XMPP connection and either has the service reconnect or, when already connected, starts its
 * listener service.
 */
package com.mimerel.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AlarmReceiver extends BroadcastReceiver {

	private final String LOGTAG = getClass().getSimpleName();

    private NotificationService notificationService;

    public AlarmReceiver(NotificationService notificationService) {
        this.notificationService = notificationService;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(LOGTAG, "check network");
        String action = intent.getAction();
        Log.d(LOGTAG, "action=" + action);
        // While the service has no XMPP manager yet, the broadcast is only logged.
        if (notificationService.getXmppManager() != null) {
        	if(!notificationService.getXmppManager().isConnected()){
        		notificationService.connect();
        	} else {
        		notificationService.startListenerService();
        	}
        }
    }

}
