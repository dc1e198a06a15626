/*
 * Keeps all reader state in static fields, so every instance shares one audio link, one send
 * queue, one pending request and one callback. setOnReaderDataCb must run first: it stores the
 * callback, context and mode, makes a main-looper Handler and registers the plug receiver.
 * onReaderStart opens the link and, in read mode, requests reader state; startCardReading requests
 * a card. Outgoing frames pass through transfer one at a time. A request waits with a timeout and
 * one resend, and each received frame is converted to hex and dispatched on the main looper.
 */
package kicc.hijack.core;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import java.io.UnsupportedEncodingException;
import java.util.ArrayDeque;
import java.util.Random;

import kicc.module.Define;

/**
 * ED-944 IC 리더기 모듈 (오디오 잭 통신)
 * AudioReceiver 로 프레임("AAAAA" + 전문 + "BBBBB")을 주고받는다. 전문은 명령 1바이트 뒤에 필드마다
 * 0x1C 를 붙인 것이고, 받은 전문은 16진 문자열로 바꿔 CommonUtils 로 필드를 나눈다.
 * 앱 -> 리더기 : 0x04 상태요청, 0x60 카드읽기요청(거래구분, 금액, TID, 입력구분), 0x5F 인증키, 0x06 ACK
 * 리더기 -> 앱 : 요청과 같은 명령으로 응답(0x04 배터리, 버전, 시리얼, 인증여부 / 0x60 메시지 / 0x5F 결과, 키),
 *               카드 이벤트(0x11 카드삽입, 0x12 IC카드, 0x02 IC오류, 0x09 읽기시작, 0x0D 카드데이터,
 *               0x01 읽기완료, 0x13 카드제거, 0x14 배터리분리)
 * 통신 설정값은 ICMsrFactorManager 가 저장한 ICMSR.ini 를 쓴다.
 * 응답이 없으면 한 번 다시 보내고 onCommError. 리더기가 빠져도 (HEADSET_PLUG) onCommError, 다시 꽂히면 처음부터 시작한다. onSpeedCheckStop / onAuthStop 의 status 는 0 성공, 1 실패.
 */
public class ICMsrModule {

    /**
     * setOnReaderDataCb chooses the mode, and onReaderStart repeats whichever mode is set: normal
     * reading, a search for working link settings, or the key check.
     */
    public static final int MODE_READ = 0;
    public static final int MODE_SPEED_UNKNOWN = 1;
    public static final int MODE_AUTH = 2;

    // 앱 -> 리더기 명령
    private static final char CMD_STATE = (char) Define.MIC_MSR_POWER_UP;
    private static final char CMD_CARDREAD = (char) Define.MIC_MSR_CARDREAD_REQ_DISPLAY;
    private static final char CMD_AUTH = (char) Define.MIC_MSR_KEY_SEND;
    private static final char CMD_ACK = (char) 0x06;
    // 리더기 -> 앱 이벤트
    private static final int EVT_READ_COMPLETE = Define.EVENT_MSR_READ_COMPLETE;
    private static final int EVT_IC_ERROR = Define.EVENT_MSR_READ_FAIL;
    private static final int EVT_READ_START = Define.EVENT_MSR_DATA_RECEIVING;
    private static final int EVT_CARD_DATA = Define.EVENT_ENC_CARD_RECEIVE;
    private static final int EVT_CARD_IN = 0x11;
    private static final int EVT_IC_CARD = 0x12;
    private static final int EVT_CARD_OUT = 0x13;
    private static final int EVT_BAT_REMOVE = 0x14;
    private static final char FS = (char) 0x1C;

