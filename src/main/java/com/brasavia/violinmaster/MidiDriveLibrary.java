/*
 * Static entry point that sends MIDI messages to a single MidiDriverImp, which wraps the synth.
 * init creates that instance and starts its synth. Until then, the forwarding methods skip their
 * work through a null check instead of failing. Most of them log the call at error level and pass
 * their arguments through unchanged.
 */
package com.brasavia.violinmaster;

import android.app.Activity;
import android.util.Log;

import org.billthefarmer.mididriver.MidiDriver;

public class MidiDriveLibrary {
	private static MidiDriverImp mDriverImp;
	
	private static MidiDriver midiDriver;

	/**
	 * Held only so init can pass it to the MidiDriverImp constructor.
	 */
	private static Activity mActivity;

	/**
	 * Called from AppActivity.onCreate; replaces mDriverImp with a new instance and starts its
	 * synth before returning.
	 */
	public static void init(Activity activity)
	{
		mActivity = activity;
		
		mDriverImp = new MidiDriverImp(mActivity);
		
		mDriverImp.startSynth();
	}
	
	public static void start()
	{
		
	}
	
	public static void stop()
	{
		
	}
	
	/**
	 * Called from AppActivity.onDestroy; destroys the synth but leaves mDriverImp set.
	 */
	public static void close()
	{
		if(mDriverImp != null)
		{
			mDriverImp.close();
		}
	}
	
	/**
	 * Channel, note and velocity reach the synth as given, with no range checks here.
	 */
	public static void sendNoteOn(int channel, int note, int velocity)
	{
		Log.e("MidiDriveLibrary", String.format("sendNoteOn:%d,%d,%d", channel, note, velocity));
		
		if(mDriverImp != null)
		{
			mDriverImp.sendNoteOn(channel, note, velocity);
		}
	}

	/**
	 * The velocity is logged and passed on, but MidiDriverImp does not hand it to the synth.
	 */
	public static void sendNoteOff(int channel, int note, int velocity)
	{
		Log.e("MidiDriveLibrary", String.format("sendNoteOff:%d,%d,%d", channel, note, velocity));
		
		if(mDriverImp != null)
		{
			mDriverImp.sendNoteOff(channel, note, velocity);
		}
	}
	
	public static void sendControlChange(int channel, int controller, int value)
	{
		Log.e("MidiDriveLibrary", String.format("sendControlChange:%d,%d,%d", channel, controller, value));
		
		if(mDriverImp != null)
		{
			mDriverImp.sendControlChange(channel, controller, value);
		}
	}
	
	/**
	 * Values are passed on as given. MidiDriverImp joins lsb and msb into one 14-bit value.
	 */
	public static void sendPitchBend(int channel, int lsb, int msb)
	{
		Log.e("MidiDriveLibrary", String.format("sendPitchBend:%d,%d,%d", channel, lsb, msb));
		
		if(mDriverImp != null)
		{
			mDriverImp.sendPitchBend(channel, lsb, msb);
		}
	}
	/**
	 * Logged and forwarded, but MidiDriverImp takes no action on it.
	 */
	public static void sendPolyphonicKeyPressure(int channel, int note, int pressure)
	{
		Log.e("MidiDriveLibrary", String.format("sendPolyphonicKeyPressure:%d,%d,%d", channel, note, pressure));
		
		if(mDriverImp != null)
		{
			mDriverImp.sendPolyphonicKeyPressure(channel, note, pressure);
		}
	}
	
	public static void sendProgramChange(int channel, int program)
	{
		Log.e("MidiDriveLibrary", String.format("sendProgramChange:%d,%d", channel, program));
		
		if(mDriverImp != null)
		{
			mDriverImp.sendProgramChange(channel, program);
		}
	}
	
	public static void sendChannelPressure(int channel, int pressure)
	{
		Log.e("MidiDriveLibrary", String.format("sendChannelPressure:%d,%d", channel, pressure));
		
		if(mDriverImp != null)
		{
			mDriverImp.sendChannelPressure(channel, pressure);
		}
	}
	
	public static void sendMIDIEvent(byte[] midiEvent)
	{
	
	}

	/**
	 * The name goes to MidiDriverImp.playMidiFile, which hands it to the synth as a path.
	 */
	public static void playMidiFile(String midiFileName)
	{
		Log.e("MidiDriveLibrary", String.format("playMidiFile:%s", midiFileName));
		
		if(mDriverImp != null)
		{
			mDriverImp.playMidiFile(midiFileName);
		}
	}

	public static void stopPlayingMidiFile()
	{
		Log.e("MidiDriveLibrary", "stopPlayMidiFile");
		
		if(mDriverImp != null)
		{
			mDriverImp.stopPlayMidiFile();
		}
	}
	
	/**
	 * AppActivity.onPause calls this to stop every sounding note on the synth.
	 */
	public static void stopAllNotes()
	{
		Log.e("MidiDriveLibrary", "stopAllNotes");
		
		if(mDriverImp != null)
		{
			mDriverImp.stopAllNotes();
		}
	}
}
