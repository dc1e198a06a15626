/*
 * Runs an audio-jack card reader. start() raises the music volume, starts one to three AudioTrack
 * threads that loop a square-wave tone, and launches a RecordTask and a RecognizerTask that share
 * one blocking queue of DataBlocks on the thread pool. Characters come in through keyReady, which
 * builds a frame in readcharData and recognizedText. Callers then pass retRunData a code that
 * decides how the frame is handled, from reading the version and battery to native decryption of
 * card data. Results leave only as MsgEventArgs strings raised on msgEvent2. The DTMF sender and
 * the tone threads coordinate through KeySendState, and stop() ends the tone threads through the
 * interrupt and the static started flag.
 */
package kicc.msr.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaRecorder.AudioSource;
import android.media.ToneGenerator;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import kicc.module.Define;
import kicc.module.CommonUtil;
import kicc.module.KiccModule;

public class MicMsrManager
{
    /**
     * Static, so every instance and its tone threads share it; a tone loop exits as soon as it
     * reads false.
     */
    static boolean started;
    /**
     * recognizedText and ReadDataLen are static and are cleared together once a frame is handled;
     * recognizedText mirrors readcharData as characters.
     */
    static String recognizedText =""; // Read To String
    static String TabK_TextCardNum = "";
    static int ReadDataLen = 0; // ReadReceiveData Len
    /**
     * Set to System.currentTimeMillis() on each non-blank key, including keys that are not
     * buffered.
     */
    static long time = 0; // Read After DelayTime..
    static int readerBattValue = 0;
    /**
     * Overwritten only when a status frame holds a version marker, so a value from an earlier
     * frame carries over.
     */
    static int readerVer = 0;
    private RecordTask recordTask;
    private RecognizerTask recognizerTask;
    private DelayTabThread delayTabThread;
    /**
     * 0 at creation; 1 and 2 ask the tone threads to mute or restore the volume, and they answer
     * by setting 3.
     */
    private int KeySendState = 0;
    /**
     * Set true by a processed code 99 frame and never cleared here; it ends the DTMF sender's wait
     * early.
     */
    private boolean ReaderReadyComplete = false;
    /**
     * 1 after a text card number was sent; it holds back procEncMsrData's card-number event and
     * short-frame ReRead until a successful decrypt resets it to 0.
     */
    private int ReadTextCardNumInd = 0;
    /**
     * When true, a text card number is raised from DelayTabThread instead of directly.
     */
    private boolean DelayModel = false;
    private boolean alertflag = false;
    private int readerBattPer = 0;
    /**
     * Created anew in each start() and handed to both tasks, so blocks left from an earlier run
     * are not seen.
     */
    BlockingQueue<DataBlock> blockingQueue;
    /**
     * Raw frame bytes; a 257th key throws inside keyReady's try and the frame is discarded.
     */
    byte[] readcharData = new byte[256];
    private String PhoneModel = "";
    /**
     * Every result, status word and piece of card data leaves through this event as a MsgEventArgs
     * string.
     */
    CustomEvent<MsgEventArgs> msgEvent2 = new CustomEvent<MsgEventArgs>(); //Event Variable
    /**
     * Read at construction, so MsrKiccModule.tmpcontext must already be set; it supplies reserve2,
     * reserve3, incval1 and incval2.
     */
    private SharedPreferences kiccini = MsrKiccModule.tmpcontext.getSharedPreferences("kicc.ini", Context.MODE_PRIVATE);

    // 배터리 경고 표시 여부
    public boolean getMSRChargeFlag() {
        // Decided by the battery thresholds in retRunData's code 99 branch.
        return alertflag;
    }
    
    public int getReaderBattPer(){
        // The leading pair of battery digits, or 99 when the frame had no battery field or its
        // trailing pair passed the version's threshold.
        return readerBattPer;
    }
    
    /**
     * Each AndroidAudioDevice_Power copies this when built and restores it on release.
     */
    int userMusicVolume;
    SendHz_Power CreatePowerHzFirst; 
    SendHz_Power CreatePowerHzSecond;
    SendHz_Power CreatePowerHzThird;
    SendHz_Key CreateSendKeyDtmf;

