/*
 * Runs a software modem over the phone's audio jack: an output thread turns queued characters into
 * tone samples for an AudioTrack, and an input thread slices AudioRecord samples at zero and
 * decodes the timing of level changes back into characters. Each character goes out as a start bit
 * of 0, eight data bits lowest first, an even-parity bit and then stop-level 1 bits until the next
 * character. Each bit is drawn with the higher tone when it repeats the previous bit and the
 * half-frequency tone when it changes. transfer wraps a payload in five 'A' and five 'B'
 * characters and appends it to a queue that the output thread drains one character at a time under
 * the same lock. Received characters are grouped into frames by the same markers and handed to an
 * OnMicReaderCb, which also hears when a sent frame's last marker leaves the queue. Settings and
 * receive state are static and so shared by every instance, while the send queue and both coder
 * states belong to each instance.
 */
package kicc.hijack.core;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;

public class AudioReceiver {
    // 상태값
    private static boolean AudioStopFlag = false;
    /**
     * Received frame characters, starting with the first character after the 'A' run; replaced by
     * initData and set to null when the recorder is released.
     */
    private static char _inbuf[];
    private static int i_cnt = 0;
    private static int _inbufSize = 0;
    /**
     * Counts received 'A' characters that repeat the previous one while no frame is open; two or
     * more, then another character, open a frame.
     */
    private static int AAAcnt = 0;
    /**
     * Length of the current run of received 'B' characters inside a frame; three close the frame.
     */
    private static int BBBcnt = 0;
    /**
     * Previous decoded character, read by both run counters.
     */
    private static int in_lastData = 0;
    /**
     * True from the character after the 'A' run until the frame is delivered or dropped; while
     * true, 'A' runs are not counted.
     */
    private static boolean dataStartFlag = false;
    private static boolean dataEndFlag = false;
    /**
     * Last character taken from the send queue, so the output side can spot repeated 'A' and 'B'.
     */
    private static char lastdata = 0;

    /**
     * Copy of the characters taken from the send queue for the frame going out; sendMicData reads
     * index 5, the first character after five 'A'.
     */
    private static char[] _outbuf;
    private static int o_cnt = 0;
    /**
     * Counts sent 'A' characters that repeat the previous one; cleared only when it passes four
     * and at frame end.
     */
    private static int out_AAAcnt = 0;
    private static int out_BBBcnt = 0;
    private static boolean out_dataEndFlag = false;
    private static boolean out_dataEndFlag2 = false;

    /* Settings */
    private static int recvFreq = 44100;
    /**
     * True draws sine samples; false draws square samples from the sign of the sine.
     */
    private static boolean SIGNAL = true;
    /**
     * Expected samples per bit on input; unless the rate is 8000, setRecvFactor derives SHORT and
     * LONG from it.
     */
    private static int RECV_SAMPLESPERBIT = 8;
    /* sound out 설정값 */
    private static int SAMPLESPERBIT = 8; //output 샘플링 
    /**
     * Samples that must pass after a character starts before the next one may start.
     */
    private static int DELAY_COUNT = 110;
    /**
     * At a 44100 Hz track this fits one cycle into each bit: 44100 / 8 = 5512 by integer division,
     * and 8 samples cover 8 × 5512 / 44100 ≈ 0.9999 of a cycle.
     */
    private static int HIGHFREQ = 44100 / SAMPLESPERBIT; // output 주파수
    /**
     * Half of HIGHFREQ, so one bit spans half a cycle.
     */
    private static int LOWFREQ = HIGHFREQ / 2;
    /**
     * Sample count at which the current bit ends and the next bit's samples are computed.
     */
    private static int nextPhaseEnc = SAMPLESPERBIT;
    /**
     * Multiplier of 1 or -1 that flips the polarity of every generated sample.
     */
    private static int reverse = 1;
    /**
     * With 8 samples per bit SHORT = 4 + 2 = 6 and LONG = 8 + 4 + 3 = 15, so edges 7 to 14 samples
     * apart count as one bit time.
     */
    private static int SHORT = RECV_SAMPLESPERBIT / 2 + RECV_SAMPLESPERBIT / 4;
    private static int LONG = RECV_SAMPLESPERBIT + RECV_SAMPLESPERBIT / 2 + 3;
    /**
     * Samples of the bit being sent, recomputed at each bit boundary and read once per output
     * sample.
     */
    private static double uartBitEnc[];
    /* Send Data */
    private char sendData[];
    /**
     * Number of characters queued in sendData; the output thread takes sendData[0] only while it
     * is above 0.
     */
    private int sendIndex;
    /**
     * Scratch array used to shift the queue left by one.
     */
    private char sendTmp[];
    /* Interface */
    private OnMicReaderCb myCallback;
    /* receive Interface */
    public interface OnMicReaderCb {
        /**
         * Receives len characters of a completed incoming frame; readBuff may be longer than len,
         * and read holds the same len characters.
         */
        void onGetMicReader(int len, char[] readBuff, String read);
        void onSendMicReader(int len, char[] readBuff);
        /**
         * Called when starting or stopping the recorder or track throws.
         */
        void onReaderError();
        /**
         * Called when a sent frame's closing marker leaves the queue; ack tells whether its first
         * payload character was 6.
         */
        void onWriteEnd(int len, boolean ack);
        void oninputThreadstop();
    }
    /* Audio Module */
    private int _powerFrequency = 21000;

