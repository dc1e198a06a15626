/*
 * Drives a card and barcode reader on the headset jack through audio, with decoding done in the
 * JniSwipe native library. A receiver registered by HookAction tracks headset plug state and
 * reports it to the callback. StartWatching records the microphone on a swipe thread, which feeds
 * each buffer to the native decoder and reports each decoded event with its string. startScan and
 * PlayFrequency drive the output side through AudioTrack.
 */
package com.SeldeLia.Swipe;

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
import android.os.CountDownTimer;
import android.util.Log;
import android.view.KeyEvent;

public class SwipeLib {

	public interface OnSwipeEventCallback {
		public void OnSwipeEvent( int EventType, int Result, String Msr);
	}

	/**
	 * The constructor already sets DECODE_COMMON, so call this afterwards to pick another DECODE_
	 * value.
	 */
	public void SetDecodeType( byte setType) {
		jniSetDecodeType(setType);
	}

	public void SetDebugLevel( byte level) {
		jniSetDebugLevel( level);
	}

	public String GetSwVer() {
		return jniGetSwVersion();
	}
	
	public String GetFwVer() {
		return jniGetFwVersion();
	}
	
	public int GetSerialNo() {
		return jniGetSerialNo();
	}

	/**
	 * Pads the serial to seven digits after a K, so 42 gives K0000042. Any value more than seven
	 * characters long gives K0000000.
	 */
	public String GetSerialString() {
		String strNo;
		String strS = Integer.toString(jniGetSerialNo());
		// The length counts a minus sign, so a serial of -5 gives K00000-5.
		switch(strS.length()){
		case 1:
			strNo = "K000000" + strS;
			break;
		case 2:
			strNo = "K00000" + strS;
			break;
		case 3:
			strNo = "K0000" + strS;
			break;
		case 4:
			strNo = "K000" + strS;
			break;
		case 5:
			strNo = "K00" + strS;
			break;
		case 6:
			strNo = "K0" + strS;
			break;
		case 7:
			strNo = "K" + strS;
			break;
		default:
			strNo = "K0000000";
			break;
		}

		return strNo;		
	}
	
	/**
	 * The raw native level times this, divided by 1000000, gives the value that GetBatteryVolt
	 * returns and GetBatteryLife grades.
	 */
	private static final int BATT_ADC = 539028;

	/**
	 * Grades the scaled level on a 1 to 100 scale in linear bands that meet at 410 (100), 360
	 * (20), 350 (5) and 330 (1). A raw reading of 700 scales to 700 * 539028 / 1000000 = 377,
	 * which falls in the 361 to 410 band and gives (17 * 8 / 5) + 20 = 47. The product fits in an
	 * int only for raw readings up to 3983.
	 */
	public int GetBatteryLife() {
        int batteryLifeTime =  0;
        int battery_volt = ( jniGetBatteryLevel() * BATT_ADC) / 1000000;

        if( battery_volt > 410){
			batteryLifeTime = 100;
		}else if(( battery_volt > 360) && ( battery_volt <= 410)){
			// Integer division truncates, so 361 gives 21 and 410 gives 100.
			batteryLifeTime = (( battery_volt - 360) * 8 / 5) + 20;
		}else if(( battery_volt > 350) && ( battery_volt <=360 )){
			batteryLifeTime = (( battery_volt - 350) * 3 / 2) + 5;
		}else if(( battery_volt > 330) && ( battery_volt <= 350)){
			batteryLifeTime = (( battery_volt - 330) / 5) + 1;
		}else{
			batteryLifeTime = 1;
		}

		return batteryLifeTime;		
	}

	public int GetBatteryVolt() {
		 return ( jniGetBatteryLevel() * BATT_ADC) / 1000000;
	}
	
	public int GetCount() {
		return jniGetSwipeCount();
	}

	public int GetResult() {
		return sResult.getResult();
	}
	
