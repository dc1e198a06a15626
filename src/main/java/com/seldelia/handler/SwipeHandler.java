/*
 * Runs a reader attached through the headset jack: a background thread records the microphone and
 * hands each buffer to native decoding code. Decoded events are copied into sEvent and sResult and
 * passed to the registered callback. A headset broadcast receiver tracks plug state, and
 * HookKeyEvent acts only while that state is plugged. In barcode mode, SetDecodeType raises the
 * music volume, turns off system sound effects and builds the scan packet and beep tones that
 * startScan and scanBeep play on two AudioTracks; Destroy restores the saved settings.
 * StartWatching pairs with StopWatching or FreeAction, and HookAction with FreeAction.
 */
package com.seldelia.handler;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;

public class SwipeHandler {
	public static final byte DECODE_MSR = 0;
	public static final byte DECODE_BARCODE = 1;
	public static final byte DECODE_PAYBAR = 2;
	public static final byte DECODE_CHIP = 3;
	public static final byte DECODE_MCP = 4;
	public static final byte DECODE_LINKPROC = 5;
	
	public static final int DEFAULT_ITERATIONS = 32;
	
	private static final int BATT_ADC = 539028;
	
	// Input
	private static final int RECORDER_CHANNELS = AudioFormat.CHANNEL_CONFIGURATION_MONO;
	private static final int RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
	private static final byte SCAN_READY = 0x00;
	private static final byte SCAN_WAIT = 0x01;
	
	/**
	 * Overwritten in the constructor with the rate reported by the native code.
	 */
	private int MIC_SAMPLERATE = 44100;
	
	private AudioRecord recorder = null;
	/**
	 * Minimum record buffer size for MIC_SAMPLERATE; it sizes data and sets how many samples each
	 * loop pass reads.
	 */
	private int bufferSize = 0;
	private Thread swipeThread = null;
	/**
	 * Volatile because StopWatching clears it on one thread while the watch thread polls it.
	 */
	private volatile boolean isWatching = false;
	
	SResult sResult = new SResult();
	SEvent sEvent = new SEvent();
	
	
	// Output
	AudioTrack atScan;
	AudioTrack atBeep;
	final int OUTPUT_SAMPLERATE = 44100;
	int mode = AudioFormat.CHANNEL_CONFIGURATION_STEREO;
	int txSize = AudioTrack.getMinBufferSize(OUTPUT_SAMPLERATE, mode, AudioFormat.ENCODING_PCM_16BIT);

	
	// Headset Control
	private int headsetState = 0;
	private int micState = 0;
	private boolean pollEarjack = false;
	/**
	 * Duration in milliseconds of both plugTimer and scanTimer.
	 */
	private int pollEarTime = 2000;
	
	// MediaPlayer
	MediaPlayer mp = new MediaPlayer();
	private boolean isPlaying = false;
	
	// Mic Buffer
	short data[];
	
	int scanLength;
	byte[] scanData;
	int beepOkLength;
	byte[] beepOkData;
	int beepFailLength;
	byte[] beepFailData;
	
	Context gContext;
	
	private byte decodeType = DECODE_MSR;
	/**
	 * Holds SCAN_WAIT from startScan until a handled decoder event, a plug change or scanTimer
	 * expiry sets it back to SCAN_READY.
	 */
	private byte scanStatus = SCAN_READY;
	
	// Volume Control
	private int soundEffect = 0;
	// volumeCurrent and soundEffect hold the values from before barcode mode raised the volume
	private boolean volumeBackup = false;
	int volumeCurrent;
	int volumeMax;
	AudioManager mAudioManager;
		
