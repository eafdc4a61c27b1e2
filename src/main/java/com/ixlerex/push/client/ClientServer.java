/*
 * Keeps a single push connection open using an Apache MINA NIO connector. start builds the filter
 * chain, installs ClientServerHandler and blocks until the connection completes or times out. stop
 * closes the session and disposes of the connector, and isAlive checks both. Because the connector
 * and session fields are static, every instance shares them. run lets start execute on its own
 * thread.
 */
package com.ixlerex.push.client;

import com.ixlerex.push.client.handler.ClientServerHandler;
import com.ixlerex.push.codec.PushProtocolCodecFactory;

import java.net.InetSocketAddress;

import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.logging.LoggingFilter;
import org.apache.mina.transport.socket.SocketConnector;
import org.apache.mina.transport.socket.nio.NioSocketConnector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ClientServer implements Runnable {
	private static final Logger logger = LoggerFactory.getLogger(ClientServer.class);
	private static final int BUFFER_SIZE = 1024;
	/**
	 * 240 seconds; a session with no reads or writes for that long is reported idle to the
	 * handler.
	 */
	private static final int IDLE_TIME = 4 * 60;
	private static SocketConnector connector = null;
	/**
	 * 50 seconds, used both as the connector timeout and as the wait in start.
	 */
	public static final int CONNECT_TIMEOUT = 50 * 1000;
	private static IoSession session;
	private String authCode;
	private String host;
	private int port;
	private String appkey;
	private String clientid;
	private MessageReceiver receiver;

	public ClientServer(String host, int port, String authCode, String appkey, String clientid, MessageReceiver receiver) {
		this.appkey = appkey;
		this.authCode = authCode;
		this.clientid = clientid;
		this.host = host;
		this.port = port;
		this.receiver = receiver;
	}

	public void start() {
		connector = new NioSocketConnector();
		connector.setConnectTimeoutMillis(CONNECT_TIMEOUT);
		// The logger sits before the codec, so it sees encoded bytes in both directions.
		connector.getFilterChain().addLast("logger", new LoggingFilter());
		connector.getFilterChain().addLast("codec", new ProtocolCodecFilter(new PushProtocolCodecFactory()));
		connector.setHandler(new ClientServerHandler(appkey, authCode, clientid, receiver,this));
		try {
			connector.getSessionConfig().setReadBufferSize(BUFFER_SIZE);
			connector.getSessionConfig().setReceiveBufferSize(BUFFER_SIZE);
			connector.getSessionConfig().setIdleTime(IdleStatus.BOTH_IDLE, IDLE_TIME);
			connector.getSessionConfig().setReuseAddress(true);
			ConnectFuture future = connector.connect(new InetSocketAddress(host, port));
			// Blocks the calling thread for up to the timeout without reacting to interrupts.
			future.awaitUninterruptibly(CONNECT_TIMEOUT);
			// The session stays null if the connection has not completed, which is why it is
			// null-checked here and in stop and isAlive.
			session = future.getSession();
			if (session != null) {
				logger.debug("this client server is started appkey ={} is start session={} ", appkey, session);
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	public void stop() {
		if (connector != null) {
			// Passing true closes the session immediately without flushing pending writes.
			if (session != null) session.close(true);
			if (!connector.isDisposed()) connector.dispose();
			logger.debug("this client is stoped ");
		}
	}

	public boolean isAlive() {
		return (connector != null && !connector.isDisposed() && connector.isActive() && session != null && session.isConnected());
	}

	@Override
	public void run() {
		try {
			start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getClientId() {
		return clientid;
	}
}
