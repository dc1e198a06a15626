/*
 * Stand-in for the command server that Requester and RequesterForKeepLogined talk to
 * (https://<IConfig.getServerIp()>:<port>/<appName>/Command, form parameters, JSON replies).
 * "LoginCommand" checks userId / userPassword against the accounts a test adds and opens a
 * session (cookie); every other command needs a live session, else it answers LOGIN_FAIL, and
 * with one it answers OK with the user, the command and its parameters. A test can drop the sessions.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class CommandServer implements HttpHandler {

	/** userId -> password */
	public static final Map<String, String> accounts = new ConcurrentHashMap<>();
	/** session id -> userId */
	public static final Map<String, String> sessions = new ConcurrentHashMap<>();

	@Override
	public void handle(HttpExchange ex) throws IOException {
		if (!ex.getRequestURI().getPath().matches("/[^/]+/Command")) {
			StandInServer.reply(ex, 404, "text/plain", "no command at " + ex.getRequestURI().getPath());
			return;
		}
		Map<String, String> p = StandInServer.params(ex);
		String command = String.valueOf(p.get("command"));
		JSONObject out = new JSONObject();
		try {
			if (command.equals("LoginCommand")) {
				String id = p.get("userId");
				if (id != null && p.get("userPassword") != null && p.get("userPassword").equals(accounts.get(id))) {
					String session = UUID.randomUUID().toString();
					sessions.put(session, id);
					ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + session + "; Path=/");
					out.put("status", "OK").put("userId", id);
				} else {
					out.put("status", "LOGIN_FAIL").put("message", "아이디 또는 비밀번호가 틀립니다.");
				}
			} else {
				String session = session(ex);
				String user = session == null ? null : sessions.get(session);
				if (user == null) {
					out.put("status", "LOGIN_FAIL");
				} else {
					out.put("status", "OK").put("command", command).put("userId", user).put("params", new JSONObject(p));
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		StandInServer.reply(ex, 200, "application/json", out.toString());
	}

	private static String session(HttpExchange ex) {
		List<String> cookies = ex.getRequestHeaders().get("Cookie");
		if (cookies != null) {
			for (String header : cookies) {
				for (String c : header.split(";")) {
					c = c.trim();
					if (c.startsWith("JSESSIONID=")) {
						return c.substring("JSESSIONID=".length());
					}
				}
			}
		}
		return null;
	}
}
