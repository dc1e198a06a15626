/*
 * Covers device registration, session renewal, login and logout, and API error codes, checked on
 * two sides: the SDK's own state (preferences, PMSDB rows, certificate status, encryption key) and
 * what PmsApi recorded for the device and user. The tests rely on the ctx, prefs and db fields and
 * the register, call and waitFor helpers of PmsTestBase. Several steps run after the request
 * returns, so those results are polled for rather than asserted at once.
 */
package com.drataro.sdk.api.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.drataro.sdk.api.APIManager;
import com.drataro.sdk.bean.Logs;
import com.drataro.sdk.common.util.DateUtil;
import com.drataro.sdk.common.util.PMSUtil;
import com.drataro.sdk.push.mqtt.RestartReceiver;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.PmsApi;

/** Device registration and session with the PMS stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DeviceCertTest extends PmsTestBase {

	@Test
	public void registrationStoresKeysSendsPendingReportsAndLogs() throws Exception {
		// Both messages get an expiry far ahead so no expiry cleanup removes them; one is then
		// queued as a pending read and the other as a pending click.
		String read = PmsApi.addMessage("dc-user", "10", "공지", "t1", "m1", "http://m.service.example/1", "29991231000000");
		String click = PmsApi.addMessage("dc-user", "10", "공지", "t2", "m2", "http://m.service.example/2", "29991231000000");
		PMSUtil.arrayToPrefs(ctx, "read_list", new JSONObject().put("msgId", read).put("workday", DateUtil.getNowDate()));
		PMSUtil.arrayToPrefs(ctx, "click_list", new JSONObject().put("msgId", click).put("workday", DateUtil.getNowDate()));
		// A stored API log with flag "A" and today's date; it is expected to reach the server and
		// to leave the local table.
		Logs log = new Logs();
		log.date = DateUtil.getNowDateMo();
		log.time = "101010";
		log.logFlag = "A";
		log.api = "newMsg";
		log.param = "{}";
		log.result = "{\"code\":\"000\"}";
		db.insertLog(log);

		// register returns the appUserId under which PmsApi keeps this device.
		String appUserId = register("dc-user");

		assertEquals("devicecert_complete", PMSUtil.getDeviceCertStatus(ctx));
		assertEquals("dc-user", PmsApi.device(appUserId).getString("custId"));
		assertFalse(PMSUtil.getEncKey(ctx).isEmpty());
		assertEquals("Y", prefs.getString("msg_flag"));
		assertEquals("Y", prefs.getString("api_log_flag"));
		// The pending reports and the log upload run after registration has answered, so the test
		// polls until both queues are empty and the one-day log flag is set.
		waitFor(() -> prefs.getString("read_list").isEmpty() && prefs.getString("click_list").isEmpty()
				&& prefs.getBoolean("pref_oneday_log"));
		JSONObject user = PmsApi.userState("dc-user");
		// Only the message queued as read is marked read on the server; the clicked one stays
		// unread but shows up under clicks.
		assertEquals("Y", user.getJSONArray("msgs").getJSONObject(0).getString("readYn"));
		assertEquals("N", user.getJSONArray("msgs").getJSONObject(1).getString("readYn"));
		assertEquals(click, user.getJSONArray("clicks").getJSONObject(0).getString("msgId"));
		JSONArray logs = PmsApi.device(appUserId).getJSONArray("logs");
		assertEquals("newMsg", logs.getJSONObject(0).getString("api"));
		// the collected log is gone (the read / click calls running beside it may log themselves)
		android.database.Cursor left = db.selectLog("A", log.date);
		// Other calls may log with the same flag and date, so the check only rules out the row
		// with time "101010".
		while (left.moveToNext()) {
			assertNotEquals("101010", new Logs(left).time);
		}
		left.close();
		// MQTT: the private flag starts RestartReceiver
		boolean mqtt = false;
		// The MQTT start is seen as a broadcast whose component is RestartReceiver.
		for (Intent i : shadowOf((Application) ctx).getBroadcastIntents()) {
			mqtt |= i.getComponent() != null && RestartReceiver.class.getName().equals(i.getComponent().getClassName());
		}
		assertTrue(mqtt);
	}

	@Test
	public void callBeforeRegistrationRegistersFirstAndExpiredSessionRegistersAgain() throws Exception {
		PMSUtil.setCustId(ctx, "sess-user");
		prefs.putString("logined_cust_id", "sess-user");
		// A cust id is set, but the empty status shows the device has not registered yet.
		assertEquals("", PMSUtil.getDeviceCertStatus(ctx));
		// The call before registration still answers "000" and leaves the status complete, so the
		// SDK registered first and then sent SetConfig.
		assertEquals("000", call(cb -> new SetConfig(ctx).request("N", "Y", cb)));
		assertEquals("devicecert_complete", PMSUtil.getDeviceCertStatus(ctx));
		String appUserId = PMSUtil.getAppUserId(ctx);
		assertEquals("N", PmsApi.device(appUserId).getString("msgFlag"));
		assertEquals("N", prefs.getString("msg_flag"));

		String oldKey = PMSUtil.getEncKey(ctx);
		// After the server drops all sessions, a fresh key with the same appUserId shows the SDK
		// registered the same device again and then sent the request.
		PmsApi.expireSessions();
		assertEquals("000", call(cb -> new SetConfig(ctx).request("Y", "N", cb)));
		assertNotEquals(oldKey, PMSUtil.getEncKey(ctx));
		assertEquals(appUserId, PMSUtil.getAppUserId(ctx));
		assertEquals("N", PmsApi.device(appUserId).getString("notiFlag"));
		assertEquals("Y", prefs.getString("msg_flag"));
		assertEquals("N", prefs.getString("noti_flag"));

		// thirty minutes since the last answer: the session is renewed and the same request sent again
		oldKey = PMSUtil.getEncKey(ctx);
		// 1801000 ms is thirty minutes plus one second, just past the limit that makes the SDK
		// renew the session before sending.
		prefs.putString("pref_last_api_time", "" + (System.currentTimeMillis() - 1801000L));
		assertEquals("000", call(cb -> new SetConfig(ctx).request("N", "N", cb)));
		assertNotEquals(oldKey, PMSUtil.getEncKey(ctx));
		assertEquals("N", PmsApi.device(appUserId).getString("msgFlag"));
		// and when renewing fails, the caller hears of it
		prefs.putString("pref_last_api_time", "" + (System.currentTimeMillis() - 1801000L));
		// With port 1 no connection is made, so renewing fails; the caller gets "902" and the
		// status becomes devicecert_fail.
		prefs.putString("pref_server_url", "http://pms.service.example:1/msg-api/");
		assertEquals("902", call(cb -> new SetConfig(ctx).request("Y", "Y", cb)));
		assertEquals("devicecert_fail", PMSUtil.getDeviceCertStatus(ctx));
	}

	@Test
	public void loginAndLogout() throws Exception {
		String appUserId = register("old-user");
		db.testInsertMsgGrp("10", 2);

		// Logging in again as the user who registered keeps the two stored messages.
		assertEquals("000", call(cb -> new LoginPms(ctx).request("old-user", null, cb)));
		assertEquals(2, db.selectMsgList("10").getCount());

		// A different user clears the local message list and is stored as the logged-in cust id,
		// both here and on the server.
		assertEquals("000", call(cb -> new LoginPms(ctx).request("new-user", null, cb)));
		assertEquals(0, db.selectMsgList("10").getCount());
		assertEquals("new-user", prefs.getString("logined_cust_id"));
		assertEquals("new-user", PmsApi.device(appUserId).getString("custId"));

		db.testInsertMsgGrp("10", 1);
		// Logout clears the messages and empties the cust id locally and on the server.
		assertEquals("000", call(cb -> new LogoutPms(ctx).request(cb)));
		assertEquals(0, db.selectMsgList("10").getCount());
		assertEquals("", PMSUtil.getCustId(ctx));
		assertEquals("", prefs.getString("logined_cust_id"));
		assertEquals("", PmsApi.device(appUserId).getString("custId"));
	}

	@Test
	public void apiErrors() throws Exception {
		// An empty URL gives "904"; the outer call is the PmsTestBase helper, the inner one the
		// wrapper below.
		assertEquals("904", call(cb -> call(new APIManager(ctx), "", cb)));
		// an answer that is no API reply still reaches the caller with a code
		register("err-user");
		// This path answers with something that is no API reply, and the caller still gets code
		// "902".
		prefs.putString("pref_server_url", "http://pms.service.example/push-img/");
		assertEquals("902", call(cb -> new SetConfig(ctx).request("Y", "Y", cb)));

		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Marking both Wi-Fi and mobile as disconnected makes the request fail with "902" as well.
		for (int type : new int[] { ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE }) {
			shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
					type, 0, true, NetworkInfo.State.DISCONNECTED));
		}
		assertEquals("902", call(cb -> new SetConfig(ctx).request("Y", "Y", cb)));
	}

	/**
	 * api.call throws checked exceptions, so this wrapper turns them into AssertionError for use
	 * inside the callback lambda.
	 */
	private static void call(APIManager api, String url, APIManager.APICallback cb) {
		try {
			api.call(url, new JSONObject(), cb);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
