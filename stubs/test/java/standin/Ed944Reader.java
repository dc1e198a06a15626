/*
 * Stand-in for the KICC ED-944 IC card reader on the headset jack (the device can't be had here).
 * It hears what the app plays (ShadowPacedAudioTrack) and answers by playing into the microphone
 * (ShadowAudioRecord source), both in AudioReceiver's line code at the reader's own speed (8 samples
 * a bit at 44100 Hz; a start bit, 8 data bits LSB first, even parity, stop bits). A frame is "AAAAA"
 * + payload + "BBBBB"; a payload is a command byte and its fields, each after a 0x1C (ICMsrModule).
 *   app -> reader: 0x04 state | 0x60 card read (type, amount, TID, input type) | 0x5F key (auth)
 *                  | 0x06 ACK (of the card data)
 *   reader -> app: 0x04 battery, version, serial, "Y"/"N" authenticated | 0x60 message
 *                  | 0x5F result, key | 0x11 card in | 0x12 IC card | 0x02 IC error (message)
 *                  | 0x09 reading start | 0x0D card data ("I" 0x0F track 2, card number, encrypted
 *                  data, EMV bytes) | 0x01 reading complete | 0x13 card out | 0x14 battery removed
 * The card data it "encrypts" is the track 2 text itself, as the ED-824 stand-in does. To the EMV
 * data of the card it adds the transaction's amount (9F02) and terminal id (9F1C), as a chip does.
 * Plugging and pulling it send the sticky HEADSET_PLUG (state 1 / 0).
 * Tests: plug(battery, version, serial), needAuth(), insertCard(number, YYMM, EMV hex or null for a
 * chip that can't be read), removeCard(), setBattery(level; 0 = battery taken out), unplug().
 */
package standin;

import android.media.AudioRecord;
import android.media.AudioTrack;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.shadows.ShadowAudioRecord;

public final class Ed944Reader {

	/** The reader's bit time: 8 samples at 44100 Hz. */
	static final double BIT_SECONDS = 8 / 44100.0;
	static final Charset KS = Charset.forName("EUC-KR");

	private static boolean plugged;
	private static int battery;
	private static String version = "";
	private static String serial = "";
	private static boolean authenticated = true;
	private static String[] transaction; // armed read: type, amount, TID, input type
	private static String[] card; // number, expiry, EMV hex
	private static boolean reading;

	private static Decoder ear = new Decoder();
	private static final ArrayDeque<byte[]> line = new ArrayDeque<>();
	private static short[] playing;
	private static int playPos;

	private Ed944Reader() {
	}

	private static final ShadowPacedAudioTrack.Listener LISTENER = (track, data, off, size) -> {
		if (plugged) {
			ear.hear(track, data, off, size);
		}
	};

