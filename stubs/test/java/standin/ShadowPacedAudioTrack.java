/*
 * Stand-in for the phone's audio output as far as short[] writes go: Robolectric's AudioTrack
 * takes them at once and returns 0, so a thread that keeps a tone playing (MicMsrManager's reader
 * power tone) would spin. Here a write takes as long as its samples play and reports them written.
 */
package standin;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class ShadowPacedAudioTrack extends ShadowAudioTrack {

	@RealObject
	private AudioTrack track;

	@Implementation
	protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format, boolean isBlocking) {
		int rate = Math.max(1, track.getSampleRate());
		try {
			Thread.sleep(Math.max(1, sizeInShorts * 1000L / rate));
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return 0;
		}
		return sizeInShorts;
	}
}
