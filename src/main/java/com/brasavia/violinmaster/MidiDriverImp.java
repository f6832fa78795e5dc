/*
 * Wraps a FluidDroidSynth loaded with the default.sf2 sound font and maps MIDI-style calls onto
 * its methods. The constructor only creates the synth object. startSynth loads the sound font and
 * sets mIsInitialized, and every send, play and stop call does nothing until that has happened.
 */
package com.brasavia.violinmaster;

import android.app.Activity;

import cn.fenvotor.synth.FluidDroidSynth;

public class MidiDriverImp {

	
	/**
	 * Passed with the activity to startSynth as the sound font to load.
	 */
	static final String SF2 = "default.sf2";
	private static Activity mActivity;
	/**
	 * Static, so it is shared by all instances; it is set only by startSynth and never reset here,
	 * not even by close.
	 */
	private static boolean mIsInitialized = false;
	FluidDroidSynth mDroidSynth = null;
	
	public MidiDriverImp(Activity activity) 
	{
		mActivity = activity;	
		mDroidSynth = new FluidDroidSynth();		
	}

	public void startSynth()
	{
		mDroidSynth.startSynth(mActivity, SF2);
		// Set after startSynth returns, so calls made during startup are ignored.
		mIsInitialized = true;
	}
	
	public void close()
	{
		if (mDroidSynth != null)
			mDroidSynth.destroy();
	}

	
	public void sendNoteOn(int channel, int note, int velocity)
	{
		if (mIsInitialized)
		{
			mDroidSynth.noteOn(channel, note, velocity);
		}
	}
	
	public void sendNoteOff(int channel, int note, int velocity)
	{
		if (mIsInitialized)
		{
			// Only channel and note are passed on, because this synth call takes no velocity.
			mDroidSynth.noteOff(channel, note);
		}
	}
	
	public void sendControlChange(int channel, int controller, int value)
	{
		if (mIsInitialized)
		{
			mDroidSynth.controlChange(channel, controller, value);
		}
	}
	
	public void sendPitchBend(int channel, int lsb, int msb)
	{
		if (mIsInitialized)
		{
			// lsb and msb are joined into the 14-bit value that the synth takes.
			mDroidSynth.pitchBend(channel, (msb << 7) | lsb);
		}
	}
	
	public void sendPolyphonicKeyPressure(int channel, int note, int pressure)
	{
		if (mIsInitialized)
		{
			// Polyphonic key pressure is ignored.
		}

	}

	public void sendProgramChange(int channel, int program)
	{
		if (mIsInitialized)
		{
			mDroidSynth.programChange(channel, program);
		}

	}

	public void sendChannelPressure(int channel, int pressure)
	{
		if (mIsInitialized)
		{
			mDroidSynth.channelPressure(channel, pressure);
		}
	}

	/**
	 * Plays a MIDI file.
	 *
	 * @param fullPath - MIDI file to be played
	 */
	public void playMidiFile(String fullPath)
	{
		if (mIsInitialized)
		{
			// fullPath goes to the synth unchanged, with no existence check here.
			mDroidSynth.playMIDIFile(fullPath);
		}
		
	}

	/**
	 * Stops the MIDI clip currently playing
	 */
	public void stopPlayMidiFile()
	{
		if (mIsInitialized)
			mDroidSynth.stopPlaying();
	}
	public void stopAllNotes()
	{
		if (mIsInitialized)
			mDroidSynth.offAllNotes();
	}
}
