/*
 * Drives the synth through MidiDriveLibrary's static calls and judges the result from the mixed
 * audio. Note on and off, volume and programs are judged by peak level; pitch is judged by
 * counting zero crossings. Every test starts on a freshly launched app whose synth already
 * streams. Most checks listen only after the 600 ms fade wait, so earlier sound does not leak into
 * the sample.
 */
package com.brasavia.violinmaster;

import static com.brasavia.violinmaster.Launch.fadedThenListen;
import static com.brasavia.violinmaster.Launch.loud;
import static com.brasavia.violinmaster.Launch.quiet;
import static org.junit.Assert.assertTrue;

import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MidiDriveLibraryTest {

	private static final int ORGAN = 19;
	private static final int WOODBLOCK = 115;
	private static final int OCARINA = 79;

	private ActivityController<AppActivity> app;

	@Before
	public void launch() throws InterruptedException {
		app = Launch.app();
	}

	@After
	public void close() {
		app.pause().stop().destroy();
	}

	@Test
	public void noteOnIsHeardAndNoteOffSilencesIt() throws InterruptedException {
		MidiDriveLibrary.sendNoteOn(0, 60, 100);
		assertTrue(loud(Launch.listen(300)));
		MidiDriveLibrary.sendNoteOff(0, 60, 0);
		assertTrue(quiet(fadedThenListen()));
	}

	@Test
	public void programAndControlChangesChangeWhatIsHeard() throws InterruptedException {
		MidiDriveLibrary.sendProgramChange(0, ORGAN);
		MidiDriveLibrary.sendNoteOn(0, 60, 100);
		// The organ sustains, so it is still loud after the fade wait.
		assertTrue(loud(fadedThenListen()));
		// Controller 7 is MIDI channel volume: 0 silences the held note and 100 brings it back.
		MidiDriveLibrary.sendControlChange(0, 7, 0);
		assertTrue(quiet(fadedThenListen()));
		MidiDriveLibrary.sendControlChange(0, 7, 100);
		assertTrue(loud(fadedThenListen()));
		MidiDriveLibrary.sendNoteOff(0, 60, 0);

		MidiDriveLibrary.sendProgramChange(0, WOODBLOCK);
		MidiDriveLibrary.sendNoteOn(0, 60, 100);
		// The woodblock's note has died away within the fade wait although it is still held, so it
		// reads as quiet.
		assertTrue(quiet(fadedThenListen()));
	}

	@Test
	public void aMidiFilePlaysUntilStoppedAndASecondIsIgnored() throws Exception {
		writeMidiFile("song.mid", 60);
		writeMidiFile("other.mid", 72);
		MidiDriveLibrary.playMidiFile("song.mid");
		assertTrue(loud(Launch.listen(500)));
		// The second call comes while the first file plays; one stop is expected to leave nothing
		// sounding.
		MidiDriveLibrary.playMidiFile("other.mid");
		Thread.sleep(300);
		MidiDriveLibrary.stopPlayingMidiFile();
		assertTrue(quiet(fadedThenListen()));
	}

	@Test
	public void pitchBendRaisesTheNoteAndTheCentreLeavesIt() throws InterruptedException {
		MidiDriveLibrary.sendProgramChange(0, OCARINA);
		MidiDriveLibrary.sendNoteOn(0, 69, 100);
		int unbent = crossings(fadedThenListen());
		// The bend is given as two 7-bit values. 127,127 is the top of the 14-bit range, 16383,
		// and 0,64 is 8192, the centre.
		MidiDriveLibrary.sendPitchBend(0, 127, 127);
		int bent = crossings(fadedThenListen());
		MidiDriveLibrary.sendPitchBend(0, 0, 64);
		int centred = crossings(fadedThenListen());
		// A raised pitch gives more crossings in the same 0.2 s: more than 6% above unbent. The
		// centred pitch must land within three crossings of unbent.
		assertTrue(bent > unbent * 1.06);
		assertTrue(Math.abs(centred - unbent) <= 3);
	}

	/** Zero crossings of the left channel in its first 0.2 s, past a threshold against noise. */
	private static int crossings(short[] heard) {
		// Half the peak serves as hysteresis: a crossing counts only when the signal swings from
		// below -threshold to above +threshold or back, so noise near zero adds none, and a full
		// cycle counts twice.
		int threshold = Launch.peak(heard) / 2;
		int count = 0;
		boolean up = true;
		// i steps by 2, so only the left samples of interleaved stereo are read; 27174 / 5 * 2 is
		// 10868 shorts, or 5434 frames.
		for (int i = 0; i < 27174 / 5 * 2; i += 2) {
			if (up ? heard[i] < -threshold : heard[i] > threshold) {
				up = !up;
				count++;
			}
		}
		return count;
	}

	/** An organ note held for ten seconds, into the files dir where playMidiFile looks first. */
	private void writeMidiFile(String name, int key) throws IOException {
		byte[] midi = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
				'M', 'T', 'r', 'k', 0, 0, 0, 16,
				0, (byte) 0xC0, ORGAN,
				0, (byte) 0x90, (byte) key, 100,
				(byte) 0x8F, 0, (byte) 0x80, (byte) key, 0,
				0, (byte) 0xFF, 0x2F, 0};
		try (FileOutputStream out = new FileOutputStream(new java.io.File(app.get().getFilesDir(), name))) {
			out.write(midi);
		}
	}
}
