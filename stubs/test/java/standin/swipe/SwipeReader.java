/*
 * Stands in for the swipe card reader on the headset jack (the device the native SwipeNative /
 * SwipeHandler / SwipeManager and JniSwipe decoders listen to). A test or the start command plugs
 * it in (the system's sticky ACTION_HEADSET_PLUG broadcast), gives it a battery level and serial
 * number, and hands it a swipe (track 2 text), a bad read or a barcode; the decoder that is
 * listening (SwipeDecoder, called from the wrappers' watch threads through the shadows) takes it
 * on its next jniScanData and reports it as the native decoder would.
 *
 * Public API:
 *   plug() / unplug()           sticky ACTION_HEADSET_PLUG (state 1 / 0, microphone 1)
 *   battery(level)              the reader's raw battery level (volt = level * 539028 / 1000000,
 *                               in 10 mV; 763 and above reads as 100 %); sent with every read
 *   serial(number)              the reader's serial number; sent with every read
 *   swipe(track2)               a card swipe; true once a listening decoder has reported it
 *   badRead(PARITY_ERROR | LENGTH_ERROR)   a swipe the reader could not read cleanly
 *   barcode(code)               a barcode scan (reported only by a decoder in barcode mode)
 *   reset()                     unplugged, nothing pending, decoders back to their start state;
 *                               watch threads started before it no longer hear the reader (call
 *                               it after each test, or before; StartWatching after it listens)
 */
package standin.swipe;

import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

public final class SwipeReader {

	/** Bad read kinds; the numbers are the decoders' result codes (SResult). */
	public static final int LENGTH_ERROR = 0; // SRESULT_ERROR_FRAME: too few / too many characters
	public static final int PARITY_ERROR = 1; // SRESULT_ERROR_PARITY

	/**
	 * How long swipe / badRead / barcode wait for a listening decoder to take the read, and then
	 * for its wrapper to report it (generous: the build machine may be busy).
	 */
	private static final long TAKE_MS = 5000;
	private static final long REPORT_MS = 10000;

	private static volatile boolean plugged;
	private static volatile int batteryLevel = 780;
	private static volatile int serialNo = 1;
	/** The id of the first thread made after the last reset; threads made before no longer hear the reader. */
	static volatile long firstThreadId;

	static final LinkedBlockingDeque<Packet> air = new LinkedBlockingDeque<Packet>();

	private SwipeReader() {
	}

	/** What the reader sends for one read. */
	static final class Packet {
		final int kind; // MSR or BARCODE
		final int error; // -1 = read fine, else LENGTH_ERROR / PARITY_ERROR
		final String text;
		final int battery;
		final int serial;
		final CountDownLatch reported = new CountDownLatch(1);
		volatile boolean read;

		static final int MSR = 0;
		static final int BARCODE = 1;

		Packet(int kind, int error, String text) {
			this.kind = kind;
			this.error = error;
			this.text = text;
			this.battery = batteryLevel;
			this.serial = serialNo;
		}

		/** The decoder is done with it (read: it reported the packet to its wrapper). */
		void done() {
			reported.countDown();
		}
	}

	public static void plug() {
		plugged = true;
		headset(1);
	}

	public static void unplug() {
		plugged = false;
		air.clear();
		headset(0);
	}

	public static void battery(int level) {
		batteryLevel = level;
	}

	public static void serial(int number) {
		serialNo = number;
	}

	public static boolean swipe(String track2) {
		return send(new Packet(Packet.MSR, -1, track2));
	}

	public static boolean badRead(int error) {
		return send(new Packet(Packet.MSR, error, ""));
	}

	public static boolean barcode(String code) {
		return send(new Packet(Packet.BARCODE, -1, code));
	}

	public static void reset() {
		synchronized (air) {
			firstThreadId = new Thread().getId();
			plugged = false;
			batteryLevel = 780;
			serialNo = 1;
			air.clear();
			SwipeDecoder.SWIPE_NATIVE.reset();
			SwipeDecoder.JNI_SWIPE.reset();
		}
	}

	/**
	 * Plays the packet into the jack and waits until a decoder has reported it (its wrapper has
	 * called jniClearEvent and gone back to listening). Unplugged, with no decoder listening, or
	 * a barcode to a decoder not in barcode mode: false.
	 */
	private static boolean send(Packet p) {
		if (!plugged) {
			return false;
		}
		air.add(p);
		try {
			if (!p.reported.await(TAKE_MS, TimeUnit.MILLISECONDS) && air.remove(p)) {
				return false;
			}
			p.reported.await(REPORT_MS, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return false;
		}
		return p.read;
	}

	/** The sticky broadcast the system sends when a headset is plugged in or out. */
	private static void headset(int state) {
		Context app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(Intent.ACTION_HEADSET_PLUG);
		intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY | Intent.FLAG_RECEIVER_REPLACE_PENDING);
		intent.putExtra("state", state);
		intent.putExtra("name", "Headset");
		intent.putExtra("microphone", 1);
		app.sendStickyBroadcast(intent);
	}
}
