/*
 * Stand-in for the PMS push messaging API server (msg-api/*.m) that com.drataro.sdk's APIManager
 * calls. Each request carries the form field "d": deviceCert.m sends its JSON encrypted with the
 * default key; every other call sends {"id": appUserId, "data": JSON encrypted with the device's
 * encKey}, the whole encrypted with the default key (AES as SA2Enc, Base64). Answers are encrypted
 * with the same key the request used; a request whose appUserId has no live session gets a plain
 * {"code":"105"} the client cannot decrypt.
 * It keeps devices (appUserId, encKey, custId, flags, collected logs) and, per user (the custId,
 * or the appUserId while nobody is logged in), messages with their read marks and the clicks.
 * Tests and the start command post messages with addMessage(...).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PmsApi implements HttpHandler {

	/** The key APIManager encrypts deviceCert.m and the outer envelope with. */
	static final String DEFAULT_KEY = "YOUR_DEFAULT_ENC_KEY";

	private static final class Device {
		String appUserId;
		String encKey;
		String custId = "";
		String msgFlag = "Y";
		String notiFlag = "Y";
		final JSONArray logs = new JSONArray();
	}

	private static final class User {
		final List<JSONObject> msgs = new ArrayList<>();
		final JSONArray clicks = new JSONArray();
		long lastUserMsgId;
	}

	private static final Map<String, Device> devicesByUuid = new HashMap<>();
	private static final Map<String, Device> sessions = new HashMap<>();
	private static final Map<String, User> users = new HashMap<>();
	private static long lastMsgId = 1000;
	private static long lastAppUserId;

	private static String collectApiLogFlag = "Y";
	private static String collectPrivateLogFlag = "N";
	private static String privateFlag = "Y";
	private static String privateProtocol = "T";

	/**
	 * Posts a message for a user (custId, or the device's appUserId when nobody is logged in).
	 * expireDate is yyyyMMddHHmmss; the message is stamped now and unread.
	 *
	 * @return the message's msgId
	 */
	public static synchronized String addMessage(String user, String msgGrpCd, String msgGrpNm, String pushTitle,
			String pushMsg, String appLink, String expireDate) {
		User u = user(user);
		JSONObject m = new JSONObject();
		try {
			m.put("userMsgId", String.valueOf(++u.lastUserMsgId));
			m.put("msgId", String.valueOf(++lastMsgId));
			m.put("msgGrpCd", msgGrpCd);
			m.put("msgGrpNm", msgGrpNm);
			m.put("pushTitle", pushTitle);
			m.put("pushMsg", pushMsg);
			m.put("msgText", pushMsg);
			m.put("appLink", appLink);
			m.put("iconName", "");
			m.put("map1", "");
			m.put("map2", "");
			m.put("map3", "");
			m.put("msgType", "T");
			m.put("readYn", "N");
			m.put("expireDate", expireDate);
			m.put("regDate", new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date()));
			u.msgs.add(m);
			return m.getString("msgId");
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The flags deviceCert.m gives every device from now on. */
	public static synchronized void appConfig(String apiLog, String privateLog, String privFlag, String protocol) {
		collectApiLogFlag = apiLog;
		collectPrivateLogFlag = privateLog;
		privateFlag = privFlag;
		privateProtocol = protocol;
	}

	/** Ends every session: the next call of any device answers 105 until it registers again. */
	public static synchronized void expireSessions() {
		sessions.clear();
	}

	/** What the server holds for a device: {appUserId, custId, msgFlag, notiFlag, logs}; null if unknown. */
	public static synchronized JSONObject device(String appUserId) throws JSONException {
		for (Device d : devicesByUuid.values()) {
			if (d.appUserId.equals(appUserId)) {
				return new JSONObject().put("appUserId", d.appUserId).put("custId", d.custId)
						.put("msgFlag", d.msgFlag).put("notiFlag", d.notiFlag).put("logs", new JSONArray(d.logs.toString()));
			}
		}
		return null;
	}

	/** What the server holds for a user: {msgs (with readYn), clicks}. */
	public static synchronized JSONObject userState(String user) throws JSONException {
		User u = user(user);
		return new JSONObject().put("msgs", new JSONArray(u.msgs.toString())).put("clicks", new JSONArray(u.clicks.toString()));
	}

	private static User user(String key) {
		User u = users.get(key);
		if (u == null) {
			u = new User();
			users.put(key, u);
		}
		return u;
	}

	private static String userKey(Device d) {
		return d.custId == null || d.custId.isEmpty() ? d.appUserId : d.custId;
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String api = path.substring(path.lastIndexOf('/') + 1);
		String d = StandInServer.params(ex).get("d");
		String plain;
		synchronized (PmsApi.class) {
			plain = answer(api, d);
		}
		StandInServer.reply(ex, 200, "text/plain", plain);
	}

	/** The body for one request: encrypted with the request's key, or plain when there is none. */
	private static String answer(String api, String d) {
		try {
			if (d == null || d.isEmpty()) {
				return result("100", "d is null").toString();
			}
			JSONObject outer;
			try {
				outer = new JSONObject(decrypt(d, DEFAULT_KEY));
			} catch (Exception e) {
				return result("104", "decrypt fail").toString();
			}
			if ("deviceCert.m".equals(api)) {
				return encrypt(deviceCert(outer).toString(), DEFAULT_KEY);
			}
			Device dev = sessions.get(outer.optString("id"));
			if (dev == null) {
				return result("105", "expired session").toString();
			}
			JSONObject req;
			try {
				req = new JSONObject(decrypt(outer.getString("data"), dev.encKey));
			} catch (Exception e) {
				return result("104", "decrypt fail").toString();
			}
			return encrypt(call(api, dev, req).toString(), dev.encKey);
		} catch (Exception e) {
			return "{\"code\":\"200\",\"msg\":\"" + e.getClass().getSimpleName() + "\"}";
		}
	}

	private static JSONObject deviceCert(JSONObject req) throws JSONException {
		String appKey = req.optString("appKey");
		String uuid = req.optString("uuid");
		if (appKey.isEmpty() || uuid.isEmpty()) {
			return result("100", "appKey or uuid is null");
		}
		Device dev = devicesByUuid.get(appKey + "/" + uuid);
		if (dev == null) {
			dev = new Device();
			dev.appUserId = "AU" + (++lastAppUserId);
			devicesByUuid.put(appKey + "/" + uuid, dev);
		}
		// a new session key for every registration
		sessions.values().remove(dev);
		dev.encKey = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
		sessions.put(dev.appUserId, dev);
		dev.custId = req.optString("custId");

		JSONObject res = result("000", "success");
		res.put("appUserId", dev.appUserId);
		res.put("encKey", dev.encKey);
		res.put("msgFlag", dev.msgFlag);
		res.put("notiFlag", dev.notiFlag);
		res.put("collectApiLogFlag", collectApiLogFlag);
		res.put("collectPrivateLogFlag", collectPrivateLogFlag);
		res.put("newMsgCnt", String.valueOf(unread(user(userKey(dev)))));
		res.put("privateFlag", privateFlag);
		res.put("privateProtocol", privateProtocol);
		return res;
	}

	private static JSONObject call(String api, Device dev, JSONObject req) throws JSONException {
		switch (api) {
		case "loginPms.m":
			if (req.optString("custId").isEmpty()) {
				return result("100", "custId is null");
			}
			dev.custId = req.getString("custId");
			return result("000", "success");
		case "logoutPms.m":
			dev.custId = "";
			return result("000", "success");
		case "setConfig.m":
			dev.msgFlag = req.optString("msgFlag", dev.msgFlag);
			dev.notiFlag = req.optString("notiFlag", dev.notiFlag);
			return result("000", "success").put("msgFlag", dev.msgFlag).put("notiFlag", dev.notiFlag);
		case "newMsg.m":
			return newMsg(user(userKey(dev)), req);
		case "readMsg.m":
			return readMsg(user(userKey(dev)), req);
		case "clickMsg.m":
			JSONArray clicks = req.optJSONArray("clicks");
			if (clicks == null) {
				return result("100", "clicks is null");
			}
			for (int i = 0; i < clicks.length(); i++) {
				user(userKey(dev)).clicks.put(clicks.get(i));
			}
			return result("000", "success");
		case "collectLog.m":
			JSONArray logs = req.optJSONArray("logs");
			if (logs == null) {
				return result("100", "logs is null");
			}
			for (int i = 0; i < logs.length(); i++) {
				dev.logs.put(logs.get(i));
			}
			return result("000", "success");
		default:
			return result("101", "unknown api " + api);
		}
	}

	/** type "N": messages after reqUserMsgId, "P": before it; msgGrpCd "-1" = every group; newest first, paged. */
	private static JSONObject newMsg(User u, JSONObject req) throws JSONException {
		String type = req.optString("type", "N");
		long ref = parse(req.optString("reqUserMsgId"), -1);
		String grp = req.optString("msgGrpCd", "-1");
		JSONObject pageInfo = req.optJSONObject("pageInfo");
		int page = (int) Math.max(1, parse(pageInfo == null ? "" : pageInfo.optString("page"), 1));
		int row = (int) Math.max(1, parse(pageInfo == null ? "" : pageInfo.optString("row"), 20));

		List<JSONObject> found = new ArrayList<>();
		for (int i = u.msgs.size() - 1; i >= 0; i--) {
			JSONObject m = u.msgs.get(i);
			long id = m.getLong("userMsgId");
			boolean inRange = "P".equals(type) ? (ref < 0 || id < ref) : id > ref;
			if (inRange && ("-1".equals(grp) || grp.equals(m.getString("msgGrpCd")))) {
				found.add(m);
			}
		}
		JSONArray msgs = new JSONArray();
		for (int i = (page - 1) * row; i < found.size() && i < page * row; i++) {
			msgs.put(found.get(i));
		}
		return result("000", "success").put("msgs", msgs).put("totalCnt", String.valueOf(found.size()));
	}

	/** Either {msgGrpCd, firstUserMsgId, lastUserMsgId} (a range, both ends included) or {reads: [{msgId}]}. */
	private static JSONObject readMsg(User u, JSONObject req) throws JSONException {
		JSONArray reads = req.optJSONArray("reads");
		if (reads != null) {
			for (int i = 0; i < reads.length(); i++) {
				String msgId = reads.getJSONObject(i).optString("msgId");
				for (JSONObject m : u.msgs) {
					if (m.getString("msgId").equals(msgId)) {
						m.put("readYn", "Y");
					}
				}
			}
			return result("000", "success");
		}
		if (!req.has("msgGrpCd")) {
			return result("100", "reads or msgGrpCd is null");
		}
		long first = parse(req.optString("firstUserMsgId"), Long.MAX_VALUE);
		long last = parse(req.optString("lastUserMsgId"), Long.MIN_VALUE);
		for (JSONObject m : u.msgs) {
			long id = m.getLong("userMsgId");
			if (m.getString("msgGrpCd").equals(req.getString("msgGrpCd")) && id >= first && id <= last) {
				m.put("readYn", "Y");
			}
		}
		return result("000", "success");
	}

	private static int unread(User u) throws JSONException {
		int n = 0;
		for (JSONObject m : u.msgs) {
			if ("N".equals(m.getString("readYn"))) {
				n++;
			}
		}
		return n;
	}

	private static long parse(String s, long dflt) {
		try {
			return Long.parseLong(s);
		} catch (NumberFormatException e) {
			return dflt;
		}
	}

	private static JSONObject result(String code, String msg) throws JSONException {
		return new JSONObject().put("code", code).put("msg", msg);
	}

	private static SecretKeySpec key(String key) {
		byte[] raw = new byte[16];
		byte[] src = key.getBytes(StandardCharsets.UTF_8);
		System.arraycopy(src, 0, raw, 0, Math.min(src.length, raw.length));
		return new SecretKeySpec(raw, "AES");
	}

	static String encrypt(String plain, String key) throws Exception {
		Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
		c.init(Cipher.ENCRYPT_MODE, key(key));
		return Base64.getEncoder().encodeToString(c.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
	}

	static String decrypt(String data, String key) throws Exception {
		Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
		c.init(Cipher.DECRYPT_MODE, key(key));
		return new String(c.doFinal(Base64.getDecoder().decode(data)), StandardCharsets.UTF_8);
	}
}
