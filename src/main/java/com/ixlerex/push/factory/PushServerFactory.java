/*
 * Asks an HTTP service for a push server and then builds the client that connects to it. build
 * checks the app key, derives a client id, posts both to apply.htm and reads the XML reply's
 * status, authCode, host and port. Those values go into static fields shared by every instance,
 * and each call to build overwrites them. createServer reads them later, so it returns null until
 * a build call has supplied a host and a positive port.
 */
package com.ixlerex.push.factory;

import com.ixlerex.push.client.ClientServer;
import com.ixlerex.push.client.MessageReceiver;
import com.ixlerex.push.protocol.PushStatus;
import com.ixlerex.push.utils.EncodeUtils;
import com.ixlerex.push.utils.Validator;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class PushServerFactory {
	private static final String serverHost="http://push.example/push-gs-server/";
	private String appkey;
	/**
	 * Static, so the last successful build sets the value for every instance.
	 */
	private static String authCode;
	private MessageReceiver receiver;
	private static String host;
	private static int port;
	private String clientid;
	private ClientServer server;
	private static PushServerFactory factory = null;

	private PushServerFactory(String appkey, String clientid,
			MessageReceiver receiver) {

		this.appkey = appkey;
		this.clientid = clientid;
		this.receiver = receiver;
	}

	/**
	 * 创建一个 PushServerFactory 实例
	 * @param appkey
	 *            应用的key
	 * @param receiver
	 *            消息接收者
	 */
	public  static PushServerFactory build(String appkey, MessageReceiver receiver)
			throws Exception {

		return build(appkey, null, receiver);
	}

	/**
	 * 创建一个 PushServerFactory 实例
	 * @param appkey
	 *            应用的key
	 * @param clientid
	 *            客户端Id
	 * @param receiver
	 *            消息接收者
	 */
	public  static PushServerFactory build(String appkey, String clientid,
			MessageReceiver receiver) throws Exception {

		// The app key must pass the MD5 format check; otherwise build fails before any network
		// call.
		if (appkey == null || !Validator.validateMD5(appkey)) {

			throw new IllegalArgumentException("appkey is not allowed null");
		}

		// Without a client id, the id is hashed from the app key and a fresh UUID; a given id is
		// hashed with the app key and upper-cased.
		if (clientid == null || "".equals(clientid)) {

			clientid = createClientId(appkey);
		} else {

			clientid = EncodeUtils.md5(appkey, clientid).toUpperCase();
		}

		Document doc = apply(appkey, clientid);
		Element root = doc.getDocumentElement();

		// getAttribute returns an empty string when the attribute is missing, so a missing status
		// passes both checks and build continues.
		String status = root.getAttribute("status");
		if (status.equals(PushStatus.BAD_REQUEST)) {

			throw new IllegalArgumentException("请求参数异常！");
		} else if (status.equals(PushStatus.NO_SERVER)) {

			throw new Exception("暂时无服务！");
		}

		authCode = root.getAttribute("authCode");
		NodeList nodes = root.getChildNodes();
		if (nodes != null) {

			// Only element children named host or port are used; if one repeats, the last wins,
			// and a non-numeric port throws NumberFormatException out of build.
			for (int i = 0; i < nodes.getLength(); i++) {

				Node node = nodes.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE) {

					String nodeName = node.getNodeName();
					String nodeValue = node.getTextContent();

					if ("host".equals(nodeName)) {

						host = nodeValue;
					}

					if ("port".equals(nodeName)) {

						port = Integer.parseInt(nodeValue);
					}
				}
			}
		}

		factory = new PushServerFactory(appkey, clientid, receiver);
		
		return factory;
	}

	private  static Document apply(String appkey, String clientid)
			throws MalformedURLException, IOException, ProtocolException,
			ParserConfigurationException, SAXException {

		DocumentBuilderFactory domfac = DocumentBuilderFactory.newInstance();
		// the response comes from the network, so external entities are not resolved
		domfac.setFeature("http://xml.org/sax/features/external-general-entities", false);
		domfac.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		domfac.setExpandEntityReferences(false);
		DocumentBuilder dombuilder = domfac.newDocumentBuilder();

		// The system property push.server.url can replace the default base; apply.htm is appended
		// directly, so the base must end with a slash.
		StringBuffer sb = new StringBuffer(System.getProperty("push.server.url", serverHost)).append("apply.htm");
		URL url = new URL(sb.toString());

		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setRequestMethod("POST");
		// The connect timeout is 20 s and the read timeout is 100 s.
		conn.setConnectTimeout(20000);
		conn.setReadTimeout(100000);
		conn.setDoOutput(true);

		StringBuffer params = new StringBuffer();
		// The form body is appkey=...&clientid=..., with values appended without encoding and
		// bytes taken in the platform default charset.
		params.append("appkey").append("=").append(appkey);
		params.append("&clientid=").append(clientid);
		byte[] bytes = params.toString().getBytes();

		OutputStream out = conn.getOutputStream();
		try {
			out.write(bytes);
		} finally {
			out.close();
		}

		try {
			// The reply is parsed before the finally block disconnects, and the disconnect also
			// runs if parsing fails.
			return dombuilder.parse(conn.getInputStream());
		} finally {
			conn.disconnect();
		}
	}

	public ClientServer createServer() {

		// A live server is reused; otherwise a new one is built from the shared host, port and
		// authCode, or null is returned if they are missing.
		if (server != null && server.isAlive()) {
			return server;
		} else if (host != null && !"".equals(host) && port > 0) {
			return server = new ClientServer(host, port, authCode, appkey, clientid,
					receiver);
		}

		return null;
	}

	private  static String createClientId(String appkey) {

		// A new UUID on each call makes every generated id different.
		return EncodeUtils.md5(appkey, UUID.randomUUID());
	}

}
