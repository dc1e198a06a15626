/*
 * Tests StartUp's routing and holds the static helpers the other NRC tests import. dic reaches the
 * NRCShare parameter map that carries state between screens. until drives the main looper under a
 * wall-clock timeout, and next and dialog wait for a started activity or a showing alert. link
 * takes a payment link from the page served at the site address, order parses one into
 * ReceivedData, and start launches StartUp as the launcher or a link would.
 */
package com.ralbelio.NRC;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;

import com.ralbelio.NRC.common.NRCPayData;
import com.ralbelio.NRC.common.NRCShare;
import com.ralbelio.NRC.common.ReceivedData;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;
import standin.StorePage;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
public class StartUpTest {

	static final Application app = RuntimeEnvironment.getApplication();

	static Map<String, Object> dic() {
		return NRCShare.getInstance(app).getParameterDic();
	}

	/** Runs the main looper (its clock no faster than real time: the readers answer in real time) until done holds. */
	static void until(BooleanSupplier done) {
		// Each round idles 10 ms of looper time and then sleeps 10 ms, so looper time never runs
		// ahead of wall time. After 30 s the loop stops and the assert fails with "timed out".
		for (long end = System.currentTimeMillis() + 30000; !done.getAsBoolean() && System.currentTimeMillis() < end;) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		assertTrue("timed out", done.getAsBoolean());
	}

	static Intent next() {
		// peek waits without consuming; get then removes the intent, so each call returns a given
		// start only once.
		until(() -> shadowOf(app).peekNextStartedActivity() != null);
		return shadowOf(app).getNextStartedActivity();
	}

