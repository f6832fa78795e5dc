/*
 * Launches AppActivity for the tests and samples the audio that ShadowAudioDevice records, with
 * fixed peak thresholds deciding what counts as loud or quiet.
 */
package com.brasavia.violinmaster;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Starts the app as Android does, and listens to what the synth plays. */
public final class Launch {

	private Launch() {
	}

	/** Creates, starts, resumes and shows AppActivity, and waits until the synth streams. */
	public static ActivityController<AppActivity> app() throws InterruptedException {
		ActivityController<AppActivity> app =
				Robolectric.buildActivity(AppActivity.class).create().start().resume().visible();
		// Polls for up to 60 s, idling the main looper every 20 ms so posted start-up work runs,
		// until five tracks play; otherwise the test fails.
		long end = System.currentTimeMillis() + 60_000;
		while (ShadowAudioDevice.playing() < 5 && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		if (ShadowAudioDevice.playing() < 5) {
			throw new AssertionError("the synth did not start streaming");
		}
		return app;
	}

	/** What the audio device plays in the next millis. */
	static short[] listen(long millis) throws InterruptedException {
		// Clearing first keeps only the samples written during the sleep.
		ShadowAudioDevice.clear();
		Thread.sleep(millis);
		return ShadowAudioDevice.heard();
	}

	/** Listens after the reverb's tail of what was played before has faded. */
	static short[] fadedThenListen() throws InterruptedException {
		Thread.sleep(600);
		return listen(300);
	}

	static boolean loud(short[] heard) {
		return peak(heard) > 200;
	}

	static boolean quiet(short[] heard) {
		return peak(heard) < 20;
	}

	/**
	 * Each |sample| is taken as an int, so Short.MIN_VALUE counts as 32768. For example, {-300,
	 * 150} peaks at 300, which is loud, while quiet needs every sample within ±19.
	 */
	static int peak(short[] samples) {
		int peak = 0;
		for (short sample : samples) {
			peak = Math.max(peak, Math.abs(sample));
		}
		return peak;
	}
}
