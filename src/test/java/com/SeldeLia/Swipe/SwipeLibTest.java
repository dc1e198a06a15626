package com.SeldeLia.Swipe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.swipe.SwipeReader;

@RunWith(RobolectricTestRunner.class)
public class SwipeLibTest {

	@Before
	public void setUp() {
		SwipeReader.reset(); // watch threads of earlier tests no longer hear the reader
	}

	@Test
	public void plugSwipeAndBatteryThroughTheCallback() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SwipeLib lib = new SwipeLib(activity);
		List<String> got = Collections.synchronizedList(new ArrayList<String>());
		lib.setOnEventSwipeCallback((type, result, msr) -> got.add(type + " " + result + " " + msr));
		lib.HookAction(activity);

		SwipeReader.plug();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("1 1 "), got); // plug, microphone flag
		assertEquals(SEvent.SEVENT_PLUG, lib.getEvent());

		// A read reports the result code, the track length and the track 2 text.
		lib.StartWatching();
		String track2 = "9410110012345678=25121010000012300000";
		int[][] levels = { { 763, 100 }, { 715, 60 }, { 659, 12 }, { 650, 5 }, { 613, 1 } };
		for (int[] level : levels) {
			got.clear();
			SwipeReader.battery(level[0]);
			assertTrue(SwipeReader.swipe(track2));
			assertEquals(Arrays.asList(SResult.SRESULT_OK + " " + track2.length() + " " + track2), got);
			assertEquals(SEvent.SEVENT_MSR, lib.getEvent());
			assertEquals("level " + level[0], level[1], lib.GetBatteryLife());
		}
		assertEquals(levels.length, lib.GetCount());
		lib.FreeAction(activity);
	}
}
