/*
 * Drives a card reader whose presence is tracked through headset-plug broadcasts, and also accepts
 * keyed-in card data. setKiccModule gets the system services, registers MsrReaderReceiver, builds
 * the two handlers and starts MountThread. Reader events enter eventReceived, are turned into arg1
 * codes and relayed through hdChild to hdMain, which sets the read state and reports status codes
 * through OnMsrReaderCb. getPSN, getCardNo and getTrack2 read that shared static state and cache
 * each result until mInitData. mMsrReadStart and MsrChkManager restart reading once the receiver
 * reports state 1, and killThread and destroyKiccModule stop it.
 */
package kicc.msr.core;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.os.storage.StorageManager;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import java.util.List;

import kicc.module.CommonUtil;
import kicc.module.Define;
import kicc.module.KiccModule;

public class MsrKiccModule implements IEventHandler<MsgEventArgs>{
	/**
	 * "@" after mInitData and "A" once hdMain accepts a read; getTrack2 passes its first character
	 * to the native call, so it must not be empty at that point.
	 */
	public static String strMsrFlag = "";	// MSR FLAG
	/**
	 * Holds the last message from eventReceived, or Card, char 28 and Expire after SetKeyIn; the
	 * getters derive their results from it.
	 */
	public static String strMsrData = "";	// MSR DATA
    /**
     * Set to strMsrData only when hdMain accepts a read that is still longer than 12 characters
     * after trimming; cleared by mInitData.
     */
    public static String strTrack2 = "";

    public static int MsrReaderType = 1; //1:마이크MSR, 2:인터페이스 MSR
    /**
     * Context from setKiccModule, used for receiver registration, the music stop broadcast and the
     * vibrator.
     */
    public static Context tmpcontext;
    public static StorageManager storageManager;
    public static TelephonyManager telephonyManager;
    public static AudioManager audioManager;
    public static ActivityManager activityManager;
    /**
     * Replaced by a new instance on every mMsrReadStart mic branch, with this module registered as
     * its event handler before it starts.
     */
    private static MicMsrManager micMsrManager;
    public static MsrReaderReceiver msrRecv;
    private static IntentFilter msrInf;
    public static MsrChkManager msrCheck;
    public static MountThread mountThread;

    /**
     * hdChild only copies arg1 into a new message for hdMain; both are created by sethdMain and
     * bound to the Looper of the thread that calls it.
     */
    private static Handler hdMain, hdChild;

    /**
     * Last event message longer than one character that contains "V"; hdMain sends it unchanged
     * with STATE_PSN_RECEIVING.
     */
    public static String tmpInitPsn;
    /**
     * Cached getter results, valid only while the matching check flag is false.
     */
    private static String tmpPsn;
    private static String tmpCard;
    private static String tmpTrack2;
    /**
     * readFlag is true only after arg1 1 and until a key-in. The three check flags make each getter
     * compute once and return its cached value until mInitData (card and track 2: or a key-in).
     */
    private static boolean readFlag = false;
    private static boolean cardChkFlag = true;
    private static boolean psnChkFlag = true; //전역 booleanPsn
    private static boolean track2ChkFlag = true;

    /**
     * Lets STATE_READY_OK go out only with the first battery report after each mInitData.
     */
    private static boolean firstReadingInfo = true;

    /**
     * Instance field while the rest of the state is static; hdMain reports to the callback of
     * whichever instance last ran sethdMain.
     */
    private OnMsrReaderCb myCallback; //콜백등록

    /**
     * Status codes passed to onMsrReader; hdMain maps its arg1 codes onto them, e.g. arg1 1
     * becomes STATE_DATA_CHECK and arg1 8 becomes STATE_READER_CONNECT_FAIL.
     */
    public static final int STATE_INIT = 0;
    public static final int STATE_READY_OK = 1;
    public static final int STATE_READER_CONNECT_FAIL = 2;
    public static final int STATE_IDLE = 3;
    public static final int STATE_TRY_AGAIN = 4;
    public static final int STATE_WAIT = 5;
    public static final int STATE_DATA_RECEIVING = 6;
    public static final int STATE_DATA_CHECK = 7;
    public static final int STATE_BATTERY_CHECK = 10;
    public static final int STATE_ENC_DATA_COMPLETE = 11;
    public static final int STATE_PSN_RECEIVING = 12;