    /**
     * Must run before stop(). Building each SendHz_Power already builds its device, which raises
     * the music volume and calls play() before the thread starts.
     */
    public void start()
    {
        /* 전화기 모델을 받아오는 단계 */    
            PhoneModel = Build.MODEL;
            
        blockingQueue = new LinkedBlockingQueue<DataBlock>();
        recordTask = new RecordTask(this, blockingQueue);
        recognizerTask = new RecognizerTask(this, blockingQueue);
        
        // Read before any SendHz_Power is built, because building one raises the volume; reading
        // it later would save the raised level.
        userMusicVolume = MsrKiccModule.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // reserve2 설정에 따라 1~3개의 소스 동시 동작
        CreatePowerHzFirst = new SendHz_Power();
        // reserve2 "SINGLE" gives one tone thread, "TRIPLE" three, and any other value, including
        // the " " default, two.
        if(!kiccini.getString("reserve2", " ").equals("SINGLE")){
            CreatePowerHzSecond = new SendHz_Power();
            if(kiccini.getString("reserve2", " ").equals("TRIPLE")) CreatePowerHzThird = new SendHz_Power();
        }
        
        // Set before the threads start, since their loop ends at once while started is false.
        started = true;
        
        CreatePowerHzFirst.start();
        if(!kiccini.getString("reserve2", " ").equals("SINGLE")){
            CreatePowerHzSecond.start();
            if(kiccini.getString("reserve2", " ").equals("TRIPLE")) CreatePowerHzThird.start();
        }

        // Matches when Build.MODEL contains any of the three Define strings anywhere in it.
        if (PhoneModel.indexOf(Define.GALAXY_TAB7) >= 0 || PhoneModel.indexOf(Define.GALAXY_K) >= 0 || PhoneModel.indexOf(Define.GALAXY_S) >= 0) {
            DelayModel = true; // 해당 모델의 경우, 지연처리함
        }
        
        // Both loop until stop(), so they run side by side rather than on execute()'s one thread.
        recordTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        recognizerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        
        recognizedText = "";
        ReadDataLen = 0;
    }
    
    /**
     * Needs a prior start(), and reserve2 must still hold the value start() read, since it decides
     * which thread fields are interrupted. The two tasks are not touched here directly.
     */
    public void stop()
    {
        CreatePowerHzFirst.interrupt(); 
        if(!kiccini.getString("reserve2", " ").equals("SINGLE")){
            CreatePowerHzSecond.interrupt();
            if(kiccini.getString("reserve2", " ").equals("TRIPLE")) CreatePowerHzThird.interrupt();
        }
        
        // Clearing started also ends a tone loop that has not yet seen its interrupt.
        started = false;
        try
        {
            // The 100 ms pause gives the tone threads time to leave their loop and run
            // audio_release in their finally block before the caller continues.
            Thread.sleep(100); 
        }
        catch (InterruptedException intex)
        {
        }
           
    }

    public static boolean isStarted() { return started;}
    public static void setStarted(boolean started) { MicMsrManager.started = started;}


    /// <summary>
    /// Uses the call state to determine the audio receive source
    /// </summary>    
    public int getAudioSource()
    {
        // Call state decides:
        return MsrKiccModule.telephonyManager.getCallState()==TelephonyManager.CALL_STATE_IDLE?AudioSource.MIC:AudioSource.VOICE_DOWNLINK;
    }
    