    // 응답 대기 시간 (ms), 속도측정은 후보마다 짧게
    private static final int ANSWER_WAIT = 3000;
    /**
     * Times in ms: a request waits 3 s for its answer, each speed-check candidate only 0.8 s, and
     * NEXT_FRAME_DELAY is the gap after a write ends before the next queued frame.
     */
    private static final int SPEED_WAIT = 800;
    private static final int NEXT_FRAME_DELAY = 20;
    // 속도측정 후보 : 비트당 샘플수와 바이트 간격 (Define 의 DELAY_8, DELAY_16, DELAY_32 값)
    private static final int[] SPEED_SPB = { 8, 16, 32 };
    /**
     * Candidate i pairs SPEED_SPB[i] with SPEED_DELAY[i]; each pair is tried plain and reversed,
     * six attempts in all.
     */
    private static final int[] SPEED_DELAY = { 110, 210, 500 };

    public interface OnReaderDataCb {
        void onReaderMsg(String message);
        void onReaderEject();
        void onIcError(String errMsg);
        void onICDetectStart();
        void onGetScratchCardNo(String type, String msg);
        void onGetEncData(String msg);
        void onGetDisplayCardNo(String msg);
        void onGetBat(int nBat, String ver, String serial);
        void onCommError();
        void onReadingComplete();
        void onSpeedCheckStart();
        void onSpeedCheckStop(int status);
        void onAuthStart();
        void onAuthStop(int status);
        void onReaderError();
        void onByICCard();
        void onBatRemove();
        void onReadingStart();
        void onNeedAuth();
        void onGetEmvData(String emvData);
    }

    /**
     * Because these are static, a second ICMsrModule replaces the first one's callback, context
     * and mode instead of running beside it.
     */
    private static OnReaderDataCb myCallback;
    private static Context mContext;
    private static int mMode = MODE_READ;
    private static Handler mHandler;
    private static AudioReceiver audioReceiver;
    private static boolean linkStarted = false;
    // 리더기 연결 감시 (HEADSET_PLUG), 빠져 있으면 시작하지 않는다
    private static MsrReaderReceiver msrRecv;
    private static boolean readerOut = false;

    // 응답을 기다리는 요청
    private static char[] waitFrame;
    /**
     * waitFrame is the request awaiting an answer and is resent on timeout. sendingFrame is the
     * frame being written now, and onWriteEnd compares it by identity with waitFrame.
     */
    private static char[] sendingFrame;
    private static final ArrayDeque<char[]> sendQueue = new ArrayDeque<char[]>();
    private static boolean waiting = false;
    private static int retryCnt = 0;
    // 속도측정 / 인증 진행값
    private static int speedIdx = -1;
    /**
     * speedIdx is -1 except during a speed check, when it indexes the current attempt. authKey
     * holds the key the last authStart sent.
     */
    private static String authKey;

