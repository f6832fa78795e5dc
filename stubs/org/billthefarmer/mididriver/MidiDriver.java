/*
 * Stand-in for the MidiDriver library, which no registry here serves. MidiDriveLibrary only
 * declares a field of this type, so the class is empty.
 */
package org.billthefarmer.mididriver;

/**
 * Unlike the library's class, nothing here starts a synth or accepts MIDI bytes.
 */
public class MidiDriver {
}
