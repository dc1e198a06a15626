/*
 * Handles incoming push broadcasts: a registration result stores its id, while a private-server
 * message (a JSON string) or a GCM push is turned into a set of intent extras and passed to
 * onMessage. When the push carries an image, Volley fetches it first and the pending broadcast is
 * kept alive until the image arrives or fails. onMessage drops pushes that lack the required
 * fields or whose msgId is already in PMSDB. A new push is recorded and rebroadcast inside the
 * app, then, depending on preference flags, the screen is woken, a text or big-picture
 * notification is posted, and a popup activity is started. mPrefs must be set in onReceive before
 * anything else runs, and the image callback fills mPushImage before onMessage reads it.
 */
package com.drataro.sdk.push;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.drataro.sdk.IPMSConsts;
import com.drataro.sdk.PMS;
import com.drataro.sdk.bean.Msg;
import com.drataro.sdk.bean.PushMsg;
import com.drataro.sdk.common.util.CLog;
import com.drataro.sdk.common.util.PMSUtil;
import com.drataro.sdk.common.util.PhoneState;
import com.drataro.sdk.common.util.Prefs;
import com.drataro.sdk.common.util.StringUtil;
import com.drataro.sdk.db.PMSDB;
import com.drataro.sdk.view.BitmapLruCache;

import org.json.JSONObject;

import java.util.List;

/**
 * GCM receiver
 * 
 */
public class PushReceiver extends BroadcastReceiver implements IPMSConsts{
	/**
	 * Every notification is posted under this one id, so each new push replaces the previous one
	 * in the notification bar.
	 */
	public static final int NOTIFICATION_ID = 2438256;
	/**
	 * Preference flags are compared with this value, and an unset or empty flag is also treated as
	 * on.
	 */
	private static final String USE = "Y";