	/** Puts the reader on the jack with this battery level (the reader's raw value), version and serial. */
	public static synchronized void plug(int bat, String ver, String sn) {
		battery = bat;
		version = ver;
		serial = sn;
		authenticated = true;
		transaction = null;
		card = null;
		reading = false;
		ear = new Decoder(); // powered up afresh: a frame heard half before it was pulled out is gone
		line.clear();
		playing = null;
		ShadowPacedAudioTrack.removeListener(LISTENER);
		ShadowPacedAudioTrack.addListener(LISTENER);
		ShadowAudioRecord.setSourceProvider(rec -> new ShadowAudioRecord.AudioRecordSource() {
			private long start;
			private long given;

			@Override
			public int readInShortArray(short[] buf, int off, int size, boolean blocking) {
				return mic(rec, buf, off, size, this::pace);
			}

			private void pace(int n) {
				long now = System.nanoTime();
				if (start == 0 || now - (start + given * 1_000_000_000L / rec.getSampleRate()) > 100_000_000L) {
					start = now;
					given = 0;
				}
				given += n;
				long wait = start + given * 1_000_000_000L / rec.getSampleRate() - now;
				if (wait > 1_000_000L) {
					try {
						Thread.sleep(wait / 1_000_000L);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
				}
			}
		});
		plugged = true;
		Ed824Reader.headset(1, "ED-944");
	}

	/** Takes the reader off the jack: it hears and says nothing. */
	public static synchronized void unplug() {
		plugged = false;
		line.clear();
		playing = null;
		ShadowPacedAudioTrack.removeListener(LISTENER);
		ShadowAudioRecord.clearSource();
		Ed824Reader.headset(0, "ED-944");
	}

	/** The reader is not yet authenticated: it says so in its state until the app authenticates it. */
	public static synchronized void needAuth() {
		authenticated = false;
	}

	/** Inserts a card; emvHex null is a chip that can't be read. */
	public static synchronized void insertCard(String number, String expiry, String emvHex) {
		card = new String[] { number, expiry, emvHex };
		say(0x11, "IN");
		if (transaction != null) {
			read();
		}
	}

	public static synchronized void removeCard() {
		card = null;
		reading = false;
		transaction = null;
		say(0x13, "OUT");
	}

	/** A new battery level; 0 is the battery taken out. */
	public static synchronized void setBattery(int bat) {
		battery = bat;
		if (bat == 0) {
			say(0x14, "BAT");
		}
	}

	// ---- the reader's firmware ----

	private static synchronized void onFrame(byte[] p) {
		if (!plugged || p.length == 0) {
			return;
		}
		List<String> f = fields(p);
		switch (p[0] & 0xff) {
			case 0x04:
				say(0x04, String.valueOf(battery), version, serial, authenticated ? "Y" : "N");
				break;
			case 0x60:
				transaction = new String[] { f.get(0), f.get(1), f.get(2), f.get(3) };
				say(0x60, "IC카드를 넣어주세요");
				if (card != null) {
					read();
				}
				break;
			case 0x5F:
				authenticated = true;
				say(0x5F, "00", f.get(0));
				break;
			case 0x06:
				if (reading) {
					reading = false;
					say(0x01, "OK");
				}
				break;
			default:
				break;
		}
	}

	private static void read() {
		if (card[2] == null) {
			say(0x02, "IC 카드를 읽을 수 없습니다");
			return;
		}
		say(0x12, "IC");
		say(0x09, "IC");
		String track2 = card[0] + "=" + card[1];
		String amount = String.format("%012d", Long.parseLong(transaction[1]));
		byte[] tid = transaction[2].getBytes(KS);
		String emv = card[2] + "9F0206" + amount + "9F1C" + String.format("%02X", tid.length) + hex(tid);
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(0x0D);
		b.write(0x1C);
		b.writeBytes(("I\u000F" + track2).getBytes(KS));
		b.write(0x1C);
		b.writeBytes(card[0].getBytes(KS));
		b.write(0x1C);
		b.writeBytes(track2.getBytes(KS));
		b.write(0x1C);
		for (int i = 0; i < emv.length(); i += 2) {
			b.write(Integer.parseInt(emv.substring(i, i + 2), 16));
		}
		reading = true;
		send(b.toByteArray());
	}

	private static void say(int cmd, String... fs) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(cmd);
		for (String s : fs) {
			b.write(0x1C);
			b.writeBytes(s.getBytes(KS));
		}
		send(b.toByteArray());
	}

	private static void send(byte[] payload) {
		if (plugged) {
			line.add(frame(payload));
		}
	}

	private static List<String> fields(byte[] p) {
		List<String> out = new ArrayList<>();
		int from = -1;
		for (int i = 1; i <= p.length; i++) {
			if (i == p.length || p[i] == 0x1C) {
				if (from >= 0) {
					out.add(new String(p, from, i - from, KS));
				}
				from = i + 1;
			}
		}
		while (out.size() < 4) {
			out.add("");
		}
		return out;
	}

	private static String hex(byte[] b) {
		StringBuilder s = new StringBuilder();
		for (byte x : b) {
			s.append(String.format("%02X", x & 0xff));
		}
		return s.toString();
	}

	// ---- the line: what the microphone hears ----

	/** Pending frames as bytes "AAAAA" + payload + "BBBBB", turned into samples when played. */
	private static byte[] frame(byte[] payload) {
		byte[] f = new byte[payload.length + 10];
		Arrays.fill(f, 0, 5, (byte) 'A');
		System.arraycopy(payload, 0, f, 5, payload.length);
		Arrays.fill(f, payload.length + 5, f.length, (byte) 'B');
		return f;
	}

	private interface Pace {
		void take(int n);
	}

	private static int mic(AudioRecord rec, short[] buf, int off, int size, Pace pace) {
		int n = Math.min(size, Math.max(1, rec.getSampleRate() / 100));
		int spb = (int) Math.round(BIT_SECONDS * rec.getSampleRate());
		synchronized (Ed944Reader.class) {
			for (int i = 0; i < n; i++) {
				if (playing == null || playPos >= playing.length) {
					byte[] next = line.poll();
					playing = next == null ? null : render(next, spb);
					playPos = 0;
				}
				buf[off + i] = playing == null ? 0 : playing[playPos++];
			}
		}
		pace.take(n);
		return n;
	}

