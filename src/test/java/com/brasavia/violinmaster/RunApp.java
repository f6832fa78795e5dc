/*
 * Launches the app and plays one note for a second, printing the heard peak. It then releases the
 * note and, after a one-second fade, prints the peak again, so the sound can be checked by hand.
 */
package com.brasavia.violinmaster;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app: Robolectric stands for Android and this class for the engine, which sends
 * notes through MidiDriveLibrary. Run with mvn test -Dtest=RunApp.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

	@Test
	public void run() throws InterruptedException {
		ActivityController<AppActivity> app = Launch.app();
		MidiDriveLibrary.sendProgramChange(0, 40);
		MidiDriveLibrary.sendNoteOn(0, 69, 100);
		System.out.println("Note on, heard peak: " + Launch.peak(Launch.listen(1000)));
		MidiDriveLibrary.sendNoteOff(0, 69, 0);
		// The wait lets the released note's tail die before listening starts.
		Thread.sleep(1000);
		System.out.println("Note off, heard peak: " + Launch.peak(Launch.listen(500)));
		app.pause().stop().destroy();
	}
}
