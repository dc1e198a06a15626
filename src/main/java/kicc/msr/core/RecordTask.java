/*
 * Runs in the background and reads 16 kHz mono 16-bit PCM samples from an AudioRecord. It waits
 * for a sample whose magnitude reaches checkFrequencyValue, reads a block and puts it on
 * blockingQueue for a consumer. Each pass of the loop first inspects MicMsrManager.recognizedText
 * and ReadDataLen, which are filled outside this class. These decide when to call
 * controller.retRunData with a code, when to lower the threshold through UpdateFrequency, and when
 * to restore the saved values. Thresholds and read sizes come from the "kicc.ini" preferences, and
 * "MSRType" there is rewritten whenever the threshold is lowered or restored.
 */
package kicc.msr.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.AsyncTask;
import android.os.Build;

import java.util.concurrent.BlockingQueue;

import kicc.module.Define;

public class RecordTask extends AsyncTask<Void, Object, Void> {
	  
    /**
     * Supplies the audio source and receives every status code through retRunData; several
     * decisions below depend on what retRunData returns.
     */
    MicMsrManager controller;
    /**
     * Each captured DataBlock is put here; put blocks while the queue is full, so capture waits
     * for the consumer.
     */
    BlockingQueue<DataBlock> blockingQueue;
    
    /**
     * Sample rate in Hz, passed to both getMinBufferSize and the AudioRecord constructor so the
     * two agree.
     */
    int frequency = 16000; //주파수
	int channelConfiguration = AudioFormat.CHANNEL_IN_MONO; //채널설정  mono/stereo 
	int audioEncoding = AudioFormat.ENCODING_PCM_16BIT; //오디오 Encoding PCM 
	/**
	 * Length of both sample arrays; readSize and the "buffer" preference are read into arrays of
	 * this length.
	 */
	int blockSize = 1024; //블럭사이즈
	/**
	 * Reset to false at the start of doInBackground; when true it acts like the GALAXY_S model
	 * check in PowerControl and UpdateFrequency.
	 */
	boolean PowerDownVersion = false;
	long timeAlive=0;
	/**
	 * Cleared once a power sequence has run, after which every branch that tests it skips its own
	 * sequence.
	 */
	boolean powerON = true;
	/**
	 * Amplitude threshold that a sample's absolute value must reach to count as signal; loaded
	 * from "frequency" and lowered by UpdateFrequency.
	 */
	int checkFrequencyValue = 0;
	/**
	 * Either 0 or 1; 1 means the threshold is lowered, and UpdateFrequency then does nothing until
	 * this is reset to 0.
	 */
	int freqDownComplete = 0;
	
	private SharedPreferences kiccini;
	private SharedPreferences.Editor editor;
	
	public RecordTask(MicMsrManager controller, BlockingQueue<DataBlock> blockingQueue) {
		this.controller = controller;
		this.blockingQueue = blockingQueue;
		// MsrKiccModule.tmpcontext must already hold a Context when the task is constructed.
		kiccini = MsrKiccModule.tmpcontext.getSharedPreferences("kicc.ini", Context.MODE_PRIVATE);
		editor = kiccini.edit();
    }
  
