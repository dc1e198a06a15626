/*
 * Stand-in for the phone's headset output: a Robolectric shadow of AudioTrack that, beyond the
 * default ShadowAudioTrack, takes 16-bit writes (write(short[], int, int)), which the default shadow
 * drops. The samples go to the listeners (the stand-in readers on the jack), and the write takes as
 * long as the samples play at the track's rate, as a streaming track does.
 */
package standin;

import android.media.AudioTrack;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class ShadowPcmAudioTrack extends ShadowAudioTrack {

	/** Hears what a track plays. */
	public interface Listener {
		void onPlayed(AudioTrack track, short[] data, int offset, int size);
	}

	private static final List<Listener> listeners = new CopyOnWriteArrayList<>();

	@RealObject
	private AudioTrack track;
	private long started;
	private long played;

	public static void addListener(Listener l) {
		listeners.add(l);
	}

	public static void removeListener(Listener l) {
		listeners.remove(l);
	}

	@Implementation
	public int write(short[] data, int offset, int size) {
		for (Listener l : listeners) {
			l.onPlayed(track, data, offset, size);
		}
		// 재생 속도에 맞춘다
		int rate = Math.max(1, track.getSampleRate());
		long now = System.nanoTime();
		if (started == 0 || now - (started + played * 1_000_000_000L / rate) > 100_000_000L) {
			started = now;
			played = 0;
		}
		played += size;
		long wait = started + played * 1_000_000_000L / rate - now;
		if (wait > 2_000_000L) {
			try {
				Thread.sleep(wait / 1_000_000L);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		return size;
	}
}