    /**
     * Ignores a blank key. A frame starts only with 'A', and every later key is appended. A
     * two-key frame survives only if its second key is also 'A': 'A','B' is reset at length 2,
     * while 'A','A','X' keeps growing.
     */
    public void keyReady(char key) // RecognizerTask에서  key String을 받아옴 
    {
        if(key != ' ') { //key값이 없지 않다면
            time = System.currentTimeMillis();

            if(ReadDataLen != 0 || key == 'A') {
                try{

                recognizedText += key;
                // After 256 stored keys the array store throws, and the catch discards the frame.
                readcharData[ReadDataLen++] = (byte)key;

                } catch (Exception e1) {
                    e1.printStackTrace();
                    recognizedText = "";
                    ReadDataLen = 0;
                }

                // Empty branch: frames of length 1 or of 3 and more are kept.
                if(ReadDataLen == 1 || ReadDataLen >= 3 || readcharData[1] == 65) {
                } else {
                    recognizedText = "";
                    ReadDataLen = 0;
                }
            }

        }
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // TextCard Data Function
    //////////////////////////////////////////////////////////////////////////////////////
    public int procTextcardNum() {
        int retStatus = 1;

        // Decrypts the buffered frame natively. A zero first byte counts as failure and returns
        // -1, leaving the buffer untouched.
        byte[] decMsr = KiccModule.JNImsrControlMsrTextCardNumDecrypt(0, readcharData, ReadDataLen, CommonUtil.CurrentActivity);

        Log.e("@@@@@@", "CARD : received");
        
        if(decMsr[0] == 0) { // 카드번호 복호화 실패 경우
            retStatus = -1;
            return retStatus;
        }

        // Uses the platform default charset; trim also strips NUL padding, since it drops every
        // character up to U+0020.
        String desMsrString = new String(decMsr);
        desMsrString = desMsrString.trim();
        // Kept in the static field so DelayTabThread can raise it later.
        TabK_TextCardNum = desMsrString;

        if(DelayModel == true){ // Delay Time 작동할 경우, 스레드 생성 및 동작과 나머지 조건문은 스레드에서 처리
           delayTabThread = new DelayTabThread();
           delayTabThread.start();
        }
        else{  // Event 발생
            msgEvent2.raiseEvent(this, new MsgEventArgs(desMsrString));
        }

        // Set even in delay mode, so procEncMsrData holds back its own card-number event.
        ReadTextCardNumInd = 1;
        

        return retStatus;
    }

    // TextCard Data Function
    public class DelayTabThread extends Thread{
        /**
         * Polls every 100 ms until at least 60 bytes are buffered, with no other exit; an
         * interrupt is only printed. The event's sender is this thread, not the manager.
         */
        @Override
        public void run(){
            while(ReadDataLen < 60){  
                try {
                    Thread.sleep(100); // 0.1초
                } catch (InterruptedException e) {
                    e.printStackTrace();

                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
            
            // 이벤트 호출
            msgEvent2.raiseEvent(this, new MsgEventArgs(TabK_TextCardNum));
        }
    }
    ///////////////////////////////////////////////////////////////////////////////////////

    //////////////////////////////////////////////////////////////////////////////////////
    // Encrypted Card Data Function
    //////////////////////////////////////////////////////////////////////////////////////
    public int procEncMsrData() {
        int retStatus = 1;
        
        // 특수문자 변환 처리해서
        recognizedText = "";
        // '*' and '#' are rewritten in readcharData itself as 'E' and 'F', and recognizedText is
        // rebuilt from the result, so the markers matched below are in this rewritten form.
        for (int i = 0; i < ReadDataLen; i++) {
            switch(readcharData[i]) {
                case '*': readcharData[i] = 0x45; break;
                case '#': readcharData[i] = 0x46; break;
                default : break;
            }
            recognizedText += (char)readcharData[i];
        }
        
        // 0x14 is 20 bytes. A frame of at most 20 bytes that contains ABCD raises ReRead unless a
        // text card number is pending, and still returns 1. Other short frames return -1. Both
        // kinds are discarded.
        if( ReadDataLen <= 0x14 && recognizedText.indexOf("ABCD") >=0 ) { // 리딩 데이터가 너무 작음
           if(ReadTextCardNumInd == 0) msgEvent2.raiseEvent(this, new MsgEventArgs("ReRead"));
           recognizedText = "";
           ReadDataLen = 0;
        }
        else if( ReadDataLen <= 0x14 ) { // 리딩 데이터가 너무 작음
           recognizedText = "";
           ReadDataLen = 0;
           retStatus = -1;
        }
        else {
           // Frames over 20 bytes go to the native call as rewritten bytes, with mode 2.
           byte[] decMsr = KiccModule.JNImsrControlSaveMsrData( 0, readcharData, ReadDataLen, CommonUtil.CurrentActivity, 2);

           String desMsrString = new String(decMsr);
           desMsrString = desMsrString.trim();
           
           // A zero first byte means the native call failed; ReRead is raised only if the frame
           // contains AAE02EABCDE.
           if(decMsr[0] == 0) {
                 // Data 재시도
                 Define.CustomLog.e("DECRYPT ERROR", "Reading Continue");
                 if(recognizedText.indexOf("AAE02EABCDE") >=0 ) msgEvent2.raiseEvent(this, new MsgEventArgs("ReRead"));
                 
                 recognizedText = "";
                 ReadDataLen = 0;
                 retStatus = -1;
           }
           else {
                 // 카드번호 Data 수신 이벤트
                 if(ReadTextCardNumInd == 0) msgEvent2.raiseEvent(this, new MsgEventArgs(desMsrString));   
                 ReadTextCardNumInd = 0;

                 recognizedText = "";
                 ReadDataLen = 0;
                 // stop() runs before the final event, so ENC CARD RECEIVE handlers already see
                 // isStarted() as false.
                 stop(); //데이터 수집 종료됨
                 
                 // 카드 데이터 수신 이벤트
                 msgEvent2.raiseEvent(this, new MsgEventArgs("ENC CARD RECEIVE"));
           }
        }
        
        return retStatus;
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////////

    //////////////////////////////////////////////////////////////////////////////////////
    // Logic Data Function
    //////////////////////////////////////////////////////////////////////////////////////
    public int retRunData(int Ind) {
        // Stays 1 unless a branch sets it: code 98 and the default return their helper's result,
        // and code 99 returns 0 or -2.
        int returnVal = 1;

        Define.CustomLog.e("Track2 Data_2: ", String.format("     %s", recognizedText));

        // Codes 95 and 96 only raise display events, and 3 and 4 set KeySendState for the tone
        // threads. Code 2 also stops the manager, and any unlisted code, including 1, is treated
        // as encrypted card data.
        switch(Ind)
        {   
            case 0: // C만을 전송
                msgEvent2.raiseEvent(this, new MsgEventArgs("C"));
                break;

            case 2: // MIC 해제
                msgEvent2.raiseEvent(this, new MsgEventArgs("MIC RELEASE"));
                stop(); //데이터 수집 종료됨
                break;

            case 95:
                msgEvent2.raiseEvent(this, new MsgEventArgs("DISPLAYKEYSEND"));
                break;
                
            case 3: // 키전송 시작
                setKeySendStat(1);
                break;
                
            case 4: // 키전송 종료
                setKeySendStat(2);
                break;

            case 96:
                msgEvent2.raiseEvent(this, new MsgEventArgs("DISPLAYCARDREAD"));
                break;

            case 98:
                returnVal = procTextcardNum();
                break;
    
            case 97: 
            case 99:
    
                // Matched on recognizedText as received, since the '*' rewrite happens only in
                // procEncMsrData. Code 97 ends after this check by clearing the buffer.
                if(recognizedText.indexOf("*02*ABCD") >=0 ) {
                    msgEvent2.raiseEvent(this, new MsgEventArgs("ReRead"));
                }
    
                if(Ind == 99){ // STX,ETX 사이의 값을 복호화 처리
                    Define.CustomLog.e("Detect: ", String.format("     %s", recognizedText));
                    // Decrypts the whole buffer natively, and any non-empty result is raised as
                    // its own event before the status parsing.
                    byte[] decMsr = KiccModule.JNImsrControlMsrPSNDecrypt(readcharData, ReadDataLen);
    
                    String desMsrString = new String(decMsr);
                    desMsrString = desMsrString.trim(); // PSN decrypt
    
                    if(desMsrString.length() > 0) msgEvent2.raiseEvent(this, new MsgEventArgs(desMsrString));
    
                    // AABC
                    int i = recognizedText.indexOf("AABC");
                    // "AABC" needs 10 characters after its index, 18 when "**#CD**" moves the battery
                    // digits. A shorter tail drops the frame without a battery update.
                    if(i > 0 && (i + (recognizedText.indexOf("**#CD**") > 0 ? 18 : 10)) > recognizedText.length()) {
                        recognizedText = "";
                        ReadDataLen = 0;
                        break;
                    }
    
                    // A #### after the first character drops the frame without a battery update.
                    // These indexOf tests use > 0, so a marker at index 0 counts as absent.
                    int k = recognizedText.indexOf("####");
                    if(k > 0) {
                        recognizedText = "";
                        ReadDataLen = 0;
                        break;
                    }
    
                    // The two characters right after the 5-character AA00B marker are read as a
                    // decimal version: AA00B12 gives 12, and a non-digit pair gives 0.
                    int loca = recognizedText.indexOf("AA00B");
                    char chks[] = new char[5];
                    if(loca > 0) {
                       recognizedText.getChars(loca+5, loca+7, chks, 0);
                       int readerVer1 = (chks[0] - 0x30) * 10;
                       readerVer1 += (chks[1] - 0x30) * 1;
                       
                       if(chks[0] - 0x30 >= 0 && chks[0] - 0x30 <= 9 &&
                          chks[1] - 0x30 >= 0 && chks[1] - 0x30 <= 9) {
                          readerVer = readerVer1;
                       } else {
                          readerVer = 0;
                       }
                    }
                    
                    // **#CD** 뒤의 값을 Version으로 처리
                    loca = recognizedText.indexOf("**#CD**");
                    char chksVer[] = new char[5];
        
                    if(loca > 0){
                       // Skips one character after the 7-character marker (offsets 8 and 9) and
                       // overrides any AA00B version: **#CD**x04 gives 4, and a non-digit pair
                       // gives 6.
                       recognizedText.getChars(loca+8, loca+10, chksVer, 0);
                       int readerVer1 = (chksVer[0] - 0x30) * 10;
                       readerVer1 += (chksVer[1] - 0x30) * 1;
                       
                       if(chksVer[0] - 0x30 >= 0 && chksVer[0] - 0x30 <= 9 &&
                          chksVer[1] - 0x30 >= 0 && chksVer[1] - 0x30 <= 9) {
                           readerVer = readerVer1;
                       } else {
                           readerVer = 6;
                       }
                    }
        
                    int loca1 = recognizedText.indexOf("AABC");
                    char chks1[] = new char[5];
        
                    if(loca1 > 0){
        
                       // The four battery characters start 4 after AABC, or 14 when **#CD** was
                       // found.
                       if(loca > 0)
                           recognizedText.getChars(loca1+14, loca1+18, chks1, 0); // 14부터 읽자
                       else
                           recognizedText.getChars(loca1+4, loca1+8, chks1, 0); // 4부터 읽자
        
                       // Reads the four characters as a decimal number; batt/100 is the leading
                       // pair and batt%100 the trailing pair, so 4275 gives 42 and 75.
                       int batt = (chks1[0] - 0x30) * 1000;
                       batt = batt + (chks1[1] - 0x30) * 100;
                       batt = batt + (chks1[2] - 0x30) * 10;
                       batt = batt + (chks1[3] - 0x30) * 1;
        
                       int readerVersion;
                       // A parsed version of 2 or more is used as is; otherwise a frame that
                       // starts with AAA and ends with BBB counts as 5, and any other as 1.
                       if(readerVer >= 2)
                          readerVersion = readerVer;
                       else if(recognizedText.substring(0,3).equals("AAA") && recognizedText.substring(recognizedText.length()-3, recognizedText.length()).equals("BBB"))
                          readerVersion = 5;
                       else
                          readerVersion = 1;
        
                       // Above version 3, an alert needs a leading pair below 47 and a trailing
                       // pair below 80; for versions 2 and 3, at most 45 and at most 34. Version 5
                       // with 4275 alerts, and version 1 never does.
                       if(readerVersion > 3 && batt/100 < 47 && batt%100 < 80)
                          alertflag = true;
                       else if((readerVersion == 2 || readerVersion == 3) && batt/100 <= 45 && batt%100 <= 34)
                       {
                          alertflag = true;
                       } else {
                          alertflag = false;
                       }
                       
                       // BAT_VER only grows, and it must hold an integer string or parseInt
                       // throws.
                       if(readerVersion > Integer.parseInt(Define.BAT_VER))
                       {
                          Define.BAT_VER = String.valueOf(readerVersion);
                       }
        
                       // A leading pair of 0 clears the alert for versions 2 and 3.
                       if((readerVersion == 2 || readerVersion == 3) && batt/100 == 0)
                       {
                          alertflag = false;
                       }
                       
                       // Both fields get the leading pair, and the next two checks lift only
                       // readerBattPer to 99: version 5 with 4285 gives 99, and so does version 3
                       // with 4440.
                       readerBattPer =  readerBattValue = batt/100;
                       if(readerVersion > 3 && batt/100 < 47 && batt%100 >= 80) {
                          readerBattPer = 99;
                          }
                       if((readerVersion == 2 || readerVersion == 3) && batt/100 < 45 && batt%100 >= 35){
                          readerBattPer = 99;
                          }
                    } else {
                        readerBattPer = 99; // AABC가 없는 경우 total battery를 99%로 설정

                        // 버전이 0인 경우 예외처리
                        if(Define.BAT_VER.equals("0")) Define.BAT_VER = String.valueOf(readerVer);
                    }
        
                    // Raised for every status frame that passed both drop checks, with or without
                    // a battery field, and marks the reader ready for AndroidAudioDevice_Data.
                    msgEvent2.raiseEvent(this, new MsgEventArgs("DISPLAYBATTERY"));
                    ReaderReadyComplete = true;
        
                    // Only the first two battery characters are tested. Without a battery field,
                    // chks1 holds only zero characters, which fail the test and give -2.
                    if(chks1[0] >= 0x30 && (chks1[0] <= 0x39 || chks1[1] >= 0x30) && chks1[1] <= 0x39)
                        returnVal = 0;
                    else
                        returnVal = -2;
                }
    
                // Reached by code 97 and by code 99 frames that passed both drop checks; the early
                // breaks clear the buffer themselves.
                recognizedText = "";
                ReadDataLen = 0;
    
                break;

            default:
                // Any code not listed above, including 1, lands here.
                returnVal = procEncMsrData();
                break;
    
        }
        return returnVal;
    }
    /////////////////////////////////////////////////////////////////////////////////////

    // 키전송 시작/종료 처리(S)
    public void setKeySendStat(int Ind){
        // 1 mutes, 2 restores, and 3 marks that a tone thread has handled the request.
        KeySendState = Ind;
    }

    public int getKeySendStat(){
        return KeySendState;
    }
    // 키전송 시작/종료 처리(E)

    public class AndroidAudioDevice_Data 
    {
        short[] buffer = new short[1024];
        
        // construct tone voice
        ToneGenerator dtmf_data = new ToneGenerator(AudioManager.STREAM_DTMF, ToneGenerator.MAX_VOLUME);
        
        public AndroidAudioDevice_Data() 
        {
    
        }
        
        /**
         * Runs on the SendHz_Key thread. It waits up to 200 × 10 ms = 2 s for ReaderReadyComplete,
         * raises DISPLAYCARDREAD, then sets state 1 so a tone thread mutes the music stream. It
         * plays 20 tones of 26 ms, waits 200 ms and sets state 2. An interrupt cuts the wait or
         * the tone loop short, but the later steps still run.
         */
        public void writeSamples() 
        { 
            // msrKey must hold at least 20 entries, and each byte is passed to startTone as a tone
            // type.
            byte[] msrKey = KiccModule.JNImsrControlGetRandomKey(0);

            int i;
            
            for(i = 0; i < 200; i++)
            {
                try 
                {
                    Thread.sleep(10);
                } 
                catch (InterruptedException e) { break; }
    
                // Send Key Release
                if(ReaderReadyComplete) break;
            }
            
            // READ START
            retRunData(96);

            //SEND START
            setKeySendStat(1);

            // Random Send
            for(i = 0; i < 20; i++)
            {
                // Bit Set
                dtmf_data.startTone(msrKey[i], 26); 
                try 
                {
                    Thread.sleep(26); 
                } 
                catch (InterruptedException e) { break; }
            }
            
            try 
            {
                Thread.sleep(200); 
            } 
            catch (InterruptedException intex) {;}

            // SEND END
            setKeySendStat(2);
        }
    }
    
    /**
     * Each instance owns one AudioTrack and changes the shared music stream volume: its
     * constructor raises it, audio_PowerSet mutes or raises it, and audio_release restores the
     * value saved in start(), which is the same for every instance.
     */
    public class AndroidAudioDevice_Power 
    {
        /**
         * The user's music volume, saved by start() before any power device raised it, so that
         * audio_release can restore it.
         */
        int nCuurentValue = userMusicVolume;
        int nMax = MsrKiccModule.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        AudioTrack power_track;
        short[] buffer = new short[1024];
        
        public AndroidAudioDevice_Power() 
        {
            try 
            {
                // reserve3, when it is a positive integer, replaces the stream maximum; a value
                // that does not parse keeps the maximum.
                if(Integer.parseInt(kiccini.getString("reserve3", "0")) > 0)
                    nMax = Integer.parseInt(kiccini.getString("reserve3", "0"));
            } 
            catch(Exception e2) {;}
            
            MsrKiccModule.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, nMax, 0);
            
            // 44100 Hz mono 16-bit PCM with the smallest buffer allowed. In MODE_STREAM each write
            // blocks until it is queued, which paces the tone loop.
            int minSize = AudioTrack.getMinBufferSize( 44100, AudioFormat.CHANNEL_CONFIGURATION_MONO, 
                    AudioFormat.ENCODING_PCM_16BIT );
            
            power_track = new AudioTrack( AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_CONFIGURATION_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, minSize, AudioTrack.MODE_STREAM);

            float power_volume = AudioTrack.getMaxVolume(); 
            power_track.setStereoVolume(power_volume, power_volume);
            power_track.play();  
        }

        public void writeSamples(float[] samples)
        {
            fillBuffer(samples);
            power_track.write(buffer, 0, samples.length);
        }

        /**
         * Grows the buffer when needed and never shrinks it; samples in -1..1 map to
         * -32767..32767, so 1.0 becomes 32767.
         */
        private void fillBuffer(float[] samples) 
        {
            if(buffer.length < samples.length) 
            {
                buffer = new short[samples.length];
            }

            for(int i = 0; i < samples.length; i++) 
            {
                buffer[i] = (short) (samples[i] * Short.MAX_VALUE);
            }
        }

        private void audio_release()
        {
            MsrKiccModule.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,nCuurentValue,0);
            power_track.stop();
            power_track.release();
        }
        
        /**
         * 1 sets the stream back to nMax with full track gain. Any other value sets the music
         * stream to 0, which silences every tone thread at once because the stream volume is
         * shared.
         */
        private void audio_PowerSet(int ind)
        {
            if(ind == 1)
            {
                MsrKiccModule.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,nMax,0);
                power_track.setStereoVolume((float)1,(float)1);
            } 
            else
            {
                MsrKiccModule.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,0,0);
            }
        }
    }
    