	// 백그라운드 작업 
    @Override
    protected Void doInBackground(Void... params) {
    	
        int bufferSize = AudioRecord.getMinBufferSize(frequency, channelConfiguration, audioEncoding); // minimum buffer size required for the successful creation of an AudioRecord object
        int readStart = 0;
        
        boolean progressBar = false;

        kiccini = MsrKiccModule.tmpcontext.getSharedPreferences("kicc.ini", Context.MODE_PRIVATE);
        String PhoneModel = Build.MODEL;
        // Built outside the try, so a failure here leaves doInBackground. Failures inside the try
        // are swallowed, and release still runs.
        AudioRecord audioRecord = new AudioRecord(
                controller.getAudioSource(),
                frequency, channelConfiguration,
                audioEncoding, bufferSize);

        try
        {
                short[] databuffer = new short[blockSize];
                short[] buffer = new short[blockSize];

                // Number of characters that must follow "AA72" before retRunData(98) is called;
                // the Galaxy S power branches raise it to 50.
                int AA32CheckByte = 30;
                
                boolean AA32CheckValue = false;
                boolean AA32Complete = false;

                // Total ReadDataLen at which the data counts as complete, taken from the header
                // after "AA74"; 0 means not yet known.
                int AA64Length = 0;
                
                audioRecord.startRecording();
                
                checkFrequencyValue = kiccini.getInt("frequency", 27000);
                int checkFrequencyGabValue = kiccini.getInt("frequencygab", 100);
                int readSize = kiccini.getInt("readsize", 245);

                int msrReadingReadyCnt = 0;
                
                PowerDownVersion = false;
                
                //주파수 UP DOWN 값을 위해 기존 주파수 저장해 둠 
                final int SavecheckFrequencyValue = checkFrequencyValue;
                final int SavecheckFrequencyGabValue = checkFrequencyGabValue;
                final int SavereadSize = readSize;

                // UpdateFrequency stores "30", so a task started after a lowering begins lowered
                // again; "1+" skips the lowering but still runs the one-time power step.
                if(kiccini.getString("MSRType", "10").equals("30")||kiccini.getString("MSRType", "10").equals("1+")) {
                	
                	if(kiccini.getString("MSRType", "10").equals("30"))
                		UpdateFrequency();
                	
                	if(PhoneModel.indexOf(Define.GALAXY_S)>=0||PowerDownVersion)
			        {	
                		if(powerON){
                				
                			try {
			        	      	      Thread.sleep(10);
			        	      	} catch(InterruptedException ie) {}
                			controller.retRunData(3);
                			powerON=false;
                		}
			        }
                }
                
                long time_start = System.currentTimeMillis();
                while (MicMsrManager.isStarted()) {
               	
                  // Both the "**#CD**" marker and the timer below lower the threshold, but only
                  // the first call takes effect while freqDownComplete stays 1.
                  if (MicMsrManager.recognizedText.indexOf("**#CD**") >= 0)
                	  UpdateFrequency();
                  
                  //=======================자동 주파수 Downup=======================
                  if(freqDownComplete==0&&readStart==0){
                    	
                    	// Until a marker is seen, lower once after checkTime ms (3500 on GALAXY_S,
                    	// 2000 otherwise); for example the default 27000 becomes 27000/4 = 6750.
                    	final long ttime = (System.currentTimeMillis()-time_start);
                    	final long checkTime;
                    	if(PhoneModel.indexOf(Define.GALAXY_S) >= 0)
                    		checkTime = 3500;
                    	else
                    	    checkTime = 2000;
                    	
                    	if (ttime >= checkTime)
                    	{
                    		UpdateFrequency();
                    		time_start = System.currentTimeMillis();
       				
                    	}
                    }
                    
                    //다운된 주파수로 최초 받은 데이타가 없으면 원래 주파수로 복원
                	if(freqDownComplete==1&&readStart==0&&(System.currentTimeMillis()-time_start)>=3000){
                		
                		// The lowered threshold produced no marker within 3000 ms, so restore the
                		// saved values and store "10". The window restarts after retRunData(3), a
                		// 1 s pause and retRunData(4).
                		checkFrequencyValue = SavecheckFrequencyValue;
                		checkFrequencyGabValue = SavecheckFrequencyGabValue;
                		readSize = SavereadSize ;
                		editor.putString("MSRType", "10");
			        	editor.commit();
			        	freqDownComplete = 0;
			        	controller.retRunData(3);
			        	
			        	try {
                      	   Thread.sleep(1000);
			        	} catch(InterruptedException ie) {}
                      	
                      	controller.retRunData(4);
                      	
                      	time_start = System.currentTimeMillis();
			        	
                	}
                	
                  //====================================================================
                  //초기화 버퍼 테스트
                  if (MicMsrManager.recognizedText.indexOf("BBBBB")>=0){
                	  
                	  // From now on automatic lowering and the 3000 ms restore no longer run,
                	  // because both require readStart 0.
                	  readStart = 1;
                	  
                	  //강제 read으로 FIFO버퍼 초기화
    				  audioRecord.read(databuffer, 0, 100);
    				  
    				  // While lowered, and with no "**#CD**", restore the saved values but record
    				  // "1+", so the next task skips lowering and keeps the power step.
    				  if(freqDownComplete==1 && MicMsrManager.recognizedText.indexOf("**#CD**")<0){
	    					checkFrequencyValue = SavecheckFrequencyValue;
	    				    checkFrequencyGabValue = SavecheckFrequencyGabValue;
	    					readSize = SavereadSize ;
	    					editor.putString("MSRType", "1+");
	    		        	editor.commit();
	    		        	freqDownComplete = 0;
    				  }
    				  
    				  // retRunData(99) is called on every such pass because it is evaluated first;
    				  // lowering follows only if it returns -2 and the threshold is not already
    				  // lowered.
    				  if(controller.retRunData(99)==-2 && freqDownComplete==0){
    					  UpdateFrequency();
    					  time_start = System.currentTimeMillis();
    				  }
    				  
    				  timeAlive = System.currentTimeMillis();
                	  
                	  // ready sound on every sixth pass
                	  if(msrReadingReadyCnt%6==0) {
                		  controller.retRunData(96);
                		  msrReadingReadyCnt = 0;
                	  }

                	  msrReadingReadyCnt++;
                	  
                	  controller.retRunData(97);
                	  
                	  // Skips all sampling below while "BBBBB" remains in the text; the only audio
                	  // read is the 100-sample flush above.
                	  continue;
                  }
                  else if(MicMsrManager.recognizedText.indexOf("#####")>=0&&MicMsrManager.recognizedText.indexOf("**#CD**")<0&&freqDownComplete==1)
                  {
                	    // "#####" without "**#CD**" while lowered restores the saved values and
                	    // records "10".
                	    checkFrequencyValue = SavecheckFrequencyValue;
 				        checkFrequencyGabValue = SavecheckFrequencyGabValue;
 					    readSize = SavereadSize ;
 					    editor.putString("MSRType", "10");
 		        	    editor.commit();
                	  	freqDownComplete = 0;
                  }
                  
                  
                  if (MicMsrManager.recognizedText.indexOf("#####")>=0)
                  {
                		  // Like "BBBBB", but sends codes 99 and 96 on every pass and does no
                		  // flush read.
                		  readStart = 1;
                	  
                		  controller.retRunData(99);
				        
                	  timeAlive = System.currentTimeMillis();
                	  
		    				  msrReadingReadyCnt++;
		    				  controller.retRunData(96);
                	  continue;
                  }
                  
                int AA64Pos=-1;
                AA64Pos = MicMsrManager.recognizedText.indexOf("AA74");
                
                // Also accepts "AA" ending one character before "74" ("AAx74"). With "AA" present,
                // pos74 is at least 3, so pos74-3 never goes negative.
                if(MicMsrManager.recognizedText.indexOf("AA") >= 0 && MicMsrManager.recognizedText.indexOf("74") >= MicMsrManager.recognizedText.indexOf("AA")+3){
                	int pos74 = MicMsrManager.recognizedText.indexOf("74");
                	// Example: in "xAAQ7412", "74" is at 4, substring(1,3) is "AA", so AA64Pos
                	// becomes 2 and the length digits "12" start at AA64Pos+4.
                	String strCheck = MicMsrManager.recognizedText.substring(pos74-3, pos74-1);
                	if(strCheck.equals("AA"))
                		AA64Pos = pos74-2;
                }
                
                //32팁 자 측정 완료 판별
                if (MicMsrManager.ReadDataLen > 15 && progressBar==false)
                {
                	// Checked only while more than 15 characters exist and progressBar is false; a
                	// return of 1 from retRunData(0) sets progressBar and ends these calls.
                	if (kiccini.getString("reserve1", "").equals("NO")==false && AA32Complete==false && MicMsrManager.recognizedText.indexOf("AA72") >= 0)
                	{
                		if (controller.retRunData(0) == 1)
                			progressBar = true;
                	}
                
                	if (AA32Complete==false && MicMsrManager.recognizedText.indexOf("AA74") >= 0)
                	{
                		if (controller.retRunData(0) == 1)
                			progressBar = true;
                	}
                	
                }

                // More than 100 characters with no length header sends code 97 on every pass.
                if (MicMsrManager.ReadDataLen>100&&AA64Pos<0)
                {
                	controller.retRunData(97);
                }
                
                // Runs once per task because of AA32CheckValue; with "AA72" at 5 and AA32CheckByte
                // 30, it needs ReadDataLen of at least 35. Setting "reserve1" to "NO" disables it.
                if (kiccini.getString("reserve1", "").equals("NO")==false && AA32CheckValue==false&&MicMsrManager.recognizedText.indexOf("AA72") >= 0&&MicMsrManager.ReadDataLen-MicMsrManager.recognizedText.indexOf("AA72")>=AA32CheckByte)
                {
                	if (controller.retRunData(98) == 1)
               		{
                		progressBar = true;
               			AA32Complete = true;
               		}

                	AA32CheckValue = true;
                }
                  char[] AA64PosChar = new char[4];

                //카드 스와핑 완료예상 카운트 Byte 값
                if(AA64Length==0 && AA64Pos>=0){
                	
                	// Waits until the header is fully present. The two decimal digits after "74"
                	// are capped at 100, then the header span is added; with "AA74" at 3 and
                	// digits "12", the target is 12 + 3 + 10 = 25.
                	if(MicMsrManager.ReadDataLen>AA64Pos+10){
                		MicMsrManager.recognizedText.getChars(AA64Pos + 4, AA64Pos + 6, AA64PosChar, 0);
                		AA64Length = (AA64PosChar[0] - 0x30) * 10 + (AA64PosChar[1] - 0x30) * 1;
                		if(AA64Length>100)
                			AA64Length = 100;
                		AA64Length+=(AA64Pos + 4+2+4);
                	}
                }

                // Each of the three completion paths sends code 1 and clears AA64Length: expected
                // length reached, more than 255 characters, or more than 4 characters after 350
                // ms.
                if(AA64Length>0&&MicMsrManager.ReadDataLen>=AA64Length){
                		controller.retRunData(1);
                		AA64Length = 0;
                		continue;
                }else if(MicMsrManager.ReadDataLen>255){
					controller.retRunData(1);
					AA64Length = 0;
					continue;
		
				}
                else   //카드스와핑 완료 문자열을 대기시간 초과시 Timeover처리하는 부분
                {

                	//카드리딩 대기시간 350ms
               		final long time = System.currentTimeMillis()-MicMsrManager.time;
              		// Elapsed time is measured from MicMsrManager.time, which is set outside this
              		// class.
              		if(MicMsrManager.ReadDataLen>4&&time>=350)
				    {
              			controller.retRunData(1);
              			AA64Length = 0;
              			continue;
				    }
                	
				    //MSR Power off check
				    if (MsrKiccModule.msrRecv.getMicMsrReaderChk() != 1)
				    {
				      // A reader check other than 1 ends the loop after code 2; stop and release
				      // then run.
				      controller.retRunData(2);
				      break;
				    }
                	
                	if(PhoneModel.indexOf(Define.GALAXY_S)>=0){

                		final long timeDiff=System.currentTimeMillis()-time_start;
	                	// After 700 ms with no marker and no "AA00", run the one-time power step.
	                	// It then switches to fixed values: threshold 23000 (700 if lowered), gap
	                	// 100, read size 245, check bytes 50.
	                	if (timeDiff >= 700&&powerON&&readStart==0&&MicMsrManager.recognizedText.indexOf("AA00")==-1){
	    				        controller.retRunData(3);
	    				        try {
	    				      	      Thread.sleep(100);
	    				      	} catch(InterruptedException ie) {}
	    				        
                	            checkFrequencyValue = 23000;
                	            time_start = System.currentTimeMillis();
                	            
                	            if(freqDownComplete==1)
                	            	checkFrequencyValue = 700;
                	            
                                checkFrequencyGabValue = 100;
                                readSize = 245;
                                AA32CheckByte = 50;
                	            powerON = false;
                	            
                	            continue;
    		        	        
                	    }else if(readStart==0&&powerON==false&&MicMsrManager.ReadDataLen>60)
                	    {
                	    	// Once powerON is false, more than 60 characters with no marker sends
                	    	// 97 and waits 4 s. PowerControl then cycles power, and this repeats
                	    	// on every pass the condition holds.
                	    	controller.retRunData(97);
                	    	
                	    	try {
          				      Thread.sleep(4000);
          				    } catch(InterruptedException ie) {}
                	    	PowerControl(false);
    		        	}
    		        	
                	    // Reachable only when "AA00" blocked the 700 ms branch, since both need
                	    // powerON true and readStart 0; it applies the same fixed values.
                	    if (MicMsrManager.ReadDataLen>60 && timeDiff >= 2000&&powerON&&readStart==0)
    		        	{
    				      controller.retRunData(3);
    				      try {
  				      	      Thread.sleep(100);
  				      	  } catch(InterruptedException ie) {}
    				      
    				      controller.retRunData(96);
    				      controller.retRunData(97);
    				      
                	      checkFrequencyValue = 23000;
                	      time_start = System.currentTimeMillis();
                	      
                	      if(freqDownComplete==1)
                	    	  checkFrequencyValue = 700;
                	      
                          checkFrequencyGabValue = 100;
                          readSize = 245;
                          AA32CheckByte = 50;
    		        	  powerON = false;
    		        	  
    		        	  continue;
    		        	}
                	}
				    
				    //마그텍 SSI모드 테스트
				    if (MicMsrManager.recognizedText.indexOf("AADAB*#9876")>=0&&PhoneModel.indexOf(Define.GALAXY_S)>=0)
			        {
				    	// A fixed sequence of codes is sent, with a 500 ms pause before code 3,
				    	// and then the timers restart.
				    	controller.retRunData(4);
				    	controller.retRunData(99);
				    	controller.retRunData(97);
				    	controller.retRunData(96);
				    	
				    	try {
					      	      Thread.sleep(500);
					      } catch(InterruptedException ie) {}
				    	
				        controller.retRunData(3);
				        
				        timeAlive = System.currentTimeMillis();
				        time_start = System.currentTimeMillis();
				    }
                }
                
                // With "buffer" at 2 or more, read that many samples per call until the first
                // reaches the threshold or capture stops. Otherwise read one sample and restart
                // the pass if it is below the threshold.
                if(kiccini.getInt("buffer", 1)>=2)
                {
                	do{
                		audioRecord.read(databuffer, 0, kiccini.getInt("buffer", 1));
			            }while (Math.abs(databuffer[0])<checkFrequencyValue&&MicMsrManager.isStarted());
                }
                else
                {
                    audioRecord.read(databuffer, 0, 1);
                    
                    if (Math.abs(databuffer[0]) < checkFrequencyValue)
                    	continue;
                    
                }

                	//catch Frequence level
	                audioRecord.read(buffer, 0, 1);
	                // Compares two consecutive sample magnitudes; for example 30000 then 29000
	                // gives 1000, which passes the default gap of 100.
	                final int frequenceDepth = Math.abs(databuffer[0]) - Math.abs(buffer[0]);
	                
	                if (Math.abs(frequenceDepth)>=checkFrequencyGabValue )
	                {
	                    //read Audio Buffer
	                    int bufferReadSize;
	                	// Reads readSize samples (default 245); the returned count, which may be
	                	// smaller, is passed to DataBlock.
	                	bufferReadSize = audioRecord.read(databuffer, 0, readSize);
	                    
	                    DataBlock dataBlock = new DataBlock(databuffer, blockSize, bufferReadSize);
	                	blockingQueue.put(dataBlock);

                		//데이타를 모두 읽을때까지 대기
                		do{
                			// Drains one sample at a time until the signal drops: GALAXY_K stops
                			// below half the threshold (27000 gives 13500), GALAXY_TAB7 stops
                			// after one read, and others stop below the threshold.
                			audioRecord.read(databuffer, 0, 1);
                                   if(PhoneModel.indexOf(Define.GALAXY_K)>=0){
                				       if (Math.abs(databuffer[0]) < (checkFrequencyValue -(checkFrequencyValue/2))){
                				    	   break;
                				       }
                                   }
                                   else if(PhoneModel.indexOf(Define.GALAXY_TAB7)>=0){
                                	   break;
                                   }
                                   else
                                   {
                				       if (Math.abs(databuffer[0]) < checkFrequencyValue){
                				    	   break;
                				       }
                			       }
                        } while (true);
	                }
	                else if(kiccini.getInt("buffer", 1)>=2){
	                	// Reads 200 samples when the gap test fails and "buffer" is 2 or more.
	                	audioRecord.read(databuffer, 0, 200);  //Idle모드시에 강제 read
	                }
            }

            // Reached only when the loop ends without an exception; release below runs in either
            // case.
            audioRecord.stop();
		}
        catch (Throwable t) {
        }

        audioRecord.release();

        return null;
    }
    