    static Toast toast;

    public static String PhoneModel = "";


    public static interface OnMsrReaderCb {
        public void onMsrReader(int status_code, String message);
    }

    public void setOnMsrReaderCb(OnMsrReaderCb callback) {
        this.myCallback = callback;
    }

    /**
     * Call this before the other methods, on a thread with a Looper, because sethdMain creates
     * Handlers there and destroyKiccModule uses mountThread. Set the callback first, or the
     * STATE_INIT report is not seen.
     */
    public void setKiccModule(Context context) {
        readFlag = false;
        tmpcontext = context;
        // Runs mInitData, which sets strMsrFlag to "@", so getTrack2 always has a first character
        // to read.
        initKiccModule();
    	MsrReaderType = 1;
        storageManager = (StorageManager)context.getSystemService(Context.STORAGE_SERVICE);
        telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        activityManager = (ActivityManager)tmpcontext.getSystemService(Context.ACTIVITY_SERVICE);

        // Until a HEADSET_PLUG broadcast arrives, getMicMsrReaderChk returns 0 and mMsrReadStart
        // takes the polling branch.
        msrRecv = new MsrReaderReceiver();
        msrInf = new IntentFilter();
        msrInf.addAction("android.intent.action.HEADSET_PLUG");
        tmpcontext.registerReceiver(msrRecv, msrInf);

        if (myCallback != null) myCallback.onMsrReader(STATE_INIT, "초기화 중입니다.");

        CommonUtil.MediaControl = 0;
        // The handlers must exist before eventReceived or MsrChkManager post anything through
        // hdChild.
        sethdMain();

        mountThread = new MountThread();
        mountThread.start();
    }

    public void initKiccModule() { //버퍼 초기화
        mInitData();
        KiccModule.JNImsrControlInitBuf();
    }

    /**
     * The null check on msrRecv makes a second call skip unregistering; mountThread must already
     * exist, so setKiccModule has to run first.
     */
    public void destroyKiccModule() { //종료시 스레드 및 리시버 해제
        readFlag = false;
        killThread(); //종료시 스레드 종료

        if (!mountThread.isInterrupted()) {
            mountThread.interrupt();
        }

        if (msrRecv != null) {
            tmpcontext.unregisterReceiver(msrRecv);
            msrRecv = null;
        }
    }

    /**
     * Returns a serial only for reader type 1 after an accepted read; the native call runs once
     * and tmpPsn is returned until mInitData. Every other case gives twelve zeros.
     */
    public String getPSN() {
        String psn = "";
        if (MsrReaderType == 1) { //MSR 마이크 리더기 일떄
            if (readFlag) {
                if (psnChkFlag) {
                    byte[] bytePsn = KiccModule.JNImsrControlGetMicMsrPsn();
                    psn = new String(bytePsn);
                    tmpPsn = psn;
                    psnChkFlag = false; //전역 변수
                } else {
                    psn = tmpPsn;
                }
            } else {
                psn = "000000000000";
            }
        } else {
            psn = "000000000000";
        }
        return psn;
    }

    /**
     * Empty until hdMain accepts a read. When "=" appears after the first character, the last
     * character is cut, e.g. "12345=678" gives "12345=67"; otherwise the whole string is used. The
     * result is cached in tmpCard until mInitData or SetKeyIn.
     */
    public String getCardNo() {
        String cardNo = "";
        if (readFlag) {
            if (cardChkFlag) {
                if(strMsrData.indexOf("=") > 0) {
                    cardNo = strMsrData.substring(0, strMsrData.length() - 1);
                }else{
                    cardNo = strMsrData;
                }

                tmpCard = cardNo; //전역변수
                cardChkFlag = false;
            } else {
                cardNo = tmpCard;
            }
        }
        return cardNo;
    }