	static AlertDialog dialog() {
		// ProgressDialog is an AlertDialog, so it is excluded to wait for a message or choice
		// dialog instead.
		until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The nrc:// link of the given payment type on the NRC site stand-in's page (a new order). */
	static String link(String paymentType) throws Exception {
		try (InputStream in = new URL("http://m.service.example/").openStream()) {
			Matcher m = Pattern.compile("href=\"(nrc://[^\"]*paymentType=" + paymentType + "[^\"]*)\"")
					.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			assertTrue(m.find());
			return m.group(1).replace("&amp;", "&");
		}
	}

	static ReceivedData order(String link) throws Exception {
		// Copies eight query parameters of the link into a ReceivedData, so tests can seed a saved
		// order without launching anything.
		Uri uri = Uri.parse(link);
		ReceivedData d = new ReceivedData();
		d.setClientKeys(uri.getQueryParameter("clientKeys"));
		d.setPaymentType(uri.getQueryParameter("paymentType"));
		d.setPaymentURL(uri.getQueryParameter("paymentURL"));
		d.setReturnURL(uri.getQueryParameter("returnURL"));
		d.setOptionInfo(uri.getQueryParameter("optionInfo"));
		d.setOrderName(uri.getQueryParameter("orderName"));
		d.setOrderSupply(uri.getQueryParameter("orderSupply"));
		d.setOrderTax(uri.getQueryParameter("orderTax"));
		return d;
	}

	static StartUp start(String link) {
		// A null link gives a launcher-style MAIN intent; otherwise a VIEW intent carries the
		// link. setup runs StartUp through resume.
		Intent intent = link == null ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		return Robolectric.buildActivity(StartUp.class, intent).setup().get();
	}

	@Before
	public void setUp() {
		StandInServer.start();
		// At 1.0 no update dialog appears; the update test raises the version to 9.9.
		StorePage.version = "1.0";
		dic().clear();
	}

	@Test
	public void smallScreenGetsTheNoticeAndQuits() {
		// At 320x480 dp the notice shows, and its negative button closes StartUp.
		RuntimeEnvironment.setQualifiers("w320dp-h480dp");
		Activity startUp = start(null);
		AlertDialog notice = dialog();
		assertTrue(shadowOf(notice).getMessage().toString().contains("저해상도"));
		notice.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		until(startUp::isFinishing);
	}

	@Test
	public void newerStoreVersionAsksForTheUpdateAndDropsTheOrder() throws Exception {
		// With 9.9 on the store page the update dialog shows. Its positive button opens the market
		// page and clears both the saved order and the result.
		StorePage.version = "9.9";
		dic().put("서버에서받은데이터", order(link("1")));
		dic().put("결제된정보", "paid");
		start(null);
		AlertDialog update = dialog();
		assertEquals("업데이트안내", shadowOf(update).getTitle().toString());
		update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("market://details?id=com.ralbelio.NRC", next().getDataString());
		assertTrue(dic().isEmpty());
	}

	@Test
	public void savedStateRoutesToNrcPayIntroOrPayResult() throws Exception {
		start(null);
		assertEquals(NRC.class.getName(), next().getComponent().getClassName());
		// StartUp leaves the history once it has opened a screen: Back there leaves the app, a return does not route again
		ActivityInfo startUp = app.getPackageManager().getActivityInfo(new ComponentName(app, StartUp.class), 0);
		assertTrue((startUp.flags & ActivityInfo.FLAG_NO_HISTORY) != 0);
		// Routing: an empty map goes to NRC, a saved order to PayIntro, and an order plus 결제된정보 to
		// PayResult.
		ReceivedData saved = order(link("1"));
		dic().put("서버에서받은데이터", saved);
		start(null);
		assertEquals(PayIntro.class.getName(), next().getComponent().getClassName());
		dic().put("결제된정보", new NRCPayData(saved, true));
		start(null);
		assertEquals(PayResult.class.getName(), next().getComponent().getClassName());
	}

	@Test
	public void paymentLinkSavesTheOrderAndOpensPayIntroAndASecondLinkGetsThePendingNotice() throws Exception {
		start(link("1"));
		assertEquals(PayIntro.class.getName(), next().getComponent().getClassName());
		ReceivedData saved = (ReceivedData) dic().get("서버에서받은데이터");
		assertEquals("NRC 이용권", saved.getOrderName());
		// 11000 is the order's supply plus tax, shown as 10,000 and 1,000 on PayIntro.
		assertEquals(11000, saved.getTotalAmount().intValue());
		assertNull(dic().get("표시메세지"));

		// A second link while an order is pending keeps the first order and leaves a 표시메세지 for
		// PayIntro.
		start(link("1"));
		assertEquals(PayIntro.class.getName(), next().getComponent().getClassName());
		assertEquals(saved, dic().get("서버에서받은데이터"));
		assertTrue(dic().get("표시메세지").toString().startsWith("현재 진행중인 결제건이 존재합니다."));

		// a link without a payment type goes to the pending order too
		start(link("1").replaceFirst("paymentType=1&?", ""));
		assertEquals(PayIntro.class.getName(), next().getComponent().getClassName());
		assertEquals(saved, dic().get("서버에서받은데이터"));
	}

	@Test
	public void linkWithoutClientKeysToastsAndOpensNrc() throws Exception {
		// The regex keeps "clientKeys=" but empties its value. The toast reports this and no order
		// is saved.
		start(link("1").replaceFirst("clientKeys=[^&]*", "clientKeys="));
		assertEquals(NRC.class.getName(), next().getComponent().getClassName());
		assertEquals("clientKeys is empty", ShadowToast.getTextOfLatestToast());
		assertNull(dic().get("서버에서받은데이터"));
	}

	@Test
	public void paymentType2ChoosesTheReaderAndOpensPayIntroKicc() throws Exception {
		// The dialog lists ED-944 first and ED-824 second, while the extra maps them the other
		// way: item 0 sends reader 1 and item 1 sends reader 0. The map is cleared each pass so
		// the second link is not taken as pending.
		for (int item = 0; item < 2; item++) {
			dic().clear();
			start(link("2"));
			AlertDialog models = dialog();
			assertEquals(item == 0 ? "ED-944" : "ED-824", shadowOf(models).getItems()[item].toString());
			shadowOf(models).clickOnItem(item);
			Intent kicc = next();
			assertEquals(PayIntroKicc.class.getName(), kicc.getComponent().getClassName());
			assertEquals(item == 0 ? 1 : 0, kicc.getIntExtra("reader", -1));
		}
	}
}
