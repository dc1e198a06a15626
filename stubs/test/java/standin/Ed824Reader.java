/*
 * Stand-in for the KICC ED-824 MSR card reader on the headset jack. Plugging it sends the sticky
 * HEADSET_PLUG broadcast; every AudioRecord the app then opens hears the reader: after it powers
 * up, its ready frame, and on swipe(...) its card frame, each key as one DTMF tone burst at 16 kHz
 * (a loud first sample that opens RecordTask's level gate, then the two tones). The data is plain
 * hex of the text (hex E and F as '*' and '#'), which ShadowKiccModule reads back.
 *
 *   ready frame: "AA" "AA00B" version(2) "AABC" battery(4) hex(PSN) "BBBBB"
 *   card frame:  "AA74" NN checksum(4 hex) then NN hex chars of PSN + "number=expiry?"
 *   bad swipe:   "AA*02*ABCD*"
 */
package standin;

import android.app.Application;
import android.content.Intent;
import android.media.AudioRecord;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

public final class Ed824Reader {

	public static final String PSN = "ED824V000001";
	static final int PSN_LENGTH = PSN.length();
	/** The reader's firmware version in its ready frame. */
	public static final int VERSION = 5;

	private static final int RATE = 16000;
	private static final int LEAD = 2, BODY = 245, GAP = 100;
	private static final long POWER_UP_MS = 300;

	private static final String KEYS = "123A456B789C*0#D";
	private static final int[] LOW = { 697, 770, 852, 941 };
	private static final int[] HIGH = { 1209, 1336, 1477, 1633 };

	private static boolean plugged;
	private static int battery = 46;
	private static final Map<AudioRecord, Line> lines = new WeakHashMap<>();
	private static Line current;

	private Ed824Reader() {
	}

	/** Puts the reader into the jack: the sticky HEADSET_PLUG (state 1) and its sound on the mic. */
	public static synchronized void plug() {
		plugged = true;
		lines.clear();
		current = null;
		ShadowAudioRecord.setSourceProvider(Ed824Reader::line);
		headset(1, "ED-824");
	}

	/** Pulls the reader out: HEADSET_PLUG state 0, and the mic hears nothing more of it. */
	public static synchronized void unplug() {
		plugged = false;
		lines.clear();
		current = null;
		headset(0, "ED-824");
	}

	/**
	 * Swipes a card (number, expiry YYMM) through the reader: it sends its card frame to the
	 * recorder listening now (after onReadyOk); a swipe nobody listens to is lost.
	 */
	public static synchronized void swipe(String cardNo, String expiry) {
		byte[] payload = (PSN + cardNo + "=" + expiry + "?").getBytes(StandardCharsets.US_ASCII);
		int sum = 0;
		for (byte b : payload) {
			sum += b & 0xff;
		}
		String hex = hex(payload);
		send(String.format("AA74%02d%04X", hex.length(), sum) + hex);
	}

	/** A swipe the reader could not read: it sends its short error frame. */
	public static synchronized void swipeError() {
		send("AA*02*ABCD*");
	}

	/**
	 * Sets the battery level the reader reports (as two digits, e.g. 46; 99 on outside power) and,
	 * while it is listened to, sends a ready frame with it.
	 */
	public static synchronized void battery(int level) {
		battery = level;
		if (current != null) {
			send(readyFrame());
		}
	}

	private static String readyFrame() {
		return String.format("AAAA00B%02dAABC%02d50", VERSION, battery) + hex(PSN.getBytes(StandardCharsets.US_ASCII)) + "BBBBB";
	}

	/** Sends a frame; hex E and F go as the keys '*' and '#'. */
	private static void send(String frame) {
		if (current != null) {
			current.queue(frame.replace('E', '*').replace('F', '#'));
		}
	}

	/** The sticky HEADSET_PLUG of a reader on the jack (state 1) or pulled out (0). */
	static void headset(int state, String name) {
		Application app = RuntimeEnvironment.getApplication();
		Intent plug = new Intent(Intent.ACTION_HEADSET_PLUG);
		plug.putExtra("state", state);
		plug.putExtra("name", name);
		plug.putExtra("microphone", 1);
		app.sendStickyBroadcast(plug);
	}

	/** Each AudioRecord the app opens while the reader is in gets its own line; the newest is live. */
	private static synchronized ShadowAudioRecord.AudioRecordSource line(AudioRecord record) {
		Line line = lines.get(record);
		if (line == null) {
			line = new Line();
			if (plugged) {
				current = line;
				send(readyFrame());
			}
			lines.put(record, line);
		}
		return line;
	}

	private static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02X", b & 0xff));
		}
		return sb.toString();
	}

	/** The samples one recorder hears: queued tone bursts, silence otherwise. */
	private static final class Line implements ShadowAudioRecord.AudioRecordSource {
		private final ArrayDeque<short[]> bursts = new ArrayDeque<>();
		private final long poweredAt = System.currentTimeMillis() + POWER_UP_MS;
		private short[] burst;
		private int pos;

		synchronized void queue(String keys) {
			for (char key : keys.toCharArray()) {
				bursts.add(tone(KEYS.indexOf(key)));
			}
		}

		@Override
		public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
			int n = 0;
			synchronized (this) {
				while (n < sizeInShorts && System.currentTimeMillis() >= poweredAt) {
					if (burst == null || pos == burst.length) {
						burst = bursts.poll();
						pos = 0;
						if (burst == null) {
							break;
						}
					}
					audioData[offsetInShorts + n++] = burst[pos++];
				}
			}
			if (n == 0) { // nothing to send: silence, at about the pace a recorder delivers it
				try {
					Thread.sleep(Math.max(1, sizeInShorts * 1000L / RATE));
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			for (int i = n; i < sizeInShorts; i++) {
				audioData[offsetInShorts + i] = 0;
			}
			return sizeInShorts;
		}

		private static short[] tone(int key) {
			short[] s = new short[LEAD + BODY + GAP];
			double w1 = 2 * Math.PI * LOW[key / 4] / RATE, w2 = 2 * Math.PI * HIGH[key % 4] / RATE;
			for (int i = 0; i < LEAD + BODY; i++) {
				double amplitude = i < LEAD ? 16000 : 10000;
				s[i] = (short) Math.round(amplitude * (Math.cos(w1 * i) + Math.cos(w2 * i)));
			}
			return s;
		}
	}
}