    private boolean _OPisInitialized = false;
    private boolean _OPisRunning = false;
    /**
     * Ends the output loop after the block being generated.
     */
    private boolean _OPstop = false;
    /**
     * Rate requested for the AudioTrack; the encoder reads the track's own rate when it builds
     * samples.
     */
    private int _OPfreq = 44100;

    private boolean _IPisInitialized = false;
    private boolean _IPisRunning = false;
    /**
     * Checked by the input thread on every pass; volatile makes the write in stopInput visible to
     * it.
     */
    private volatile boolean _IPstop = false;

    AudioTrack _audioTrack;
    AudioRecord _audioRecord;

    Thread _outputThread;
    Thread _inputThread;
    /**
     * Samples read per pass, sized to the recorder's minimum buffer size.
     */
    private short[] _recBuffer;

    /**
     * Bit index at which stop bits begin: index 0 is the start bit, 1 to 8 the data bits and 9 the
     * parity bit.
     */
    private final int NUMSTOPBITS = 10;
    /**
     * Samples emitted so far for the current bit.
     */
    private int phaseEnc = 0;
    private char uartByteTx = 0;
    /**
     * Index of the bit being sent; from NUMSTOPBITS on, the line idles at stop level.
     */
    private int uartBitTx = 0;

    private enum ManchesterState {
        STARTBIT, SAMEBIT, NEXTBIT, STOPBIT, // encoder
        STARTBIT_FALL, DECODE // decoder
    }
    /**
     * STARTBIT loads the next character, NEXTBIT computes the next bit's samples, SAMEBIT keeps
     * emitting them.
     */
    private ManchesterState encState = ManchesterState.STARTBIT;
    /**
     * Level of the previous bit; comparing the next bit with it picks the tone.
     */
    private int currentBit = 1;
    int byteCounter = 1;
    /**
     * Sum of the data bits sent; its lowest bit becomes the parity bit.
     */
    char parityTx = 0;
    private int delay_count = 0;
    /**
     * Set when a character is taken from the queue, cleared when the encoder starts sending it.
     */
    private boolean newByte = false;
    private char uartByteTransmit = 0;

    /**
     * Running count of input samples since the last reset.
     */
    int phase = 0;
    int phase2 = 0;
    /**
     * Value of phase2 at the last edge taken as a bit boundary.
     */
    int lastPhase2 = 0;
    /**
     * Sliced input level: 0 below THRESHOLD, 1 otherwise.
     */
    int sample = 0;
    int lastSample = 0;

    /**
     * STARTBIT waits for a rising edge, STARTBIT_FALL checks the next edge is one bit time later,
     * DECODE reads data, parity and stop bits.
     */
    private ManchesterState decState = ManchesterState.STARTBIT;
    /**
     * Sum of received data bits, compared with the parity bit.
     */
    char parityRx = 0;
    /**
     * Bits read so far: 0 to 7 are data, 8 is parity, above 8 is stop.
     */
    int bitNum = 0;
    char uartByte = 0;

    private final int THRESHOLD = 0;

