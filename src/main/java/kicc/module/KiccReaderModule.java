/*
 * Wraps two card-reader backends behind one listener interface: a magnetic-stripe module when the
 * reader type is 0, and an IC module for any other type. setKiccReaderModule builds the chosen
 * backend and registers an adapter callback that turns its events into OnKiccReaderCb calls.
 * startReader, startCardReading, stopReader and destroyKiccReaderModule then drive that backend
 * and also set the shared CommonUtil.CurrentActivity marker. A separate path, setKiccReaderFactor
 * followed by getReaderFactor, runs a factor manager for the same type and reports its result
 * through OnKiccReaderFactorCb. Both paths write the same readerType and context fields, so the
 * last setup call decides which backend every method uses.
 */
package kicc.module;

import android.content.Context;

import kicc.hijack.core.ICMsrFactorManager;
import kicc.hijack.core.ICMsrModule;
import kicc.msr.core.MsrKiccModule;

import kr.co.zendero.MsrFactor.KiccMsrFactorManager;

public class KiccReaderModule {
    /**
     * Static, so one registration serves every instance of this class; it is set through the
     * static setter and read by both factor-manager adapters.
     */
    private static OnKiccReaderFactorCb myCallback;
    /**
     * Also static, although it is set through an instance method, so setting it on any instance
     * replaces the listener for all instances; every adapter checks it for null before each call,
     * so events arriving with no listener are dropped.
     */
    private static OnKiccReaderCb myReaderCallback;

    /**
     * 0 selects the magnetic-stripe backend; most methods treat any other value as the IC backend,
     * though startCardReading acts only on 1.
     */
    private int readerType;

    /**
     * Only the backend matching readerType is created by setKiccReaderModule; the other one stays
     * null.
     */
    MsrKiccModule _kiccModule;
    ICMsrModule _icMsrModule;
    private Context mcontext;

    /**
     * Receives the single success flag of a factor request started by getReaderFactor.
     */
    public interface OnKiccReaderFactorCb {
        void onEnd(boolean isSuccess);
    }

    /**
     * Union of the events from both backends; the magnetic-stripe adapter raises only init, ready,
     * eject, message, display card number, scratch card number, encrypted data, PSN and battery
     * events.
     */
    public interface OnKiccReaderCb {
        void onInit(String message);

        void onReadyOk(String message);
        void onReaderMsg(String message);

        void onReaderEject();
        void onIcError(String message);
        void onICDetectStart();

        void onGetScratchCardNo(String type, String cardNo);
        void onGetDisplayCardNo(String cardNo);
        void onGetEncData(String encData);
        void onGetEmvData(String emvData);
        void onGetBat(int bat, String readerVer, String readerSn);
        void onReaderBatMsg(String message);
        void onGetPsn(String psn);     //암호화단말기의 단말기번호

        void onCommError();
        void onReadingComplete();

        //속도측정 콜백
        void onSpeedCheckStart();
        void onSpeedCheckStop(int status);

        //인증 콜백
        void onAuthStart();
        void onAuthStop(int status);
        void onReaderError();

        void onByICCard();
        void onBatRemove();
        void onNeedAuth();
        void onReadingStart();
    }

    public static void setOnKiccReaderFactorCb(OnKiccReaderFactorCb cb)
    {
        myCallback = cb;
    }

    public void setOnKiccReaderCb(OnKiccReaderCb cb)
    {
        myReaderCallback = cb;
    }