	static short[] render(byte[] bytes, int spb) {
		return line(bits(bytes), spb);
	}

	/**
	 * The bits that carry bytes: 20 idle (1) bits, then 14 a byte (start 0, 8 data bits LSB first,
	 * even parity, 4 stop bits), then 10 idle bits.
	 */
	public static int[] bits(byte[] bytes) {
		List<Integer> bits = new ArrayList<>();
		for (int i = 0; i < 20; i++) {
			bits.add(1);
		}
		for (byte x : bytes) {
			int v = x & 0xff;
			int parity = 0;
			bits.add(0);
			for (int k = 0; k < 8; k++) {
				int bit = (v >> k) & 1;
				parity += bit;
				bits.add(bit);
			}
			bits.add(parity & 1);
			for (int k = 0; k < 4; k++) {
				bits.add(1);
			}
		}
		for (int i = 0; i < 10; i++) {
			bits.add(1);
		}
		return bits.stream().mapToInt(Integer::intValue).toArray();
	}

	/**
	 * Samples of bits in AudioReceiver's line code, spb samples a bit: a bit equal to the one before
	 * is one full cycle, a changed bit half a cycle of half the frequency.
	 */
	public static short[] line(int[] bits, int spb) {
		short[] out = new short[bits.length * spb];
		int cur = 1;
		int j = 0;
		for (int nb : bits) {
			for (int p = 1; p <= spb; p++) {
				double v;
				if (nb == cur) {
					v = Math.sin(2.0 * Math.PI * p / spb);
					if (nb == 0) {
						v = -v;
					}
				} else {
					v = Math.sin(Math.PI * p / spb);
					if (nb == 1) {
						v = -v;
					}
				}
				out[j++] = (short) (v * 32767);
			}
			cur = nb;
		}
		return out;
	}

	/** The reader's receiver: edges a bit time apart carry the bits; frames between "AA" and "BBB". */
	static final class Decoder {
		private AudioTrack track;
		private int phase;
		private int lastEdge;
		private int last;
		private int state; // 0 start, 1 start fall, 2 decode
		private int bitNum;
		private int parity;
		private int value;
		private int prev;
		private int aRun;
		private boolean inFrame;
		private int bRun;
		private final ByteArrayOutputStream got = new ByteArrayOutputStream();

		void hear(AudioTrack t, short[] data, int off, int size) {
			if (t != track) {
				track = t;
				phase = 0;
				lastEdge = 0;
				state = 0;
			}
			int spb = (int) Math.round(BIT_SECONDS * t.getSampleRate());
			int shortGap = spb / 2 + spb / 4;
			int longGap = spb + spb / 2 + 3;
			for (int i = off; i < off + size; i++) {
				phase++;
				int s = data[i] < 0 ? 0 : 1;
				if (s == last) {
					continue;
				}
				int diff = phase - lastEdge;
				boolean inBit = shortGap < diff && diff < longGap;
				if (state == 0) {
					if (s == 1) {
						state = 1;
					}
				} else if (state == 1) {
					state = inBit ? 2 : 0;
					bitNum = 0;
					parity = 0;
					value = 0;
				} else if (inBit) {
					if (bitNum < 8) {
						value = (value >> 1) | (s << 7);
						parity += s;
						bitNum++;
					} else if (bitNum == 8) {
						if (s != (parity & 1)) {
							state = 0;
						} else {
							bitNum++;
						}
					} else {
						if (s == 1) {
							onByte(value);
						}
						state = 0;
					}
				} else if (diff > longGap) {
					state = 0;
				} else {
					last = s;
					continue;
				}
				last = s;
				lastEdge = phase;
			}
		}

		private void onByte(int v) {
			if (!inFrame) {
				if (prev == 'A' && v == 'A') {
					aRun++;
				} else if (prev == 'A' && aRun >= 2) {
					inFrame = true;
					got.reset();
					bRun = 0;
				} else {
					aRun = 0;
				}
			}
			if (inFrame) {
				got.write(v);
				bRun = v == 'B' ? bRun + 1 : 0;
				if (bRun == 3) {
					byte[] all = got.toByteArray();
					inFrame = false;
					aRun = 0;
					byte[] p = Arrays.copyOf(all, all.length - 3);
					onFrame(p);
				}
			}
			prev = v;
		}
	}
}
