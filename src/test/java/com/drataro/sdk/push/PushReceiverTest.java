/*
 * Drives the SDK push receiver with GCM broadcasts under Robolectric and checks what follows. The
 * checks cover registration id storage, duplicate suppression in TBL_MSG, the app-scoped
 * com.drataro.sdk.push rebroadcast, the posted notification and its tap action, the popup activity
 * and its timeout, the listener veto, and image pushes. setUp resets SDK state through SdkState
 * and registers a receiver that collects every rebroadcast into pushed. tearDown resets again so
 * the static PMS and database instances do not carry over between tests. receive() idles the main
 * looper so the receiver's work is done before any assertion.
 */
package com.drataro.sdk.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.drataro.sdk.OnReceivePushListener;
import com.drataro.sdk.PMS;
import com.drataro.sdk.SdkState;
import com.drataro.sdk.common.util.Prefs;
import com.drataro.sdk.db.PMSDB;
import com.ralbelio.NRC.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PushReceiverTest {

	/** The inbox the popup's detail button opens (set with PMS.setInboxActivity). */
	public static class Inbox extends Activity {
	}

	private Application app;
	private PMS pms;
	private NotificationManager nm;
	/**
	 * Filled by the receiver registered in setUp. Assertions count its entries to see how many
	 * pushes were rebroadcast.
	 */
	private final List<Intent> pushed = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		SdkState.reset();
		app = RuntimeEnvironment.getApplication();
		pms = SdkState.pms(app);
		nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				pushed.add(intent);
			}
		}, new IntentFilter("com.drataro.sdk.push"));
	}

	@After
	public void tearDown() throws Exception {
		SdkState.reset();
	}

	/**
	 * Arguments alternate key, value. An odd count makes keyValues[i + 1] throw
	 * ArrayIndexOutOfBoundsException on the last key.
	 */
	private void receive(String... keyValues) {
		Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE");
		for (int i = 0; i < keyValues.length; i += 2) {
			gcm.putExtra(keyValues[i], keyValues[i + 1]);
		}
		app.sendBroadcast(gcm);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private int stored(String msgId) {
		// Counts rows with the given MSG_ID, so a duplicate push shows up as 2 and a dropped one
		// as 0.
		try (Cursor c = PMSDB.getInstance(app).rawQuery("SELECT COUNT(0) FROM TBL_MSG WHERE MSG_ID = ?", new String[] { msgId })) {
			c.moveToFirst();
			return c.getInt(0);
		}
	}

	@Test
	public void getInstanceAsksGcmForAnIdAndRegistrationStoresIt() throws Exception {
		// Resets again and clears the recorded service starts so that only the starts caused by
		// this getInstance call are scanned.
		SdkState.reset();
		shadowOf(app).clearStartedServices();
		PMS.getInstance(app, "123456789012");
		Intent ask;
		// Skips other started services until the REGISTER request. If none is found,
		// getNextStartedService returns null and getAction throws, which fails the test.
		while (!"com.google.android.c2dm.intent.REGISTER".equals((ask = shadowOf(app).getNextStartedService()).getAction())) {
		}
		assertEquals("123456789012", ask.getStringExtra("sender"));

		Intent reg = new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "gcm-token-1");
		app.sendBroadcast(reg);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("gcm-token-1", new Prefs(app).getString("registration_id"));
	}

	@Test
	public void textPushIsStoredOnceBroadcastNotifiedAndShownInThePopup() throws Exception {
		pms.setInboxActivity(Inbox.class.getName());
		pms.setPushPopupShowingTime(5000);

		// The same push arrives twice. The test expects one stored row and one rebroadcast, so the
		// second copy with id 501 is dropped.
		receive("i", "501", "t", "T", "notiTitle", "새 소식", "notiMsg", "할인 쿠폰이 도착했습니다");
		receive("i", "501", "t", "T", "notiTitle", "새 소식", "notiMsg", "할인 쿠폰이 도착했습니다");

		assertEquals(1, stored("501"));
		assertEquals(1, pushed.size());
		assertEquals("501", pushed.get(0).getStringExtra("i"));
		assertEquals(app.getPackageName(), pushed.get(0).getPackage());

		Notification n = shadowOf(nm).getNotification(PushReceiver.NOTIFICATION_ID);
		assertEquals("새 소식", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("할인 쿠폰이 도착했습니다", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals("com.drataro.sdk.notification", tap.getAction());

		Intent popupIntent = shadowOf(app).getNextStartedActivity();
		assertEquals(PushPopupActivity.class.getName(), popupIntent.getComponent().getClassName());
		// Only one activity is started across both pushes, so the duplicate does not open the
		// popup again.
		assertNull(shadowOf(app).getNextStartedActivity());

		// a tap on the notification opens the inbox (the app's NotiReceiver)
		n.contentIntent.send();
		// Idling lets the broadcast sent by the PendingIntent reach its receiver, which starts the
		// activity set through setInboxActivity.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Inbox.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		// the popup: title, message, detail opens the inbox
		ActivityController<PushPopupActivity> popup = Robolectric.buildActivity(PushPopupActivity.class, popupIntent).setup();
		PushPopupActivity a = popup.get();
		assertEquals("새 소식", ((TextView) a.findViewById(R.id.pms_txt_title)).getText().toString());
		assertEquals("할인 쿠폰이 도착했습니다", ((TextView) a.findViewById(R.id.pms_txt_msg)).getText().toString());
		a.findViewById(R.id.pms_btn_detail).performClick();
		Intent inbox = shadowOf(a).getNextStartedActivity();
		assertEquals(Inbox.class.getName(), inbox.getComponent().getClassName());
		// One click on detail both opens the inbox and finishes the popup.
		assertTrue(a.isFinishing());

		// a rich message shows its page in the WebView
		Intent rich = new Intent(popupIntent).putExtra("t", "H").putExtra("message", "http://m.service.example/event");
		// Copies the first popup intent but switches type t to H and sets message to a URL. The
		// WebView is expected to load exactly that URL.
		PushPopupActivity r = Robolectric.buildActivity(PushPopupActivity.class, rich).setup().get();
		assertEquals("http://m.service.example/event", shadowOf((WebView) r.findViewById(R.id.pms_wv)).getLastLoadedUrl());

		// an untouched popup closes itself after the showing time PMS stores
		PushPopupActivity b = Robolectric.buildActivity(PushPopupActivity.class, popupIntent).setup().get();
		// The showing time is 5000 ms. The popup is still open after 4 s and finished after 6 s in
		// total, which brackets the 5 s timer.
		ShadowLooper.idleMainLooper(4, java.util.concurrent.TimeUnit.SECONDS);
		assertFalse(b.isFinishing());
		ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
		assertTrue(b.isFinishing());
	}

	@Test
	public void listenerCanKeepTheNotificationBackAndIncompletePushesAreDropped() {
		final List<Bundle> seen = new ArrayList<>();
		// A listener that returns false keeps the SDK from posting the notification, while the
		// message is still stored.
		pms.setOnReceivePushListener(new OnReceivePushListener() {
			@Override
			public boolean onReceive(Context context, Bundle bundle) {
				seen.add(bundle);
				return false;
			}
		});
		receive("i", "601", "t", "T", "notiTitle", "제목", "notiMsg", "내용");
		assertEquals(1, seen.size());
		assertEquals(1, stored("601"));
		assertNull(shadowOf(nm).getNotification(PushReceiver.NOTIFICATION_ID));

		// A push without notiMsg is not stored, not passed to the listener and not rebroadcast, so
		// every count stays at its value from push 601.
		receive("i", "602", "t", "T", "notiTitle", "제목"); // no notiMsg
		assertEquals(0, stored("602"));
		assertEquals(1, seen.size());
		assertEquals(1, pushed.size());

		// the popup check on while no task of the app is listed: no popup
		pms.setIsPopupActivity(true);
		// Clears earlier starts so the null check below refers only to push 603. Robolectric lists
		// no running task of the app, so the popup check holds back the popup even though the
		// message is stored.
		shadowOf(app).clearNextStartedActivities();
		receive("i", "603", "t", "T", "notiTitle", "제목", "notiMsg", "내용");
		assertEquals(1, stored("603"));
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void imagePushPostsTheBigPictureStyle() throws Exception {
		// Starts the local HTTP server that answers the notiImg URL.
		StandInServer.start();
		receive("i", "701", "t", "T", "notiTitle", "사진", "notiMsg", "새 상품", "notiImg",
				"http://pms.service.example/push-img/item.png");
		Notification n = null;
		// Polls up to 100 times, with 100 ms of real sleep and 100 ms of looper time per round.
		// The image download needs real time before the notification is posted.
		for (int i = 0; i < 100 && n == null; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // ImageLoader batches replies 100 ms
			n = shadowOf(nm).getNotification(PushReceiver.NOTIFICATION_ID);
		}
		assertNotNull(n);
		// With a downloaded image the notification uses BigPictureStyle, with notiTitle as the big
		// title and notiMsg as the summary text.
		assertEquals(Notification.BigPictureStyle.class.getName(), n.extras.getString(Notification.EXTRA_TEMPLATE));
		assertNotNull(n.extras.getParcelable(Notification.EXTRA_PICTURE));
		assertEquals("사진", n.extras.getCharSequence(Notification.EXTRA_TITLE_BIG).toString());
		assertEquals("새 상품", n.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());
		assertEquals(1, stored("701"));
	}
}