    /**
     * Maps MSR state codes to listener calls. STATE_WAIT and STATE_PSN_RECEIVING, and any code not
     * listed, produce no callback.
     */
    MsrKiccModule.OnMsrReaderCb msrcallback = new MsrKiccModule.OnMsrReaderCb() {
        @Override
        public void onMsrReader(int state, String data) {
            if (state == MsrKiccModule.STATE_INIT)
            {
                if (myReaderCallback != null)
                    myReaderCallback.onInit(data);
            }
            else if (state == MsrKiccModule.STATE_READY_OK)
            {
                if (myReaderCallback != null)
                    myReaderCallback.onReadyOk(data);

            }
            else if (state == MsrKiccModule.STATE_READER_CONNECT_FAIL)
            {
                // A connect failure is reported to the listener as an eject, with no message.
                if (myReaderCallback != null)
                    myReaderCallback.onReaderEject();

            }
            else if (state == MsrKiccModule.STATE_TRY_AGAIN)
            {
                if (myReaderCallback != null)
                    myReaderCallback.onReaderMsg(data);

            }
            else if (state == MsrKiccModule.STATE_WAIT || state == MsrKiccModule.STATE_PSN_RECEIVING)
            {

            }
            else if (state == MsrKiccModule.STATE_DATA_CHECK)
            {
                // The card number is fetched from the backend rather than taken from the data
                // argument.
                if (myReaderCallback != null)
                    myReaderCallback.onGetDisplayCardNo(_kiccModule.getCardNo());

            }
            else if (state == MsrKiccModule.STATE_ENC_DATA_COMPLETE)
            {
                if (myReaderCallback != null)
                {
                    // The same track 2 string is passed both as the scratch card number, tagged
                    // "M", and as the encrypted data, followed by the device PSN.
                    String msg = _kiccModule.getTrack2();
                    myReaderCallback.onGetScratchCardNo("M", msg);
                    myReaderCallback.onGetEncData(msg);
                    myReaderCallback.onGetPsn(_kiccModule.getPSN());
                }
            }
            else if (state == MsrKiccModule.STATE_BATTERY_CHECK)
            {
                // Integer.parseInt throws NumberFormatException if data is not a number. 99 gives
                // level 99, 46 and up gives 4, 44 to 45 gives 3, 42 to 43 gives 2, and below 42
                // the defaults stay: level 1 with an empty message. For example 45 fails the 46
                // test, passes the 44 test and gives level 3.
                int nBat = Integer.parseInt(data);
                String msg = "";
                int iBat = 1;
                if (nBat == 99)
                {
                    msg = "전원없이 동작중";
                    iBat = 99;
                }
                else if (nBat >= 46)
                {
                    msg = "배터리 4/4";
                    iBat = 4;
                }
                else if (nBat >= 44)
                {
                    msg = "배터리 3/4";
                    iBat = 3;
                }
                else if (nBat >= 42)
                {
                    msg = "배터리 2/4";
                    iBat = 2;
                }

                if (myReaderCallback != null)
                {
                    // This backend supplies no version or serial, so empty strings are passed and
                    // no PSN is reported with the battery level.
                    myReaderCallback.onGetBat(iBat, "", "");
                    myReaderCallback.onReaderBatMsg(msg);
                }
            }
        }
    };

    /**
     * Forwards each IC backend event to the listener unchanged, except eject, which also restarts
     * the reader, and battery, which is converted to a level.
     */
    ICMsrModule.OnReaderDataCb iccallback = new ICMsrModule.OnReaderDataCb() {
        @Override
        public void onReaderMsg(String message) {
            if (myReaderCallback != null)
                myReaderCallback.onReaderMsg(message);
        }

        @Override
        public void onReaderEject() {
            if (myReaderCallback != null)
                myReaderCallback.onReaderEject();

            // The static restart is called whether or not a listener is registered.
            ICMsrModule.onReaderStart();
        }

        @Override
        public void onIcError(String errMsg) {
            if (myReaderCallback != null)
                myReaderCallback.onIcError(errMsg);
        }

        @Override
        public void onICDetectStart() {
            if (myReaderCallback != null)
                myReaderCallback.onICDetectStart();
        }

        @Override
        public void onGetScratchCardNo(String type, String msg) {
            if (myReaderCallback != null)
                myReaderCallback.onGetScratchCardNo(type, msg);
        }

        @Override
        public void onGetEncData(String msg) {
            if (myReaderCallback != null)
                myReaderCallback.onGetEncData(msg);
        }

        @Override
        public void onGetDisplayCardNo(String msg) {
            if (myReaderCallback != null)
                myReaderCallback.onGetDisplayCardNo(msg);
        }

        @Override
        public void onGetBat(int nBat, String ver, String serial) {
            String msg = "";
            // Same thresholds as the magnetic-stripe adapter, but any value below 42, including
            // negative ones, reaches the explicit level-1 branch with a charge message; for
            // example 41 gives level 1.
            int iBat = 1;
            if (nBat == 99)
            {
                msg = "전원없이 동작중";
                iBat = 99;
            }
            else if (nBat >= 46)
            {
                msg = "배터리 4/4";
                iBat = 4;
            }
            else if (nBat >= 44)
            {
                msg = "배터리 3/4";
                iBat = 3;
            }
            else if (nBat >= 42)
            {
                msg = "배터리 2/4";
                iBat = 2;
            }
            else
            {
                msg = "배터리 1/4 충전필요";
                iBat = 1;
            }

            if (myReaderCallback != null)
            {
                myReaderCallback.onGetBat(iBat, ver, serial);
                myReaderCallback.onReaderBatMsg(msg);
                // The reader serial is also reported as the PSN for the IC backend.
                myReaderCallback.onGetPsn(serial);
            }
        }

        @Override
        public void onCommError() {
            if (myReaderCallback != null)
                myReaderCallback.onCommError();
        }

        @Override
        public void onReadingComplete() {
            if (myReaderCallback != null)
                myReaderCallback.onReadingComplete();
        }

        @Override
        public void onSpeedCheckStart() {
            if (myReaderCallback != null)
                myReaderCallback.onSpeedCheckStart();
        }

        @Override
        public void onSpeedCheckStop(int status) {
            if (myReaderCallback != null)
                myReaderCallback.onSpeedCheckStop(status);
        }

        @Override
        public void onAuthStart() {
            if (myReaderCallback != null)
                myReaderCallback.onAuthStart();
        }

        @Override
        public void onAuthStop(int status) {
            if (myReaderCallback != null)
                myReaderCallback.onAuthStop(status);
        }

        @Override
        public void onReaderError() {
            if (myReaderCallback != null)
                myReaderCallback.onReaderError();
        }

        @Override
        public void onByICCard() {
            if (myReaderCallback != null)
                myReaderCallback.onByICCard();
        }

        @Override
        public void onBatRemove() {
            if (myReaderCallback != null)
                myReaderCallback.onBatRemove();
        }

        @Override
        public void onReadingStart() {
            if (myReaderCallback != null)
                myReaderCallback.onReadingStart();
        }

        @Override
        public void onNeedAuth() {
            if (myReaderCallback != null)
                myReaderCallback.onNeedAuth();
        }

        @Override
        public void onGetEmvData(String emvData) {
            if (myReaderCallback != null)
                myReaderCallback.onGetEmvData(emvData);
        }
    };


