/*
 * Checks PayResult, the screen shown after payment. With a paid result under 결제된정보, it opens the
 * order's return URL carrying the session, empties the shared map and finishes. Without a result
 * it starts StartUp instead.
 */
package com.ralbelio.NRC;

import static com.ralbelio.NRC.StartUpTest.dic;
import static com.ralbelio.NRC.StartUpTest.link;
import static com.ralbelio.NRC.StartUpTest.next;
import static com.ralbelio.NRC.StartUpTest.order;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.ralbelio.NRC.common.NRCPayData;
import com.ralbelio.NRC.common.ReceivedData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.StandInServer;
import standin.StorePage;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
public class PayResultTest {

	@Before
	public void setUp() {
		StandInServer.start();
		StorePage.version = "1.0";
		dic().clear();
	}

	@Test
	public void confirmOrBackOpensTheReturnUrlWithTheSessionClearsTheStateAndTheNextLaunchOpensNrc() throws Exception {
		// The confirm button and Back must behave the same; each pass seeds a new order.
		for (boolean back : new boolean[] { false, true }) {
			ReceivedData saved = order(link("1"));
			dic().put("서버에서받은데이터", saved);
			dic().put("결제된정보", new NRCPayData(saved, true));
			Activity screen = Robolectric.buildActivity(PayResult.class).setup().get();
			if (back) {
				screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			} else {
				// The confirm button is taken as the first child of the layout root inside the
				// content view.
				ViewGroup content = (ViewGroup) screen.findViewById(android.R.id.content);
				((ViewGroup) content.getChildAt(0)).getChildAt(0).performClick();
			}
			// optionInfo carries the session as jsessionid:<id>; for example jsessionid:AB12 must
			// open returnURL;jsessionid=AB12.
			String session = saved.getOptionInfo().substring("jsessionid:".length());
			assertEquals(saved.getReturnURL() + ";jsessionid=" + session, next().getDataString());
			// Both keys are gone, which is why StartUp routes to NRC just below.
			assertTrue(dic().isEmpty());
			assertTrue(screen.isFinishing());
			// StartUp is not beneath (noHistory, see StartUpTest): the next launch opens the NRC site
			StartUpTest.start(null);
			assertEquals(NRC.class.getName(), next().getComponent().getClassName());
		}
	}

	@Test
	public void withoutResultGoesBackToStartUp() {
		// setUp left the map empty, so there is no result to show.
		Activity screen = Robolectric.buildActivity(PayResult.class).setup().get();
		assertEquals(StartUp.class.getName(), next().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}
}