	/**
	 * Created anew at the start of each onReceive; onMessage and the notification helpers read it,
	 * so they only work after that assignment.
	 */
	private Prefs mPrefs;
	private Handler mFinishHandler = new Handler();
	private PowerManager pm;
	/**
	 * Screen wake lock created per message in onMessage and released later by finishRunnable.
	 */
	private PowerManager.WakeLock wl;
	/**
	 * Set by the image callback just before onMessage; it stays null when the image request fails,
	 * and the big-picture notification is then built without a picture.
	 */
	private Bitmap mPushImage;
	/**
	 * Delay in milliseconds (30 s) after which finishRunnable releases the wake lock.
	 */
	private static final int DEFAULT_SHOWING_TIME = 30000;
	/**
	 * gcm register
	 * 
	 * @param context
	 */
	public static void gcmRegister(Context context, String senderId) {
		// The answer to this request arrives later as the REGISTRATION action handled in
		// onReceive; the "app" extra is a PendingIntent that identifies the calling app.
		Intent registrationIntent = new Intent(
				"com.google.android.c2dm.intent.REGISTER");
		registrationIntent.setPackage("com.google.android.gsf");

		registrationIntent.putExtra("app", PendingIntent.getBroadcast(context,
				0, new Intent(), 0));
		registrationIntent.putExtra("sender", senderId);
		context.startService(registrationIntent);
	}

	
	@Override
	public void onReceive(final Context context, final Intent intent) {
		CLog.i("onReceive() -> " + intent.toString());
		
		// Must come before the branches, because onMessage and every helper it calls read mPrefs.
		mPrefs = new Prefs(context);
		if (intent.getAction().equals(
				"com.google.android.c2dm.intent.REGISTRATION")) {
			CLog.i("onReceive:registration");

			// Only a successful registration overwrites the stored id; an error or unregistration
			// is just logged and the old value is kept.
			if (intent.getStringExtra("registration_id") != null) {
				CLog.d("handleRegistration:key="
						+ intent.getStringExtra("registration_id"));
				mPrefs.putString("registration_id",
						intent.getStringExtra("registration_id"));
			} else {
				CLog.i("handleRegistration:error="
						+ intent.getStringExtra("error"));
				CLog.i("handleRegistration:unregistered="
						+ intent.getStringExtra("unregistered"));
			}
		} else {
			// A private-server message carries its payload as one JSON string; its fields are
			// copied into extras under the same keys, so the rest of the path reads them just as
			// it reads a GCM push.
			if(intent.getAction().equals("org.mosquitto.android.mqtt.MSGRECVD"))
			{
				String msg = intent.getStringExtra("org.mosquitto.android.mqtt.MSG");
				CLog.i("onReceive:receive from private server");

				// JSON 파싱.
				try{
					JSONObject msgobj = new JSONObject(msg);
					
					// Each field sits in its own try because getString throws for a missing key;
					// JSON without "sound", for example, still gets i, t and the other fields
					// copied.
					try{
						String idKey = msgobj.getString("i");
						intent.putExtra("i", idKey);
					}catch(Exception e){
						e.printStackTrace();
					}

					try{
						String notititleKey = msgobj.getString("notiTitle");
						intent.putExtra("notiTitle", notititleKey);
					}catch(Exception e){
						e.printStackTrace();
					}

					try{
						String typeKey = msgobj.getString("t");
						intent.putExtra("t", typeKey);
					}catch(Exception e){
						e.printStackTrace();
					}

					try{
						String notimsgKey = msgobj.getString("notiMsg");
						intent.putExtra("notiMsg", notimsgKey);
					}catch(Exception e){
						e.printStackTrace();
					}
					
					try{
						String messageKey = msgobj.getString("message");
						intent.putExtra("message", messageKey);
					}catch(Exception e){
						e.printStackTrace();
					}
					try{
						String soundKey = msgobj.getString("sound");
						intent.putExtra("sound", soundKey);
					}catch(Exception e){
						e.printStackTrace();
					}
					try{
						String imgKey = msgobj.getString("notiImg");
						intent.putExtra("notiImg", imgKey);
					}catch(Exception e){
						e.printStackTrace();
					}
					try{
						String customField = msgobj.getString("d");
						intent.putExtra("d", customField);
					}catch(Exception e){
						e.printStackTrace();
					}
					
					
				}catch(Exception e)
				{
					// When the string is null or not valid JSON, no extras are added and
					// processing goes on with the intent as it is.
					e.printStackTrace(); 
				}
			}else if(intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")){
				CLog.i("onReceive:receive from GCM");
			}
	
			
			// Check whether image type
			if(isImagePush(intent.getExtras())){
				// The image arrives after onReceive returns: goAsync keeps the broadcast alive until the
				// push is stored, and the queue is stopped once it has answered.
				final PendingResult pendingResult = goAsync();
				// A queue is created for each image push and stopped in both callbacks once the
				// request has an outcome.
				final RequestQueue mRequestQueue = Volley.newRequestQueue(context);
				ImageLoader imageLoader = new ImageLoader(mRequestQueue, new BitmapLruCache());
				imageLoader.get(intent.getStringExtra("notiImg"), new ImageLoader.ImageListener() {
					
					@Override
					public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
					
						// Volley may call onResponse right away with no bitmap while the image is
						// still loading; that call is only logged, and the message waits for the
						// later call that carries the bitmap.
						if(response == null){
							CLog.e("response is null");
						}else if(response.getBitmap() == null){
							CLog.e("bitmap is null");
						}else{
							mPushImage = response.getBitmap();
							CLog.i("imageWidth:"+ mPushImage.getWidth());
							//store bitmap
							onMessage(context, intent);
							mRequestQueue.stop();
							pendingResult.finish();
						}
						
					}
					
					@Override
					public void onErrorResponse(VolleyError error) {
						CLog.e("onErrorResponse:"+error.getMessage());
						// On failure the push is still stored and shown, falling back to a
						// big-picture notification with no picture.
						onMessage(context, intent);
						mRequestQueue.stop();
						pendingResult.finish();
					}

				});
			}else{
				// Without an image the whole message is handled synchronously inside onReceive.
				onMessage(context, intent);
			}
		}
	}

	/**
	 * Push received
	 * 
	 * @param context
	 * @param intent
	 */
	private synchronized void onMessage(Context context, Intent intent) {
		// Synchronized because both the direct path and the image callback call it on the same
		// receiver object. A push needs msgId, notiTitle, notiMsg and msgType; a msgId already in
		// the database stops all further handling, so a re-delivered push shows nothing again.
		Bundle msg = intent.getExtras();

		PushMsg push = new PushMsg(msg);
		if (push.msgId != null && push.notiTitle != null && push.notiMsg != null && push.msgType != null) {
			CLog.i("" + push);
			PMSDB mDBHelper = PMSDB.getInstance(context);
			Msg temp = mDBHelper.selectMsgWhereMsgId(push.msgId);
			if (temp == null || !temp.msgId.equals(push.msgId)) {
				Msg m = new Msg();
				m.readYn = "N";
				m.msgGrpCd = "999999";
				m.expireDate = "0";
				m.msgId = push.msgId;
				mDBHelper.insertMsg(m);

				/**
				 * PMS 핸들러 전달
				 */
				Intent pmsIntent = new Intent("com.drataro.sdk.push");
				// setPackage limits the rebroadcast to receivers inside this app.
				pmsIntent.setPackage(context.getPackageName());
				pmsIntent.putExtras(msg);
				context.sendBroadcast(pmsIntent);


				CLog.i("NOTI FLAG : " + mPrefs.getString("noti_flag"));
				// noti_flag gates everything that follows: screen wake, notification and popup.
				if (USE.equals(mPrefs.getString("noti_flag")) || StringUtil.isEmpty(mPrefs.getString("noti_flag"))) {

					if (USE.equals(mPrefs.getString("screen_wakeup_flag")) || StringUtil.isEmpty(mPrefs.getString("screen_wakeup_flag"))) {

						pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
						wl = pm.newWakeLock(
								PowerManager.SCREEN_DIM_WAKE_LOCK
										| PowerManager.ACQUIRE_CAUSES_WAKEUP, "Tag");

						// The lock is acquired only while the screen is off; the release is posted
						// either way, and finishRunnable checks isHeld.
						if (!pm.isScreenOn()) {
							wl.acquire();
						}

						mFinishHandler.postDelayed(finishRunnable, DEFAULT_SHOWING_TIME);
					}

					CLog.i("version code :" + Build.VERSION.SDK_INT);

					PMS pms = PMS.getInstance(context);
					// A registered listener decides the notification: returning true lets it be
					// shown and false suppresses it, while the popup below is still handled on its
					// own flag.
					if (pms.getOnReceivePushListener() != null) {
						if (pms.getOnReceivePushListener().onReceive(context, msg)) {
							showNotification(context, msg);
						}
					} else {
						showNotification(context, msg);
					}

					CLog.i("ALERT FLAG : " + mPrefs.getString("alert_flag"));
					if (USE.equals(mPrefs.getString("alert_flag")) || StringUtil.isEmpty(mPrefs.getString("alert_flag"))) {

						// In this mode the popup opens only over the home screen or over this app,
						// e.g. a top package containing "launcher" qualifies but another app's
						// package does not.
						if (PMSUtil.getPopupActivity(context)) {
							ActivityManager mAm = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
							List<ActivityManager.RunningTaskInfo> mRti = mAm.getRunningTasks(10);

							// Newer releases list only this app's own tasks, and none when it has no task.
							String topPackage = mRti.isEmpty() ? "" : mRti.get(0).topActivity.getPackageName();
							CLog.e(topPackage);
							if (topPackage.toLowerCase().indexOf("launcher") != -1 || topPackage.equals(context.getPackageName())) {
								showPopup(context, msg);
							}
						} else {
							showPopup(context, msg);
						}
					}
				}
			} else {
				CLog.i("already exist msg");
			}
		} else {
			CLog.i("msgId or notiTitle or notiMsg or msgType is null");
		}
	}

	
	/*
	 * SHOW message
	 */
	private void showNotification(Context context, Bundle msg) {
		CLog.i("showNotification");
		// Uses the same isImagePush test as onReceive, so a push whose image was requested always
		// gets the big-picture style.
		if (isImagePush(msg)) {
			showNotificationImageStyle(context, msg);
		} else {
			showNotificationTextStyle(context, msg);
		}
	}
	
	private void showNotificationTextStyle(Context context, Bundle msg) {
		CLog.i("showNotificationTextStyle");
		PushMsg push = new PushMsg(msg);

		// Zero means no resource; stored values of zero or less are ignored and no icon is set.
		int icon = 0;
		int largeIcon = 0;
		if (mPrefs.getInt("noti_icon") > 0) {
			icon = mPrefs.getInt("noti_icon");
		}

		if (mPrefs.getInt("noti_large_icon") > 0) {
			largeIcon = mPrefs.getInt("noti_large_icon");
		}

		NotificationCompat.Builder  mBuilder = new NotificationCompat.Builder(context);
		// The badge number is the new-message count read from PMSDB after this push's row was
		// inserted.
		mBuilder.setNumber(PMSDB.getInstance(context).selectNewMsgCnt()); // badger
		
		mBuilder.setContentIntent(makePendingIntent(context, msg));
		mBuilder.setAutoCancel(true);
		mBuilder.setContentText(push.notiMsg);

		mBuilder.setContentTitle(push.notiTitle);
		mBuilder.setTicker(push.notiMsg);
		mBuilder.setLights(Color.GREEN, 1000, 2000);
		
		CLog.i("small icon :" + icon);
		if (icon > 0) {
			mBuilder.setSmallIcon(icon);
		}

		CLog.i("large icon :" + largeIcon);
		if (largeIcon > 0) {
			mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), largeIcon));
		}

		
		// Sound is set only when the ringer is in normal mode and ring_flag is on or unset.
		if (((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getRingerMode() == AudioManager.RINGER_MODE_NORMAL
				&& (USE.equals(mPrefs.getString("ring_flag")) || StringUtil.isEmpty(mPrefs.getString("ring_flag")))) {
            
			try {
				int ringRes = mPrefs.getInt("noti_sound");
                if(ringRes>0) {
                    Uri sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + ringRes);
                    mBuilder.setSound(sound);
                } else {
                    throw new Exception("DEFAULT_SOUND");
                }
			} catch (Exception e) {
				Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
				mBuilder.setSound(sound);
			}
		}
		
		/**
		 * Set vibrate
		 */
		if (USE.equals(mPrefs.getString("vibe_flag")) || StringUtil.isEmpty(mPrefs.getString("vibe_flag"))) {
			// Only vibration comes from the defaults; sound and lights are set explicitly above.
			mBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
		}

		final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = mBuilder.getNotification();
		
		nm.notify(NOTIFICATION_ID, notification);
	}
	
	
	/**
	 * show small icon in notification bar and big picture style
	 * 
	 * @param context
	 * @param msg
	 */
	@SuppressLint("NewApi")
	private void showNotificationImageStyle(Context context, Bundle msg) {
		CLog.i("showNotificationImageStyle");
		PushMsg push = new PushMsg(msg);
		
		int icon = 0;
		int largeIcon = 0;
		if (mPrefs.getInt("noti_icon") > 0) {
			icon = mPrefs.getInt("noti_icon");
		}

		if (mPrefs.getInt("noti_large_icon") > 0) {
			largeIcon = mPrefs.getInt("noti_large_icon");
		}

		// The platform builder is used because BigPictureStyle wraps it; this path is only reached
		// when isImagePush passed its PhoneState.isNotificationNewStyle() check.
		Notification.Builder  mBuilder = new Notification.Builder(context);
		mBuilder.setNumber(PMSDB.getInstance(context).selectNewMsgCnt()); // badger
		
		mBuilder.setContentIntent(makePendingIntent(context, msg));
		mBuilder.setAutoCancel(true);
		// The collapsed text comes from PMSUtil, while notiMsg appears as the ticker and as the
		// summary in the expanded view.
		mBuilder.setContentText(PMSUtil.getBigNotiContextMsg(context));

		mBuilder.setContentTitle(push.notiTitle);
		mBuilder.setTicker(push.notiMsg);
		mBuilder.setLights(Color.GREEN, 1000, 2000);
		
		CLog.i("small icon :" + icon);
		if (icon > 0) {
			mBuilder.setSmallIcon(icon);
		}

		CLog.i("large icon :" + largeIcon);
		if (largeIcon > 0) {
			mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), largeIcon));
		}

		
		if (((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getRingerMode() == AudioManager.RINGER_MODE_NORMAL
				&& (USE.equals(mPrefs.getString("ring_flag")) || StringUtil.isEmpty(mPrefs.getString("ring_flag")))) {
            
			try {
				int ringRes = mPrefs.getInt("noti_sound");
                if(ringRes>0) {
                    Uri sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + ringRes);
                    mBuilder.setSound(sound);
                } else {
                    throw new Exception("DEFAULT_SOUND");
                }
			} catch (Exception e) {
				Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
				mBuilder.setSound(sound);
			}
		}
		/**
		 * Set vibrate
		 */
		if (USE.equals(mPrefs.getString("vibe_flag")) || StringUtil.isEmpty(mPrefs.getString("vibe_flag"))) {
			mBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
		}

		// Only logged; the null bitmap is passed on to bigPicture below.
		if(mPushImage == null){
			CLog.e("mPushImage is null");
		}
		
		final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The expanded view shows the picture, with notiTitle as its title and notiMsg as its
		// summary.
		Notification notification = new Notification.BigPictureStyle(mBuilder).bigPicture(mPushImage).setBigContentTitle(push.notiTitle).setSummaryText(push.notiMsg).build();
		nm.notify(NOTIFICATION_ID, notification);
	}

	private Runnable finishRunnable = new Runnable() {
		@Override
		public void run() {
			// Guards against releasing a lock that was never acquired because the screen was
			// already on, or that was already released.
			if (wl != null && wl.isHeld()) {
				wl.release();
			}
		}
	};

	private PendingIntent makePendingIntent(Context context, Bundle bundle) {

		// The tap is sent as a broadcast with this action, so the app can pick the receiver
		// through the noti_receiver preference.
		String rcvr = mPrefs.getString("noti_receiver");
		if (StringUtil.isEmpty(rcvr)) {
			rcvr = "com.drataro.sdk.notification";
		}

		Intent intent = new Intent(rcvr).putExtras(bundle);
		// With request code 0 and FLAG_UPDATE_CURRENT, all taps for the same action share one
		// PendingIntent whose extras are replaced by the latest push.
		PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		return pIntent;
	}

	/**
	 * Push popup
	 * 
	 * @param context
	 * @param msg
	 *            push message
	 */
	private void showPopup(Context context, Bundle msg) {
		// The activity class is named in preferences; an empty value or a name that cannot be
		// loaded falls back to PushPopupActivity.
		String pushPopupActivityName = mPrefs.getString("pref_push_popup_activity");
		if(StringUtil.isEmpty(pushPopupActivityName)){
			pushPopupActivityName = "com.drataro.sdk.push.PushPopupActivity";
		}
		
		Class<?> pushPopupActivity;
		try {
			pushPopupActivity = Class.forName(pushPopupActivityName);
		} catch (ClassNotFoundException e) {
			CLog.e(e.getMessage());
			pushPopupActivity = PushPopupActivity.class;
		}

		CLog.i("pushPopupActivity :" + pushPopupActivityName);
		Intent intent = new Intent(context, pushPopupActivity);
		// NEW_TASK is needed because the activity is started from a receiver's context, and
		// NO_HISTORY keeps the popup out of the back stack.
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.putExtras(msg);
		context.startActivity(intent);
	}
	
	
	/**
	 * @info check whether image push or not
	 * @param msg - data bundle
	 * @return true - image push / false - otherwise
	 */
	private boolean isImagePush(Bundle msg){
		try{
			// Exceptions are used as control flow: an OS without the new notification style and a
			// missing or empty notiImg both end in the catch and return false.
			if( !PhoneState.isNotificationNewStyle()){
				throw new Exception("wrong os version");
			}

			String imgUrl = msg.getString("notiImg");
			CLog.i("notiImg:" + imgUrl);
			if( imgUrl == null || "".equals(imgUrl)){
				throw new Exception("no image type");
			}
		}catch(Exception e){
			CLog.e("isImagePush:" + e.getMessage());
			return false;
		}
		
		return true;
	}
}
