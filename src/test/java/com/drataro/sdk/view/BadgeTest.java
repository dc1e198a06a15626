/*
 * Checks that TextViews bound as badges show the count of unread messages, update when
 * com.drataro.sdk.requery is broadcast, and stop updating after PMS.clear. unread() inserts a
 * message with readYn N, group 1 and an expiry far in the future, so it counts as unread.
 */
package com.drataro.sdk.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.drataro.sdk.PMS;
import com.drataro.sdk.SdkState;
import com.drataro.sdk.bean.Msg;
import com.drataro.sdk.db.PMSDB;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BadgeTest {

	private static void unread(Application app, String msgId) {
		Msg m = new Msg();
		m.msgId = msgId;
		m.readYn = "N";
		m.msgGrpCd = "1";
		m.expireDate = "99991231235959";
		PMSDB.getInstance(app).insertMsg(m);
	}

	@After
	public void tearDown() throws Exception {
		SdkState.reset();
	}

	@Test
	public void boundBadgesShowTheUnreadCountAndFollowARequery() throws Exception {
		SdkState.reset();
		Application app = RuntimeEnvironment.getApplication();
		PMS pms = SdkState.pms(app);
		unread(app, "11");
		TextView first = new TextView(app);
		TextView second = new TextView(app);
		pms.bindBadge(first);
		pms.bindBadge(second);
		assertEquals("1", first.getText().toString());

		unread(app, "12");
		// Starting from 11 unread, the test adds 12, marks 11 read and adds 13. That leaves 12 and
		// 13 unread, so both badges should read 2 after the requery.
		PMSDB.getInstance(app).updateReadMsgWhereMsgId("11");
		unread(app, "13");
		app.sendBroadcast(new Intent("com.drataro.sdk.requery"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("2", first.getText().toString());
		assertEquals("2", second.getText().toString());

		// After PMS.clear, a fourth unread message and a requery still leave the first badge at 2,
		// so clear detaches bound badges.
		PMS.clear();
		unread(app, "14");
		app.sendBroadcast(new Intent("com.drataro.sdk.requery"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("2", first.getText().toString());
	}
}