    public String getTrack2() {
        String track2 = "";
        // After SetKeyIn, readFlag is false but the type is 2, so keyed-in data still gets a track
        // 2 value.
        if (readFlag || (MsrReaderType == 2)) { //마이크 리더기로 읽었거나 인터페이스 MSR일 때
            if (track2ChkFlag) {
                // 33 after a mic read, 34 for the interface reader or key-in data. The result is
                // cached until mInitData or the next key-in.
                int msrTypeFlag; //인터페이스=34, 마이크=33함
                if (readFlag) {
                    msrTypeFlag = 33;
                } else {
                    msrTypeFlag = 34;
                }

                //track2 부분
                byte[] out_array = KiccModule.JNImakeMsgCheckCardData(strMsrData.getBytes(), strMsrData.length(), 0x31, strMsrFlag.charAt(0), msrTypeFlag);
                CommonUtil.bytesToHex(out_array);
                track2 = new String(out_array);
                tmpTrack2 = track2;
                track2ChkFlag = false;
            } else {
                track2 = tmpTrack2;
            }
        }
        return track2;
    }

    /**
     * Keyed-in data is stored as Card, char 28, Expire, e.g. a 16-digit card with a 4-character
     * expiry gives 21 characters. strMsrData is always replaced, but the native buffer is written
     * and true returned only for a non-empty Card. Type 2 makes getPSN return zeros and getTrack2
     * use flag 34; psnChkFlag is left as it is.
     */
    public boolean SetKeyIn(String Card, String Expire) {

        boolean ret = false;
        int length = 0;
        String strCardData = "";

        MsrReaderType = 2;
        // A key-in replaces the card read or keyed in before, so nothing cached is returned for it.
        readFlag = false;
        cardChkFlag = true;
        track2ChkFlag = true;

        strCardData += Card;
        strCardData += String.format("%c", (char) 28);
        strCardData += Expire;

        strMsrData = strCardData;
        if (Card.length() > 0) {
            length = strCardData.length();
            KiccModule.JNImsrControlSaveMsrData(0, strCardData.getBytes(), length, 1, 4);
            ret = true;
        }

        return ret;
    }

    /**
     * Only clears CommonUtil.MediaControl; the threads and the receiver keep running.
     */
    public void stopKiccModule() { //가동 중지
        CommonUtil.MediaControl = 0;
    }

    public void setReaderType(int type) { //리더기 타입
        MsrReaderType = type;
    }

    public int getReaderType() { //리더기 타입
        return MsrReaderType;
    }


