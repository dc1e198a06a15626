/*
 * Fills a user's inbox on PmsApi, fetches it with NewMsg into PMSDB, and then checks the PMS
 * select, count, update and delete calls against the stored rows. It also sends read reports (by
 * range and by msgId list) and click reports, comparing the local readYn state with what the
 * server recorded. A server failure must leave local state unchanged. Each test uses a user name
 * built from System.nanoTime(), so server-side messages of other tests do not mix in.
 */
package com.drataro.sdk.api.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.database.Cursor;

import com.drataro.sdk.PMS;
import com.drataro.sdk.bean.Msg;
import com.drataro.sdk.common.util.DateUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.PmsApi;

/** New messages fetched into PMSDB, the PMS select / update / delete calls, read and click reports. */
@RunWith(RobolectricTestRunner.class)
public class NewMsgTest extends PmsTestBase {

	/**
	 * An expiry far enough ahead that deleteExpireMsg keeps these messages.
	 */
	private static final String FUTURE = "29991231000000";

	private JSONArray serverMsgs(String user) throws Exception {
		return PmsApi.userState(user).getJSONArray("msgs");
	}

	@Test
	public void newMessagesAreStoredAndPmsCallsWork() throws Exception {
		String user = "inbox-" + System.nanoTime();
		PmsApi.addMessage(user, "10", "공지", "t1", "m1", "http://m.service.example/1", FUTURE);
		// Message 2, in group 20, is already expired; it is later removed by deleteExpireMsg.
		PmsApi.addMessage(user, "20", "이벤트", "t2", "m2", "http://m.service.example/2", "20000101000000");
		PmsApi.addMessage(user, "10", "공지", "t3", "m3", "http://m.service.example/3", FUTURE);
		register(user);
		PMS pms = PMS.getInstance(ctx);

		// Passing "-1" as the last id fetches all three messages, so max_user_msg_id becomes "3".
		// Group 10 then holds messages 1 and 3: its newest userMsgId is "3" and its new count is
		// 2.
		assertEquals("000", call(cb -> new NewMsg(ctx).request("N", "-1", "-1", "1", "30", cb)));
		assertEquals("3", prefs.getString("max_user_msg_id"));
		assertEquals("http://m.service.example/3", pms.selectMsgWhereUserMsgId("3").appLink);
		assertEquals("3", pms.selectMsGrp("10").userMsgId);
		assertEquals("2", pms.selectMsGrp("10").newMsgCnt);

		// only what is newer than max_user_msg_id comes next time
		PmsApi.addMessage(user, "10", "공지", "t4", "m4", "http://m.service.example/4", FUTURE);
		// Passing the stored max id fetches only message 4, and the max moves to "4".
		assertEquals("000", call(cb -> new NewMsg(ctx).request("N", prefs.getString("max_user_msg_id"), "-1", "1", "30", cb)));
		assertEquals("4", prefs.getString("max_user_msg_id"));
		// Page 1 of size 2 lists newest first, so its first row is t4.
		Cursor c = pms.selectMsgList(1, 2);
		assertEquals(2, c.getCount());
		c.moveToFirst();
		assertEquals("t4", new Msg(c).pushTitle);
		// All four fetched messages are still unread.
		assertEquals(4, pms.selectNewMsgCnt());
		assertEquals("4", pms.selectMsGrp("10").userMsgId);

		// Range 1 to 3 in group 10 only covers messages 1 and 3 (2 is in group 20), so 2 rows
		// change and 2 unread remain (2 and 4).
		assertEquals(2, pms.updateReadMsg("10", "1", "3"));
		assertEquals(2, pms.selectNewMsgCnt());

		// Deleting expired message 2 leaves its group row in place until deleteEmptyMsgGrp removes
		// the now-empty group 20.
		pms.deleteExpireMsg();
		assertNull(pms.selectMsgWhereUserMsgId("2"));
		assertNotNull(pms.selectMsgWhereUserMsgId("1"));
		assertNotNull(pms.selectMsGrp("20"));
		pms.deleteEmptyMsgGrp();
		assertNull(pms.selectMsGrp("20"));
		assertNotNull(pms.selectMsGrp("10"));
	}

	@Test
	public void readAndClickReports() throws Exception {
		String user = "read-" + System.nanoTime();
		for (int i = 1; i <= 4; i++) {
			PmsApi.addMessage(user, "10", "공지", "t" + i, "m" + i, "http://m.service.example/" + i, FUTURE);
		}
		register(user);
		call(cb -> new NewMsg(ctx).request("N", "-1", "-1", "1", "30", cb));

		// a range of one group, both ends included
		assertEquals("000", call(cb -> new ReadMsg(ctx).request("10", "1", "2", cb)));
		assertEquals(2, db.selectNewMsgCnt());
		assertEquals("2", db.selectMsgGrp("10").newMsgCnt);
		// a read the server did not take stays unread here
		prefs.putString("pref_server_url", "http://pms.service.example:1/msg-api/");
		assertEquals("902", call(cb -> new ReadMsg(ctx).request("10", "3", "3", cb)));
		assertEquals(2, db.selectNewMsgCnt());
		prefs.putString("pref_server_url", "http://pms.service.example/msg-api/");
		JSONArray msgs = serverMsgs(user);
		assertEquals("YYNN", msgs.getJSONObject(0).getString("readYn") + msgs.getJSONObject(1).getString("readYn")
				+ msgs.getJSONObject(2).getString("readYn") + msgs.getJSONObject(3).getString("readYn"));

		// a list of msgIds
		String msgId = db.selectMsgWhereUserMsgId("4").msgId;
		JSONArray reads = new JSONArray().put(new JSONObject().put("msgId", msgId).put("workday", DateUtil.getNowDate()));
		assertEquals("000", call(cb -> new ReadMsg(ctx).request(reads, cb)));
		assertEquals("Y", db.selectMsgWhereMsgId(msgId).readYn);
		assertEquals(1, db.selectNewMsgCnt());
		assertEquals("Y", serverMsgs(user).getJSONObject(3).getString("readYn"));

		// A click report names the msgId and linkSeq; the server records it under the user's
		// clicks.
		JSONArray clicks = new JSONArray().put(new JSONObject().put("msgId", msgId).put("linkSeq", "1"));
		assertEquals("000", call(cb -> new ClickMsg(ctx).request(clicks, cb)));
		assertEquals(msgId, PmsApi.userState(user).getJSONArray("clicks").getJSONObject(0).getString("msgId"));
	}
}