    /**
     * Must run before startReader or stopReader, which return false while the backend for the
     * current type is null.
     */
    public void setKiccReaderModule(Context context, int inType)
    {
        mcontext = context;
        readerType = inType;
        if (readerType == 0)
        {
            _kiccModule = new MsrKiccModule();
            _kiccModule.setOnMsrReaderCb(msrcallback);
            _kiccModule.setKiccModule(mcontext);
        }
        else
        {
            _icMsrModule = new ICMsrModule();
            // The IC backend starts in read mode; setICMSRmode can re-register it in speed or auth
            // mode later.
            _icMsrModule.setOnReaderDataCb(iccallback, mcontext, ICMsrModule.MODE_READ);
        }
    }

    public boolean startReader()
    {
        boolean ret = false;
        // Fails with no side effects if setKiccReaderModule has not built the backend for the
        // current type, or if destroyKiccReaderModule has cleared it.
        if ((readerType == 0 && _kiccModule == null) || (readerType != 0 && _icMsrModule == null))
        {
            return false;
        }

        // destroyKiccReaderModule resets this to MAIN_ACTIVITY, and setICMSRmode switches it to
        // OPTION_SETSPEED_ACTIVITY, OPTION_READERAUTH_ACTIVITY or back to INPUT_CARD_ACTIVITY.
        CommonUtil.CurrentActivity = Define.INPUT_CARD_ACTIVITY;

        if (readerType == 0)
        {
            if (myReaderCallback != null)
                myReaderCallback.onInit("초기화중입니다");
            // onInit is sent before the read is started, so it comes ahead of any event the read
            // raises during this call.
            _kiccModule.mMsrReadStart(0);
        }
        else
        {
            // The IC start is a static call, so it does not go through the _icMsrModule instance
            // checked above.
            ICMsrModule.onReaderStart();
        }

        ret = true;

        return ret;
    }

    /**
     * The IC backend, or a magnetic-stripe module that has not been built, yields the fixed
     * ten-zero string; for the IC backend the PSN reaches the listener through onGetPsn in the
     * battery callback instead.
     */
    public String getPSN()
    {
        if (readerType == 0)
        {
            if (readerType == 0  && _kiccModule == null)
                return "0000000000";
            return _kiccModule.getPSN();
        }
        else
        {
            return "0000000000";
        }
    }

    /**
     * Only reader type 1 can start a transaction, and its arguments are forwarded unchanged; type
     * 0 or any other value returns false and calls nothing. On success the listener receives
     * onReadyOk with a prompt message.
     */
    public boolean startCardReading(String trtype, int amount, String TID, String InputType)
    {
        boolean ret = false;
        if (readerType == 1)
        {
            if (_icMsrModule == null)
                return false;
            ICMsrModule.startCardReading(trtype, amount, TID, InputType);
            ret = true;
            if (myReaderCallback != null)
                myReaderCallback.onReadyOk("카드를 읽어주세요");
        }
        return ret;
    }

