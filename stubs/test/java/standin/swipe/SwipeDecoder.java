/*
 * Stands in for the audio decoder inside the native swipe libraries: one instance for
 * SwipeNative (shared by com.seldelia.handler.SwipeHandler and com.seldelia.manager.SwipeManager,
 * as both load it) and one for JniSwipe (com.SeldeLia.Swipe.SwipeLib). Each jniScanData call
 * stands for one buffer of microphone audio: it takes what the SwipeReader on the jack sent
 * during that time, and keeps the event, result, track 2 text, battery level and serial number
 * of the read until the wrapper clears the event, as the native decoder does.
 */
package standin.swipe;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.TimeUnit;

final class SwipeDecoder {

	// Event and result codes of SEvent / SResult (both libraries use the same numbers).
	static final int EVENT_NONE = -1;
	static final int EVENT_MSR = 2;
	static final int EVENT_BARCODE = 5;
	static final int RESULT_UNKNOWN = -1;
	static final int RESULT_OK = 2;
	static final int RESULT_ERROR_CARDNO = 9;

	static final String JNI_VERSION = "stand-in JNI 1.0";
	static final String SW_VERSION = "stand-in SW 1.0";
	static final String FW_VERSION = "stand-in reader FW 1.0";

	/** The mic rate the decoder asks for (jniGetMicRate). */
	static final int MIC_RATE = 44100;

	/** The command byte the scan packet carries to the barcode reader. */
	static final int SCAN_COMMAND = 0x5A;

	/** SwipeHandler.DECODE_BARCODE (1) for SwipeNative, SwipeLib.DECODE_BARCODE (2) for JniSwipe. */
	static final SwipeDecoder SWIPE_NATIVE = new SwipeDecoder((byte) 1);
	static final SwipeDecoder JNI_SWIPE = new SwipeDecoder((byte) 2);

	private final byte barcodeType;
	private byte decodeType;
	private boolean validCheck;
	private int event = EVENT_NONE;
	private int result = RESULT_UNKNOWN;
	private String track = "";
	private int battery;
	private int serial;
	private int swipes;
	private SwipeReader.Packet current;
	private SwipeReader.Packet reported;

	/**
	 * A watch thread made before the last SwipeReader.reset hears nothing (thread ids grow in the
	 * order threads are made, so one made before the reset but first listening after it is deaf too).
	 */
	static boolean deaf() {
		return Thread.currentThread().getId() < SwipeReader.firstThreadId;
	}

	private SwipeDecoder(byte barcodeType) {
		this.barcodeType = barcodeType;
	}

	synchronized void reset() {
		decodeType = 0;
		validCheck = false;
		event = EVENT_NONE;
		result = RESULT_UNKNOWN;
		track = "";
		battery = 0;
		serial = 0;
		swipes = 0;
		current = null;
		reported = null;
	}

	synchronized void setDecodeType(byte type) {
		decodeType = type;
	}

	synchronized void setValidCheck(boolean check) {
		validCheck = check;
	}

	/**
	 * One buffer of samples: waits as long as that much audio lasts for the reader to send
	 * something, decodes it and returns the pending event (EVENT_NONE when there is none).
	 * A deaf watch thread hears nothing; one that turns deaf while it waits puts back what it took.
	 */
	int scanData(int samples) {
		long ms = samples > 0 ? Math.max(1, samples * 1000L / MIC_RATE) : 10;
		SwipeReader.Packet p = null;
		try {
			if (deaf()) {
				Thread.sleep(ms);
				return EVENT_NONE;
			}
			synchronized (this) {
				if (reported != null) {
					// The wrapper handled the last read and listens again: the reader is done.
					reported.done();
					reported = null;
				}
				if (current != null) {
					return event;
				}
			}
			p = SwipeReader.air.poll(ms, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return EVENT_NONE;
		}
		if (p == null) {
			return getEvent();
		}
		synchronized (SwipeReader.air) {
			if (deaf()) {
				SwipeReader.air.offerFirst(p);
				return EVENT_NONE;
			}
			return decode(p);
		}
	}

	/** What the decoder makes of one read: event, result and track 2 as the native one sets them. */
	private synchronized int decode(SwipeReader.Packet p) {
		if (p.kind == SwipeReader.Packet.BARCODE && decodeType != barcodeType) {
			// Not decoding barcodes: the packet is noise to this decoder.
			p.done();
			return event;
		}
		battery = p.battery;
		serial = p.serial;
		if (p.kind != SwipeReader.Packet.BARCODE) {
			swipes++;
		}
		if (p.kind == SwipeReader.Packet.BARCODE) {
			event = EVENT_BARCODE;
			result = RESULT_OK;
			track = p.text;
		} else if (p.error >= 0) {
			event = EVENT_MSR;
			result = p.error;
			track = "";
		} else if (validCheck && !validCardNo(p.text)) {
			event = EVENT_MSR;
			result = RESULT_ERROR_CARDNO;
			track = "";
		} else {
			event = EVENT_MSR;
			result = RESULT_OK;
			track = p.text;
		}
		current = p;
		return event;
	}

	/** The wrapper has reported the event; the read stays readable until the next one. */
	synchronized int clearEvent() {
		if (deaf()) {
			return 0;
		}
		event = EVENT_NONE;
		if (current != null) {
			current.read = true;
			reported = current;
			current = null;
		}
		return 0;
	}

	/** The pending event (asked by the watch thread after each jniScanData). */
	synchronized int getEvent() {
		return deaf() ? EVENT_NONE : event;
	}

	synchronized int getResult() {
		return result;
	}

	synchronized String getTrack() {
		return track;
	}

	synchronized int getBattery() {
		return battery;
	}

	synchronized int getSerial() {
		return serial;
	}

	/** The card reads (swipes) decoded since the last reset. */
	synchronized int getSwipes() {
		return swipes;
	}

	/** The card number (before '=', without a start sentinel) passes the Luhn check. */
	private static boolean validCardNo(String track2) {
		String pan = track2.replaceFirst("^;", "");
		int eq = pan.indexOf('=');
		if (eq >= 0) {
			pan = pan.substring(0, eq);
		}
		if (pan.length() < 12 || !pan.matches("\\d+")) {
			return false;
		}
		int sum = 0;
		for (int i = 0; i < pan.length(); i++) {
			int d = pan.charAt(pan.length() - 1 - i) - '0';
			if (i % 2 == 1) {
				d = d * 2 > 9 ? d * 2 - 9 : d * 2;
			}
			sum += d;
		}
		return sum % 10 == 0;
	}

	/**
	 * The scan command for a barcode reader, as 16-bit stereo PCM at 44100 Hz: 20 ms of silence,
	 * then SCAN_COMMAND as a start bit, 8 data bits (low bit first) and a stop bit, each bit
	 * 16 frames of a full-scale square level (1 high, 0 low).
	 */
	static byte[] scanPacket() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < 882; i++) {
			frame(out, (short) 0);
		}
		int bits = (SCAN_COMMAND << 1) | (1 << 9);
		for (int b = 0; b < 10; b++) {
			short level = ((bits >> b) & 1) == 1 ? Short.MAX_VALUE : -Short.MAX_VALUE;
			for (int i = 0; i < 16; i++) {
				frame(out, level);
			}
		}
		return out.toByteArray();
	}

	private static void frame(ByteArrayOutputStream out, short v) {
		for (int ch = 0; ch < 2; ch++) {
			out.write(v & 0xff);
			out.write((v >> 8) & 0xff);
		}
	}
}