    public void sethdMain() {
        hdMain = new Handler() {
            public void handleMessage(android.os.Message msg) {
                // Codes 1, 2, 3, 8, 9, 12, 13 and 14 come from eventReceived and 4 from
                // MsrChkManager; 3 has no case here and falls to default.
                switch (msg.arg1) {
                    case 1: {
                        strMsrFlag = "A";
                        readFlag = true;//정상 리딩
                        // Cuts the data at the first NUL when it sits at index 1 to 36, e.g. 16
                        // characters followed by NUL leaves those 16; a NUL at 0 or past 36 leaves
                        // the string whole.
                        int space_pos = strMsrData.indexOf(String.format("%c", (char) 0));
                        if (space_pos > 0 && space_pos < 37) {
                            strMsrData = strMsrData.substring(0, space_pos);
                        }
                        // Trimming can leave 12 or fewer characters; readFlag is still set, but
                        // strTrack2 then keeps its previous value.
                        if (strMsrData.length() > 12) { //카드번호 길이 유효성 체크
                            strTrack2 = strMsrData;
                        }

                        //카드번호 리딩 정상 완료
                        if (myCallback != null) myCallback.onMsrReader(STATE_DATA_CHECK, "카드 번호를 확인하세요.");
                        break;
                    }

                    case 2:
                        if (myCallback != null) myCallback.onMsrReader(STATE_TRY_AGAIN, "다시 카드를 읽혀주세요.");
                        break;

                    case 4:
                        // MsrChkManager saw the reader plugged in, so its thread is stopped and
                        // the mic reader started; msrCheck exists here because only that thread
                        // posts code 4.
                        if (!msrCheck.isInterrupted()) {
                            msrCheck.interrupt();
                        }
                        mMsrReadStart(0);
                        break;

                    case 8:
                        if (myCallback != null) myCallback.onMsrReader(STATE_READER_CONNECT_FAIL, "MSR 리더기가 분리 되었습니다.\n 리더기를 연결해 주세요. ");
                        // With the reader unplugged, the restart takes the polling branch and
                        // waits for it to come back.
                        mMsrReadStart(0);
                        break;

                    case 9:
                        if (myCallback != null) myCallback.onMsrReader(STATE_DATA_RECEIVING, "카드정보 수신 중입니다.");
                        break;

                    case 12:
                        if (myCallback != null) myCallback.onMsrReader(STATE_BATTERY_CHECK, String.valueOf(micMsrManager.getReaderBattPer()));
                        if (firstReadingInfo) {
                            //카드를 읽혀 주세요
                            if (myCallback != null) myCallback.onMsrReader(STATE_READY_OK, "카드를 읽혀주세요.");
                            firstReadingInfo = false;
                        }
                        break;

                    case 13:
                        if (myCallback != null) myCallback.onMsrReader(STATE_ENC_DATA_COMPLETE, "");
                        // Detaches and stops the mic manager, and interrupts the poll thread if
                        // the receiver reports state 0.
                        killThread();
                        break;

                    case 14:
                        if (myCallback != null) myCallback.onMsrReader(STATE_PSN_RECEIVING, tmpInitPsn);
                        break;

                    case 80:
                        if (myCallback != null) myCallback.onMsrReader(STATE_WAIT, "잠시만 기다려 주세요.");
                        break;

                    case 81:
                        if (myCallback != null) myCallback.onMsrReader(STATE_WAIT, "대기중입니다.");
                        break;

                    default:
                        break;
                }
            }
        };

        hdChild = new Handler() {
            public void handleMessage(android.os.Message msg) {
                // Only arg1 carries over; the incoming message belongs to hdChild's queue and is
                // recycled after dispatch.
                Message toMainMsg = hdMain.obtainMessage();
                toMainMsg.arg1 = msg.arg1;
                toMainMsg.sendToTarget();
            }
        };
    }

    /**
     * Restores the flags so each getter recomputes, empties the caches and data, and re-arms
     * STATE_READY_OK; runs from initKiccModule and from every mic start in mMsrReadStart.
     */
    public void mInitData() {
        readFlag = false;
        cardChkFlag = true;
        psnChkFlag = true; //전역 booleanPsn
        track2ChkFlag = true;

        firstReadingInfo = true;

        tmpPsn = "";
        tmpCard = "";
        tmpTrack2 = "";

        strMsrData = "";
        strTrack2 = "";
        strMsrFlag = "@";
    }

    @Override
    public void eventReceived(Object sender, MsgEventArgs e) {
        // This check comes before strMsrData is overwritten, so the card data survives for the
        // getters.
        if(e.getMessage().compareTo("ENC CARD RECEIVE") == 0){
            Message msg = hdChild.obtainMessage();
            msg.arg1 = 13;
            hdChild.sendMessage(msg);
        }else{
            strMsrData = e.getMessage();
            Vibrator vibe = (Vibrator)tmpcontext.getSystemService(Context.VIBRATOR_SERVICE);
            Message msg = hdChild.obtainMessage();

            if(strMsrData.compareTo("DISPLAYCARDREAD") == 0) {
                msg.arg1 = 3;
            } else if (strMsrData.compareTo("DISPLAYBATTERY") == 0) { //배터리 양
                msg.arg1 = 12;
            } else if (strMsrData.length() > 1 && strMsrData.indexOf("V") >= 0) { //PSN
                tmpInitPsn = strMsrData;
                msg.arg1 = 14;
            } else if (strMsrData.length() == 1 && strMsrData.compareTo("C") == 0) {
                //카드정보 수신 중
                msg.arg1 = 9;
            } else if (strMsrData.compareTo("MIC RELEASE") == 0) {
                vibe.vibrate(300);
                micMsrManager.stop();
                msg.arg1 = 8;//리더기 분리 알림 후 재시작
            } else if(strMsrData.compareTo("ENC CARD RECEIVE") == 0) {
                msg.arg1 = 13;
            } else if (strMsrData.length() > 12) {
                vibe.vibrate(600);
                msg.arg1 = 1;
            } else {
                vibe.vibrate(300);
                msg.arg1 = 2;
            }
            hdChild.sendMessage(msg);
        }
    }