	public SwipeHandler(Context context){
		
		atScan = new AudioTrack(AudioManager.STREAM_MUSIC, OUTPUT_SAMPLERATE, mode, AudioFormat.ENCODING_PCM_16BIT, txSize, AudioTrack.MODE_STREAM);
		atBeep = new AudioTrack(AudioManager.STREAM_NOTIFICATION, OUTPUT_SAMPLERATE, mode, AudioFormat.ENCODING_PCM_16BIT, txSize, AudioTrack.MODE_STREAM);
		
		// The native libraries must be loaded before any jni call below.
		System.loadLibrary("SwipeNative");
		System.loadLibrary("SwipeHandler");
		
		Log.e("MODEL=", Build.MODEL);
		gContext = context;
		
		Log.e("JNI", jniGetVersion());
		
		// The model is passed to the native side before the mic rate is read from it, and
		// bufferSize is computed only after that rate is known.
		jniSetModel(Build.MODEL);
		MIC_SAMPLERATE = jniGetMicRate();
		
		// Volume Control
		mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		
		bufferSize = AudioRecord.getMinBufferSize(MIC_SAMPLERATE, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
		data = new short[bufferSize];
		
		// Plug CountDown
		plugTimer = new CountDownTimer(pollEarTime, 1000)
		{
		  public void onTick(long millisUntilFinished) {
		  }   
		  public void onFinish() {
		   Log.d("Swipe", "plugTimer Finished !!!");
		   
		   // While the headset stays unplugged the timer restarts itself, so the unplug event is
		   // re-reported every pollEarTime.
		   if(headsetState==0) //When HeadSet state is 0
			   plugTimer.start();
		   
		   if(myCallback != null){
				// The callback runs on the timer's thread, not the watch thread.
				sEvent.setEvent(headsetState);
				myCallback.OnSwipeEvent(headsetState, micState, "");
			}
		}};
		
		// Scan CountDown
		scanTimer = new CountDownTimer(pollEarTime, 1000)
		{
		  public void onTick(long millisUntilFinished) {
		  }   
		  public void onFinish() {
		   Log.e("Swipe", "scanTimer Finished !!!");
		   // If no result arrives within pollEarTime, a new scan is allowed again.
		   scanStatus = SCAN_READY;
		}};
		
	}
	
	/**
	 * Rates are checked in ascending order and each supported one overwrites the last, so the
	 * highest supported rate wins. If none is supported, 44100 is returned.
	 */
	public int getValidSampleRates() {
	    int samplerate = 44100;
	    for (int rate : new int[] {8000, 11025, 16000, 22050, 44100}) {  // add the rates you wish to check against
	        int bufferSize = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
	        if (bufferSize != AudioRecord.ERROR_BAD_VALUE) {
	            samplerate = rate;
	        }
	    }
	    
	    Log.e("Swipe", "Max Samperate ="+samplerate);
	    return samplerate;
	}

	
	public void Destroy(){
		// Undoes the barcode-mode volume and sound-effect changes using the values saved on first
		// entry, then clears the flag so a later entry saves fresh values.
		if(decodeType == DECODE_BARCODE){
			// Restore Volume 
			Log.e("Swipe", "Curr Volume="+volumeCurrent);
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumeCurrent, -2);
			
			if(soundEffect != 0)
				Settings.System.putInt(gContext.getContentResolver(), Settings.System.SOUND_EFFECTS_ENABLED, 1 );
			volumeBackup = false;
		}
		// The watch thread is stopped before the audio objects are released.
		StopWatching();
		atScan.release();
		atBeep.release();
		mp.release();
	}

