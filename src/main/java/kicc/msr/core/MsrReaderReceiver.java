/*
 * Holds the "state" extra from the latest HEADSET_PLUG broadcast so MsrKiccModule can poll it; the
 * value stays 0 until the first broadcast arrives.
 */
package kicc.msr.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MsrReaderReceiver extends BroadcastReceiver {
    public static String MSR_ACTION = "android.intent.action.HEADSET_PLUG";
    private int msrReaderChk = 0; //MSR 마이크 리더기 체크여부

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(MSR_ACTION)) { //HEADSET_PLUG :  HEADPHONE연결됨
            msrReaderChk = intent.getExtras().getInt("state");
        }
    }

    public int getMicMsrReaderChk() {
        return msrReaderChk;
    }
}
