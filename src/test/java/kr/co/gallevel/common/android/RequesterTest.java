/*
 * Runs Requester against the CommandServer handler that StandInServer.start() brings up, with the
 * test class itself as the observer recording the reply, a failure, and whether that failure
 * arrived on the main looper. Each test starts with no sessions, so the first non-login command
 * always meets LOGIN_FAIL, and the tests check that Requester logs in with the IConfig
 * credentials, resends, and hands back the second answer. Synchronous submits fill the fields
 * before returning. Async submits go through RequestAsyncHandler and only land once the test idles
 * the Robolectric main looper.
 */
package kr.co.gallevel.common.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.CommandServer;
import standin.StandInServer;

/**
 * Implements IRequestObserver so that every Requester built with `this` writes its outcome into
 * the fields below.
 */
@RunWith(RobolectricTestRunner.class)
public class RequesterTest implements IRequestObserver {

	/**
	 * Mutable so a test can change the credentials or port that config reports before it builds a
	 * Requester.
	 */
	private String password = "pw1";
	private String port = "443";
	private String reply;
	private boolean failed;
	/**
	 * Set by fail(): true only when the callback ran on the main looper, which is what the async
	 * tests expect of RequestAsyncHandler.
	 */
	private boolean failedOnMain;

	/**
	 * Reads password and port at each call, so later changes to those fields reach the next
	 * request; the parameter map it returns is null.
	 */
	private final IConfig config = new IConfig() {
		public String getAppName() { return "nrc"; }
		public String getServerIp() { return "cmd.service.example"; }
		public String getServerPort() { return port; }
		public String getUserId() { return "kim"; }
		public String getUserPassword() { return password; }
		public HashMap<String, Object> getParameterDic() { return null; }
	};

	public void finish(Requester request, String resultString) { reply = resultString; }
	public void fail(Requester request) { failed = true; failedOnMain = Looper.myLooper() == Looper.getMainLooper(); }

	@Before
	public void setUp() {
		StandInServer.start();
		CommandServer.accounts.put("kim", "pw1");
		CommandServer.sessions.clear(); // any session the client holds is stale
	}

	/**
	 * Builds the form map from the command name plus key/value pairs, e.g.
	 * command("PayListCommand", "page", "2") gives {command=PayListCommand, page=2}; an odd number
	 * of pairs throws ArrayIndexOutOfBoundsException.
	 */
	private static Map<String, String> command(String command, String... kv) {
		Map<String, String> m = new HashMap<String, String>();
		m.put("command", command);
		for (int i = 0; i < kv.length; i += 2) {
			m.put(kv[i], kv[i + 1]);
		}
		return m;
	}

	@Test
	public void loginFailLogsInAgainAndResendsThenReplies() throws Exception {
		Requester r = new Requester(config, this);
		// With no session the server answers LOGIN_FAIL, so an OK reply that echoes page 2 shows
		// Requester logged in as "kim" and resent the original parameters.
		r.submitWithParameters(command("PayListCommand", "page", "2"));
		JSONObject o = new JSONObject(reply);
		assertEquals("OK", o.getString("status"));
		assertEquals("kim", o.getString("userId"));
		assertEquals("2", o.getJSONObject("params").getString("page"));

		reply = null; // the session now lives: a plain reply
		r.submitWithParameters(command("InfoCommand"));
		assertEquals("InfoCommand", new JSONObject(reply).getString("command"));
		// A single session means the second command reused the first login instead of opening
		// another.
		assertEquals(1, CommandServer.sessions.size());
	}

	@Test
	public void loginFailures() throws Exception {
		// The server's account keeps "pw1", so the automatic login fails and Requester must call
		// fail() without ever calling finish().
		password = "changed";
		Requester r = new Requester(config, this);
		r.submitWithParameters(command("PayListCommand"));
		assertNull(reply);
		assertEquals(true, failed);

		// LOGIN_FAIL on the login command itself goes back as it is
		failed = false;
		r.submitWithParameters(command("LoginCommand", "userId", "kim", "userPassword", "bad"));
		assertEquals("LOGIN_FAIL", new JSONObject(reply).getString("status"));
		assertEquals(false, failed);
		// A failed LoginCommand opens no session.
		assertEquals(0, CommandServer.sessions.size());
	}

	@Test
	public void asyncRepliesThroughTheHandlerAfterRelogin() throws Exception {
		Requester r = new Requester(config, this);
		r.setAsync(new RequestAsyncHandler());
		r.submitWithParameters(command("PayListCommand", "page", "3"));
		// Polls for up to 500 rounds of 20 ms, about 10 s, idling the main looper each round so
		// messages posted by the handler run.
		for (int i = 0; i < 500 && reply == null && !failed; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		JSONObject o = new JSONObject(reply);
		assertEquals("OK", o.getString("status"));
		assertEquals("3", o.getJSONObject("params").getString("page"));
	}

	@Test
	public void concurrentAsyncRequestsShareTheClient() throws Exception {
		// Opens a session first with a synchronous LoginCommand, before the four async requests
		// start.
		new Requester(config, this).submitWithParameters(command("LoginCommand", "userId", "kim", "userPassword", "pw1"));
		// Keyed by Requester, so four distinct entries mean each of the four requests answered
		// once; a concurrent map because callbacks may run off the test thread.
		final Map<Requester, String> replies = new java.util.concurrent.ConcurrentHashMap<Requester, String>();
		IRequestObserver observer = new IRequestObserver() {
			public void finish(Requester request, String resultString) { replies.put(request, resultString); }
			public void fail(Requester request) { replies.put(request, "fail"); }
		};
		for (int i = 0; i < 4; i++) {
			Requester r = new Requester(config, observer);
			r.setAsync(new RequestAsyncHandler());
			r.submitWithParameters(command("InfoCommand", "n", "" + i));
		}
		for (int i = 0; i < 500 && replies.size() < 4; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(4, replies.size());
		for (String reply : replies.values()) {
			assertEquals(reply, "OK", new JSONObject(reply).getString("status"));
		}
	}

	@Test
	public void asyncNetworkFailureReachesTheObserverThroughTheHandler() throws Exception {
		port = "1"; // nothing listens there
		Requester r = new Requester(config, this);
		r.setAsync(new RequestAsyncHandler());
		r.submitWithParameters(command("InfoCommand"));
		for (int i = 0; i < 500 && !failed; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Nothing listens on port 1, so the connection fails and the failure must still reach
		// fail() on the main thread.
		assertEquals(true, failedOnMain);
	}
}