    private int count3 = 0;
    /**
     * Set to 1 by InputReset to leave the decode loop mid-buffer.
     */
    private int rstflag = 0;
    /**
     * Generates and writes 128-sample blocks until _OPstop is set.
     */
    Runnable _outputGenerator = new Runnable() {
        public void run() {
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
            while (!_OPstop)
                updateOutputBufferIphone(_OPfreq);
        }
    };

    /**
     * Reads recorder samples and decodes them until _IPstop is set; an exception from read ends
     * the thread.
     */
    Runnable _inputProcessor = new Runnable() {
        public void run() {
            Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
            while (!_IPstop) {
                int shortsRead = 0;
                try {

                    // A negative error code from read makes the decode loop below run zero times.
                    shortsRead = _audioRecord.read(_recBuffer, 0, _recBuffer.length);

                } catch (Exception e) {
                    return;
                }
                processInputBufferIphone(shortsRead);
            }
        }
    };

    public void setOnMicReaderCb(OnMicReaderCb mrcb) {
        myCallback = mrcb;
    }

    public void chkWriteEnd(int len, boolean ack) {
        if (myCallback != null)
            myCallback.onWriteEnd(len, ack);
    }

    /**
     * Hands the frame in _inbuf, which still ends with the 'B' run that closed it, to the
     * callback, then clears all receive state.
     */
    public void getMicDataStream() {
        char[] tmpdata = new char[i_cnt];
        // Needs more than five stored characters. For payload "hey", _inbuf holds "heyBBB" and
        // i_cnt is 6; _inbuf[1] is 'e', not 3, so i_cnt - 3 = 3 characters "hey" are delivered.
        // When the character five from the end is 3, only the last two are cut.
        if (myCallback != null && (i_cnt - 5) > 0) {
            if (_inbuf[i_cnt - 3 - 2] == (char) 3) {
                System.arraycopy(_inbuf, 0, tmpdata, 0, i_cnt - 2);
                myCallback.onGetMicReader(i_cnt - 2, tmpdata, new String(tmpdata, 0, i_cnt - 2));
            } else {
                System.arraycopy(_inbuf, 0, tmpdata, 0, i_cnt - 3);
                myCallback.onGetMicReader(i_cnt - 3, tmpdata, new String(tmpdata, 0, i_cnt - 3));
            }

        }
        AAAcnt = 0;
        BBBcnt = 0;
        in_lastData = 0;
        dataStartFlag = false;
        dataEndFlag = false;
        // initData also resets i_cnt, so the next frame starts at index 0.
        initData();

    }

    /**
     * Ends a sent frame: reports o_cnt and whether the sixth copied character, the first after
     * five 'A', is 6, then starts an empty 1200-character copy.
     */
    @SuppressWarnings("unused")
    public void sendMicData() {
        if (myCallback != null) {
            boolean ack = false;
            if (_outbuf[5] == 6)
                ack = true;
            else
                ack = false;
            chkWriteEnd(o_cnt, ack);
        }
        o_cnt = 0;
        out_BBBcnt = 0;
        _outbuf = null;
        _outbuf = new char[1200]; // MicBuffer Init (a sent frame fits the 1200-char sendData)

        out_dataEndFlag2 = true;
    }

    /**
     * reverse is static, so this flips the output of every instance.
     */
    public static void setReverse(boolean rev) {
        if (rev) {
            reverse = -1;
        } else {
            reverse = 1;
        }
    }

    public static boolean getReverse() {
        if (reverse == -1) {
            return true;
        } else {
            return false;
        }
    }

    public static void setSin(boolean sig) {
        SIGNAL = sig;
    }

    /**
     * Changes the send bit length for every instance. With SPB 16, HIGHFREQ = 44100 / 16 = 2756
     * and LOWFREQ = 1378, still one and one half cycle per bit at 44100 Hz. uartBitEnc is replaced
     * by a zeroed array, so samples read from it are 0 until the next bit boundary fills it.
     */
    public static void setFactor(int SPB, int delay) {
        SAMPLESPERBIT = SPB;
        DELAY_COUNT = delay;
        HIGHFREQ = 44100 / SPB; // output 주파수
        LOWFREQ = HIGHFREQ / 2;
        nextPhaseEnc = SPB;
        uartBitEnc = null;
        uartBitEnc = new double[SAMPLESPERBIT];

    }

