/*
 * Drives SwipeLib through SwipeReader: plugging the reader in, reading a card at five battery
 * readings, a read with a parity error, and teardown. Each callback is recorded as one "type
 * result msr" string, and the test then checks that string together with the getters (getEvent,
 * GetResult, GetBatteryLife, GetCount, GetSerialString). At the end, FreeAction must have stopped
 * the watch thread that StartWatching began.
 */
package com.SeldeLia.Swipe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
		// Joining type, result and msr with spaces lets one string equality check the whole
		// callback, including an empty msr.
		lib.setOnEventSwipeCallback((type, result, msr) -> got.add(type + " " + result + " " + msr));
		lib.HookAction(activity);

		SwipeReader.plug();
		// The plug callback is only seen after the main looper runs its pending work, so the
		// looper is idled before asserting.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("1 1 "), got); // plug, microphone flag
		assertEquals(SEvent.SEVENT_PLUG, lib.getEvent());

		// A read reports its event, the track length and the track 2 text; its result is GetResult.
		long since = new Thread().getId();
		lib.StartWatching();
		String track2 = "9410110012345678=25121010000012300000";
		// Each pair is a raw battery reading and the percentage GetBatteryLife must then report,
		// e.g. 763 gives 100 and 613 gives 1.
		int[][] levels = { { 763, 100 }, { 715, 60 }, { 659, 12 }, { 650, 5 }, { 613, 1 } };
		for (int[] level : levels) {
			got.clear();
			SwipeReader.battery(level[0]);
			assertTrue(SwipeReader.swipe(track2));
			// For a good read the result field carries the length of the track 2 text rather than
			// a status code.
			assertEquals(Arrays.asList(SEvent.SEVENT_MSR + " " + track2.length() + " " + track2), got);
			assertEquals(SResult.SRESULT_OK, lib.GetResult());
			assertEquals(SEvent.SEVENT_MSR, lib.getEvent());
			assertEquals("level " + level[0], level[1], lib.GetBatteryLife());
		}
		// Every good read in the loop counts once, so the count equals the number of battery
		// levels (five).
		assertEquals(levels.length, lib.GetCount());
		got.clear();
		SwipeReader.serial(123456);
		assertTrue(SwipeReader.badRead(SwipeReader.PARITY_ERROR));
		// A failed read still reports SEVENT_MSR, with length 0 and empty text; the parity error
		// shows only through GetResult.
		assertEquals(Arrays.asList(SEvent.SEVENT_MSR + " 0 "), got); // a card read, not a plug
		assertEquals(SResult.SRESULT_ERROR_PARITY, lib.GetResult());
		// The serial 123456 reads back as "K" followed by seven digits, zero-padded on the left.
		assertEquals("K0123456", lib.GetSerialString());
		lib.FreeAction(activity);
		for (Thread t : Thread.getAllStackTraces().keySet()) { // the watch thread has left the recorder
			assertFalse(t.getName().equals("swipe Thread") && t.getId() > since);
		}
	}
}
