/*
 * Checks AppActivity's launch work, its re-hiding of the system bars on timers, and how its
 * lifecycle drives the synth. Each test gets a freshly launched app. A test that destroys the app
 * itself sets destroyed, so close() does not destroy it a second time.
 */
package com.brasavia.violinmaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import cn.fenvotor.synth.FluidDroidSynth;

import com.umeng.analytics.AnalyticsConfig;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

	/**
	 * These are the flags the activity sets to hide the bars; tests compare the decor view's whole
	 * flag word with them.
	 */
	private static final int IMMERSIVE = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
			| View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
			| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE;

	private ActivityController<AppActivity> app;
	private boolean destroyed;

	@Before
	public void launch() throws InterruptedException {
		app = Launch.app();
	}

	@After
	public void close() {
		if (!destroyed) {
			app.pause().stop().destroy();
		}
	}

	@Test
	public void launchHidesTheBarsCopiesTheSoundfontAndStartsAnalytics() {
		AppActivity activity = app.get();
		assertEquals(IMMERSIVE, activity.getWindow().getDecorView().getSystemUiVisibility());
		// Compared by length with the soundfont file on the host file system, which launch is
		// expected to copy into the files dir as default.sf2.
		assertEquals(new File("/usr/share/sounds/sf2/TimGM6mb.sf2").length(),
				new File(activity.getFilesDir(), "default.sf2").length());
		assertEquals("YOUR_UMENG_APP_KEY", AnalyticsConfig.getAppkey(activity));
		assertEquals("GooglePlay", AnalyticsConfig.getChannel(activity));
	}

	@Test
	public void barsAreHiddenAgainAfterTheyShow() {
		View decor = app.get().getWindow().getDecorView();
		showBars(decor);
		decor.dispatchSystemUiVisibilityChanged(0);
		// Bars shown with flags 0 are hidden again after 3000 ms: still 0 at 2999 ms, restored at
		// 3000 ms.
		idleFor(2999);
		assertEquals(0, decor.getSystemUiVisibility());
		idleFor(1);
		assertEquals(IMMERSIVE, decor.getSystemUiVisibility());

		showBars(decor);
		// A change that still reports FULLSCREEN restores the flags at once, with no delay.
		decor.dispatchSystemUiVisibilityChanged(View.SYSTEM_UI_FLAG_FULLSCREEN);
		assertEquals(IMMERSIVE, decor.getSystemUiVisibility());

		showBars(decor);
		app.get().onWindowFocusChanged(true);
		// Regaining window focus restores the flags after 300 ms.
		idleFor(299);
		assertEquals(0, decor.getSystemUiVisibility());
		idleFor(1);
		assertEquals(IMMERSIVE, decor.getSystemUiVisibility());
	}

	@Test
	public void pauseSilencesHeldNotesAndDestroyEndsTheSynth() throws InterruptedException {
		MidiDriveLibrary.sendNoteOn(0, 60, 100);
		assertTrue(Launch.loud(Launch.listen(300)));
		// Pausing must silence a note that is still held, heard once the reverb tail has faded.
		app.pause();
		assertTrue(Launch.quiet(Launch.fadedThenListen()));
		app.stop().destroy();
		destroyed = true;
		// After destroy, no synth thread may survive and no track may be left playing.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			assertFalse(thread instanceof FluidDroidSynth.MidiSynthThread);
		}
		assertEquals(0, ShadowAudioDevice.playing());
	}

	/** The system clears the view's flags when the bars show, with no layout pass here. */
	private static void showBars(View decor) {
		// Due tasks run first, so none of them sets the flags after they are cleared.
		shadowOf(Looper.getMainLooper()).idle();
		ReflectionHelpers.setField(decor, "mSystemUiVisibility", 0);
	}

	private static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}
}
