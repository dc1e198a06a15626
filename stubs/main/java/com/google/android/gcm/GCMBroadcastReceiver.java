/*
 * Stand-in for the GCM client library's GCMBroadcastReceiver (com.google.android.gcm, not served
 * by any registry): hands the c2dm REGISTRATION and RECEIVE broadcasts to the app's
 * <package>.GCMIntentService.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public final void onReceive(Context context, Intent intent) {
		Intent service = new Intent(intent);
		service.setClassName(context, context.getPackageName() + ".GCMIntentService");
		context.startService(service);
	}
}