    public boolean stopReader()
    {
        boolean ret = false;
        if ((readerType == 0 && _kiccModule == null) || (readerType != 0 && _icMsrModule == null))
        {
            return false;
        }
        if (readerType == 0)
        {
            // destroyKiccModule is called but _kiccModule keeps its reference, so startReader can
            // still be called again afterwards.
            _kiccModule.destroyKiccModule();
        }
        else
        {
            ICMsrModule.onReaderStop();
        }

        ret = true;

        return ret;
    }

    /**
     * Drops only the backend for the current type and resets the shared activity marker; after
     * this startReader and stopReader return false until setKiccReaderModule runs again.
     */
    public void destroyKiccReaderModule()
    {
        if (readerType == 0)
            _kiccModule = null;
        else
            _icMsrModule = null;

        CommonUtil.CurrentActivity = Define.MAIN_ACTIVITY;
    }

    //IC단말기전용
    public boolean setICMSRmode(int flag)
    {
        // Flag 1 re-registers the IC callback in speed mode, 2 in auth mode and any other value in
        // read mode, each time setting the matching activity marker. It returns false and changes
        // nothing for reader type 0 or when the IC module is null.
        boolean ret = false;
        if (readerType == 0)
        {
            ret = false;
        }
        else
        {
            if (_icMsrModule != null)
            {
                if (flag == 1)
                {
                    CommonUtil.CurrentActivity = Define.OPTION_SETSPEED_ACTIVITY;
                    _icMsrModule.setOnReaderDataCb(iccallback, mcontext, ICMsrModule.MODE_SPEED_UNKNOWN);
                }
                else if (flag == 2)
                {
                    CommonUtil.CurrentActivity = Define.OPTION_READERAUTH_ACTIVITY;
                    _icMsrModule.setOnReaderDataCb(iccallback, mcontext, ICMsrModule.MODE_AUTH);
                }
                else
                {
                    CommonUtil.CurrentActivity = Define.INPUT_CARD_ACTIVITY;
                    _icMsrModule.setOnReaderDataCb(iccallback, mcontext, ICMsrModule.MODE_READ);
                }
                ret = true;
            }
        }
        return ret;
    }

    /**
     * kiccMsrFactor belongs to each instance while icMsrFactorManager is static and shared, so
     * setKiccReaderFactor on one instance replaces the IC manager for all of them.
     */
    private KiccMsrFactorManager kiccMsrFactor;
    private static ICMsrFactorManager icMsrFactorManager;

    /**
     * Both factor adapters pass only the success flag on to the static factor listener, and drop
     * it when none is set.
     */
    ICMsrFactorManager.OnICMsrFactorCb icmsrfactorcallback = new ICMsrFactorManager.OnICMsrFactorCb() {
        @Override
        public void onEnd(boolean isSuccess) {
            if (myCallback != null)
                myCallback.onEnd(isSuccess);
        }
    };
    KiccMsrFactorManager.OnMsrFactorCb msrfactorcallback = new KiccMsrFactorManager.OnMsrFactorCb() {
        @Override
        public void onEnd(boolean isSuccess) {
            if (myCallback != null)
                myCallback.onEnd(isSuccess);
        }
    };

    /**
     * Also overwrites the readerType and mcontext used by the reader methods, so calling it with a
     * type different from the one given to setKiccReaderModule redirects those methods to the
     * other backend.
     */
    public void setKiccReaderFactor(Context context, int inType)
    {
        mcontext = context;
        readerType = inType;
        if (readerType == 0)
        {
            kiccMsrFactor = new KiccMsrFactorManager(mcontext);
            kiccMsrFactor.setOnMsrFactorCb(msrfactorcallback);
        }
        else
        {
            icMsrFactorManager = new ICMsrFactorManager(mcontext);
            icMsrFactorManager.setOnICMsrFactorCb(icmsrfactorcallback);
        }
    }

    public boolean getReaderFactor()
    {
        boolean ret = false;
        // Returns false when setKiccReaderFactor has not created the manager for the current type;
        // true only means the request was issued, and its outcome is delivered through onEnd.
        if ((readerType == 0 && kiccMsrFactor == null) || (readerType != 0 && icMsrFactorManager == null))
        {
            return false;
        }

        if (readerType == 0)
        {
            kiccMsrFactor.getMSRFactorWithoutDialog(null);
        }
        else
        {
            icMsrFactorManager.getICMSRFactor(null);
        }

        ret = true;

        return ret;
    }

    public void destroyKiccReaderFactor()
    {
        // Clears only the manager for the current type; getReaderFactor then returns false until
        // setKiccReaderFactor runs again.
        if (readerType == 0)
            kiccMsrFactor = null;
        else
            icMsrFactorManager = null;
    }


}
