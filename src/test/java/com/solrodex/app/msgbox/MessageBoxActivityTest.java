/*
 * Drives MessageBoxActivity against messages made through PmsApi. It registers a user, pushes one
 * message through a broadcast, and opens the inbox. It then checks row order, read flags, date
 * text, the click that marks message 2 read and opens NRC, the back button, and a push that the
 * server's list lacks. ctx, db, register and waitFor come from PmsTestBase.
 */
package com.solrodex.app.msgbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.drataro.sdk.PMS;
import com.drataro.sdk.SdkState;
import com.drataro.sdk.api.request.PmsTestBase;
import com.ralbelio.NRC.NRC;
import com.ralbelio.NRC.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.PmsApi;

/** The inbox lists the server's messages newest first; a click reports it read and opens NRC. */
@RunWith(RobolectricTestRunner.class)
public class MessageBoxActivityTest extends PmsTestBase {

	@Test
	public void listsNewestFirstAndClickReadsAndOpensLink() throws Exception {
		// The nanoTime suffix gives each run a fresh user, so the list holds only this run's three
		// messages.
		String user = "box-" + System.nanoTime();
		// another user's message first, so msgId and userMsgId differ
		PmsApi.addMessage("other-" + user, "10", "공지", "x", "x", "http://m.service.example/", "29991231000000");
		// After the loop, msgId holds the id returned for the third message.
		String msgId = null;
		for (int i = 1; i <= 3; i++) {
			msgId = PmsApi.addMessage(user, "10", "공지", "제목" + i, "내용" + i, "http://m.service.example/notice?no=" + i, "29991231000000");
		}
		register(user);
		// message 3 is pushed first: PushReceiver keeps a row under its msgId, which the fetched copy replaces
		SdkState.pms(ctx); // the app's PMS, started before pushes arrive
		// A separate variable is needed because msgId is reassigned in the loop, and the lambda
		// below can only capture a variable that is never reassigned.
		String pushed = msgId;
		ctx.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("i", pushed).putExtra("t", "T")
				.putExtra("notiTitle", "제목3").putExtra("notiMsg", "내용3"));
		// Waits until the pushed row is stored, so the inbox opens with it already in db.
		waitFor(() -> db.selectMsgWhereMsgId(pushed) != null);

		MessageBoxActivity box = Robolectric.setupActivity(MessageBoxActivity.class);
		ListView lv = (ListView) box.findViewById(R.id.listView1);
		// The adapter is set only once loading finishes, so it is polled for rather than read at
		// once.
		waitFor(() -> lv.getAdapter() != null);
		// The count is three, not four: the fetched copy of message 3 replaces the pushed row, and
		// the other user's message is not listed.
		assertEquals(3, lv.getAdapter().getCount());
		for (int i = 0; i < 3; i++) {
			View row = lv.getAdapter().getView(i, null, lv);
			// Row i holds message 3 - i, so row 0 is 제목3 and row 2 is 제목1.
			assertEquals("제목" + (3 - i), ((TextView) row.findViewById(R.id.txt_msg_title)).getText().toString());
			assertEquals("N", ((TextView) row.findViewById(R.id.txt_msg_readyn)).getText().toString());
			// The end date 29991231000000 appears as 2999.12.31 after the separator.
			assertTrue(((TextView) row.findViewById(R.id.txt_msg_date)).getText().toString().endsWith(" ~ 2999.12.31"));
		}

		// the second row is message 2
		shadowOf(lv).performItemClick(1);
		// The click's intent is the next started activity.
		Intent open = shadowOf(box).getNextStartedActivity();
		assertEquals(NRC.class.getName(), open.getComponent().getClassName());
		assertEquals("nrc://browser?url=http://m.service.example/notice?no=2", open.getDataString());
		PMS pms = PMS.getInstance(ctx);
		// userMsgId counts the user's own messages 1 to 3, which differs from msgId because
		// another user's message came first; the read report arrives later, hence the wait.
		waitFor(() -> "Y".equals(pms.selectMsgWhereUserMsgId("2").readYn));
		assertEquals("N", pms.selectMsgWhereUserMsgId("1").readYn);
		// Only the middle entry of the server's list is read, so the three flags join to "NYN".
		assertEquals("NYN", PmsApi.userState(user).getJSONArray("msgs").getJSONObject(0).getString("readYn")
				+ PmsApi.userState(user).getJSONArray("msgs").getJSONObject(1).getString("readYn")
				+ PmsApi.userState(user).getJSONArray("msgs").getJSONObject(2).getString("readYn"));

		// Starts NRC with the captured intent; its WebView loads the URL taken from after url=.
		NRC nrc = Robolectric.buildActivity(NRC.class, open).setup().get();
		assertEquals("http://m.service.example/notice?no=2", shadowOf((WebView) nrc.findViewById(R.id.browser)).getLastLoadedUrl());

		// The back button finishes the activity.
		box.findViewById(R.id.btn_back).performClick();
		assertTrue(box.isFinishing());

		// a push the server's list lacks keeps only what PushReceiver stored (no dates)
		ctx.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("i", "push-only").putExtra("t", "T")
				.putExtra("notiTitle", "제목4").putExtra("notiMsg", "내용4"));
		waitFor(() -> db.selectMsgWhereMsgId("push-only") != null);
		// A new inbox instance loads the list again, now with the push-only message.
		ListView lv2 = (ListView) Robolectric.setupActivity(MessageBoxActivity.class).findViewById(R.id.listView1);
		waitFor(() -> lv2.getAdapter() != null);
		assertEquals(4, lv2.getAdapter().getCount());
		// The push-only row is at index 3, and with no dates its date text is the separator alone.
		View row = lv2.getAdapter().getView(3, null, lv2);
		assertEquals(" ~ ", ((TextView) row.findViewById(R.id.txt_msg_date)).getText().toString());
	}
}
