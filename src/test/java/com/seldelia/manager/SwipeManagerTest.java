/*
 * Checks that SwipeManager reports battery percent, serial string, swipe count and the decoder
 * library's version from swipes that a watching SwipeHandler decodes. Each row of reads sets
 * SwipeReader's battery level and serial number, swipes one card, and then compares the manager's
 * values with that row.
 */
package com.seldelia.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.seldelia.handler.SwipeHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.swipe.SwipeReader;

@RunWith(RobolectricTestRunner.class)
public class SwipeManagerTest {

	@Before
	public void setUp() {
		SwipeReader.reset(); // watch threads of earlier tests no longer hear the reader
	}

	@Test
	public void batteryPercentStepsAndSerialString() {
		SwipeHandler decoder = new SwipeHandler(RuntimeEnvironment.getApplication());
		// The handler starts watching, and the reader is plugged, before the first swipe.
		decoder.StartWatching();
		SwipeReader.plug();
		SwipeManager manager = new SwipeManager();
		// raw battery level (volt = level * 0.539028), percent, serial number, serial string
		Object[][] reads = {
				{ 763, 100, 7, "K0000007" }, // 411: full
				{ 715, 60, 42, "K0000042" }, // 385: 20 + 25 * 8 / 5
				{ 668, 20, 123, "K0000123" }, // 360: 5 + 10 * 3 / 2
				{ 659, 12, 1234, "K0001234" }, // 355
				{ 650, 5, 12345, "K0012345" }, // 350: 1 + 20 / 5
				{ 622, 2, 123456, "K0123456" }, // 335
				{ 622, 2, 1234567, "K1234567" },
				{ 622, 2, 12345678, "K0000000" }, // eight digits do not fit
				{ 613, 1, 9, "K0000009" }, // 330 and below
		};
		// Every swipe uses the same track string; only the battery level and serial vary from row
		// to row.
		for (Object[] read : reads) {
			SwipeReader.battery((Integer) read[0]);
			SwipeReader.serial((Integer) read[2]);
			assertTrue(SwipeReader.swipe("9410110012345678=2512101"));
			// The message carries the raw level, so a failing row shows which read it was.
			assertEquals("level " + read[0], read[1], manager.GetBatteryLife());
			assertEquals(read[3], manager.GetSerialString());
		}
		// Nine rows give nine swipes, so the count is 9, which includes the row whose eight-digit
		// serial gives "K0000000".
		assertEquals(reads.length, manager.GetCount());
		assertEquals(decoder.jniGetVersion(), manager.GetJniVersion()); // the decoder library's version
		decoder.StopWatching();
	}
}
