package com.ralbelio.NRC;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;
import android.webkit.WebView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class NRCTest {

	private static String loaded(NRC a) {
		return shadowOf((WebView) a.findViewById(R.id.browser)).getLastLoadedUrl();
	}

	@Test
	public void loadsSiteAndMenuOpensShopAndRefill() {
		NRC nrc = Robolectric.setupActivity(NRC.class);
		// Creating NRC stores the activity itself in the static NRC.mContext.
		assertSame(nrc, NRC.mContext);
		assertEquals("http://m.service.example/", loaded(nrc));

		// Each row holds the menu title, the activity class it starts and the start page that
		// class loads.
		Object[][] pages = { { "Shop", NRCShop.class, "http://s.service.example/" },
				{ "Refill", NRCRefill.class, "http://r.service.example/" } };
		for (Object[] page : pages) {
			RoboMenu menu = new RoboMenu(nrc);
			assertTrue(nrc.onCreateOptionsMenu(menu));
			MenuItem item = null;
			// Finds the item by title. If none matches, item stays null and onOptionsItemSelected
			// is called with null.
			for (int i = 0; i < menu.size(); i++) {
				if (menu.getItem(i).getTitle().toString().equals(page[0])) {
					item = menu.getItem(i);
				}
			}
			assertTrue(nrc.onOptionsItemSelected(item));
			Intent next = shadowOf(nrc).getNextStartedActivity();
			assertEquals(((Class<?>) page[1]).getName(), next.getComponent().getClassName());
			NRC sub = Robolectric.buildActivity(((Class<?>) page[1]).asSubclass(NRC.class), next).setup().get();
			assertEquals(page[2], loaded(sub));
			// The subpages return false from onCreateOptionsMenu, so they show no menu.
			assertFalse(sub.onCreateOptionsMenu(new RoboMenu(sub)));
		}
	}

	@Test
	public void paymentLinkGoesToStartUpAndBrowserLinkLoads() throws Exception {
		StandInServer.start();
		String page;
		try (InputStream in = new URL("http://m.service.example/").openStream()) {
			page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		Matcher m = Pattern.compile("href=\"(nrc://[^\"]+)\"").matcher(page);
		assertTrue(m.find());
		String link = m.group(1).replace("&amp;", "&");

		NRC nrc = Robolectric.setupActivity(NRC.class);
		WebView browser = (WebView) nrc.findViewById(R.id.browser);
		// the WebView asks its client before following a click
		assertTrue(shadowOf(browser).getWebViewClient().shouldOverrideUrlLoading(browser, link));
		// Returning true means the WebView does not load the link itself. Instead an ACTION_VIEW
		// intent with that URL is sent, and it resolves to the StartUp activity.
		Intent sent = shadowOf(nrc).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, sent.getAction());
		assertEquals(link, sent.getDataString());
		assertEquals("com.ralbelio.NRC.StartUp", nrc.getPackageManager().resolveActivity(sent, 0).activityInfo.name);
		// An ordinary https link returns false and starts no activity, so the WebView loads it
		// itself.
		assertFalse(shadowOf(browser).getWebViewClient().shouldOverrideUrlLoading(browser, "https://s.service.example/"));
		assertNull(shadowOf(nrc).getNextStartedActivity());

		// the inbox opens a message link as nrc://browser?url=, unencoded
		ActivityController<NRC> c = Robolectric.buildActivity(NRC.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("nrc://browser?url=http://s.service.example/event?no=3&page=1"))).setup();
		assertEquals("http://s.service.example/event?no=3&page=1", loaded(c.get()));
		// newIntent reuses the running activity. An unencoded url loads whole, including its own &
		// parameters, and a percent-encoded one loads decoded.
		c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("nrc://browser?url=http%3A%2F%2Fr.service.example%2F")));
		assertEquals("http://r.service.example/", loaded(c.get()));
	}
}
