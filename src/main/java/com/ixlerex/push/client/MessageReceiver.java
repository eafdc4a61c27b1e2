package com.ixlerex.push.client;

import java.util.Map;

/**
 * Callbacks of the push client, called from the connection's I/O thread.
 */
public interface MessageReceiver {

	/** A pushed message: its dicts (name to value), title and content. */
	void receive(Map<String, String> dicts, String title, String content);

	/** Status code of the server's answer to the apply request; 10 is success. */
	void applyReturn(int statusCode);

	/** The connection failed or was closed. */
	void exceptionCaught(Throwable t);

	/** Status code of the server's answer to a heartbeat; 10 is success. */
	void keepAliveReturn(int statusCode);
}