	/**
	 * Holds whichever value was stored last: a headset state from the receiver or timer, or a
	 * decoder event from the swipe thread.
	 */
	public int getEvent() {
		return sEvent.getEvent();
	}
	
	public String GetMsrString() {
		return jniGetMsrString();
	}

	/**
	 * Invoked from the receiver and timer for headset changes and from the swipe thread for
	 * decoder events, so an implementation runs on more than one thread.
	 */
	private OnSwipeEventCallback myCallback;
	
	public void setOnEventSwipeCallback(OnSwipeEventCallback callback) {
		myCallback = callback;
	}

	private static int MIC_SAMPLERATE = 44100;
	private static final int RECORDER_CHANNELS = AudioFormat.CHANNEL_CONFIGURATION_MONO;
	 private static final int RECORDER_AUDIO_ENCODING 		= AudioFormat.ENCODING_PCM_16BIT;

	SResult sResult = new SResult();
	SEvent sEvent = new SEvent();

	MediaPlayer mp = new MediaPlayer();
		
	/**
	 * Field initializers, including pollEarTime and the output track, run before this body, so the
	 * timer counts 2000 ms. data gets one short per byte of the minimum record buffer, and each
	 * read asks for bufferSize samples.
	 */
	public SwipeLib(Context mContext) {
		Log.e("MODEL=", android.os.Build.MODEL);
		Log.e("JNI", jniGetVersion() );
		jniSetModel(android.os.Build.MODEL);
		
		mAudioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
		
		bufferSize = AudioRecord.getMinBufferSize(
				MIC_SAMPLERATE, RECORDER_CHANNELS, RECORDER_AUDIO_ENCODING);
		data = new short[ bufferSize];
		
		SetDecodeType(DECODE_COMMON);
		
		// The receiver starts and cancels this only when pollEarjack is true. onFinish restarts it
		// while headsetState is 0, so the callback hears the unplugged state every 2000 ms until a
		// plug broadcast cancels it.
		swipeTimer = new CountDownTimer(pollEarTime, 1_000) {
		      @Override
		      public void onTick(long millisUntilFinished) {
		      }

		      @Override
		      public void onFinish() {
		    	  Log.d("Swipe", "Finished !!!");

		    	  if ( headsetState == 0) {
		    		  swipeTimer.start();	  
		    	  }
		    	  
		    	  if (myCallback != null) {
		    		  // micState fills the Result slot here, not an SResult code.
		    		  sEvent.setEvent(headsetState);
		    		  myCallback.OnSwipeEvent(headsetState, micState, "");
		    	  }
		      }
		    };
	}

