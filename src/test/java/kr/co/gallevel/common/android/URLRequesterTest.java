/*
 * Runs URLRequester against CommandServer through plain HTTP URLs, recording finish and fail in
 * the test's own fields. It covers POST and GET form parameters, including a non-ASCII password,
 * and how a non-200 status or an unreachable host shows up in statusCode and message. The async
 * case reuses the main-looper polling used by the other Android tests.
 */
package kr.co.gallevel.common.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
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

@RunWith(RobolectricTestRunner.class)
public class URLRequesterTest implements IURLRequestObserver {

	/**
	 * The command path matches CommandServer's "/<app>/Command" pattern, so any other path answers
	 * 404.
	 */
	private static final String COMMAND = "http://cmd.service.example/nrc/Command";
	private String reply;
	private boolean failed;

	public void finish(URLRequester request, String resultString) { reply = resultString; }
	public void fail(URLRequester request) { failed = true; }

	@Before
	public void setUp() {
		StandInServer.start();
		// A Hangul password checks that form parameters are encoded and decoded so the two strings
		// still compare equal on the server.
		CommandServer.accounts.put("lee", "비번1");
	}

	private static Map<String, String> login(String password) {
		Map<String, String> m = new HashMap<String, String>();
		m.put("userId", "lee");
		m.put("userPassword", password);
		return m;
	}

	@Test
	public void postsAndGetsFormParameters() throws Exception {
		URLRequester r = new URLRequester(this);
		Map<String, String> m = login("비번1");
		m.put("command", "LoginCommand");
		r.submitWithUrl(COMMAND, m); // POST by default
		assertEquals("lee", new JSONObject(reply).getString("userId"));
		assertEquals(200, r.statusCode);

		reply = null;
		r.setMethod("GET");
		// GET with command in the query string and the login map as further parameters; the wrong
		// password gives LOGIN_FAIL in a 200 body, so finish runs and fail does not.
		r.submitWithUrl(COMMAND + "?command=LoginCommand", login("틀림"));
		assertEquals("LOGIN_FAIL", new JSONObject(reply).getString("status"));
		assertEquals(false, failed);
	}

	@Test
	public void failuresKeepStatusAndMessage() throws Exception {
		URLRequester r = new URLRequester(this);
		r.setMethod("GET");
		// The server answers 404 for this path; URLRequester calls fail() and keeps the status
		// code and reason phrase.
		r.submitWithUrl("http://cmd.service.example/nowhere", null);
		assertTrue(failed);
		assertEquals(404, r.statusCode);
		assertEquals("Not Found", r.message);

		failed = false; // async: a host that can't be reached, told on the main thread
		r = new URLRequester(this);
		r.setAsync(new RequestAsyncHandler());
		// The .invalid top-level domain never resolves, so the request fails before any HTTP
		// status exists and the message carries the host name.
		r.submitWithUrl("http://unknown.invalid/", null);
		for (int i = 0; i < 500 && !failed; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(failed);
		assertNull(reply);
		assertTrue(r.message.contains("unknown.invalid"));
	}
}