    /**
     * Acts only when PowerInd is false and the model contains GALAXY_S or PowerDownVersion is set.
     * It sends 4, waits 500 ms, sends 3 and stamps timeAlive; true does nothing.
     */
    public void PowerControl(boolean PowerInd){
    
    	if((Build.MODEL.indexOf(Define.GALAXY_S)>=0||PowerDownVersion)&&PowerInd==false){
    		
 	        controller.retRunData(4);
 	        
 	        try {
        	      Thread.sleep(500);
        	} catch(InterruptedException ie) {}
        	
        	controller.retRunData(3);
        	
        	timeAlive = System.currentTimeMillis();
    	}
    }
    
    /**
     * Lowers the threshold once until freqDownComplete is reset: values of 30000 or more are
     * halved, values below 20000 are halved plus 500, and others are quartered. So 32000 gives
     * 16000, 27000 gives 6750 and 10000 gives 5500. A positive "frequencyR" replaces the result.
     */
    public void UpdateFrequency(){

    	if(freqDownComplete==0)
    	{
	    	if (checkFrequencyValue >= 30000)
	            checkFrequencyValue = checkFrequencyValue / 2;
	       	else if (checkFrequencyValue < 20000)
	       		checkFrequencyValue = checkFrequencyValue / 2 + 500;
	       	else
	       		checkFrequencyValue = checkFrequencyValue / 4;
	        
		    if(kiccini.getInt("frequencyR", 0)>0)
		      checkFrequencyValue = kiccini.getInt("frequencyR", 0);
	        
	        editor.putString("MSRType", "30");
	        editor.commit();
	        
	        // On the first lowering, cycles power on qualifying models and clears powerON so it
	        // doesn't repeat.
	        if ((Build.MODEL.indexOf(Define.GALAXY_S)>=0||PowerDownVersion) && powerON)
	        {
	        	PowerControl(false);
	        	powerON = false;
	        }

        	//Freq 다운 Flag Value
	    	freqDownComplete = 1;
    	}
	    	
    }
}
