// Stands in for the push server: HTTP apply.htm issuing authCodes, send.htm delivering a message,
// and the MINA TCP server the push client (com.ixlerex.push) connects to.
package stubserver;

import com.ixlerex.push.codec.PushProtocolCodecFactory;
import com.ixlerex.push.protocol.MessageType;
import com.ixlerex.push.protocol.PushMethod;
import com.ixlerex.push.protocol.PushStatus;
import com.ixlerex.push.protocol.PushVersion;
import com.ixlerex.push.protocol.header.Header;
import com.ixlerex.push.protocol.request.ApplyRequest;
import com.ixlerex.push.protocol.request.KeepAliveRequest;
import com.ixlerex.push.protocol.response.ApplyResponse;
import com.ixlerex.push.protocol.response.Dict;
import com.ixlerex.push.protocol.response.KeepAliveResponse;
import com.ixlerex.push.protocol.response.SendMessageResponse;
import com.ixlerex.push.utils.Validator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;

public class PushServer {
	private final int httpPort, tcpPort;
	private HttpServer http;
	private NioSocketAcceptor acceptor;
	// client id -> {appkey, authCode} issued by apply.htm
	private final Map<String, String[]> issued = new ConcurrentHashMap<>();
	// client id -> its applied connection
	private final Map<String, IoSession> clients = new ConcurrentHashMap<>();

	public PushServer(int httpPort, int tcpPort) {
		this.httpPort = httpPort;
		this.tcpPort = tcpPort;
	}

	public void start() throws IOException {
		acceptor = new NioSocketAcceptor();
		acceptor.setReuseAddress(true);
		acceptor.getFilterChain().addLast("codec", new ProtocolCodecFilter(new PushProtocolCodecFactory()));
		acceptor.setHandler(new IoHandlerAdapter() {
			@Override
			public void messageReceived(IoSession session, Object message) {
				if (message instanceof ApplyRequest) {
					ApplyRequest r = (ApplyRequest) message;
					String[] code = r.getClientId() == null ? null : issued.get(r.getClientId());
					boolean ok = code != null && code[0].equals(r.getAppkey()) && code[1].equals(r.getAuthCode());
					if (ok) {
						session.setAttribute("clientid", r.getClientId());
						clients.put(r.getClientId(), session);
						System.out.println("push server: client " + r.getClientId() + " connected");
					}
					session.write(new ApplyResponse(header(PushMethod.APPLY, MessageType.SYSTEM),
							Integer.parseInt(ok ? PushStatus.SUCCESS : PushStatus.BAD_REQUEST)));
				} else if (message instanceof KeepAliveRequest) {
					session.write(new KeepAliveResponse(header(PushMethod.KEEPALIVE, MessageType.SYSTEM),
							Integer.parseInt(PushStatus.SUCCESS)));
				}
			}

			@Override
			public void sessionClosed(IoSession session) {
				Object id = session.getAttribute("clientid");
				if (id != null) {
					clients.remove(id, session);
				}
			}
		});
		acceptor.bind(new InetSocketAddress("127.0.0.1", tcpPort));
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
		http.createContext("/push-gs-server/apply.htm", ex -> {
			Map<String, String> p = params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			String appkey = p.get("appkey"), clientid = p.get("clientid"), authCode = "";
			String status = PushStatus.BAD_REQUEST;
			if (Validator.validateMD5(appkey) && clientid != null && !clientid.isEmpty()) {
				authCode = UUID.randomUUID().toString().replace("-", "");
				issued.put(clientid, new String[] { appkey, authCode });
				status = PushStatus.SUCCESS;
			}
			reply(ex, 200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><push status=\"" + status + "\" authCode=\"" + authCode
					+ "\"><host>127.0.0.1</host><port>" + acceptor.getLocalAddress().getPort() + "</port></push>");
		});
		http.createContext("/push-gs-server/send.htm", ex -> {
			Map<String, String> p = params(ex.getRequestURI().getRawQuery());
			IoSession session = p.get("clientid") == null ? null : clients.get(p.get("clientid"));
			if (session == null || !session.isConnected()) {
				reply(ex, 404, "not connected");
				return;
			}
			// query parameters other than clientid and title go as the message's dicts
			List<Dict> dicts = new ArrayList<>();
			for (Map.Entry<String, String> e : p.entrySet()) {
				if (!e.getKey().equals("clientid") && !e.getKey().equals("title")) {
					dicts.add(new Dict(e.getKey(), e.getValue()));
				}
			}
			String content = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			session.write(new SendMessageResponse(header(PushMethod.SENDMESSAGE, MessageType.MESSAGE),
					Integer.parseInt(PushStatus.SUCCESS),
					p.get("title"), content, dicts)).awaitUninterruptibly(5000);
			reply(ex, 200, "ok");
		});
		http.start();
	}

	public void stop() {
		if (http != null) {
			http.stop(0);
		}
		if (acceptor != null) {
			acceptor.dispose(true);
		}
	}

	public String getUrl() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/push-gs-server/";
	}

	private static Header header(PushMethod method, MessageType type) {
		Header h = new Header();
		h.setMethod(method);
		h.setVersion(PushVersion.PUSH_1_1);
		h.setMessageType(type);
		return h;
	}

	private static Map<String, String> params(String query) {
		Map<String, String> p = new LinkedHashMap<>();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				p.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return p;
	}

	private static void reply(HttpExchange ex, int code, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", code == 200 && body.startsWith("<") ? "text/xml; charset=UTF-8" : "text/plain; charset=UTF-8");
		ex.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
