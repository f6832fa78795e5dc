package cn.fenvotor.synth;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Drives the native FluidSynth library: THREAD_MAX streaming threads each render one synth's
 * output and write it to their own AudioTrack.
 */
public class FluidDroidSynth {

    int  m_SampleRate = 0;  	
    int  m_MinBufferSize = 0; 

    //========= Soundfont 2 ===========//
    String filePath = null;
    /**
     * This rate is used for both the AudioTrack and fsInitSynth, so the two always match.
     */
    static final int SF2_SAMPLE_RATE = 27174;
   
    
    /**
     * This count is used three ways: the number of streaming threads, the synth count given to
     * fsInitSynth, and the modulus for routing notes. All three must stay equal.
     */
    private final int THREAD_MAX = 5;  
    private Thread[] m_streamThread = null;

    
    String m_currMIDIfile="";
    
    /**
     * Threads loop while it is false. It starts true so the first handler message starts the
     * threads, and destroy sets it true again to end their loops.
     */
    volatile boolean m_bStopStreaming = true;  		/// Stop flag for the fluidsynth streaming threads

	boolean m_bIsPlayingFile = false;		/// Is true when playing MIDI file
    
    private int index;      
    
    Context mContext;
    
	/// Handler that starts the streaming threads
	Handler mFillBufferHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg){
			if(m_bStopStreaming){
				m_streamThread = new Thread[THREAD_MAX];
				// The flag is cleared before the threads start so their loops run. Any later
				// message sees false and starts nothing.
				m_bStopStreaming = false;
				for (int i = 0; i < THREAD_MAX; i++) {  
                    m_streamThread[i] = new MidiSynthThread(i);  
                    m_streamThread[i].start();  
                }  
			
				                
               try {
					// This blocks the looper thread that owns this handler for one second.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}  
			}
		}
	};
	
	
	/// Copies the soundfont, initialises FluidSynth and starts streaming
	public void startSynth(final Context context, final String sf2Path) {
		mContext = context;
		filePath = sf2Path;
	    // The copy and load run on a new thread, so startSynth returns before the soundfont is
	    // loaded.
	    new Thread(new Runnable() {						
			@Override
			public void run() {				
				String soundfontPath = getCopyFile(mContext,filePath);	    
			    m_SampleRate = SF2_SAMPLE_RATE;
				// The streaming message is sent only after init and load. The result is in bytes,
				// and a sixteenth of it is the per-write sample count. For example, 4096 bytes
				// gives 256 shorts, which is 128 stereo frames or 512 bytes per write.
				m_MinBufferSize = AudioTrack.getMinBufferSize(m_SampleRate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);  
				// initiate Fluidsynth 
				fsInitSynth(m_SampleRate, m_MinBufferSize / 16, THREAD_MAX);	
				// Load embedded soundfont
				fsLoadSoundfont(soundfontPath);		
				// start streaming
				mFillBufferHandler.sendEmptyMessage(0);
			}
		}).start();
	}
	
	public void destroy(){
		m_bStopStreaming = true;	
		for (int i = 0; i < THREAD_MAX; i++) {  
            try {  
            	// If the threads were never started, each join throws. The exception is logged and
            	// the loop carries on.
            	m_streamThread[i].join();
            } catch (Exception e) {   
                e.printStackTrace();   
            }   
		}     
		// The synth is freed only once the threads that render it have ended.
		fsDestroySynth();		
	}
	
	/**
	 * Each thread owns one AudioTrack and renders the synth at index synthNum.
	 */
	public class MidiSynthThread extends Thread{
		private int synthNum;
        private AudioTrack m_Track;	
        private FluidDroidSynth midiSynth;  
        public MidiSynthThread(int synthNum){
        	this.synthNum = synthNum;
        }
        
		@Override
		public void run() {
			super.run();						
			// The track buffer is m_MinBufferSize bytes and each write is an eighth of that. With
			// 4096 bytes, each write is 512 bytes, so eight writes fill the track.
			m_Track = new AudioTrack(AudioManager.STREAM_MUSIC, 
			                           m_SampleRate, AudioFormat.CHANNEL_OUT_STEREO,
			                           AudioFormat.ENCODING_PCM_16BIT,  
			                           m_MinBufferSize,
			                           AudioTrack.MODE_STREAM);		
			// Start synth
			m_Track.setStereoVolume(AudioTrack.getMaxVolume(), AudioTrack.getMaxVolume());
		
			m_Track.play();		
			//get the minimum buffer
			int minBuffer = m_MinBufferSize / 16;			
			Log.i("SynthDev", "Buffer size is " + minBuffer);
			
			// The length must equal the buffer size given to fsInitSynth. A blocking write in
			// stream mode paces the loop to the playback rate.
			short[] buffer = new short [minBuffer];
			// Continually stream the loaded soundfont
			while(!m_bStopStreaming){				
				// Fill buffer with FluidSynth data
				fsFillBuffer(synthNum, buffer, minBuffer);
				// Write buffer to AudioTrack object
				m_Track.write(buffer, 0, minBuffer);
			}
			// Flush and stop stream						
			m_Track.flush();							
			m_Track.stop();
			m_Track.release();
		}
		
	}
	
	/// Load and play MIDI file
	public void playMIDIFile(String filename) {
		// only play one file at once
		if (m_bIsPlayingFile) {
			// A second file is ignored while one is playing.
			return;
		}
		// The flag is set before the copy, so a second call made meanwhile is ignored too.
		m_bIsPlayingFile = true;
		// The copy runs on the caller's thread. The playing thread reads the path from this field.
		m_currMIDIfile = getCopyFile(mContext,filename);
		try {
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {					
					// m_bIsPlayingFile stays true for as long as this native call runs.
					fsPlayMIDIFile(m_currMIDIfile);
					m_bIsPlayingFile = false;
				}
			});
			thread.setPriority(Thread.MAX_PRIORITY);
			thread.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/// Stop playing FluidSynth player
	public void stopPlaying() {
		if (m_bIsPlayingFile) {
			fsStopPlayer();
			sfSystemReset();
		}
	}
	
	// Copies an asset into the app's files directory unless it is already there
	private String getCopyFile(Context context, String assetPath) {
		// An existing file is returned as it is, with no copy and no size check.
		File cacheFile = new File(context.getFilesDir(), assetPath);
		if (cacheFile.exists()) {
			return cacheFile.getAbsolutePath();
		}
		// mkdirs creates every missing directory level.
		if (!cacheFile.getParentFile().exists()) {
			cacheFile.getParentFile().mkdirs();
		}
	
		InputStream inputStream = null;
		FileOutputStream fileOutputStream = null;
		try {
			inputStream = context.getAssets().open(assetPath);
			fileOutputStream = new FileOutputStream(cacheFile);
			// Create buffer
			byte[] buffer = new byte[1024];
			int length = 0;
			// Copy to file
			while ((length = inputStream.read(buffer)) > 0) {
				fileOutputStream.write(buffer, 0, length);
			}

		} catch (IOException e) {
			// On a failed copy the path is still returned, but any partly written file is deleted,
			// so nothing loads it and a later call copies again.
			e.printStackTrace();
			cacheFile.delete();
		} finally {
			try {
				// Close streams
				if (inputStream != null) {
					inputStream.close();
				}
				if (fileOutputStream != null) {
					fileOutputStream.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return cacheFile.getAbsolutePath();
	}
	
	// Turn on a MIDI note, splitting across synths
	public void noteOn(int channel, int note, int velocity) {
		// Notes go to synth note % THREAD_MAX. For example, note 67 goes to synth 2.
		fsNoteOn(note%THREAD_MAX, channel,note,velocity);
	}
	
	// Turn off a midi note
	public void noteOff(int channel, int note) {		
		fsNoteOff(note%THREAD_MAX,channel,note);
	}
	
	// Change the program
	public void programChange(int channel, int program) {
		sfProgramChange(channel,program);
	}
	
	// Change a control
	public void controlChange(int channel, int control, int value) {
		sfControlChange(channel,control,value);
	}

	// Bend the pitch: value is 0 to 16383, centre 8192
	public void pitchBend(int channel, int value) {
		sfPitchBend(channel, value);
	}

	// Channel pressure is ignored
	public void channelPressure(int channel, int value) {
	}
	
	public void offAllNotes(){
		// Send "all sound off" on every channel
		for (int i = 0; i < 16; i++) {
			controlChange(i, 120, 0);
		}
	}
	// FluidSynth Methods via the JNI
	private native void fsInitSynth(int sampleRate,int bufferSize,int synthCount);
	private native void fsDestroySynth();
	private native void fsFillBuffer(int synthNum, short[] array, int minBuffer);
	private native void fsUnloadSoundfont();
	private native void fsLoadSoundfont(String filename);
  	
    private native void fsStopPlayer();
	private native void fsPlayMIDIFile(String filename);
	
	private native void fsNoteOn(int threadNum,int channel,int note, int velocity);
	private native void fsNoteOff(int threadNum,int channel,int note);
	
	private native void sfProgramChange(int channel, int program);
	private native void sfSystemReset();
	private native void sfControlChange(int channel, int control, int value);
	private native void sfPitchBend(int channel, int value);
	
    // Load JNI library
    static {
        // The library loads when the class loads, so it is ready before any native method is
        // called.
        System.loadLibrary("fluidsynth");
    }
    
}
