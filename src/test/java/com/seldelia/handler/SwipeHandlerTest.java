/*
 * Exercises SwipeHandler in barcode mode under Robolectric, with SwipeReader in the jack. Setting
 * the decode type raises music volume to the maximum and turns sound effects off. Volume keys play
 * the scan track only while the reader is plugged and no scan is awaiting a result; a barcode read
 * or a two-second timeout ends that wait. Destroy restores the earlier volume and effects. A
 * ShadowAudioTrack listener counts bytes written to the scan track, which tells how many scans
 * were played.
 */
package com.seldelia.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;

import com.seldelia.manager.SwipeManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import java.time.Duration;

import standin.swipe.SwipeReader;

@RunWith(RobolectricTestRunner.class)
public class SwipeHandlerTest {

	private SwipeHandler handler;
	/**
	 * Bytes written to atScan; a multiple of scanLength counts whole scans.
	 */
	private int scanBytes;
	private final ShadowAudioTrack.OnAudioDataWrittenListener played = (track, data, format) -> {
		// Only writes to atScan are counted, so beep writes do not change the total.
		if (track == handler.atScan) {
			scanBytes += data.length;
		}
	};
	@Before
	public void setUp() {
		SwipeReader.reset(); // watch threads of earlier tests no longer hear the reader
	}

	@After
	public void tearDown() {
		ShadowAudioTrack.removeAudioDataListener(played);
	}

	@Test
	public void barcodeModeBeepsAndScansOnVolumeKeysWhilePlugged() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AudioManager audio = activity.getSystemService(AudioManager.class);
		ContentResolver settings = activity.getContentResolver();
		// Volume 2 with effects on are the values Destroy must restore at the end.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
		Settings.System.putInt(settings, Settings.System.SOUND_EFFECTS_ENABLED, 1);

		handler = new SwipeHandler(activity);
		handler.SetDecodeType(SwipeHandler.DECODE_BARCODE);
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(0, Settings.System.getInt(settings, Settings.System.SOUND_EFFECTS_ENABLED));
		// 20 ms (ok) and 80 ms (fail) of a 3 kHz tone, the same on both channels.
		assertEquals(3528, handler.beepOkLength);
		// 3528 bytes is 882 stereo 16-bit frames of 4 bytes each in 20 ms, which is 44100 frames a
		// second; 80 ms is four times that, 14112.
		assertEquals(14112, handler.beepFailLength);
		assertEquals(handler.scanData.length, handler.scanLength);
		int crossings = 0;
		short last = 0;
		// Steps one frame of 4 bytes at a time, reading the little-endian 16-bit left and right
		// samples.
		for (int i = 0; i < handler.beepOkLength; i += 4) {
			short left = (short) ((handler.beepOkData[i] & 0xff) | (handler.beepOkData[i + 1] << 8));
			short right = (short) ((handler.beepOkData[i + 2] & 0xff) | (handler.beepOkData[i + 3] << 8));
			assertEquals(left, right);
			if ((left < 0) != (last < 0)) {
				crossings++;
			}
			last = left;
		}
		// A 3 kHz tone over 20 ms is 60 cycles with two sign changes each, so 120, allowing a
		// difference of 1.
		assertEquals(120, crossings, 1);

		ShadowAudioTrack.addAudioDataListener(played);
		KeyEvent upDown = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
		KeyEvent upUp = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP);
		KeyEvent downDown = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN);
		handler.HookAction(activity);
		// While unplugged the key is not consumed and no scan plays.
		assertFalse(handler.HookKeyEvent(upDown));
		assertEquals(0, scanBytes);

		SwipeReader.plug();
		// Idling lets the handler see the plug before any key arrives.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(handler.HookKeyEvent(upDown));
		assertTrue(handler.HookKeyEvent(upUp));
		assertTrue(handler.HookKeyEvent(downDown));
		// ENTER is not a volume key, so it is not consumed.
		assertFalse(handler.HookKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)));
		assertEquals(handler.scanLength, scanBytes); // one scan while it waits for a result

		// The barcode read ends the scan; the next key starts another.
		int[] reported = { -1 };
		handler.setOnEventSwipeCallback((event, arg, text) -> reported[0] = event);
		// Thread ids grow, so only threads made after this unstarted one have larger ids; the
		// later loop uses this to look only at watch threads from this test.
		long since = new Thread().getId();
		handler.StartWatching();
		assertTrue(SwipeReader.barcode("8801234567893"));
		assertEquals(SEvent.SEVENT_BARCODE, reported[0]);
		assertEquals(SResult.SRESULT_OK, handler.GetResult());
		assertEquals("8801234567893", new SwipeManager().GetBarCodeData());
		assertTrue(handler.HookKeyEvent(downDown));
		assertEquals(2 * handler.scanLength, scanBytes);

		// A scan that gets no answer is given up after two seconds.
		assertTrue(handler.HookKeyEvent(downDown));
		assertEquals(2 * handler.scanLength, scanBytes);
		// Three seconds of looper time passes the two-second limit, so the next key plays a new
		// scan.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(handler.HookKeyEvent(downDown));
		assertEquals(3 * handler.scanLength, scanBytes);
		handler.FreeAction(activity);
		for (Thread t : Thread.getAllStackTraces().keySet()) { // the watch thread has left the recorder
			assertFalse(t.getName().equals("swipe Thread") && t.getId() > since);
		}

		// Destroy puts back the volume and sound effects from before barcode mode, plugged or not.
		handler.Destroy();
		assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(1, Settings.System.getInt(settings, Settings.System.SOUND_EFFECTS_ENABLED));
	}
}
