/*
 * Implements the client side of a push connection as an Apache MINA handler. When a session is
 * created it writes an apply request with the app key, auth code and client id, generating the id
 * if none was given. On idle it writes keep-alive requests. Incoming responses are routed by their
 * header method to the MessageReceiver callbacks, and a pushed message is acknowledged with an
 * ANNOUNCE request before it is delivered. When the session closes, the receiver is notified and
 * the owning ClientServer is stopped.
 */
package com.ixlerex.push.client.handler;

import com.ixlerex.push.client.ClientServer;
import com.ixlerex.push.client.MessageReceiver;
import com.ixlerex.push.protocol.MessageType;
import com.ixlerex.push.protocol.PushMethod;
import com.ixlerex.push.protocol.PushVersion;
import com.ixlerex.push.protocol.header.Header;
import com.ixlerex.push.protocol.request.Announce;
import com.ixlerex.push.protocol.request.ApplyRequest;
import com.ixlerex.push.protocol.request.KeepAliveRequest;
import com.ixlerex.push.protocol.response.ApplyResponse;
import com.ixlerex.push.protocol.response.Dict;
import com.ixlerex.push.protocol.response.KeepAliveResponse;
import com.ixlerex.push.protocol.response.Response;
import com.ixlerex.push.protocol.response.SendMessageResponse;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ClientServerHandler extends IoHandlerAdapter {

	private static final Logger logger = LoggerFactory.getLogger(ClientServerHandler.class);

	private String appkey;
	private String authCode;
	private MessageReceiver receiver;
	/**
	 * May be null at construction; sessionCreated fills it on the first session, and any later
	 * session of this handler reuses that value.
	 */
	private String clientid;

	/**
	 * Optional owner; sessionClosed stops it only when it is not null.
	 */
	ClientServer clientServer;

	public ClientServerHandler(String appkey, String authCode, String clientid, MessageReceiver receiver,
			ClientServer clientServer) {

		this.appkey = appkey;
		this.authCode = authCode;
		this.receiver = receiver;
		this.clientid = clientid;
		this.clientServer = clientServer;
	}

	@Override
	public void exceptionCaught(IoSession session, Throwable cause) throws Exception {
		// sessionClosed tells the receiver of the disconnect; here it hears the cause
		session.close(true);
		receiver.exceptionCaught(cause);
		logger.debug("cause={}", cause.getMessage());
	}

	@Override
	public void messageReceived(IoSession session, Object message) throws Exception {
		// The cast assumes the decoder produces only Response objects; any other type raises
		// ClassCastException here.
		Response response = (Response) message;
		if (response != null) {

			Header header = response.getHeader();

			if (header != null) {
				PushMethod method = header.getMethod();
				switch (method) {
				case KEEPALIVE:
					onKeepAliveResponse(session, response);
					break;
				case APPLY:
					onApplyResponse(session, response);
					break;
				case SENDMESSAGE:
					onSendMessageResponse(session, response);
					break;
				// ANNOUNCE and any other method are silently ignored.
				default:
					break;
				}
			}
		}
	}

	private void onSendMessageResponse(IoSession session, Response response) {

		// This relies on the decoder building a SendMessageResponse for every SENDMESSAGE header.
		SendMessageResponse smr = (SendMessageResponse) response;

		Header header = smr.getHeader();
		if (smr != null) {

			// Flattens the name/value pairs into a map; if a name repeats, the later value
			// overwrites the earlier one.
			Map<String, String> dicts = new HashMap<String, String>();
			List<Dict> ds = smr.getDicts();
			if (ds != null) {

				for (Dict dict : ds) {
					dicts.put(dict.getName(), dict.getValue());
				}
			}

			// The acknowledgement is an ANNOUNCE request of type REQUEST at version 1.1 that
			// carries only a header; it is sent only when the response had a header.
			if (header != null) {

				Header h = new Header();
				h.setMessageType(MessageType.REQUEST);
				h.setMethod(PushMethod.ANNOUNCE);
				h.setVersion(PushVersion.PUSH_1_1);

				Announce announce = new Announce(h);
				session.write(announce);
			}

			// The receiver gets the message whether or not an acknowledgement was written.
			receiver.receive(dicts, smr.getTitle(), smr.getContent());
		}
	}

	private void onApplyResponse(IoSession session, Response response) {

		ApplyResponse ar = (ApplyResponse) response;
		if (ar != null) {
			// The status code is passed through as is; this handler does not decide success or
			// failure.
			receiver.applyReturn(ar.getStatusCode());
		}

	}

	private void onKeepAliveResponse(IoSession session, Response response) {

		KeepAliveResponse kar = (KeepAliveResponse) response;
		if (kar != null) {
			receiver.keepAliveReturn(kar.getStatusCode());
		}
	}

	@Override
	public void messageSent(IoSession session, Object message) throws Exception {

		logger.debug("client session is messageSent;");
	}

	@Override
	public void sessionClosed(IoSession session) throws Exception {

		// Waits up to one second for the close and tells the receiver before the ClientServer is
		// stopped.
		close(session);

		if (clientServer != null) {
			clientServer.stop();
		}
	}

	@Override
	public void sessionCreated(IoSession session) throws Exception {

		Header header = new Header();
		header.setMethod(PushMethod.APPLY);
		header.setVersion(PushVersion.PUSH_1_1);

		ApplyRequest request = new ApplyRequest(header);
		request.setAppkey(appkey);
		request.setAuthCode(authCode);
		// The id is generated only once per handler, so a reconnect through the same handler keeps
		// the same id.
		if (clientid == null) {

			clientid = random();
		}
		request.setClientId(clientid);
		session.write(request);

		logger.debug("client session is sessionCreated;");
	}

	@Override
	public void sessionIdle(IoSession session, IdleStatus status) throws Exception {

		// Any idle status, whether read, write or both, triggers a keep-alive.
		sendKeepAliveRequest(session);

		logger.debug("client session is sessionIdle;");
	}

	@Override
	public void sessionOpened(IoSession session) throws Exception {

		logger.debug("client session is sessionOpened;");
	}

	private void close(IoSession session) {

		try {
			// The boolean result of await is ignored, so execution goes on after 1000 ms even if
			// the close has not finished.
			session.close(true).await(1000);
		} catch (InterruptedException e) {
			// Restores the interrupt flag so code further up the stack can still see the
			// interruption.
			Thread.currentThread().interrupt();
		}
		// Every close path reaches this line, so the receiver always hears of the disconnect
		// through a fixed message.
		receiver.exceptionCaught(new Exception("与服务器断开连接"));
	}

	private void sendKeepAliveRequest(IoSession session) {

		if (session != null) {

			Header header = new Header();
			header.setMethod(PushMethod.KEEPALIVE);
			header.setVersion(PushVersion.PUSH_1_1);

			KeepAliveRequest request = new KeepAliveRequest(header);
			session.write(request);
		}

	}

	private String random() {

		// The 36-character UUID string loses its 4 hyphens, which leaves 32 upper-case hex
		// characters.
		return UUID.randomUUID().toString().replace("-", "").toUpperCase();
	}
}
