package com.ralbelio.NRC;

import static com.ralbelio.NRC.StartUpTest.dic;
import static com.ralbelio.NRC.StartUpTest.link;
import static com.ralbelio.NRC.StartUpTest.next;
import static com.ralbelio.NRC.StartUpTest.order;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;

import com.ralbelio.NRC.common.NRCPayData;
import com.ralbelio.NRC.common.ReceivedData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PayResultTest {

	@Before
	public void setUp() {
		StandInServer.start();
		dic().clear();
	}

	@Test
	public void confirmOpensTheReturnUrlWithTheSessionAndClearsTheState() throws Exception {
		ReceivedData saved = order(link("1"));
		dic().put("서버에서받은데이터", saved);
		dic().put("결제된정보", new NRCPayData(saved, true));
		Activity screen = Robolectric.buildActivity(PayResult.class).setup().get();
		ViewGroup content = (ViewGroup) screen.findViewById(android.R.id.content);
		((ViewGroup) content.getChildAt(0)).getChildAt(0).performClick();
		String session = saved.getOptionInfo().substring("jsessionid:".length());
		assertEquals(saved.getReturnURL() + ";jsessionid=" + session, next().getDataString());
		assertTrue(dic().isEmpty());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void withoutResultGoesBackToStartUp() {
		Activity screen = Robolectric.buildActivity(PayResult.class).setup().get();
		assertEquals(StartUp.class.getName(), next().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}
}