    /**
     * Its device is built in a field initializer, so constructing the thread already raises the
     * volume and starts playback. run() loops a precomputed square wave until it is interrupted or
     * started is false, and releases the device on any exit.
     */
    public class SendHz_Power extends Thread 
    {
        float angle;
        float[] samples = new float[1024];
        AndroidAudioDevice_Power device = new AndroidAudioDevice_Power();    
        
        @Override public void run()
        {
            try 
            {   
                float increment;
                angle = 0;
                // translate the frequency of the signal to an angular increment
                // use the formula (frequency * 2 * pi) / samplingRate
                
                int incval1 = kiccini.getInt("incval1", 4000);
                int incval2 = kiccini.getInt("incval2", 44100);
                
                // increment is 2π·incval1/incval2. The defaults 4000 and 44100 give about 0.570
                // rad per sample, a 4000 Hz tone at 44100 Hz, and a non-positive setting falls
                // back to them.
                if(incval1 > 0 && incval2 > 0) increment = (float)(2*Math.PI) * incval1 / incval2;
                else increment = (float)(2*Math.PI * 4000 /44100);

                for(int i = 0; i < samples.length; i++) 
                {
                    // The signum of the sine gives a square wave of -1, 0 and 1. The 1024 samples,
                    // about 23 ms at 44100 Hz, are computed once and written repeatedly.
                    samples[i] = (float) Math.signum(Math.sin (angle));
                    angle += increment;
                }

                while(!Thread.interrupted() && started) 
                {
                    // The first tone thread to see 1 or 2 acts and sets 3, so with several threads
                    // only one changes the shared volume for each request.
                    if(getKeySendStat() == 1){
                        device.audio_PowerSet(0);
                        setKeySendStat(3); //3이므로 해당 조건문 방어
                    }

                    if(getKeySendStat() == 2)
                    {
                        device.audio_PowerSet(1);
                        setKeySendStat(3); //3이므로 해당 조건문 방어
                    }
                    
                    device.writeSamples(samples);
                }
            } finally 
            {
                Define.CustomLog.e("SendHz_Power", "Thread Stop");
                // Restores the saved volume whether the loop ended by interrupt, by started or by
                // an exception.
                device.audio_release();        
            }
        }
    }
    
    // 아날로그 전용일 시
    public class SendHz_Key extends Thread 
    {
        AndroidAudioDevice_Data device = new AndroidAudioDevice_Data(); 

        /**
         * Raises the music stream to its maximum, then sends the key tones once unless the thread
         * was already interrupted; Thread.interrupted() also clears that flag.
         */
        @Override public void run()
        {
            int nMax = MsrKiccModule.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            MsrKiccModule.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,nMax,0);
            
            try 
            {
                if(Integer.parseInt(kiccini.getString("reserve3", "0")) > 0)
                    nMax = Integer.parseInt(kiccini.getString("reserve3", "0"));
            } 
            catch(Exception e2) {;}
            
            if (!Thread.interrupted()) 
                device.writeSamples();
        }
    }

}