	public void SetDecodeType(byte setType){ // Decode type will change to more universal application 
		Log.e("SwipeApp", "Decode Type:" + setType);
		decodeType = setType;
		
		// Swipe decode Type
		jniSetDecodeType(decodeType);
		

		// Barcode mode prepares everything startScan and scanBeep need; other types only set the
		// native decode type.
		if(decodeType == DECODE_BARCODE){
			// Pre-generate Barcode scan sound
			
			// Backup Volume 
			if(!volumeBackup)
				volumeCurrent = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			volumeMax = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			
			Log.e("Swipe", "Max Volume="+volumeMax);
			// Max Volume 
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumeMax, -2);
			
			mAudioManager.loadSoundEffects();
			
			try {
				// The original settings are captured only on the first entry, so a repeat call
				// does not record the already raised volume as the one to restore.
				if(!volumeBackup)
					soundEffect = Settings.System.getInt(gContext.getContentResolver(), Settings.System.SOUND_EFFECTS_ENABLED);
			} catch (Settings.SettingNotFoundException e1) {
				e1.printStackTrace();
			}
			
			
			// Disable Sound EFFECT
			if(soundEffect != 0) // soundeffect enabled
				Settings.System.putInt(gContext.getContentResolver(), Settings.System.SOUND_EFFECTS_ENABLED, 0 );
			// From here on, this method and the plug receiver keep the first saved values until
			// Destroy clears the flag.
			volumeBackup = true;
			
			// Playback data for startScan comes from the native side.
			scanData = jniMakeScanPacket();
			scanLength = scanData.length;
			
			
			// Sizes match the loops below: 882 samples times 4 bytes is 3528, and 3528 samples
			// times 4 bytes is 14112.
			beepOkData = new byte[3528];
			beepFailData = new byte[14112];
			
			int bufIdx = 0;
			
			int i = 0;
			
			// 16-bit stereo sine samples
		    for ( i = 0; i < 882; i++) {
		    	// A period of 14.7 samples at 44100 Hz gives a 3000 Hz tone; 882 samples last 20
		    	// ms.
		    	double dVal = Math.sin(2 * Math.PI * i / 14.7 );
		    	short val = (short)(dVal * 32767); 
		    	
		    	// Each sample is written low byte first, and the same value goes to the left and
		    	// right channels.
		    	beepOkData[bufIdx++] = (byte)(val & 0x00ff);
		        beepOkData[bufIdx++] = (byte)((val & 0xff00) >>> 8);
		        
		        beepOkData[bufIdx++] = (byte)(val & 0x00ff);
		        beepOkData[bufIdx++] = (byte)((val & 0xff00) >>> 8);
		    }
		    
		    // Ends at 3528, the whole array.
		    beepOkLength = bufIdx;
		    
		    bufIdx = 0;
		    
		    // The same tone runs four times as long, 3528 samples or 80 ms.
		    for ( i = 0; i < 3528; i++) {
		    	double dVal = Math.sin(2 * Math.PI * i / 14.7 );
		    	short val = (short)(dVal * 32767);
		        
		        beepFailData[bufIdx++] = (byte)(val & 0x00ff);
		        beepFailData[bufIdx++] = (byte)((val & 0xff00) >>> 8);
		        
		        beepFailData[bufIdx++] = (byte)(val & 0x00ff);
		        beepFailData[bufIdx++] = (byte)((val & 0xff00) >>> 8);
		    }
		    
		    beepFailLength = bufIdx;
		}
	}
	
	public void SetDebugLevel(byte setLevel){
		jniSetDebugLevel(setLevel);
	}
		
	public int GetResult(){
		return jniGetResult();
	}
	
	public int getEvent(){
		return sEvent.getEvent();
	}

	// Callback for Event Listener
	public interface OnSwipeEventCallback {
		// Event Receiver
		public void OnSwipeEvent(int result, int arg, String strArg);
	}
		
	private OnSwipeEventCallback myCallback;
	private CountDownTimer plugTimer;
	private CountDownTimer scanTimer;
		
	/**
	 * The callback is invoked from the watch thread, the timer and the receiver, so it is not tied
	 * to one thread.
	 */
	public void setOnEventSwipeCallback(OnSwipeEventCallback callback) {
		Log.e("SwipeLib", "Attach Callback !!!");
		myCallback = callback;
	}
	
	
	/**
	 * Until this registration delivers a plug broadcast, headsetState stays 0 and HookKeyEvent
	 * consumes nothing.
	 */
	public void HookAction(Activity activity)
    {
		IntentFilter filter = new IntentFilter();
		
		filter.addAction(Intent.ACTION_HEADSET_PLUG);
		activity.registerReceiver(mReceiver, filter);
        
    }
	
	public void FreeAction(Activity activity)
    {
		StopWatching();
        activity.unregisterReceiver(mReceiver);
    
    }

    // Signal Watching Thread 
	public void StartWatching()
    {   	
    	// Stops and releases any earlier recorder and thread, so repeat calls leave only one watch
    	// running.
    	StopWatching(); // a watch already running ends first
    	// The recorder's internal buffer is ten times the minimum, while each read takes
    	// bufferSize samples.
    	recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, MIC_SAMPLERATE, AudioFormat.CHANNEL_CONFIGURATION_MONO, RECORDER_AUDIO_ENCODING, bufferSize * 10);
    	recorder.startRecording();
        
        //swipe thread.
        isWatching = true;
        swipeThread = new Thread(new Runnable() {
               public void run() {
                   WatchCardReader();
               }
        }, "swipe Thread");
        swipeThread.start();
    }
    
	public void StopWatching()
    {
    	// Does nothing if watching never started. isWatching is cleared first, so the loop ends
    	// after its current read; the recorder is released once the loop has left it.
    	if (recorder != null) {
    		isWatching = false;
			try {
				// Joining from the watch thread itself, for example from inside the callback,
				// would never return, so that case is skipped.
				if (swipeThread != Thread.currentThread())
					swipeThread.join();
			} catch (InterruptedException e) {
				// The interrupt flag is restored, and the recorder is still released.
				Thread.currentThread().interrupt();
			}
			recorder.stop();
			recorder.release();
			recorder = null;
			swipeThread = null;
		}
    }

    private void WatchCardReader()
    {
        while (isWatching)
        {
			// Each pass feeds one buffer to the decoder and then polls it for a finished event.
			int bufferRead = recorder.read(data, 0, bufferSize);
						
			jniScanData(data,bufferRead);
			// Event Listening
			switch(jniGetEvent()){
			case SEvent.SEVENT_MSR: 
			{
				sEvent.setEvent(jniGetEvent());
				sResult.setResult(jniGetResult());
				Log.e("Swipe", "Event=" + sEvent.getEvent() + "=" + SEvent.SEVENT_UNKNOWN	 + "=" + jniGetEvent() + " GetResult=" + sResult.getResult());
								
				if(myCallback != null){
					myCallback.OnSwipeEvent(sEvent.getEvent(), 0, null);
				}
				jniClearEvent();
				
				scanTimer.cancel();
				scanStatus = SCAN_READY;
				break;
			}
			
			case SEvent.SEVENT_BARCODE:
			{
				sEvent.setEvent(jniGetEvent());
				sResult.setResult(jniGetResult());
				Log.e("SwipeBar", "Event=" + sEvent.getEvent() + "=" + jniGetEvent() + "=" + jniGetEvent() + " GetResult=" + sResult.getResult());
								
				if(myCallback != null){
					myCallback.OnSwipeEvent(sEvent.getEvent(), 0, null);
				}
				jniClearEvent();
				
				scanTimer.cancel();
				scanStatus = SCAN_READY;
				break;
			}
			
			case SEvent.SEVENT_EMV_CONTROL:
			case SEvent.SEVENT_EMV_DATA:
			case SEvent.SEVENT_EMV_MSR:
			{
				sEvent.setEvent(jniGetEvent());
				sResult.setResult(jniGetResult());
				Log.e("EMV", "Event=" + sEvent.getEvent() + "=" + SEvent.SEVENT_UNKNOWN + "=" + jniGetEvent() + " GetResult=" + sResult.getResult());
								
				if(myCallback != null){
					myCallback.OnSwipeEvent(sEvent.getEvent(), 0, null);
				}
				jniClearEvent();
				
				scanTimer.cancel();
				scanStatus = SCAN_READY;
				break;
			}
			
			case SEvent.SEVENT_SWIPE_INFO:
			case SEvent.SEVENT_SECURED_MSR:
			{
				sEvent.setEvent(jniGetEvent());
				sResult.setResult(jniGetResult());
				Log.e("SII", "Event=" + sEvent.getEvent() + "=" + SEvent.SEVENT_UNKNOWN + "=" + jniGetEvent() + " GetResult=" + sResult.getResult());
								
				if(myCallback != null){
					myCallback.OnSwipeEvent(sEvent.getEvent(), 0, null);
				}
				jniClearEvent();
				
				scanTimer.cancel();
				scanStatus = SCAN_READY;
				break;
			}
			
			case SEvent.SEVENT_MCP_MSR:
			case SEvent.SEVENT_MCP_ICCARD:
			{
				sEvent.setEvent(jniGetEvent());
				sResult.setResult(jniGetResult());
				Log.e("MCP", "Event=" + sEvent.getEvent() + "=" + SEvent.SEVENT_UNKNOWN + "=" + jniGetEvent() + " GetResult=" + sResult.getResult());
								
				if(myCallback != null){
					myCallback.OnSwipeEvent(sEvent.getEvent(), 0, null);
				}
				
				jniClearEvent();
				
				scanTimer.cancel();
				scanStatus = SCAN_READY;
				break;
			}
			} // switch end
        } // while
    }
    
    // Tracks headset plug state
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.e("Swipe", "Action:"+action);

			if (action.equals(Intent.ACTION_HEADSET_PLUG)) {

				// A missing state extra counts as 0, unplugged.
				headsetState = intent.getIntExtra("state", 0);
				micState = intent.getIntExtra("microphone", 0);
				

				// Any nonzero plug state is reduced to SEVENT_PLUG, which HookKeyEvent relies on.
				if(headsetState !=0 )
					headsetState = SEvent.SEVENT_PLUG;
				
				
				// Headset Mic : 0 Earphone Only : 1 Mic connected
				Log.e("swipe", "Headset State:" + headsetState);
				Log.e("swipe", "Headset Mic:" + micState);
				
				if(pollEarjack){ // for Node Fail Safety is needed Polling
					
					// HeadSet Disconnected
					if(headsetState == 0){
						// Starts the self-repeating unplug reports described at plugTimer; a
						// plug-in cancels them.
						plugTimer.start();
					}
					else
					{
						plugTimer.cancel();
					}
				}
				
				if(myCallback != null){
					sEvent.setEvent(headsetState);
					myCallback.OnSwipeEvent(headsetState, micState, "");
				}
				
				// Polling time initialize
				scanTimer.cancel();
				scanStatus = SCAN_READY;
				
				// Barcode sound Priority priorty Up
				if(headsetState==SEvent.SEVENT_PLUG && decodeType==DECODE_BARCODE){
					// Backup Volume 
					if(!volumeBackup)
						volumeCurrent = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
					// Repeats SetDecodeType's volume raise and sound-effect shutoff on plug-in in
					// barcode mode, keeping the first saved values through volumeBackup.
					volumeMax = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
					
					Log.e("Swipe", "Max Volume="+volumeMax);
					// Max Volume 
					mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumeMax, -2);
					
					mAudioManager.loadSoundEffects();
						
					try {
						if(!volumeBackup)
							soundEffect = Settings.System.getInt(gContext.getContentResolver(), Settings.System.SOUND_EFFECTS_ENABLED);
					} catch (Settings.SettingNotFoundException e1) {
						e1.printStackTrace();
					}
					
					
					
					// Disable Sound EFFECT
					if(soundEffect != 0) // soundeffect enabled
						Settings.System.putInt(gContext.getContentResolver(), Settings.System.SOUND_EFFECTS_ENABLED, 0 );
					volumeBackup = true;
						
				}
				
				
			}
		}
	};

	// Native function section
    public native String jniGetVersion();
    
    public native void jniSetModel(String nModel);
    public native int jniGetMicRate();
    public native byte jniGetMicMode();
    
    public native void jniSetDecodeType(byte nType);
    public native void jniSetDebugLevel(int nType);
    
    public native short[] jniGetRecBuffer();
    public native void jniSetRecStart();
    public native void jniSetRecClear();
    public native byte[] jniMakeScanPacket();
    
    public native void jniSetValidCheck(boolean bCheck);
    public native void jniSetNoiseLevel(short nLevel);
    public native short jniGetNoiseLevel();
        
    public native int jniScanData(short[] nBuffer,int nSize);  
	public native int jniGetEvent();
	public native int jniClearEvent();
	public native int jniGetResult();
	
	/**
	 * Only one scan may be pending: a second call while waiting returns without playing anything.
	 */
	public void startScan() {
		Log.e("SwipeLib", "startScan:"+scanStatus);
		
		if(scanStatus==SCAN_READY){
			scanStatus = SCAN_WAIT;
			scanTimer.start();
		}
		else{
			Log.e("SwipeLib", "Scan wait for result");
			return;
		}
		
		atScan.play();
		atScan.flush();
		
		int softi = 0;
	    // write may accept fewer bytes than requested, so the loop continues from the returned
	    // count. With scanLength 0, before barcode mode is set, nothing is written.
	    while (softi<scanLength)
        softi += atScan.write(scanData, softi, scanLength-softi);
	    
	    atScan.flush();
	    atScan.stop();
	}
	
	/**
	 * true plays the 20 ms tone and false the 80 ms one. Both are empty until barcode mode has
	 * been set.
	 */
	public void scanBeep(boolean status) {
		
		atBeep.play();
		int i = 0;
		
		if(status){
			while (i<beepOkLength)
	        i += atBeep.write(beepOkData, i, beepOkLength-i);
		}
		else
		{
			while (i<beepFailLength)
	        i += atBeep.write(beepFailData, i, beepFailLength-i);
		}
		
		atBeep.flush();
		atBeep.stop();
	}
   
   /**
    * Returns true only in barcode mode with the headset plugged in, for the volume up or down
    * keys, so those key events are consumed. For a press and release, the down event starts a scan
    * and the up event is only consumed.
    */
   public boolean HookKeyEvent(KeyEvent event){
	   boolean bReturn = false;
	   
	   Log.e("SwipeLib", "Headset="+headsetState+"Type:"+decodeType);
	   
	   if(headsetState != SEvent.SEVENT_PLUG )
		   return bReturn;
	   
	   int action = event.getAction();
	   int keyCode = event.getKeyCode();
	   
	   switch(decodeType){
		case SwipeHandler.DECODE_BARCODE:
			// Volume keys trigger a barcode scan
			switch(keyCode){
			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				if (action == KeyEvent.ACTION_DOWN) {
					Log.d("Volume", "Up Pressed");
					startScan();
				}
				bReturn = true;
				break;
			}
		break;
	   }
	   return bReturn;
   }
   
   public short[] getRecBuffer(){
	   return jniGetRecBuffer();
   }
   
   public void setRecStart(){
	   jniSetRecStart();
   }
   public void setRecClear(){
	   jniSetRecClear();
   }
   public void setValidCheck(boolean bCheck){
	   jniSetValidCheck(bCheck);
   }
   public char getSwipeMode(){
	   // 'A' when the native mic mode is 0, 'B' for any other value.
	   char result = 'A';
	   if(jniGetMicMode() != 0)
		   result = 'B';
	   return result;
   }
   
   public void setNoiseLevel(short nLevel){
	   jniSetNoiseLevel(nLevel);
   }
   public short getNoiseLevel(){
	   return jniGetNoiseLevel();
   }
}
