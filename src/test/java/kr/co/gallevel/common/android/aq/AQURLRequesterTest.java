/*
 * Runs AQURLRequester, built on the Robolectric application context, against StandInServer routes
 * and checks the three ways it can end. A JSON command reply reaches finish as is, a page that
 * fails its JSON transform reaches finish as an empty string, and a 404 reaches fail with no
 * reply. submit() resets both outcome fields before each request and then idles the main looper
 * until one of them is set.
 */
package kr.co.gallevel.common.android.aq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import kr.co.gallevel.common.android.IURLRequestObserver;
import kr.co.gallevel.common.android.URLRequester;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.CommandServer;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AQURLRequesterTest implements IURLRequestObserver {

	private String reply;
	private boolean failed;

	public void finish(URLRequester request, String resultString) { reply = resultString; }
	public void fail(URLRequester request) { failed = true; }

	private void submit(String url, Map<String, String> params) throws Exception {
		// Reset so a result from the previous submit cannot end the polling loop early.
		reply = null;
		failed = false;
		new AQURLRequester(RuntimeEnvironment.getApplication(), this).submitWithUrl(url, params);
		for (int i = 0; i < 500 && reply == null && !failed; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void jsonTransformErrorAndFailure() throws Exception {
		StandInServer.start();
		CommandServer.accounts.put("park", "pw");
		Map<String, String> m = new HashMap<String, String>();
		m.put("command", "LoginCommand");
		m.put("userId", "park");
		m.put("userPassword", "pw");
		submit("http://cmd.service.example/nrc/Command", m);
		assertEquals("OK", new JSONObject(reply).getString("status"));

		submit("https://play.google.com/store/apps/details?id=x", null); // HTML: -103
		// The HTML page still ends in finish, with an empty string rather than null.
		assertEquals("", reply);

		submit("http://cmd.service.example/nowhere", null);
		assertEquals(true, failed);
		// A 404 calls fail only; finish never runs, so reply stays null.
		assertNull(reply);
	}
}