	int mode = AudioFormat.CHANNEL_CONFIGURATION_STEREO;
	int txSize = AudioTrack.getMinBufferSize(
			44100, mode, AudioFormat.ENCODING_PCM_16BIT);
	AudioTrack at = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, mode,
			AudioFormat.ENCODING_PCM_16BIT, txSize, AudioTrack.MODE_STREAM );

	private AudioRecord recorder = null;
	private int bufferSize = 0;
	private Thread swipeThread = null;
	/**
	 * Declared volatile so the swipe thread sees the false that StopWatching writes.
	 */
	private volatile boolean isWatching = false;

	private int headsetState = 0;
	private int micState = 0;
	private boolean pollEarjack = false;
	private int pollEarTime = 2_000;
	private CountDownTimer swipeTimer;
	      
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {

				headsetState = intent.getIntExtra("state", 0);
				micState = intent.getIntExtra("microphone",  0);
				
				// Any nonzero state becomes SEVENT_PLUG (1), the one value HookKeyEvent compares
				// against.
				if (headsetState != 0) {
					headsetState = SEvent.SEVENT_PLUG;
				}
				
				Log.d("swipe", "Headset State:" + headsetState);
				Log.d("swipe", "Headset Mic:" + micState);

				if (pollEarjack) {
					
				    if ( headsetState == 0) {
						swipeTimer.start();
					}
					else {
						swipeTimer.cancel();
					}
				}
				
				if ( myCallback != null) {
		    		sEvent.setEvent(headsetState);
		    		myCallback.OnSwipeEvent(headsetState, micState, "");
		    	}
			}
		}
	};
	 
	/**
	 * FreeAction unregisters this receiver, and Android rejects unregistering a receiver that was
	 * never registered, so call this first.
	 */
	public void HookAction( Activity activity) {	
		IntentFilter filter = new IntentFilter();
		filter.addAction( Intent.ACTION_HEADSET_PLUG);
		activity.registerReceiver(mReceiver, filter);
	}
	
    public void FreeAction( Activity activity) {
    	
    	StopWatching();
    	activity.unregisterReceiver(mReceiver);
	}
	
	/**
	 * The recorder buffer is ten times the minimum, which leaves room for several bufferSize
	 * reads. Each call makes a new recorder and thread, so pair it with StopWatching.
	 */
	public void StartWatching() {
		recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, MIC_SAMPLERATE,
				RECORDER_CHANNELS, RECORDER_AUDIO_ENCODING, bufferSize*10);
		recorder.startRecording();
		isWatching = true;

		swipeThread = new Thread(new Runnable() {
			@Override
			public void run() {
				WatchCardReader();
			}
		}, "swipe Thread");
		swipeThread.start();
	}

	/**
	 * Does nothing when no recorder exists, so FreeAction can call it unconditionally. Clearing
	 * isWatching ends the worker loop; the recorder is released once the worker has left it.
	 */
	public void StopWatching() {
		if (recorder != null) {
				isWatching = false;
			try {
				// A callback on the swipe thread may call this method, and a thread that joins
				// itself never returns, so that case skips the join.
				if (swipeThread != Thread.currentThread()) {
					swipeThread.join();
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			recorder.stop();
			recorder.release();
			recorder = null;
			swipeThread = null;
		}
	}

	short[] data;
	AudioManager mAudioManager;
	
	/**
	 * Runs on the swipe thread until isWatching clears and passes native the count of samples
	 * actually read. The callback runs on this thread and gets the MSR count in the Result slot.
	 */
	private void WatchCardReader() {
		while (isWatching) {
			int bufferReadResult = recorder.read(data, 0, bufferSize);

			jniScanData(data, bufferReadResult);

			if (jniGetEvent() != SEvent.SEVENT_UNKNOWN) {
				sEvent.setEvent(jniGetEvent());
				sResult.setResult(jniGetResult());

				Log.d("Swipe","Event="+sEvent.getEvent()+"="+SResult.SRESULT_UNKNOWN+"="+jniGetEvent()+" GetResult="+sResult.getResult());
				
				if (myCallback != null) {					
					// The result code is read through GetResult.
					myCallback.OnSwipeEvent(sEvent.getEvent(), jniGetMsrCount(), jniGetMsrString() );
				}
				
				jniClearEvent();
			}
		}
	}

	/**
	 * Plays the native scan packet on the stereo track. A stream-mode write may accept fewer bytes
	 * than offered, so the loop resumes from totalbyte until all len bytes are queued.
	 */
	public void startScan(byte[] data, byte cmd) {
		int size, totalbyte = 0;

		byte[] value = jniMakeScanPacket();
		
		int len = value.length;

		at.play();
		
		while (totalbyte < len) {
			size = at.write(value, totalbyte, len-totalbyte);
			totalbyte += size;
		}
	
		at.stop();
	}

	/**
	 * Builds three seconds of a full-scale 20 kHz sine: 132300 samples at 44100 Hz, each cycle
	 * 44100 / 20000 = 2.205 samples long, stored as 16-bit little-endian PCM in 264600 bytes.
	 */
	void Play() {
		int i = 0;
		int bufSize = 1_024;
	    
	    double[] sample = new double[132300];
	    byte[] generatedSnd = new byte[2 * 132300];
	    
		for (i = 0; i < 132300; ++i) { // Fill the sample array
			sample[i] = Math.sin(2 * Math.PI * i / (44100.0 / 20000));
		}
		
		// convert to 16 bit pcm value
		i = 0;
		for (final double dVal : sample) {
			// scale to maximum amplitude
			final short val = (short) (dVal * 32767);
			// in 16 bit wav PCM, first byte is the low order byte
			generatedSnd[i++] = (byte) (val & 0x00ff);
			generatedSnd[i++] = (byte) ((val & 0xff00) >>> 8);

		}
		
		AudioTrack audioTrack = new AudioTrack( AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, 132300,  AudioTrack.MODE_STREAM);
		float maxVolume = AudioTrack.getMaxVolume();
		audioTrack.setStereoVolume(maxVolume, maxVolume);
		audioTrack.play();
		
		int offset = 0;

		// Each outer pass writes from offset 0 again, so the tone repeats until StopPlay clears
		// isPlay, which is also checked between writes.
		while (isPlay) {
			offset = 0;
			while (offset < bufSize && isPlay) {
				i = audioTrack.write(generatedSnd, offset, generatedSnd.length - offset);
				offset += i;
			}
		}
		
		audioTrack.stop();
		audioTrack.release();
		
	}

	volatile boolean isPlay;
	float volumeCurr;
	float volumeMax;
	
	
	public void PlayFrequency() {
		isPlay = true;
		Thread thread = new Thread(new Runnable() {
				public void run() {
					Play();
				}
			});
		
		thread.start();
	}

	public void StopPlay(){
		isPlay = false;
	}
	
	/**
	 * While the headset is plugged, volume up and volume down return true on press and on release,
	 * so the caller treats them as handled. Every other key, or any key while unplugged, returns
	 * false.
	 */
	public boolean HookKeyEvent( KeyEvent event) {

		boolean ret = false;
		
		if (headsetState == SEvent.SEVENT_PLUG) {
			int action = event.getAction();
			int keyCode = event.getKeyCode();
			switch( keyCode) {
				case KeyEvent.KEYCODE_VOLUME_UP :
					if( action == KeyEvent.ACTION_UP ) {
						Log.d("Volume","Up Released");
					}
					if( action == KeyEvent.ACTION_DOWN) {
						Log.d("Volume","Up Pressed");
					}							
					ret = true;
					break;
				case KeyEvent.KEYCODE_VOLUME_DOWN :
					if( action == KeyEvent.ACTION_UP ) {
						Log.d("Volume","Down Released");
					}
					if( action == KeyEvent.ACTION_DOWN) {
						Log.d("Volume","Down Pressed");
					}							
					ret = true;
					break;
				default :
					break;
			}
		}

		return ret;
		
	}

	public native void    jniSetDecodeType(byte DeviceType);
	public native void	   jniSetDebugLevel( int debuglevel);
	public native String  jniGetVersion();
	public native String  jniGetSwVersion();
	public native String  jniGetFwVersion();
	public native int     jniGetSerialNo();	
	public native byte[]  jniMakeScanPacket();
	public native int     jniScanData(short[] Data, int len);
	public native int     jniGetEvent();
	public native int     jniGetResult();
	public native int     jniGetSwipeCount();

	public native int     jniGetMsrCount();
	public native String  jniGetMsrString();
	public native int     jniClearEvent();

	public native int     jniGetBatteryLevel();
	public native void    jniSetModel( String model);

	static {
		// Runs once when the class loads, before any native method can be called.
		System.loadLibrary("JniSwipe");
	}

	public static final byte DECODE_COMMON = 0;
	public static final byte DECODE_BARCODE = 2;
	public static final byte DECODE_KIS = 1;
	public static final byte DECODE_PAYBAR = 4;

	public static final int DEFAULT_ITERATIONS = 32;
}
