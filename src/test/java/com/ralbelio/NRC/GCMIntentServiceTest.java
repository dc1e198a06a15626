/*
 * Tests the app's GCMIntentService against the local site server started in setUp. A REGISTRATION
 * intent should send the registration id, phone number and device id to the site and show a toast
 * with the outcome. A RECEIVE intent should open showMsg with the URL-decoded title and message.
 * setUp also sets NRC.mContext to the application so that code reading that static field finds a
 * context.
 */
package com.ralbelio.NRC;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.NrcSite;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class GCMIntentServiceTest {

	private Application app;

	@Before
	public void setUp() {
		StandInServer.start();
		app = RuntimeEnvironment.getApplication();
		NRC.mContext = app;
	}

	/**
	 * Polls up to 300 rounds of 50 ms, about 15 s, idling the main looper each round. On timeout
	 * it returns quietly and leaves the failure to the next assertion.
	 */
	private static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private void register(String deviceid) throws InterruptedException {
		// The device id set on the TelephonyManager becomes web_id on the site. A null id makes
		// the site refuse.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(deviceid);
		Intent i = new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "APA91-reg-" + deviceid);
		Robolectric.buildIntentService(GCMIntentService.class, i).create().startCommand(0, 1);
		// Waits for any toast, since the result toast only comes after the network reply.
		await(() -> ShadowToast.getTextOfLatestToast() != null);
	}

	@Test
	public void registrationIsSyncedToTheSite() throws Exception {
		register("356938035643809");
		assertEquals("N 서비스가 동기화 되었습니다.", ShadowToast.getTextOfLatestToast());
		// NrcSite.registration returns the fields the site kept for that device id. scheme records
		// how the request reached the site.
		Map<String, String> kept = NrcSite.registration("356938035643809");
		assertEquals("APA91-reg-356938035643809", kept.get("regid"));
		assertEquals("01011112222", kept.get("pcsno"));
		assertEquals("356938035643809", kept.get("web_id"));
		assertEquals("https", kept.get("scheme")); // the device id and phone number go encrypted
	}

	@Test
	public void refusedOrFailedRegistrationTellsFailure() throws Exception {
		// no device id: the site refuses
		register(null);
		assertEquals("N 서비스 동기화 실패하였습니다.", ShadowToast.getTextOfLatestToast());

		// no answer at all: the handler still hears "fail"
		String[] result = new String[1];
		Handler h = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				result[0] = msg.getData().getString("result");
			}
		};
		HashMap<Object, Object> param = new HashMap<Object, Object>();
		param.put("regid", "x");
		// Nothing is expected to answer on localhost port 1, so ServerRequest gets no response.
		// The handler must still receive result fail.
		new ServerRequest("http://localhost:1/memberJoinEvent.do", param, response -> null, h).start();
		await(() -> result[0] != null);
		assertEquals("fail", result[0]);
	}

	@Test
	public void messageOpensShowMsg() throws Exception {
		Intent i = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("test", "t")
				.putExtra("title", URLEncoder.encode("공지 제목", "UTF-8"))
				.putExtra("msg", URLEncoder.encode("결제가 완료되었습니다 (1+1)", "UTF-8"));
		// showMsg is started with FLAG_ACTIVITY_NEW_TASK, which Android requires when starting an
		// activity from a service context.
		Robolectric.buildIntentService(GCMIntentService.class, i).create().startCommand(0, 1);
		await(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent shown = shadowOf(app).getNextStartedActivity();
		assertEquals(showMsg.class.getName(), shown.getComponent().getClassName());
		assertTrue((shown.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

		showMsg screen = Robolectric.buildActivity(showMsg.class, shown).setup().get();
		// Both views show the decoded text, including the spaces, plus sign and parentheses that
		// URLEncoder had changed.
		assertEquals("공지 제목", ((TextView) screen.findViewById(R.id.알림제목)).getText().toString());
		assertEquals("결제가 완료되었습니다 (1+1)", ((TextView) screen.findViewById(R.id.알림내용)).getText().toString());
		screen.findViewById(R.id.닫기버튼).performClick();
		assertTrue(screen.isFinishing());

		// no "test" extra, and a stray % in the message: shown as it came
		i = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("title", URLEncoder.encode("공지", "UTF-8"))
				.putExtra("msg", "100% 완료");
		// Here msg is not URL-encoded and holds a bare %, which URLDecoder would reject. The extra
		// is expected to pass through unchanged.
		Robolectric.buildIntentService(GCMIntentService.class, i).create().startCommand(0, 1);
		await(() -> shadowOf(app).peekNextStartedActivity() != null);
		shown = shadowOf(app).getNextStartedActivity();
		assertEquals("공지", shown.getStringExtra("title"));
		assertEquals("100% 완료", shown.getStringExtra("msg"));
	}
}
