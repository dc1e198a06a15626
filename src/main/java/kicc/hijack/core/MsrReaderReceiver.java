/*
 * Records the "state" extra of each headset-plug broadcast so that a caller holding this receiver
 * can read the latest plug state.
 */
package kicc.hijack.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MsrReaderReceiver extends BroadcastReceiver {

    public static String MSR_ACTION = "android.intent.action.HEADSET_PLUG";

    public static int mountStatus = 0;
    private int msrReaderChk = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (action.equals(MSR_ACTION)) {
            // For this action Android sends 1 when plugged and 0 when unplugged; the value is kept
            // per receiver instance.
            int state = intent.getExtras().getInt("state");
            msrReaderChk = state;
        }
    }

    public int getMsrReaderChk() {
        return msrReaderChk;
    }
}
