package com.gartetia.taxi.core.command;

import android.util.Base64;

import com.gartetia.taxi.core.CoreData;
import com.gartetia.taxi.core.CoreMsg;
import com.gartetia.taxi.core.CoreMsgCode;
import com.gartetia.taxi.core.CoreMsgListener;
import com.gartetia.taxi.core.entity.CEPartner;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Shared work of every command: posts the command name, the client fields and the parameters as a
 * form to the API address, reads the answer {"code":..,"msg":..,"data":..} and tells the listener
 * once, in the caller's thread. A subclass gives its name, its event type and how data is read.
 */
public abstract class Command {
	private final String mName;
	private final int mEventType;

	protected Command(String name, int eventType) {
		mName = name;
		mEventType = eventType;
	}

	// Reads the answer's data (JSONObject, JSONArray or null) of a 200 answer; as is by default
	protected Object read(Object data) throws JSONException, java.text.ParseException {
		return data;
	}

	// Parameters that hold the path of a file to upload; the file goes as base64 in their place
	protected String[] files() {
		return new String[0];
	}

	public void excute(CoreMsgListener delegate, CoreData coreData, HashMap<String, String> parms) {
		CoreMsg msg = new CoreMsg();
		msg.mEventType = mEventType;
		String answer = null;
		try {
			answer = post(form(coreData, parms));
			if (answer == null) {
				msg.mEventCode = CoreMsgCode.K_CMC_ERR_APP_NETWORK;
				msg.mEventMsg = CoreMsgCode.APP_MSG_ERR_NETWORK;
			}
		} catch (IOException e) {
			msg.mEventCode = CoreMsgCode.K_CMC_APP_FAILURE; // the file to upload cannot be read
			msg.mEventMsg = CoreMsgCode.APP_MSG_ERR_FAILURE;
		}
		if (answer != null) {
			try {
				JSONObject json = new JSONObject(answer);
				msg.mEventCode = json.getInt("code");
				msg.mEventMsg = json.optString("msg", "");
				if (msg.mEventCode == CoreMsgCode.K_CMC_OK)
					msg.mEventObject = read(json.isNull("data") ? null : json.get("data"));
			} catch (Exception e) {
				msg.mEventCode = CoreMsgCode.K_CMC_ERR_APP_DATA;
				msg.mEventMsg = CoreMsgCode.APP_MSG_ERR_DATA;
				msg.mEventObject = null;
			}
		}
		if (delegate != null)
			delegate.onCoreMsg(msg);
	}

	private String form(CoreData coreData, HashMap<String, String> parms) throws IOException {
		HashMap<String, String> fields = new HashMap<String, String>();
		if (parms != null)
			fields.putAll(parms);
		for (String key : files()) {
			if (fields.get(key) != null)
				fields.put(key, Base64.encodeToString(readFile(fields.get(key)), Base64.NO_WRAP));
		}
		fields.put("cmd", mName);
		fields.put("client_agent", coreData.mClientAgent);
		fields.put("market", coreData.mMarket);
		fields.put("client_app", coreData.mClientApp);
		fields.put("device_uuid", coreData.mDevice_uuid);
		fields.put("device_ua", coreData.mDevice_ua);
		fields.put("app_version", coreData.mAppVersion);
		fields.put("app_vercode", String.valueOf(coreData.mAppVerCode));
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : fields.entrySet()) {
			if (sb.length() > 0)
				sb.append('&');
			sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
		}
		return sb.toString();
	}

	// Returns the answer, "" for an HTTP error (not readable), null when there is no connection
	private String post(String body) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(System.getProperty("taxi.api.url", CoreMsg.KJC_WEB_URL)).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return "";
			return new String(readAll(conn.getInputStream()), "UTF-8");
		} catch (IOException e) {
			return null;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	private static byte[] readFile(String path) throws IOException {
		return readAll(new FileInputStream(path));
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0)
				bos.write(buf, 0, n);
			return bos.toByteArray();
		} finally {
			in.close();
		}
	}

	// Shared readers of the answers' parts

	protected static CEPartner partner(Object data) throws JSONException {
		JSONObject p = (JSONObject) data;
		CEPartner partner = new CEPartner();
		partner.mID = p.getLong("id");
		partner.mMobile = p.getString("mobile");
		partner.mPassword = p.optString("password");
		partner.mToken = p.getString("token");
		partner.mAvatar = p.optString("avatar");
		partner.mCard = p.optString("card");
		partner.mCertificate = p.optString("certificate");
		partner.mCompany = p.optString("company");
		partner.mName = p.optString("name");
		partner.mPlateno = p.optString("plateno");
		partner.mFlowerNumber = p.optLong("flower_number");
		partner.mOrderNumber = p.optLong("order_number");
		return partner;
	}

	protected static Date date(String text, String pattern) throws java.text.ParseException {
		return new SimpleDateFormat(pattern, Locale.US).parse(text);
	}
}
