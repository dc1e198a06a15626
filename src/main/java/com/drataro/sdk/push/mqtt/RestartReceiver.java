/*
 * Records each received broadcast's action in a connect log, then controls the MQTT service. The
 * service is controlled only while both the MQTT flag and the private flag read "Y". A null
 * action, boot completed or package restarted starts the service, and "MQTT.CHANGERECONNECT"
 * restarts it for a network change. "MQTT.STOP" stops it, and user present sends it a
 * "MQTT.FORCE_START" intent; any other action does nothing.
 */
package com.drataro.sdk.push.mqtt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.drataro.sdk.IPMSConsts;
import com.drataro.sdk.common.util.CLog;
import com.drataro.sdk.common.util.FileUtil;
import com.drataro.sdk.common.util.PMSUtil;

/**
 * BroadcastReceiver
 * 
 */
public class RestartReceiver extends BroadcastReceiver implements IPMSConsts {

	private static final String TAG = "MQTT";

	@Override
	public void onReceive(Context context, Intent intent) {

		CLog.d(TAG, "onReceive() " + intent);
			
		FileUtil connectLog = new FileUtil();
		try{
			// A missing action is logged as the text "null", and any logging exception is caught
			// so the service handling below still runs.
			String eventName = "null";
			if(intent.getAction() != null)
				eventName = intent.getAction();
			connectLog.getConnectLogUtil(context, 5, eventName);
		} catch(Exception e) {
			e.printStackTrace();
		}
			
			
		CLog.i(TAG, "MQTT_FLAG -> " + PMSUtil.getMQTTFlag(context) + ", PRIVATE_FLAG -> " + PMSUtil.getPrivateFlag(context));
		
		// Comparing from the "Y" side means a null flag simply skips all handling.
		if ("Y".equals(PMSUtil.getMQTTFlag(context)) && "Y".equals(PMSUtil.getPrivateFlag(context))) {
			String action = intent.getAction();
			if (action == null) {
				
				// The application context is passed to the service helpers rather than the
				// receiver's own context.
				MQTTService.actionStart(context.getApplicationContext());
				
			} else if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
				
				MQTTService.actionStart(context.getApplicationContext());
				
			} else if (action.equals("android.intent.action.ACTION_PACKAGE_RESTARTED")) {
				
				MQTTService.actionStart(context.getApplicationContext());
				
			} else if (action.equals("MQTT.CHANGERECONNECT")) {
				
				MQTTService.actionNetworkChangeRestart(context.getApplicationContext());
				
			} else if (action.equals("MQTT.STOP")) {
				
				MQTTService.actionStop(context.getApplicationContext());
				
			} else if (action.equals(Intent.ACTION_USER_PRESENT)) {
				
				// Unlike the other branches, this one builds the start intent directly with the
				// receiver's context and a force-start action.
				Intent mqttIntent = new Intent(context, MQTTService.class);
				mqttIntent.setAction("MQTT.FORCE_START");			
				context.startService(mqttIntent);
				
			}
		}
	}
}
