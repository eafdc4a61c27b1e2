package com.mimerel.client;

import android.util.Log;

import com.gallano.taxi.broadcast.MessageReceiverImpl;
import com.ixlerex.push.client.ClientServer;
import com.ixlerex.push.factory.PushServerFactory;

/**
 * Owns the push client: applies for a server through PushServerFactory and runs the connection
 * off the main thread.
 */
public class XmppManager {

	private final String LOGTAG = getClass().getSimpleName();

	private NotificationService notificationService;
	private volatile ClientServer clientServer;
	private Thread connectThread;
	// "0" while no connection has been accepted
	private volatile String clientid = "0";

	public XmppManager(NotificationService notificationService) {
		this.notificationService = notificationService;
	}

	public boolean isConnected() {
		return clientServer != null && clientServer.isAlive();
	}

	/**
	 * Connects in a new thread unless connected or already connecting.
	 */
	public synchronized void connect() {
		if (isConnected() || (connectThread != null && connectThread.isAlive())) {
			return;
		}
		connectThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String appkey = ServiceManager.getSettings(notificationService).getProperty("appkey");
					ClientServer server = PushServerFactory.build(appkey,
							new MessageReceiverImpl(notificationService)).createServer();
					clientServer = server;
					if (server != null) {
						server.run();
					}
				} catch (Exception e) {
					Log.e(LOGTAG, "connect failed", e);
				}
			}
		});
		connectThread.start();
	}

	public void disconnect() {
		ClientServer server = clientServer;
		clientServer = null;
		if (server != null) {
			server.stop();
		}
	}

	/**
	 * Takes the client id of the connected client.
	 */
	public void refreshClientid() {
		ClientServer server = clientServer;
		if (server != null) {
			clientid = server.getClientId();
		}
	}

	public String getClientid() {
		return clientid;
	}

	public void setClientid(String clientid) {
		this.clientid = clientid;
	}
}
