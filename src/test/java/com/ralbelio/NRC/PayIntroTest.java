/*
 * Drives the PayIntro and PayIntroKicc payment screens under Robolectric, against StandInServer
 * and the Ed824Reader, Ed944Reader and SwipeReader classes. It reuses StartUpTest's static helpers
 * for the shared parameter map, the looper wait, the started-activity queue and dialogs. Each test
 * starts from a map holding only a fresh order under 서버에서받은데이터, opens a screen through open so its
 * controller is kept, then plugs or swipes a reader and checks texts, dialogs and what
 * PaymentServer.approved recorded. paid is the common success path, and kiccPays serves both KICC
 * reader types, which differ only in the callbacks passed in.
 */
package com.ralbelio.NRC;

import static com.ralbelio.NRC.StartUpTest.dialog;
import static com.ralbelio.NRC.StartUpTest.dic;
import static com.ralbelio.NRC.StartUpTest.link;
import static com.ralbelio.NRC.StartUpTest.next;
import static com.ralbelio.NRC.StartUpTest.order;
import static com.ralbelio.NRC.StartUpTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralbelio.NRC.common.NRCPayData;
import com.ralbelio.NRC.common.ReceivedData;

import java.util.Map;
import java.util.function.Consumer;

import kicc.module.CommonUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import standin.Ed824Reader;
import standin.Ed944Reader;
import standin.PaymentServer;
import standin.StandInServer;
import standin.swipe.SwipeReader;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
public class PayIntroTest {

	/**
	 * The order seeded in setUp; paid compares it with what PayResult receives, and the tests
	 * compare its optionInfo with what the server got.
	 */
	private ReceivedData saved;
	/**
	 * Set by open and read by unplug, so every test must open a screen before it ends.
	 */
	private ActivityController<? extends Activity> controller;

	@Before
	public void setUp() throws Exception {
		StandInServer.start();
		// The parameter map belongs to the NRCShare singleton and outlives each test, so it is
		// emptied before the order is put back.
		dic().clear();
		saved = order(link("1"));
		dic().put("서버에서받은데이터", saved);
	}

	/** Starts the screen as the system does; the test's end pauses it (its reader stops). */
	private Activity open(Class<? extends Activity> screen, Intent intent) {
		// setup() runs create, start and resume, so the returned screen is already live and
		// handling its reader.
		controller = Robolectric.buildActivity(screen, intent).setup();
		return controller.get();
	}