    /**
     * At 8000 Hz fixed bounds of 4 and 21 are used; otherwise they scale with SPB, e.g. SPB 16
     * gives SHORT 12 and LONG 27. recvFreq is the rate InputReset restarts with; a running
     * recorder keeps its rate.
     */
    public static void setRecvFactor(int SPB, int freq) {
        RECV_SAMPLESPERBIT = SPB;
        recvFreq = freq;
        if (freq == 8000) {
            SHORT = 4;
            LONG = 21;
        } else {
            SHORT = RECV_SAMPLESPERBIT / 2 + RECV_SAMPLESPERBIT / 4;
            LONG = RECV_SAMPLESPERBIT + RECV_SAMPLESPERBIT / 2 + 3;
        }
    }

    /**
     * Returns the live array, not a copy; initData replaces it and release sets it to null.
     */
    public static char[] getMicData() {
        return _inbuf;
    }

    public static int getMicDatalen() {
        return i_cnt;
    }

    public static void initData() {
        _inbuf = null;
        _inbuf = new char[_inbufSize]; // MicBuffer Init
        i_cnt = 0;
    }



    public static boolean getAudiostopflag() {
        return AudioStopFlag;
    }

    /**
     * While true, each output block is written as 128 zero samples, because the sample loop does
     * not run.
     */
    public static void setAudiostopflag(boolean _audiostopflag) {
        AudioStopFlag = _audiostopflag;
    }