    /**
     * With receiver state 1, resets the data and starts a new MicMsrManager. If one is already
     * started, it first clears the started flag and blocks the calling thread for 500 ms, which is
     * the main thread when hdMain calls this. Any other state starts MsrChkManager to wait for the
     * reader.
     */
    public void mMsrReadStart(int Ind) { //마이크 MSR의 경우
        if (msrRecv.getMicMsrReaderChk() == 1) {
            if(MicMsrManager.isStarted() == false) {
                mInitData();
                micMsrManager = new MicMsrManager();
                // The handler is added before start so the new manager's first events reach
                // eventReceived.
                micMsrManager.msgEvent2.addEventHandler(this);
                micMsrManager.start();
            }else{
                MicMsrManager.setStarted(false);

                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                mInitData();
                micMsrManager = new MicMsrManager();
                micMsrManager.msgEvent2.addEventHandler(this);
                micMsrManager.start();

            }
        } else { //데이터 MSR 리더기의 경우
            msrCheck = new MsrChkManager();
            msrCheck.start();
        }
    }

    /**
     * The mic manager is detached and stopped only if it reports started. The poll thread is
     * interrupted only while the receiver reports state 0, and any exception there, including
     * msrCheck not yet created, is caught and printed.
     */
    public void killThread() {
        if(MicMsrManager.isStarted()) {
            micMsrManager.msgEvent2.removeEventHandler(this);
            micMsrManager.stop();
        }

        if (msrRecv != null) {
            if (msrRecv.getMicMsrReaderChk() == 0) {
                try {
                    if (!msrCheck.isInterrupted()) {
                        msrCheck.interrupt();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


    public String getsModel(){
        PhoneModel = Build.MODEL;
        // 사용자의 폰 모델명을 읽어옵니다.
        return PhoneModel;
    }

    /**
     * Checks every 500 ms. With the mic reader plugged and started and music playing, it sends a
     * stop command to the music player if "kicc.module" is foreground. It clears
     * the started flag if that process is background.
     */
    public class MountThread extends Thread {
        public void run() {
            // Thread.interrupted clears the flag as it checks it; an interrupt during the sleep
            // ends the loop through the break.
            while (!Thread.interrupted()) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }

                if (msrRecv != null) {
                    if (MsrReaderType == 1) { //MSR 마이크 리더기 일떄
                        if (msrRecv.getMicMsrReaderChk() == 1) {
                            if (audioManager.isMusicActive()) {
                                if (MicMsrManager.isStarted()) {
                                    // Each entry named Define.PROCESS_NAME is tested against both
                                    // importance values; entries with other importances cause no
                                    // action.
                                    List<ActivityManager.RunningAppProcessInfo> list = activityManager.getRunningAppProcesses();
                                    for (int i = 0; i < list.size(); i++) {
                                        ActivityManager.RunningAppProcessInfo info = list.get(i);

                                        if (info.processName.equals(Define.PROCESS_NAME) && info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                                            Intent intent = new Intent("com.android.music.musicservicecommand");
                                            intent.putExtra("command", "stop");
                                            tmpcontext.sendBroadcast(intent);
                                        }

                                        if (info.processName.equals(Define.PROCESS_NAME) && info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND) {
                                            MicMsrManager.setStarted(false);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

            }
        }
    }

    /**
     * Polls the receiver once a second while the reader is unplugged. Once state is 1, it waits
     * 100 ms more, posts code 4 through hdChild and ends, so each instance starts the reader at
     * most once. An interrupt during either sleep ends it without posting.
     */
    public class MsrChkManager extends Thread {
        public void run() {
            while (!Thread.interrupted()) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }

                if (msrRecv.getMicMsrReaderChk() != 1)//리더기 미연결
                {
                    continue;
                }

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }

                Message msg = hdChild.obtainMessage();
                msg.arg1 = 4;
                hdChild.sendMessage(msg);
                break;
            }//while
        }
    }
}
