/*
 * Replaces AudioTrack's short-array write so the tests can hear the synth: each write is copied
 * into a per-track buffer and then paced to real time. Tracks register themselves in a shared list
 * on their first write. clear() empties the buffers and prunes stopped tracks, and heard() mixes
 * what all tracks received since. Writes run on audio threads while tests call the static methods,
 * so the buffer state is guarded by the class lock.
 */
package com.brasavia.violinmaster;

import android.media.AudioTrack;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Stand-in for the audio device: Robolectric's AudioTrack drops 16-bit samples. This shadow keeps
 * what each playing track is given, up to ten seconds after clear(), and blocks each write for the
 * samples' playing time, as a stream-mode write does on a device.
 */
@Implements(AudioTrack.class)
public class ShadowAudioDevice extends ShadowAudioTrack {

	private static final int RECORD_SECONDS = 10;
	/**
	 * Copy-on-write, so playing() can iterate without the lock while audio threads add, and
	 * clear() can remove entries during its own loop.
	 */
	private static final List<ShadowAudioDevice> devices = new CopyOnWriteArrayList<>();

	@RealObject
	private AudioTrack track;
	private short[] recorded = new short[0];
	private int recordedLength;
	private long startNanos;
	private long framesWritten;

	@Implementation
	protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format,
			boolean isBlocking) {
		int channels = track.getChannelCount();
		int rate = track.getSampleRate();
		synchronized (ShadowAudioDevice.class) {
			// The first write marks the start of playback timing and registers the track.
			if (startNanos == 0) {
				startNanos = System.nanoTime();
				devices.add(this);
			}
			if (recorded.length == 0) {
				// Holds ten seconds of interleaved samples; for example, 10 × 44100 × 2 = 882000
				// shorts for stereo at 44100 Hz.
				recorded = new short[RECORD_SECONDS * rate * channels];
			}
			// Once the buffer is full, further samples are dropped until clear() sets the length
			// back to 0.
			int n = Math.min(sizeInShorts, recorded.length - recordedLength);
			System.arraycopy(audioData, offsetInShorts, recorded, recordedLength, n);
			recordedLength += n;
		}
		framesWritten += sizeInShorts / channels;
		// The wait is the nanoseconds until the frames written so far would finish playing at the
		// track's rate; for example, at 44100 Hz, 4410 frames end 100 ms after the first write.
		long wait = startNanos + framesWritten * 1_000_000_000L / rate - System.nanoTime();
		if (isBlocking && wait > 0) {
			try {
				Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		// Reports every sample as written, whether it was recorded or not.
		return sizeInShorts;
	}

	/** Number of tracks playing now. */
	public static int playing() {
		int count = 0;
		for (ShadowAudioDevice device : devices) {
			if (device.track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
				count++;
			}
		}
		return count;
	}

	/** Forgets what was heard, and the tracks that no longer play. */
	public static synchronized void clear() {
		for (ShadowAudioDevice device : devices) {
			if (device.track.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
				devices.remove(device);
			}
			device.recordedLength = 0;
		}
	}

	/** What the playing tracks were given since clear(), mixed: interleaved 16-bit stereo. */
	public static synchronized short[] heard() {
		int length = 0;
		for (ShadowAudioDevice device : devices) {
			length = Math.max(length, device.recordedLength);
		}
		int[] sum = new int[length];
		for (ShadowAudioDevice device : devices) {
			for (int i = 0; i < device.recordedLength; i++) {
				sum[i] += device.recorded[i];
			}
		}
		short[] mix = new short[length];
		for (int i = 0; i < length; i++) {
			// Sums are kept in int and clamped, so 30000 + 10000 gives 32767 instead of wrapping.
			mix[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sum[i]));
		}
		return mix;
	}
}
