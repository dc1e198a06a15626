package kicc.hijack.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import standin.Ed944Reader;
import standin.ShadowPacedAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class AudioReceiverTest {

	private final BlockingQueue<String> got = new LinkedBlockingQueue<>();
	private final BlockingQueue<Boolean> writeEnds = new LinkedBlockingQueue<>();
	private final AudioReceiver receiver = new AudioReceiver();
	private final AtomicInteger written = new AtomicInteger();
	private ShadowPacedAudioTrack.Listener loop;

	/** heard: what the microphone hears; null: it hears what the receiver plays. */
	private void start(short[] heard) {
		BlockingQueue<short[]> mic = new LinkedBlockingQueue<>();
		if (heard != null) {
			mic.add(heard);
		} else {
			loop = (track, data, off, size) -> {
				if (track == receiver._audioTrack) { // not a track another test left playing
					mic.add(Arrays.copyOfRange(data, off, off + size));
					written.incrementAndGet();
				}
			};
			ShadowPacedAudioTrack.addListener(loop);
		}
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			private short[] cur = new short[0];
			private int pos;

			@Override
			public int readInShortArray(short[] buf, int off, int size, boolean blocking) {
				try {
					if (pos == cur.length) {
						short[] next = mic.poll(10, TimeUnit.MILLISECONDS);
						if (next == null) {
							return 0; // the line carries what was played, no silence of its own in a slow output
						}
						cur = next;
						pos = 0;
					}
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return 0;
				}
				int n = Math.min(size, cur.length - pos);
				System.arraycopy(cur, pos, buf, off, n);
				pos += n;
				return n;
			}
		});
		// the frame state is static: end the frames a link another test stopped may have left half done
		receiver.getMicDataStream();
		receiver.sendMicData();
		receiver.setOnMicReaderCb(new AudioReceiver.OnMicReaderCb() {
			public void onGetMicReader(int len, char[] readBuff, String read) {
				got.add(read);
			}

			public void onSendMicReader(int len, char[] readBuff) {
			}

			public void onReaderError() {
			}

			public void onWriteEnd(int len, boolean ack) {
				writeEnds.add(ack);
			}

			public void oninputThreadstop() {
			}
		});
		receiver.startAudioIO(44100, 44100, "0");
	}

	@After
	public void stop() {
		receiver.stopAudioIO();
		ShadowPacedAudioTrack.removeListener(loop);
		ShadowAudioRecord.clearSource();
	}

	@Test
	public void transferredFramesComeBackThroughTheDecoderAndAnAckIsReported() throws Exception {
		start(null);
		receiver.transfer("x1\u001Cy2".toCharArray(), 5);
		assertEquals(Boolean.FALSE, writeEnds.poll(20, TimeUnit.SECONDS));
		// the end is told as the last byte is taken, before it leaves the queue: a transfer waits
		// for the output block that holds it to be written
		int block = written.get();
		assertEquals("x1\u001Cy2", got.poll(20, TimeUnit.SECONDS));
		for (long end = System.currentTimeMillis() + 20000; written.get() <= block && System.currentTimeMillis() < end;) {
			Thread.sleep(1);
		}
		receiver.transfer("\u0006\u001C0D".toCharArray(), 4);
		assertEquals(Boolean.TRUE, writeEnds.poll(20, TimeUnit.SECONDS));
		assertEquals("\u0006\u001C0D", got.poll(20, TimeUnit.SECONDS));
	}

	@Test
	public void framesQueueBehindOneAnotherAndRestartsKeepOneLink() throws Exception {
		start(null);
		AudioTrack track = receiver._audioTrack;
		receiver.startAudioIO(44100, 44100, "0");
		assertSame(track, receiver._audioTrack);

		receiver.transfer("ab1".toCharArray(), 3);
		receiver.transfer("cd2".toCharArray(), 3);
		assertEquals("ab1", got.poll(20, TimeUnit.SECONDS));
		assertEquals("cd2", got.poll(20, TimeUnit.SECONDS));

		Thread input = receiver._inputThread;
		receiver.InputReset();
		assertFalse(input.isAlive());
	}

	@Test
	public void aFrameLongerThanTheBufferIsDroppedAndTheNextOneRead() throws Exception {
		int size = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		// 300 more bytes than the buffer holds: the read that overflows is dropped whole, the good frame comes later
		short[] tooLong = Ed944Reader.line(Ed944Reader.bits(("AAAAA" + "x".repeat(size + 300) + "BBBBB").getBytes()), 8);
		short[] good = Ed944Reader.line(Ed944Reader.bits("AAAAAwxyzBBBBB".getBytes()), 8);
		short[] both = Arrays.copyOf(tooLong, tooLong.length + good.length);
		System.arraycopy(good, 0, both, tooLong.length, good.length);
		start(both);
		assertEquals("wxyz", got.poll(20, TimeUnit.SECONDS));
	}

	@Test
	public void bytesWithBadParityOrATooLongGapAreDropped() throws Exception {
		int[] bits = Ed944Reader.bits("AAAAAwxyzBBBBB".getBytes());
		int y = 20 + 14 * 7; // 'y' 의 시작 비트
		bits[y + 9] ^= 1; // 패리티 오류
		short[] line = Ed944Reader.line(bits, 8);
		bits[y + 9] ^= 1;
		short[] good = Ed944Reader.line(bits, 8);
		int at = (y + 8) * 8; // 'y' 의 마지막 데이터 비트 앞에 3비트 길이의 공백
		short[] gap = new short[good.length + 24];
		System.arraycopy(good, 0, gap, 0, at);
		Arrays.fill(gap, at, at + 24, good[at - 1]);
		System.arraycopy(good, at, gap, at + 24, good.length - at);
		short[] both = Arrays.copyOf(line, line.length + gap.length);
		System.arraycopy(gap, 0, both, line.length, gap.length);
		start(both);
		assertEquals("wxz", got.poll(20, TimeUnit.SECONDS));
		assertEquals("wxz", got.poll(20, TimeUnit.SECONDS));
		assertTrue(got.isEmpty());
	}
}