    public void setOnReaderDataCb(OnReaderDataCb cb, Context context, int mode) {
        myCallback = cb;
        mContext = context;
        mMode = mode;
        // A Handler on any other looper is replaced, so every posted step, timeout and frame runs
        // on the main thread.
        if (mHandler == null || mHandler.getLooper() != Looper.getMainLooper())
            mHandler = new Handler(Looper.getMainLooper());
        // The receiver is registered once; onReaderStop unregisters and clears it, so the next
        // call registers it again.
        if (msrRecv == null) {
            msrRecv = new MsrReaderReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    super.onReceive(context, intent);
                    // The sticky broadcast delivered at registration reports the current state and
                    // is passed as current, so onPlug only records it.
                    onPlug(getMsrReaderChk() == 1, isInitialStickyBroadcast());
                }
            };
            mContext.registerReceiver(msrRecv, new IntentFilter(MsrReaderReceiver.MSR_ACTION));
        }

        // 속도측정, 인증은 모드를 바꾸면 바로 실행
        if (mode == MODE_SPEED_UNKNOWN)
            speedCheckStart();
        else if (mode == MODE_AUTH)
            authStart();
    }

    public static void onReaderStart() {
        // Does nothing before setOnReaderDataCb has run or while the reader is unplugged.
        if (mContext == null || readerOut)
            return;
        if (mMode == MODE_SPEED_UNKNOWN) {
            speedCheckStart();
        } else if (mMode == MODE_AUTH) {
            authStart();
        } else {
            linkStart();
            // 배터리, 버전, 시리얼 요청
            sendCommand(new String[] { String.valueOf(CMD_STATE) });
        }
    }

    public static void onReaderStop() {
        if (msrRecv != null) {
            mContext.unregisterReceiver(msrRecv);
            msrRecv = null;
            // readerOut is reset along with unregistering, because without the receiver nothing
            // else would clear it.
            readerOut = false;
        }
        linkStop();
    }

    // 리더기가 빠지면 통신을 멈추고 알리며 다시 꽂히면 시작한다 (등록할 때 받는 현재 상태는 기록만)
    private static void onPlug(boolean plugged, boolean current) {
        // Unplugging stops the link and reports onCommError; a later plug-in restarts from
        // onReaderStart.
        readerOut = !plugged;
        if (!plugged) {
            linkStop();
            if (myCallback != null)
                myCallback.onCommError();
        } else if (!current) {
            onReaderStart();
        }
    }

    private static void linkStop() {
        if (mHandler != null)
            mHandler.removeCallbacksAndMessages(null);
        waiting = false;
        speedIdx = -1;
        sendQueue.clear();
        sendingFrame = null;
        // The guard means a second linkStop does not call stopAudioIO again.
        if (linkStarted) {
            linkStarted = false;
            audioReceiver.stopAudioIO();
        }
    }

    public static void startCardReading(String trtype, int amount, String TID, String InputType) {
        if (mContext == null)
            return;
        linkStart();
        // Example frame fields: the read command, "01", "15000", the TID and "I".
        sendCommand(new String[] { String.valueOf(CMD_CARDREAD), trtype, String.valueOf(amount), TID, InputType });
    }

    // ===========================================================
    // 오디오 링크
    // ===========================================================
    private static SharedPreferences ini() {
        return mContext.getSharedPreferences(Define.ICMSR_FILE, Context.MODE_PRIVATE);
    }

    // ICMSR.ini 값으로 송수신 설정 (값이 없으면 44100Hz, 비트당 8샘플)
    private static void applyIni() {
        SharedPreferences ini = ini();
        // Missing keys fall back to 8 samples per bit, the first delay candidate, 44100 Hz
        // receive, no reversal, and setSin(true) unless SIG is "0".
        AudioReceiver.setFactor(ini.getInt("pSampling", 8), ini.getInt("intv", SPEED_DELAY[0]));
        AudioReceiver.setRecvFactor(ini.getInt("Sampling", 8), ini.getInt("Recvfreq", 44100));
        AudioReceiver.setReverse(ini.getBoolean("PI", false));
        AudioReceiver.setSin(!"0".equals(ini.getString("SIG", "1")));
    }

    private static void linkStart() {
        if (linkStarted)
            return;
        if (audioReceiver == null) {
            audioReceiver = new AudioReceiver();
            audioReceiver.setOnMicReaderCb(micCallback);
        }
        SharedPreferences ini = ini();
        applyIni();
        int vol = ini.getInt("vol", 0);
        AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        // The music stream volume changes only when the ini holds a positive vol.
        if (vol > 0 && am != null)
            am.setStreamVolume(AudioManager.STREAM_MUSIC, vol, 0);
        linkStarted = true;
        audioReceiver.startAudioIO(ini.getInt("Sendfreq", 44100), ini.getInt("Recvfreq", 44100), ini.getString("RM", "0"));
    }

    // 명령과 필드로 전문을 만든다 (필드 앞마다 0x1C)
    private static char[] makeFrame(String[] fields) {
        // The first field is taken as is, because it is the one-character command. Each later
        // field is encoded as EUC-KR with each byte stored as a char 0..255, so {command, "01"}
        // gives the command, 0x1C, '0', '1'. A null field becomes empty.
        StringBuilder sb = new StringBuilder(fields[0]);
        for (int i = 1; i < fields.length; i++) {
            sb.append(FS);
            try {
                for (byte b : (fields[i] == null ? "" : fields[i]).getBytes("EUC-KR"))
                    sb.append((char) (b & 0xff));
            } catch (UnsupportedEncodingException e) {
                sb.append(fields[i]);
            }
        }
        return sb.toString().toCharArray();
    }

    private static void sendCommand(String[] fields) {
        // A new request drops the previous timeout and retry count, so only the latest request is
        // awaited.
        mHandler.removeCallbacks(answerTimeout);
        waitFrame = makeFrame(fields);
        waiting = true;
        retryCnt = 0;
        transfer(waitFrame);
    }

    private static void sendAck(int cmd) {
        // The ACK carries the acknowledged command as two hex digits (0x0D gives "0D"). It goes
        // through transfer only, so waitFrame and waiting are left as they were.
        transfer(makeFrame(new String[] { String.valueOf(CMD_ACK), String.format("%02X", cmd) }));
    }

    // 한 번에 한 프레임씩 보낸다 (전송이 끝나면 onWriteEnd 에서 다음 프레임)
    private static void transfer(char[] frame) {
        sendQueue.add(frame);
        transferNext();
    }

    private static void transferNext() {
        // Nothing is sent while a frame is being written, while the queue is empty or while the
        // link is down; queued frames wait for the next call.
        if (sendingFrame != null || sendQueue.isEmpty() || !linkStarted)
            return;
        sendingFrame = sendQueue.poll();
        audioReceiver.transfer(sendingFrame, sendingFrame.length);
    }

    // 응답이 없으면 한번 더 보내고, 그래도 없으면 통신오류
    private static final Runnable answerTimeout = new Runnable() {
        public void run() {
            if (!waiting || !linkStarted)
                return;
            // During a speed check a missing answer means the candidate failed, so the next one is
            // tried without a resend.
            if (speedIdx >= 0) {
                speedNext();
            } else if (retryCnt++ < 1) {
                transfer(waitFrame);
            } else {
                waiting = false;
                if (mMode == MODE_AUTH) {
                    if (myCallback != null)
                        myCallback.onAuthStop(1);
                } else if (myCallback != null) {
                    myCallback.onCommError();
                }
            }
        }
    };

    private static final AudioReceiver.OnMicReaderCb micCallback = new AudioReceiver.OnMicReaderCb() {
        @Override
        public void onGetMicReader(int len, char[] readBuff, String read) {
            // The raw bytes become upper-case hex, and handling moves to the main looper where the
            // rest of the static state is touched.
            final String hex = CommonUtils.dbCharArrayToHexIn(readBuff, len).toUpperCase();
            mHandler.post(new Runnable() {
                public void run() {
                    onReaderFrame(hex);
                }
            });
        }

        @Override
        public void onSendMicReader(int len, char[] readBuff) {
        }

        @Override
        public void onReaderError() {
            mHandler.post(new Runnable() {
                public void run() {
                    if (myCallback != null)
                        myCallback.onReaderError();
                }
            });
        }

        // 명령 전송이 끝나면 응답 대기 시작 (ACK 는 응답 없음)
        @Override
        public void onWriteEnd(int len, final boolean ack) {
            mHandler.post(new Runnable() {
                public void run() {
                    // The timeout starts only once the awaited request itself has finished
                    // writing, and it uses the shorter wait during a speed check; an ACK or a
                    // stale frame starts no timeout.
                    if (!ack && waiting && sendingFrame == waitFrame) {
                        mHandler.removeCallbacks(answerTimeout);
                        mHandler.postDelayed(answerTimeout, speedIdx >= 0 ? SPEED_WAIT : ANSWER_WAIT);
                    }
                    // 끝은 마지막 바이트를 꺼낼 때 알려오므로 송신 큐가 비워진 뒤에 다음 프레임
                    mHandler.postDelayed(new Runnable() {
                        public void run() {
                            sendingFrame = null;
                            transferNext();
                        }
                    }, NEXT_FRAME_DELAY);
                }
            });
        }

        @Override
        public void oninputThreadstop() {
        }
    };

    // ===========================================================
    // 수신 전문 처리
    // ===========================================================
    private static String field(String hex, int pos) {
        // Reads field pos through parsingMSG at pos + 1 and turns its hex back into text; an empty
        // field yields "".
        return text(CommonUtils.parsingMSG(hex, pos + 1));
    }

    private static String text(String hex) {
        if (hex == null || hex.length() == 0)
            return "";
        try {
            return new String(CommonUtils.dbHexToByteArray(hex), "EUC-KR");
        } catch (UnsupportedEncodingException e) {
            return new String(CommonUtils.dbHexToCharArray(hex));
        }
    }

    private static void onReaderFrame(String hex) {
        // Frames that arrive after linkStop, or that are shorter than one byte of hex, are
        // ignored.
        if (!linkStarted || hex.length() < 2)
            return;
        // The first two hex digits are the command byte, so "0D..." gives 13.
        int cmd = CommonUtils.Hex2ToInt(hex.substring(0, 2));
        OnReaderDataCb cb = myCallback;

        // Only an answer to one of the three requests ends the wait; card events leave a pending
        // timeout running.
        if (waiting && (cmd == CMD_STATE || cmd == CMD_CARDREAD || cmd == CMD_AUTH)) {
            waiting = false;
            mHandler.removeCallbacks(answerTimeout);
        }

        if (cmd == CMD_STATE) {
            // During a speed check any state answer proves the current candidate works, so it is
            // saved and not reported.
            if (speedIdx >= 0) {
                speedFound();
                return;
            }
            if (cb != null) {
                int nBat = 0;
                try {
                    // A battery field that is not a number is reported as 0.
                    nBat = Integer.parseInt(field(hex, 1));
                } catch (NumberFormatException e) {
                }
                cb.onGetBat(nBat, field(hex, 2), field(hex, 3));
                if ("N".equals(field(hex, 4)))
                    cb.onNeedAuth();
            }
        } else if (cmd == CMD_AUTH) {
            // Success needs result "00" and the exact key authStart sent; any other answer, or no
            // key sent yet, gives 1.
            int status = field(hex, 1).equals("00") && field(hex, 2).equals(authKey) ? 0 : 1;
            if (cb != null)
                cb.onAuthStop(status);
        } else if (cb == null) {
            return;
        } else if (cmd == CMD_CARDREAD) {
            cb.onReaderMsg(field(hex, 1));
        } else if (cmd == EVT_CARD_IN) {
            cb.onICDetectStart();
        } else if (cmd == EVT_IC_CARD) {
            cb.onByICCard();
        } else if (cmd == EVT_IC_ERROR) {
            cb.onIcError(field(hex, 1));
        } else if (cmd == EVT_READ_START) {
            cb.onReadingStart();
        } else if (cmd == EVT_CARD_DATA) {
            // 입력구분 0x0F 트랙2, 표시카드번호, 암호화데이터, EMV 데이터(16진)
            String scratch = CommonUtils.parsingMSG(hex, 2);
            cb.onGetDisplayCardNo(field(hex, 2));
            cb.onGetScratchCardNo(text(CommonUtils.parsingSIMSG(scratch, 1)), text(CommonUtils.parsingSIMSG(scratch, 2)));
            cb.onGetEncData(field(hex, 3));
            // EMV 데이터는 마지막 필드로 0x1C 를 품을 수 있어 네번째 구분자 뒤 전부
            int emvPos = 2;
            // emvPos starts past the 2 command digits and adds 2 separator digits plus each
            // field's hex length. Fields of 10, 32 and 64 digits give 114, so the EMV data starts
            // at 116; Math.min yields "" when the frame ends earlier.
            for (int i = 2; i <= 4; i++)
                emvPos += 2 + CommonUtils.parsingMSG(hex, i).length();
            cb.onGetEmvData(hex.substring(Math.min(hex.length(), emvPos + 2)));
            // Only the card-data event is acknowledged, after all its callbacks have run.
            sendAck(cmd);
        } else if (cmd == EVT_READ_COMPLETE) {
            cb.onReadingComplete();
        } else if (cmd == EVT_CARD_OUT) {
            cb.onReaderEject();
        } else if (cmd == EVT_BAT_REMOVE) {
            cb.onBatRemove();
        }
    }

    // ===========================================================
    // 속도측정 : 후보 설정으로 상태요청을 보내 응답이 오는 설정을 찾아 ICMSR.ini 에 저장
    // ===========================================================
    private static void speedCheckStart() {
        linkStart();
        if (myCallback != null)
            myCallback.onSpeedCheckStart();
        // Starting from -1 lets speedNext advance to attempt 0.
        speedIdx = -1;
        speedNext();
    }

    private static void speedNext() {
        speedIdx++;
        // After six failed attempts the saved settings are applied again and the check reports 1.
        if (speedIdx >= SPEED_SPB.length * 2) {
            speedIdx = -1;
            waiting = false;
            applyIni();
            if (myCallback != null)
                myCallback.onSpeedCheckStop(1);
            return;
        }
        // idx / 2 picks the speed pair and idx % 2 the reversal, so idx 3 uses 16 samples per bit,
        // delay 210 and reversal on.
        int spb = SPEED_SPB[speedIdx / 2];
        SharedPreferences ini = ini();
        AudioReceiver.setFactor(spb, SPEED_DELAY[speedIdx / 2]);
        // The receive factor is scaled by the rate ratio with integer division, so 16 * 48000 /
        // 44100 gives 17; with equal rates it equals spb.
        AudioReceiver.setRecvFactor(spb * ini.getInt("Recvfreq", 44100) / ini.getInt("Sendfreq", 44100), ini.getInt("Recvfreq", 44100));
        AudioReceiver.setReverse(speedIdx % 2 == 1);
        sendCommand(new String[] { String.valueOf(CMD_STATE) });
    }

    private static void speedFound() {
        // The attempt is decoded before speedIdx is reset, then written to ICMSR.ini with the
        // other stored values kept.
        int i = speedIdx / 2;
        int rev = speedIdx % 2;
        speedIdx = -1;
        SharedPreferences ini = ini();
        int sendFreq = ini.getInt("Sendfreq", 44100);
        int recvFreq = ini.getInt("Recvfreq", 44100);
        ICMsrFactorManager factor = new ICMsrFactorManager(mContext);
        factor.setIni(String.valueOf(SPEED_SPB[i] * recvFreq / sendFreq), ini.getString("RI", "0"), String.valueOf(SPEED_SPB[i]),
                String.valueOf(rev), String.valueOf(sendFreq), String.valueOf(recvFreq), ini.getString("RM", "0"),
                String.valueOf(SPEED_DELAY[i]), String.valueOf(ini.getInt("vol", 0)), ini.getString("SIG", "1"));
        // 측정한 값을 서버에 알림
        factor.setICMSRAS(String.valueOf(SPEED_SPB[i]));
        if (myCallback != null)
            myCallback.onSpeedCheckStop(0);
    }

    // ===========================================================
    // 인증 : 임의의 키를 보내 리더기가 같은 키로 응답하면 성공
    // ===========================================================
    private static void authStart() {
        linkStart();
        if (myCallback != null)
            myCallback.onAuthStart();
        // 인증키 : 10진 숫자 8자리
        authKey = String.format("%08d", new Random().nextInt(100000000));
        // The key is a zero-padded eight-digit decimal (4521 gives 00004521) and stays in authKey
        // for comparison with the answer.
        sendCommand(new String[] { String.valueOf(CMD_AUTH), authKey });
    }
}
