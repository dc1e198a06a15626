/*
 * Answers any broadcast it gets by asking the PMS push singleton to show its message box.
 */
package com.ralbelio.NRC;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.drataro.sdk.PMS;

// 푸시 알림을 누르면 (com.drataro.sdk.notification) 메시지함을 연다
public class NotiReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		PMS.getInstance(context).showMsgBox(context);
	}
}
