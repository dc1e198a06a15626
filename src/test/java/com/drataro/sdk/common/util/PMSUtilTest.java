package com.drataro.sdk.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import java.util.Map;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class PMSUtilTest {

	/**
	 * The three anchors cover all three href quoting styles: double quotes, single quotes and
	 * none. The $1 in the second URL checks that the link text survives replacement literally.
	 */
	private static final String HTML = "<p><a href=\"http://a.example/x?q=1\">A</a> and "
			+ "<a href='http://b.example/$1'>B</a> <a href=http://c.example>C</a></p>";

	@Test
	public void linksAreFoundAndReplacedInOrder() {
		Map<Integer, String> links = PMSUtil.getLinkFromHtml(HTML);
		assertEquals(3, links.size());
		assertEquals("http://a.example/x?q=1", links.get(1));
		assertEquals("http://b.example/$1", links.get(2));
		assertEquals("http://c.example", links.get(3));
		assertEquals("<p><a href=\"click://1\">A</a> and <a href='click://2'>B</a> <a href=click://3>C</a></p>",
				PMSUtil.replaceLink(HTML));
	}

	@Test
	public void arrayPrefsAppendAndSurviveBadText() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		assertEquals(0, PMSUtil.arrayFromPrefs(ctx, "read_list").length());
		PMSUtil.arrayToPrefs(ctx, "read_list", "a");
		// Appending the same value twice keeps both entries, so the stored list is not
		// deduplicated.
		PMSUtil.arrayToPrefs(ctx, "read_list", "a");
		JSONArray array = PMSUtil.arrayFromPrefs(ctx, "read_list");
		assertEquals("[\"a\",\"a\"]", array.toString());

		// When the stored text is not a JSON array, an append leaves it untouched and a read
		// yields an empty array instead of throwing.
		new Prefs(ctx).putString("click_list", "not json");
		PMSUtil.arrayToPrefs(ctx, "click_list", "b");
		assertEquals("not json", new Prefs(ctx).getString("click_list"));
		assertEquals(0, PMSUtil.arrayFromPrefs(ctx, "click_list").length());
	}

	@Test
	public void osVersionWithOrWithoutMinorPart() {
		// Expected results per release: 2.1 fails both gates, 4.0.3 passes push only, and 4.4.2
		// and up pass both. 5.0 checks parsing with no third part, and the bare 15 checks it with
		// no minor part.
		String[] releases = { "2.1", "4.0.3", "4.4.2", "5.0", "15" };
		boolean[] push = { false, true, true, true, true };
		boolean[] newStyle = { false, false, true, true, true };
		for (int i = 0; i < releases.length; i++) {
			ShadowBuild.setVersionRelease(releases[i]);
			assertEquals(releases[i], push[i], PhoneState.isAvailablePush());
			assertEquals(releases[i], newStyle[i], PhoneState.isNotificationNewStyle());
		}
	}

	@Test
	public void noMobileRadioAndNoListedTaskAreAnswers() {
		Context ctx = RuntimeEnvironment.getApplication();
		// With the mobile network info removed, get3GState answers false instead of failing. With
		// no running task listed, isRunnedApp also answers false.
		shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		assertFalse(PhoneState.get3GState(ctx));
		assertFalse(PMSUtil.isRunnedApp(ctx));
	}
}