    /**
     * Makes one block of 128 samples. Each sample steps the encoder: phaseEnc counts samples
     * within a bit and decides when a new bit or character begins.
     */
    private void updateOutputBufferIphone(int freq) {
        short values[] = new short[128];
        for (int j = 0; j < 128 && !AudioStopFlag; j++) {
            // start new byte (the queue is taken under the lock transfer holds)
            synchronized (this) {
                // A character is taken only at a bit boundary, after the previous character's
                // parity bit, once delay_count has run out and while the queue is not empty.
                if (phaseEnc >= nextPhaseEnc && uartBitTx >= NUMSTOPBITS && delay_count == 0 && sendIndex > 0) {
                    newByte = true;
                    uartByteTransmit = sendData[0];

                    if (uartByteTransmit == 65 && lastdata == uartByteTransmit) {
                        // A
                        out_AAAcnt++;
                    }
                    if (uartByteTransmit == 66) {
                        // B
                        out_BBBcnt++;
                    }

                    // Trace for the closing "BBBBB" after a payload character other than 'B': the
                    // first 'B' raises out_BBBcnt to 1 and the else branch resets it to 0; the
                    // next four raise it to 4 with out_dataEndFlag set, so the fifth 'B' passes
                    // the test below and ends the frame.
                    if (uartByteTransmit == 66 && lastdata == uartByteTransmit) {
                        out_dataEndFlag = true;
                    } else if (uartByteTransmit == 66 && lastdata != uartByteTransmit) {
                        out_dataEndFlag = false;
                        out_BBBcnt = 0;
                    }
                    // More than four repeated 'A' discard the copy collected so far and restart it
                    // at index 0.
                    if (out_AAAcnt > 4) {
                        out_AAAcnt = 0;
                        out_BBBcnt = 0;
                        _outbuf = null;
                        _outbuf = new char[1200]; // MicBuffer Init
                        o_cnt = 0;
                    }
                    // The closing character is stored before sendMicData reports the count and
                    // replaces _outbuf.
                    if (out_BBBcnt > 3 && out_dataEndFlag) {
                        out_AAAcnt = 0;
                        out_BBBcnt = 0;
                        _outbuf[o_cnt++] = uartByteTransmit;
                        sendMicData();
                    } else {
                        _outbuf[o_cnt++] = uartByteTransmit;
                    }
                    lastdata = uartByteTransmit;
                    // Removes sendData[0] by copying the remaining sendIndex - 1 characters
                    // through sendTmp into a fresh array, so each character costs a copy of the
                    // whole queue.
                    sendTmp = null;
                    sendTmp = new char[1200];
                    System.arraycopy(sendData, 1, sendTmp, 0, sendIndex - 1);
                    sendData = null;
                    sendData = new char[1200];
                    sendIndex--;
                    System.arraycopy(sendTmp, 0, sendData, 0, sendIndex);
                }
            }
            // delay_count falls by one per sample, so DELAY_COUNT is measured in samples.
            if (delay_count > 0)
                delay_count--;

            // At a bit boundary a waiting character starts once delay_count is 0; otherwise the
            // next bit of the current character, or another stop bit, is computed.
            if (phaseEnc >= nextPhaseEnc) {
                if (uartBitTx >= NUMSTOPBITS && newByte && delay_count == 0) {
                    encState = ManchesterState.STARTBIT;
                    newByte = false;
                    // With 8 samples per bit the start, data and parity bits take 80 samples, so
                    // the default 110 leaves at least 30 samples at stop level before the next
                    // character.
                    delay_count = DELAY_COUNT;
                } else {
                    encState = ManchesterState.NEXTBIT;
                }
            }

            switch (encState) {
                // Loads the character and restarts the bit and parity counts. The start bit itself
                // is computed on the next sample, when the boundary test picks NEXTBIT, so this
                // sample repeats the first entry of the previous bit's array.
                case STARTBIT:
                    uartByteTx = uartByteTransmit;
                    byteCounter++;
                    uartBitTx = 0;
                    parityTx = 0;
                    encState = ManchesterState.NEXTBIT;
                    break;
                case NEXTBIT:
                    int nextBit;
                    // Bit 0 is the start bit, 9 the parity bit and 10 and up stop bits; bits 1 to
                    // 8 take the character's bits from the lowest up.
                    if (uartBitTx == 0) {
                        nextBit = 0;
                    } else if (uartBitTx == (NUMSTOPBITS - 1)) {
                        // Even parity: the parity bit makes the count of ones across data and
                        // parity even.
                        nextBit = parityTx & 1;
                    } else if (uartBitTx >= NUMSTOPBITS) {
                        nextBit = 1;
                    } else {
                        nextBit = (uartByteTx >> (uartBitTx - 1)) & 1;
                        parityTx += nextBit;
                    }
                    try {
                        // A repeated level gets a full HIGHFREQ cycle and a changed level half a
                        // LOWFREQ cycle; the new bit picks the sign and reverse can flip it. For
                        // example 0 then 0 gives the negated high cycle, and 0 then 1 the negated
                        // low half cycle.
                        if (nextBit == currentBit) {
                            if (nextBit == 0) {
                                // Using p + 1 puts the bit's last sample at the end of the cycle
                                // or half cycle, where the sine is near 0.
                                for (int p = 0; p < SAMPLESPERBIT; p++) {
                                    if (!SIGNAL) {
                                        uartBitEnc[p] = -Math.signum(Math.sin(2.0 * Math.PI / _audioTrack.getSampleRate() * HIGHFREQ * (p + 1))) * reverse;
                                    } else {
                                        uartBitEnc[p] = -Math.sin(2.0 * Math.PI / _audioTrack.getSampleRate() * HIGHFREQ * (p + 1)) * reverse;
                                    }

                                }
                            } else {
                                for (int p = 0; p < SAMPLESPERBIT; p++) {
                                    if (!SIGNAL) {
                                        uartBitEnc[p] = Math.signum(Math.sin(2.0 * Math.PI / _audioTrack.getSampleRate() * HIGHFREQ * (p + 1))) * reverse;
                                    } else {
                                        uartBitEnc[p] = Math.sin(2.0 * Math.PI / _audioTrack.getSampleRate() * HIGHFREQ * (p + 1)) * reverse;
                                    }
                                }
                            }
                        } else {
                            if (nextBit == 0) {
                                for (int p = 0; p < SAMPLESPERBIT; p++) {
                                    if (!SIGNAL) {
                                        uartBitEnc[p] = Math.signum(Math.sin(2.0 * Math.PI / _audioTrack.getSampleRate() * LOWFREQ * (p + 1))) * reverse;
                                    } else {
                                        uartBitEnc[p] = Math.sin(2.0 * Math.PI / _audioTrack.getSampleRate() * LOWFREQ * (p + 1)) * reverse;
                                    }
                                }
                            } else {
                                for (int p = 0; p < SAMPLESPERBIT; p++) {
                                    if (!SIGNAL) {
                                        uartBitEnc[p] = -Math.signum(Math.sin(2.0 * Math.PI / _audioTrack.getSampleRate() * LOWFREQ * (p + 1))) * reverse;
                                    } else {
                                        uartBitEnc[p] = -Math.sin(2.0 * Math.PI / _audioTrack.getSampleRate() * LOWFREQ * (p + 1)) * reverse;
                                    }
                                }
                            }

                        }
                    } catch (Exception e) {

                    }

                    // Kept for the next bit's tone choice.
                    currentBit = nextBit;

                    uartBitTx++;
                    encState = ManchesterState.SAMEBIT;
                    // Restarting phaseEnc at 0 makes this sample the new bit's first, read from
                    // uartBitEnc[0].
                    phaseEnc = 0;
                    nextPhaseEnc = SAMPLESPERBIT;

                    break;
                // SAMEBIT and STOPBIT change nothing: samples keep coming from uartBitEnc until
                // the next boundary.
                case SAMEBIT:
                    break;
                case STOPBIT:
                    break;
                default:
                    break;
            }

            try {
                // Scales -1..1 to the full 16-bit range. The modulo keeps the index inside
                // uartBitEnc while phaseEnc runs up to nextPhaseEnc.
                values[j] = (short) (uartBitEnc[phaseEnc % SAMPLESPERBIT] * 32767);
            } catch (Exception e) {

            }
            phaseEnc++;

        }
        if (out_dataEndFlag2)
            out_dataEndFlag2 = false;
        try {
            // In stream mode this call waits for room in the track buffer, which paces the output
            // thread.
            _audioTrack.write(values, 0, values.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Decodes shortsRead samples from _recBuffer. All decoder state lives in fields, so a
     * character can span two reads, and only the spacing between level changes, counted in samples
     * by phase2, is used.
     */
    private void processInputBufferIphone(int shortsRead) {
        try {
            // The loop ends early while rstflag is 1, set by InputReset.
            for (int j = 0; j < shortsRead && rstflag != 1; j++) {
                short val = _recBuffer[j];
                phase2++;
                // determine sample value
                if (val < THRESHOLD) {
                    sample = 0;
                } else
                    sample = 1;

                // Only level changes matter; diff is the sample count since the last edge taken as
                // a bit boundary.
                if (sample != lastSample) {
                    int diff = phase2 - lastPhase2;
                    if (count3++ > 1000000) {
                        count3 = 0;

                    }
                    switch (decState) {
                        case STARTBIT:
                            if (lastSample == 0 && sample == 1) { // rising edge: 0->1
                                decState = ManchesterState.STARTBIT_FALL;
                            }
                            break;
                        case STARTBIT_FALL:
                            // The edge after the rising one must lie between SHORT and LONG
                            // samples away, 7 to 14 at 8 per bit, to begin a character; otherwise
                            // the search starts over.
                            if (SHORT < diff && diff < LONG) {
                                bitNum = 0;
                                parityRx = 0;
                                uartByte = 0;
                                decState = ManchesterState.DECODE;
                            } else { // wait for rising edge again
                                decState = ManchesterState.STARTBIT;
                            }
                            break;
                        case DECODE:
                            if (SHORT < diff && diff < LONG) {
                                // edge spacing within one bit time
                                if (bitNum < 8) {
                                    // data bit, LSB first
                                    uartByte = (char) ((uartByte >> 1) + (sample << 7));
                                    // uartByte shifts right and each new bit enters at bit 7, so
                                    // after eight bits the first one received is bit 0; bits
                                    // 1,0,0,0,0,0,1,0 give 0x41, 'A'.
                                    bitNum++;
                                    parityRx += sample;
                                } else if (bitNum == 8) {
                                    if (sample != (parityRx & 1)) // parity error
                                        decState = ManchesterState.STARTBIT;
                                    else
                                        // parity ok
                                        bitNum++;
                                } else { // bitNum>8 -> stop bits
                                    if (sample == 1) { // stop bit is 1 -> byte detected
                                        int data = uartByte;
                                        // With no frame open, each 'A' after an 'A' raises AAAcnt.
                                        // For "AAAAA" it reaches 4, calling initData from 2 on;
                                        // the next non-'A' character opens the frame and, below,
                                        // becomes _inbuf[0]. At least three 'A' in a row are
                                        // needed.
                                        if (in_lastData == 65 && data == 65 && dataStartFlag == false) {
                                            AAAcnt++;
                                            if (AAAcnt >= 2) {
                                                initData();
                                            }
                                        } else if (in_lastData == 65 && data != 65 && dataStartFlag == false) {
                                            if (AAAcnt >= 2) {
                                                dataStartFlag = true;
                                                initData();
                                            }
                                            AAAcnt = 0;
                                        }
                                        if (dataStartFlag == true && dataEndFlag == false) {
                                            // Capacity is _inbufSize. A longer frame throws here,
                                            // and the catch below drops it with the rest of the
                                            // buffer.
                                            _inbuf[i_cnt] = (char) data;
                                            i_cnt++;
                                            // The run restarts whenever the previous character was
                                            // not 'B', so the third 'B' in a row, counting any at
                                            // the end of the payload, closes the frame. The last
                                            // two closing 'B' arrive with no frame open and are
                                            // ignored.
                                            if (in_lastData != 66)
                                                BBBcnt = 0;
                                            if (data == 66)
                                                BBBcnt++;
                                            if (BBBcnt >= 3) {
                                                dataEndFlag = true;
                                                getMicDataStream();
                                            }
                                        }

                                        // Updated for every decoded character, inside a frame or
                                        // not.
                                        in_lastData = data;
                                    }
                                    decState = ManchesterState.STARTBIT; // wait for next start bit
                                }

                            } else if (diff > LONG) { // edge spacing too long -> decode error
                                decState = ManchesterState.STARTBIT;
                            } else {
                                // mid-bit edge: keep the previous edge position
                                lastSample = sample;
                                continue;
                            }
                            break;
                        default:
                            break;
                    }
                    lastSample = sample;
                    // Edges inside a bit are skipped by the continue above, so only bit-boundary
                    // edges and edges seen while searching for a start bit move lastPhase2.
                    lastPhase2 = phase2;
                } else {
                    lastSample = sample;
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            // The frame is dropped, and the next run of 'A' starts a new one.
            dataStartFlag = false;
            dataEndFlag = false;
            initData();
        }
    }

    public int getPowerFrequency() {
        return _powerFrequency;
    }

    public void setPowerFrequency(int powerFrequency) {
        _powerFrequency = powerFrequency;
    }

    // audio interface
    public void OPinitialize() {
        // Sized from the current SAMPLESPERBIT; setFactor reallocates it later.
        uartBitEnc = new double[SAMPLESPERBIT];
        sendData = new char[1200];
        sendTmp = new char[1200];
        newByte = false;
        _OPisInitialized = true;
    }

    public void IPinitialize() {
        _IPisInitialized = true;
    }

    /**
     * Output starts first; a failure while starting input stops both.
     */
    public void startAudioIO(int outputfreq, int inputfreq, String RM) {
        startOutput(outputfreq);
        startInput(inputfreq, RM);
    }

    /**
     * The track is built and playing before the thread starts, since the generator reads its rate
     * and writes to it.
     */
    public void startOutput(int freq) {
        if (!_OPisInitialized)
            OPinitialize();
        if (!_OPisRunning) {
            _OPstop = false;
            _OPfreq = freq;
            attachAudioOutputResources(_OPfreq);
            _audioTrack.play();
            _outputThread = new Thread(_outputGenerator);
            _outputThread.start();
            _OPisRunning = true;
        }
    }

    /**
     * If startRecording or the thread start throws, the callback gets onReaderError and both
     * directions are stopped.
     */
    public void startInput(int freq, String RM) {
        if (!_IPisInitialized)
            IPinitialize();
        if (!_IPisRunning) {
            _IPstop = false;
            attachAudioInputResources(freq, RM);
            try {
                _audioRecord.startRecording();
                _inputThread = new Thread(_inputProcessor);
                _inputThread.start();
                _IPisRunning = true;

            } catch (Exception e) {
                myCallback.onReaderError();
                stopAudioIO();
            }

        }
    }

    public void stopAudioIO() {
        stopOutput();
        stopInput();
    }

    /**
     * The flag is set first so the generator loop ends after its current block; the track is
     * released even if stopping throws.
     */
    public void stopOutput() {
        _OPstop = true;
        try {
            _outputThread.interrupt();
            _audioTrack.stop();
        } catch (Exception e) {
            myCallback.onReaderError();
        }
        releaseAudioOutputResources();
        _OPisRunning = false;
    }

    public void stopInput() {
        _IPstop = true;
        try {
            _inputThread.interrupt();
            _audioRecord.stop();
            // The old thread ends before the recorder is released, so a restart (InputReset) runs
            // one input thread.
            if (_inputThread != Thread.currentThread())
                _inputThread.join();
        } catch (Exception e) {
            myCallback.onReaderError();
        }
        releaseAudioInputResources();
        _IPisRunning = false;
    }

    private void attachAudioOutputResources(int freq) {
        // Creates audio track
        int audioTrackminSize = AudioTrack.getMinBufferSize(freq, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // The minimum track buffer size sizes the first _outbuf, used until a frame end or an 'A'
        // reset replaces it with 1200 characters.
        _outbuf = new char[audioTrackminSize];
        _audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, freq, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, audioTrackminSize, AudioTrack.MODE_STREAM);
        _audioTrack.setStereoVolume(1f, 1f);
    }

    private void attachAudioInputResources(int freq, String RM) {
        int recBufferSize = AudioRecord.getMinBufferSize(freq, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // "0" selects the microphone; any other value selects the camcorder source.
        if (RM.equals("0")) {
            _audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, freq, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, recBufferSize);

        } else if (RM.equals("1")) {
            _audioRecord = new AudioRecord(MediaRecorder.AudioSource.CAMCORDER, freq, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, recBufferSize);
        } else {
            _audioRecord = new AudioRecord(MediaRecorder.AudioSource.CAMCORDER, freq, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, recBufferSize);
        }
        _recBuffer = new short[recBufferSize];

        // The recorder's minimum buffer size also sets the largest frame that can be received.
        _inbufSize = recBufferSize;
        _inbuf = new char[_inbufSize]; // MicBuffer Init
        i_cnt = 0;
    }

    private void releaseAudioOutputResources() {
        try {
            _audioTrack.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
        _audioTrack = null;
    }

    private void releaseAudioInputResources() {
        try {
            _audioRecord.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Fields are cleared even when release throws, so the next start builds new objects.
        _audioRecord = null;
        _recBuffer = null;
        // attachAudioInputResources allocates _inbuf again on the next start.
        _inbuf = null;
    }

    /**
     * The frame is queued after any frame still being sent. sendData holds 1200 chars, so len plus
     * what is still queued must be at most 1190. A larger len throws, because only
     * NullPointerException is caught. sendData is filled only by OPinitialize, and the result is
     * always 1.
     */
    public synchronized int transfer(char[] data, int len) {
        int ret = 1;
        try {
            // Appends after what is still queued. For "hi" on an empty queue, sendData starts
            // "AAAAAhiBBBBB" and sendIndex becomes 12.
            int start = sendIndex;
            //전송 시작 조작
            System.arraycopy("AAAAA".toCharArray(), 0, sendData, start, 5);

            System.arraycopy(data, 0, sendData, start + 5, len);

            //전송 종료 조작
            System.arraycopy("BBBBB".toCharArray(), 0, sendData, start + len + 5, 5);

            // Setting sendIndex last makes the output thread take the new frame.
            sendIndex = start + len + 10;
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Queues a frame exactly as transfer does, with the same 1200-character limit and the same
     * result of 1.
     */
    public synchronized int speedtransfer(char[] data, int len) {
        int ret = 1;
        try {
            int start = sendIndex;
            //전송 시작 조작
            System.arraycopy("AAAAA".toCharArray(), 0, sendData, start, 5);

            System.arraycopy(data, 0, sendData, start + 5, len);

            //전송 종료 조작
            System.arraycopy("BBBBB".toCharArray(), 0, sendData, start + len + 5, 5);

            sendIndex = start + len + 10;
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Restarts the recorder on the microphone source at recvFreq. Only the edge counters are
     * reset, so decState, parity and frame flags carry over into the new recording.
     */
    public void InputReset() {
        // Stops the decode loop mid-buffer; stopInput then sets _IPstop and joins the thread.
        rstflag = 1;

        stopInput();
        startInput(recvFreq, "0");
        rstflag = 0;
        // Both counters restart together, so diff stays measured from a common origin.
        phase2 = 0;
        lastPhase2 = 0;
    }

}
