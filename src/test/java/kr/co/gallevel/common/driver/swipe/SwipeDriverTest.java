/*
 * Drives SwipeDriver with SwipeReader events and checks, through a recording Screen listener, what
 * a screen hears and in what order. Callbacks are posted to the main looper, so drain() idles it
 * before reading and clearing the record. dropDriver() runs before and after each test, resetting
 * the reader and nulling SwipeDriver's static instance field so getInstance builds a new driver
 * each time.
 */
package kr.co.gallevel.common.driver.swipe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.swipe.SwipeReader;

@RunWith(RobolectricTestRunner.class)
public class SwipeDriverTest {

	/**
	 * Track-2 text of 37 characters, so a good swipe reports arg 37.
	 */
	static final String TRACK2 = "9410110012345678=25121010000012300000";

	/** Writes down what SwipeDriver tells a screen. */
	static class Screen implements ISwipeListener {
		final List<String> calls = new ArrayList<String>();

		public void OnSwipeEvent(int result, int arg, String strArg) {
			calls.add("swipe " + result + " " + arg + " " + strArg);
		}
		public void battLife(int life) {
			calls.add("batt " + life);
		}
		public void connectedDevice(SwipeDriver d) {
			calls.add("connected");
		}
		public void disconnectedDevice(SwipeDriver d) {
			calls.add("disconnected");
		}
		public void retryRead(SwipeDriver d) {
			calls.add("retry");
		}
	}

	/** A fresh driver and reader for this test, none left behind for the next. */
	@Before
	@After
	public void dropDriver() throws Exception {
		SwipeReader.reset();
		// Clears the private static singleton by reflection; without it a driver from an earlier
		// test, with its listeners, would be returned.
		Field single = SwipeDriver.class.getDeclaredField("instance");
		single.setAccessible(true);
		single.set(null, null);
	}

	private static List<String> drain(Screen s) {
		// Runs the callbacks waiting on the main looper, then returns them as one batch and
		// empties the record for the next step.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> got = new ArrayList<String>(s.calls);
		s.calls.clear();
		return got;
	}

	@Test
	public void screenHearsPlugSwipeBadReadAndUnplug() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SwipeDriver driver = SwipeDriver.getInstance(activity);
		Screen screen = new Screen();
		driver.addListener(screen, activity);

		SwipeReader.plug();
		assertEquals(Arrays.asList("connected"), drain(screen));
		assertTrue(driver.isConnected());

		SwipeReader.battery(715);
		assertTrue(SwipeReader.swipe(TRACK2));
		// Battery input 715 is reported to the screen as 60, before the swipe event with result 2,
		// the track length and the track text.
		assertEquals(Arrays.asList("batt 60", "swipe 2 " + TRACK2.length() + " " + TRACK2), drain(screen));

		assertTrue(SwipeReader.badRead(SwipeReader.PARITY_ERROR));
		// A bad read, parity or length, gives retry followed by a battery report, never a swipe
		// event.
		assertEquals(Arrays.asList("retry", "batt 60"), drain(screen));
		assertTrue(SwipeReader.badRead(SwipeReader.LENGTH_ERROR));
		assertEquals(Arrays.asList("retry", "batt 60"), drain(screen));

		SwipeReader.unplug();
		assertEquals(Arrays.asList("disconnected"), drain(screen));
		assertFalse(driver.isConnected());

		// A listener that throws is dropped (the reader is freed with it); once the screen hooks
		// the reader again, only the screen hears it.
		Screen broken = new Screen() {
			@Override
			public void disconnectedDevice(SwipeDriver d) {
				super.disconnectedDevice(d);
				throw new IllegalStateException("screen gone");
			}
		};
		driver.addListener(broken, activity); // the sticky unplug state arrives at once
		assertEquals(Arrays.asList("disconnected"), drain(broken));
		assertEquals(Arrays.asList("disconnected"), drain(screen));
		driver.addListener(screen, activity);
		SwipeReader.plug();
		// Re-adding the screen delivers the sticky disconnected state first, then the new plug.
		assertEquals(Arrays.asList("disconnected", "connected"), drain(screen));
		// The listener that threw was dropped, so it hears nothing of the new plug.
		assertEquals(0, drain(broken).size());
		driver.removeListener(screen);
	}
}