	@After
	public void unplug() {
		// kiccPays destroys its screen itself; this check keeps the controller from being
		// destroyed a second time.
		if (!controller.get().isDestroyed()) {
			controller.pause().stop().destroy();
		}
		Ed824Reader.unplug();
		Ed944Reader.unplug();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static boolean shown(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** Pays the card on screen: PayResult opens and the order is saved as paid. */
	private static Map<String, String> paid(Activity screen, ReceivedData saved) {
		// Taking the count first makes get(before) return the request this click sent, even when
		// earlier tests left approvals in the list.
		int before = PaymentServer.approved.size();
		screen.findViewById(R.id.결제완료버튼).performClick();
		// next() keeps idling the looper until a start is queued, so an approval that answers
		// asynchronously is still seen.
		assertEquals(PayResult.class.getName(), next().getComponent().getClassName());
		NRCPayData result = (NRCPayData) dic().get("결제된정보");
		assertEquals(saved, result.get서버에서받은데이터());
		assertTrue(result.get결제완료여부());
		assertTrue(screen.isFinishing());
		return PaymentServer.approved.get(before);
	}

	@Test
	public void swipeReaderPaysTheOrder() {
		SwipeReader.reset();
		SwipeReader.plug();
		// The reader is plugged before the screen opens, but the screen reports it only later,
		// hence the wait for the no-reader view to hide.
		Activity screen = open(PayIntro.class, null);
		// The supply of 10,000 plus the tax of 1,000 gives the 11,000 total, the same as the
		// totalAmount of 11000 checked in StartUpTest.
		assertEquals("NRC 이용권", text(screen, R.id.상품명));
		assertEquals("10,000원", text(screen, R.id.판매금액));
		assertEquals("1,000원", text(screen, R.id.부가세));
		assertEquals("11,000원", text(screen, R.id.결제금액));
		until(() -> !shown(screen, R.id.스와이프장비없음뷰));

		// Paying before any card is read raises a dialog instead of starting PayResult.
		screen.findViewById(R.id.결제완료버튼).performClick();
		assertEquals("카드를 먼저 읽어주십시오.", shadowOf(dialog()).getMessage().toString());
		dialog().dismiss();

		assertTrue(SwipeReader.swipe("4111111111111111=9912101"));
		// The number is shown masked with only the first six and last four digits kept:
		// 4111111111111111 appears as 4111-11XX-XXXX-1111.
		until(() -> text(screen, R.id.카드번호).equals("4111-11XX-XXXX-1111"));
		ImageView battery = (ImageView) screen.findViewById(R.id.전원);
		assertEquals(R.drawable.bat_05, shadowOf(battery.getDrawable()).getCreatedFromResId());
		((Spinner) screen.findViewById(R.id.할부개월)).setSelection(2);

		// Spinner position 2 is sent as installment "03". cardData is the track exactly as swiped,
		// and optionInfo passes through from the order.
		Map<String, String> sent = paid(screen, saved);
		assertEquals("4111111111111111=9912101", sent.get("cardData"));
		assertEquals("03", sent.get("installment"));
		assertEquals(saved.getOptionInfo(), sent.get("optionInfo"));
	}

	@Test
	public void declineUnplugAndClose() {
		SwipeReader.reset();
		SwipeReader.plug();
		// An entry under 표시메세지 is shown as a dialog when the screen opens; StartUpTest shows
		// StartUp leaving one when a second link arrives.
		dic().put("표시메세지", "현재 진행중인 결제건이 존재합니다.");
		Activity screen = open(PayIntro.class, null);
		assertEquals("현재 진행중인 결제건이 존재합니다.", shadowOf(dialog()).getMessage().toString());
		dialog().dismiss();
		until(() -> !shown(screen, R.id.스와이프장비없음뷰));

		// The 0912 expiry draws the expired-card dialog on pay, and 결제된정보 stays unset.
		assertTrue(SwipeReader.swipe("4111111111111111=0912101"));
		until(() -> !text(screen, R.id.카드번호).isEmpty());
		screen.findViewById(R.id.결제완료버튼).performClick();
		assertEquals("유효기간이 지난 카드입니다.", shadowOf(dialog()).getMessage().toString());
		assertNull(dic().get("결제된정보"));

		// Unplugging brings the no-reader view back. 종료버튼 then removes the saved order and closes
		// the screen, so StartUp would no longer route to PayIntro.
		SwipeReader.unplug();
		until(() -> shown(screen, R.id.스와이프장비없음뷰));
		screen.findViewById(R.id.종료버튼).performClick();
		assertNull(dic().get("서버에서받은데이터"));
		assertTrue(screen.isFinishing());
	}

	/** Pulls the reader out (스와이프장비없음뷰 shows) and puts it back (the view goes). */
	private static void replug(Activity screen, Runnable unplug, Runnable plug) {
		// Waiting after each step makes the screen handle the removal and the return in turn, not
		// just reach the final state.
		unplug.run();
		until(() -> shown(screen, R.id.스와이프장비없음뷰));
		plug.run();
		until(() -> !shown(screen, R.id.스와이프장비없음뷰));
	}

	/**
	 * PayIntroKicc with the reader type: ready, pulled out and back; a card past its expiry read, the
	 * reader pulled out and back, the card declined and dropped; after takeOut the next card read and
	 * paid with its data and the PSN; the module released.
	 */
	private void kiccPays(int reader, Runnable unplug, Runnable plug, Consumer<String> card, Runnable takeOut, String shownCard,
			String psn, int battery) {
		// Reader 0 is driven by Ed824Reader and reader 1 by Ed944Reader, matching the extra
		// StartUp sends for each choice.
		Activity screen = open(PayIntroKicc.class, new Intent().putExtra("reader", reader));
		until(() -> !shown(screen, R.id.스와이프장비없음뷰));
		// The battery icon is set only after the reader answers, so it is awaited apart from the
		// view.
		until(() -> ((ImageView) screen.findViewById(R.id.전원)).getDrawable() != null);
		ImageView power = (ImageView) screen.findViewById(R.id.전원);
		assertEquals(battery, shadowOf(power.getDrawable()).getCreatedFromResId());
		replug(screen, unplug, plug);

		card.accept("0912");
		until(() -> text(screen, R.id.카드번호).equals(shownCard));
		until(() -> ((PayIntro) screen).카드데이터 != null); // the encrypted data and PSN follow the number
		replug(screen, unplug, plug);
		screen.findViewById(R.id.결제완료버튼).performClick();
		assertEquals("유효기간이 지난 카드입니다.", shadowOf(dialog()).getMessage().toString());
		dialog().dismiss();
		// After the decline the read card is dropped: 카드데이터 is null and the number field is empty.
		assertNull(((PayIntro) screen).카드데이터);
		assertEquals("", text(screen, R.id.카드번호));

		// The IC reader needs its card removed before the next one goes in; the MSR test passes an
		// empty Runnable here.
		takeOut.run();
		card.accept("9912");
		until(() -> text(screen, R.id.카드번호).equals(shownCard));
		until(() -> ((PayIntro) screen).카드데이터 != null);
		Map<String, String> sent = paid(screen, saved);
		// The expiry in cardData comes from the second read, so the declined read was not reused.
		assertTrue(sent.get("cardData").contains("=9912"));
		assertEquals(psn, sent.get("psn"));
		controller.pause().stop().destroy();
		// Destroying the screen sets CommonUtil.CurrentActivity back to 0.
		assertEquals(0, CommonUtil.CurrentActivity);
	}

	@Test
	public void kiccMsrReaderPaysTheOrder() {
		Ed824Reader.battery(46);
		Ed824Reader.plug();
		// With its battery set to 46, Ed824Reader is expected to show bat_04.
		kiccPays(0, Ed824Reader::unplug, Ed824Reader::plug, expiry -> Ed824Reader.swipe("9410123456789010", expiry), () -> {
		}, "9410-12XX-XXXX-9010", Ed824Reader.PSN, R.drawable.bat_04);
	}

	@Test
	public void kiccIcReaderPaysTheOrder() {
		// The serial given at plug time must come back as the psn. The same lambda plugs the
		// reader again inside replug.
		Runnable plug = () -> Ed944Reader.plug(44, "1.02", "ED94412345");
		plug.run();
		kiccPays(1, Ed944Reader::unplug, plug, expiry -> Ed944Reader.insertCard("4111111111111111", expiry,
				"5A0841111111111111115F2403" + expiry + "31"), Ed944Reader::removeCard, "4111-11XX-XXXX-1111", "ED94412345",
				R.drawable.bat_03);
	}
}
