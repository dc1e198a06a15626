package com.drataro.sdk;

import android.content.Context;
import android.os.Bundle;

/**
 * 푸시 수신 리스너 (PMS.setOnReceivePushListener)
 */
public interface OnReceivePushListener {

	/**
	 * 푸시 수신
	 * 
	 * @return true 이면 알림을 띄운다
	 */
	boolean onReceive(Context context, Bundle bundle);
}
