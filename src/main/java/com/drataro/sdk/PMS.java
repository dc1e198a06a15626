package com.drataro.sdk;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.TextView;

import com.drataro.sdk.bean.Msg;
import com.drataro.sdk.bean.MsgGrp;
import com.drataro.sdk.common.util.CLog;
import com.drataro.sdk.common.util.PMSUtil;
import com.drataro.sdk.common.util.PhoneState;
import com.drataro.sdk.common.util.Prefs;
import com.drataro.sdk.common.util.StringUtil;
import com.drataro.sdk.db.PMSDB;
import com.drataro.sdk.push.PushReceiver;
import com.drataro.sdk.push.mqtt.MQTTService;
import com.drataro.sdk.push.mqtt.RestartReceiver;
import com.drataro.sdk.view.Badge;

import java.io.Serializable;

public class PMS implements IPMSConsts, Serializable {

	private static final long serialVersionUID = 1L;
	private OnReceivePushListener onReceivePushListener;
	/** mContext */
	private Context mContext;

	/** PMS instance */
	private static PMS instancePms;
	private static PMSPopup instancePmsPopup;

	private Prefs mPrefs;
	private PMSDB mDB;

	/**
	 * PMS Constructor.
	 * 
	 * @param context
	 *            Context
	 */
	private PMS(Context context) {
		this.mContext = context;
		this.mDB = PMSDB.getInstance(context);
		this.mPrefs = new Prefs(context);

		CLog.i("Version:" + PMS_VERSION + ",UpdateDate:201406091105");
		initOption(context);

		new Thread(new Runnable() {

			@Override
			public void run() {
				CLog.i("refreshDBHandler:start");
				mDB.deleteExpireMsg();
				mDB.deleteEmptyMsgGrp();

				if (mContext != null) {
					mContext.sendBroadcast(new Intent(RECEIVER_REQUERY));
				}
				CLog.i("refreshDBHandler:end");
			}

		}).start();
	}

	/**
	 * initialize option.
	 * 
	 * @param context
	 *            Context
	 */
	private void initOption(Context context) {
		// Notification Flag set, default="Y"
		if (StringUtil.isEmpty(mPrefs.getString(PREF_NOTI_FLAG)))
			mPrefs.putString(PREF_NOTI_FLAG, FLAG_Y);

		// InBox Flag set, default="Y"
		if (StringUtil.isEmpty(mPrefs.getString(PREF_MSG_FLAG)))
			mPrefs.putString(PREF_MSG_FLAG, FLAG_Y);

		// Ringtone mode set, default="Y"
		if (StringUtil.isEmpty(mPrefs.getString(PREF_RING_FLAG)))
			mPrefs.putString(PREF_RING_FLAG, FLAG_Y);

		// Vibration mode set, default="Y"
		if (StringUtil.isEmpty(mPrefs.getString(PREF_VIBE_FLAG)))
			mPrefs.putString(PREF_VIBE_FLAG, FLAG_Y);

		// Alert Flag set, default="Y"
		if (StringUtil.isEmpty(mPrefs.getString(PREF_ALERT_FLAG)))
			mPrefs.putString(PREF_ALERT_FLAG, FLAG_Y);

		// UserMsgId Flag set, default="-1"
		if (StringUtil.isEmpty(mPrefs.getString(PREF_MAX_USER_MSG_ID)))
			mPrefs.putString(PREF_MAX_USER_MSG_ID, "-1");

		// Screen wakeup Flag set, default="Y"
		if (StringUtil.isEmpty(mPrefs.getString(PREF_SCREEN_WAKEUP_FLAG)))
			mPrefs.putString(PREF_SCREEN_WAKEUP_FLAG, FLAG_Y);

		if (StringUtil.isEmpty(PMSUtil.getServerUrl(context)))
			PMSUtil.setServerUrl(context, API_SERVER_URL);

		if (StringUtil.isEmpty(mPrefs.getString(PREF_PUSH_POPUP_ACTIVITY)))
			mPrefs.putString(PREF_PUSH_POPUP_ACTIVITY, DEFAULT_PUSH_POPUP_ACTIVITY);

		if (mPrefs.getInt(PREF_PUSH_POPUP_SHOWING_TIME) < 1)
			mPrefs.putInt(PREF_PUSH_POPUP_SHOWING_TIME, 10000);
	}

	/**
	 * <pre>
	 * PMS를 사용함에 <b>있어 최초로 호출</b>되는 Method 이다.
	 * 설정된 Context를 통해 PMS Instance를 얻을 수 있고 GCMProjectId를 설정할 수 있다.
	 * </pre>
	 * 
	 * @param context
	 *            {@link Context}
	 * @param projectId
	 *            GCM projectId {@link String}
	 * @return {@link PMS} 반환값 PMS Instance
	 */
	public static PMS getInstance(Context context, String projectId) {
		PMSUtil.setGCMProjectId(context, projectId);
		return getInstance(context);
	}

	public static PMS getInstance(Context context) {
		CLog.d("getInstance:projectId=" + PMSUtil.getGCMProjectId(context));
		if (instancePms == null) {
			instancePms = new PMS(context);
			if (PhoneState.isAvailablePush()) {
				PushReceiver.gcmRegister(context, PMSUtil.getGCMProjectId(context));
			}
		}
		instancePms.setContext(context);

		return instancePms;
	}

	/**
	 * Return {@link PMSPopup} object to show popup message.
	 * 
	 * @return PMSPopup
	 * 
	 */
	public static PMSPopup getPopUpInstance() {

		return instancePmsPopup;
	}

	/**
	 * Start PMS Service.
	 * 
	 * @param context
	 *            Context
	 * 
	 */
	public void startMQTTService(Context context) {
		if (FLAG_Y.equals(PMSUtil.getMQTTFlag(context)))
			context.sendBroadcast(new Intent(context, RestartReceiver.class));
		else {
			context.stopService(new Intent(context, MQTTService.class));
		}
	}

	/**
	 * Stop PMS Service.
	 * 
	 * @param context
	 *            Context
	 * 
	 */
	public void stopMQTTService(Context context) {
		context.stopService(new Intent(context, MQTTService.class));
	}

	/**
	 * <pre>
	 * 애플리케이션 LifeCycle 중 clear()를 호출하여 Instance를 초기화 할 수 있다.
	 * </pre>
	 * 
	 * @return {@link Boolean} 초기화 성공 여부
	 */
	public static boolean clear() {
		boolean result = false;

		try {
			PMSUtil.setDeviceCertStatus(instancePms.mContext, DEVICECERT_PENDING);
			instancePms.unregisterReceiver();
			instancePms = null;
			result = true;
		} catch (Exception e) {

		}

		return result;
	}

	/**
	 * set Context.
	 * 
	 * @param context
	 *            Context
	 * 
	 */
	private void setContext(Context context) {
		this.mContext = context;
	}

	/**
	 * unregister Receiver.
	 */
	private void unregisterReceiver() {
		Badge.getInstance(this.mContext).unregisterReceiver();
	}

	/**
	 * <pre>
	 * PMS에서 기본 제공하는 팝업을 사용하기 위한 설정값을 세팅할 수 있는 Method
	 * 사용하기 원하는 Activity onCreate Method 안에서 호출하여 사용 할 수 있다.
	 * </pre>
	 * 
	 * @param state
	 *            {@link Boolean}
	 * @param title
	 *            {@link String}
	 */
	public void setPopupSetting(Boolean state, String title) {
		PMS.instancePmsPopup = PMSPopup.getInstance(mContext, mContext.getPackageName(), state, title);
	}

	/**
	 * after PMS.getInstance(). 
	 * setting server api url
	 * 
	 * @param serverUrl serverUrl
	 * 
	 */
	public void setServerUrl(String serverUrl) {
		CLog.i("setServerUrl");
		CLog.d("setServerUrl:serverUrl=" + serverUrl);
		PMSUtil.setServerUrl(mContext, serverUrl);
	}

	/**
	 * after PMS.getInstance(). 
	 * setting user id(custId)
	 * 
	 * @param custId 사용자 ID
	 * 
	 */
	public void setCustId(String custId) {
		CLog.i("setCustId");
		CLog.d("setCustId:custId=" + custId);
		PMSUtil.setCustId(mContext, custId);
	}

	/**
	 * after PMS.getInstance(). <pre>
	 * 사용자 ID 값을 Return 하기 위한 Method
	 * {@link PMS.getInstance} 호출 후 사용하실 수 있습니다.
	 * </pre>
	 * 
	 * @return {@link String} 사용자 ID
	 */
	public String getCustId() {
		CLog.i("getCustId");
		return PMSUtil.getCustId(mContext);
	}

	/**
	 * <pre>
	 * 사용자가 Popup 형태로 안드로이드 Activity를 구현하여 사용하고자 할때
	 * {@link PMS.getInstance} 호출 후 사용하실 수 있습니다.
	 * </pre>
	 */
	public void setIsPopupActivity(Boolean ispopup) {
		PMSUtil.setPopupActivity(mContext, ispopup);
	}

	/**
	 * after PMS.getInstance().
	 * <pre>
	 * Inbox Activity class path setting.
	 * </pre>
	 */
	public void setInboxActivity(String inboxActivity) {
		mPrefs.putString(PREF_INBOX_ACTIVITY, inboxActivity);
	}

	/**
	 * after PMS.getInstance().
	 * {@link PMS.getInstance} Call after available.
	 * <pre>
	 * set class name.
	 * </pre>
	 */
	public void setPushPopupActivity(String classPath) {
		mPrefs.putString(PREF_PUSH_POPUP_ACTIVITY, classPath);
	}

	/**
	 * after PMS.getInstance(). <pre>
	 * 팝업 Activity가 노출될 시간을 설정 할 수 있다.(milis sec)
	 * </pre>
	 * 
	 * @param pushPopupShowingTime
	 *            팝업 Activity가 노출될 시간
	 */
	public void setPushPopupShowingTime(int pushPopupShowingTime) {
		mPrefs.putInt(PREF_PUSH_POPUP_SHOWING_TIME, pushPopupShowingTime);
	}

	/**
	 * after PMS.getInstance() <pre>
	 * Message setting 값 return
	 * </pre>
	 * 
	 * @return Message setting value
	 */
	public String getMsgFlag() {
		return mPrefs.getString(PREF_MSG_FLAG);
	}

	/**
	 * after PMS.getInstance(). <pre>
	 * 설정한 Notification Flag 값을 반환
	 * </pre>
	 * 
	 * @return Notification Flag value
	 */
	public String getNotiFlag() {
		return mPrefs.getString(PREF_NOTI_FLAG);
	}

	/**
	 * after PMS.getInstance().<pre>
	 * Receive Push Notification icon setting
	 * </pre>
	 * 
	 * @param resId
	 *            the ID of a drawable image resource
	 */
	public void setNotiIcon(int resId) {
		mPrefs.putInt(PREF_NOTI_ICON, resId);
	}

	/**
	 * after PMS.getInstance().<pre>
	 * Receive Push Notification large icon setting
	 * </pre>
	 * 
	 * @param resId
	 *            the ID of a drawable image resource
	 */
	public void setLargeNotiIcon(int resId) {
		mPrefs.putInt(PREF_LARGE_NOTI_ICON, resId);
	}

	/**
	 * after PMS.getInstance().<pre>
	 * Receive Push Notification sound setting
	 * </pre>
	 * 
	 * @param resId
	 *            the ID of a raw resource
	 */
	public void setNotiSound(int resId) {
		mPrefs.putInt(PREF_NOTI_SOUND, resId);
	}

	/**
	 * after PMS.getInstance(). <pre>
	 * Notification Receive Broadcast intent action setting
	 * </pre>
	 * 
	 * @param intentAction
	 *            notification Receive Broadcast receiver intent action
	 */
	public void setNotiReceiver(String intentAction) {
		mPrefs.putString(PREF_NOTI_RECEIVER, intentAction);
	}

	/**
	 * after PMS.getInstance(). <pre>
	 * 푸시 수신 시 벨소리를 설정하기 위한 메소드 / Default 값은 'Y'
	 * </pre>
	 * 
	 * @param isRingMode
	 *            boolean값을 통해 벨소리 Mode를 결정
	 */
	public void setRingMode(boolean isRingMode) {
		mPrefs.putString(PREF_RING_FLAG, isRingMode ? FLAG_Y : FLAG_N);
	}

	/**
	 * after PMS.getInstance(). <pre>
	 * 푸시 수신 시 진동을 설정하기 위한 메소드 / Default 값은 'Y'
	 * </pre>
	 * 
	 * @param isVibeMode
	 *            boolean값을 통해 진동 Mode를 결정
	 * 
	 */
	public void setVibeMode(boolean isVibeMode) {
		mPrefs.putString(PREF_VIBE_FLAG, isVibeMode ? FLAG_Y : FLAG_N);
	}

	/**
	 * after PMS.getInstance(). <pre>
	 * 푸시 수신 시 팝업에 대한 설정을 지정 / Default = 'Y'
	 * </pre>
	 * 
	 * @param isShowPopup
	 *            푸시수신시 팝업 노출여부 설정
	 */
	public void setPopupNoti(boolean isShowPopup) {
		mPrefs.putString(PREF_ALERT_FLAG, isShowPopup ? FLAG_Y : FLAG_N);
	}

	/**
	 * after PMS.getInstance().
	 * <pre>
	 * 푸시 수신 시 화면 Wakeup에 대한 설정을 한다.
	 * </pre>
	 * 
	 * @param isScreenWakeup
	 *            boolean값을 통해 Screen Wakeup 여부를 설정
	 */
	public void setScreenWakeup(boolean isScreenWakeup) {
		mPrefs.putString(PREF_SCREEN_WAKEUP_FLAG, isScreenWakeup ? FLAG_Y : FLAG_N);
	}

	/**
	 * @return the onReceivePushListener
	 */
	public OnReceivePushListener getOnReceivePushListener() {
		return onReceivePushListener;
	}

	/**
	 * @param onReceivePushListener
	 *            the onReceivePushListener to set
	 */
	public void setOnReceivePushListener(OnReceivePushListener onReceivePushListener) {
		this.onReceivePushListener = onReceivePushListener;
	}

	/**
	 * after PMS.getInstance(). <pre>
	 * Log TAG_NAME을 설정할 수 있다.
	 * 전달받은 TAG_NAME의 헤더 값으로 Logcat에 확인 할 수 있다.
	 * PMS.getInstance() 호출 후 사용 가능 
	 * 예) PMSLOG : Call Method!
	 * </pre>
	 */
	public void setDebugTAG(String tagName) {
		CLog.setTagName(tagName);
	}

	/**
	 * PMS log debug mode setting .
	 * <pre>
	 * PMS 로그 출력 여부를 설정 
	 * PMS.getInstance() 호출 후 사용 가능
	 * </pre>
	 */
	public void setDebugMode(boolean debugMode) {
		CLog.setDebugMode(debugMode);
	}

	/**
	 * The number of records bind to Badge.
	 * <pre>
	 * Badge에 바인딩 할 레코드 개수를 설정
	 * PMS.getInstance() 호출 후 사용 가능
	 * </pre>
	 */
	public void bindBadge(Context c, int id) {
		Badge.getInstance(c).addBadge(c, id);
	}

	/**
	 * The number of records bind to Badge.
	 * 
	 * Badge에 바인딩 할 레코드 개수를 설정
	 * PMS.getInstance() 호출 후 사용 가능
	 * 
	 */
	public void bindBadge(TextView badge) {
		Badge.getInstance(badge.getContext()).addBadge(badge);
	}

	/**
	 * <pre>
	 * 메세지 박스를 호출 한다.
	 * 해당 메소드 호출 전 PMS.getInstance(Context context)
	 * AndroidManifest.xml
	 * </pre>
	 */
	public void showMsgBox(Context c) {
		showMsgBox(c, null);
	}

	/**
	 * after PMS.getInstance().
	 * <pre>
	 * 메세지 박스를 호출 한다.
	 * 해당 메소드 호출 전 PMS.getInstance(Context context),
	 * AndroidManifest.xml
	 * </pre>
	 */
	public void showMsgBox(Context c, Bundle extras) {
		CLog.i("showMsgBox");

		if (PhoneState.isAvailablePush()) {
			try {
				Class<?> inboxActivity = Class.forName(mPrefs.getString(PREF_INBOX_ACTIVITY));
				Intent i = new Intent(mContext, inboxActivity);
				i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

				if (extras != null) {
					i.putExtras(extras);
				}

				c.startActivity(i);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * after PMS.getInstance().
	 * <pre>
	 * 메세지 박스를 종료 한다.
	 * PMS.getInstance() 호출 후 사용 가능
	 * </pre>
	 */
	public void closeMsgBox(Context c) {
		// 메세지 박스 종료
		Intent i = new Intent(RECEIVER_CLOSE_INBOX);
		c.sendBroadcast(i);
	}

	/**
	 * after PMS.getInstance().
	 * <pre>
	 * MsgGrp table 전체 목록을 return
	 * </pre>
	 */
	public Cursor selectMsgGrpList() {
		return mDB.selectMsgGrpList();
	}

	/**
	 * PMS.getInstance(Context context)를 호출한 후 사용 가능
	 */
	public MsgGrp selectMsGrp(String msgCode) {
		return mDB.selectMsgGrp(msgCode);
	}

	/**
	 * after PMS.getInstance().
	 * <pre>
	 * 새로운 메시지 개수를 select
	 * </pre>
	 */
	public int selectNewMsgCnt() {
		return mDB.selectNewMsgCnt();
	}

	/**
	 * after PMS.getInstance(). <pre>
	 * page 정보를 참조해 메시지 목록을 select
	 * </pre>
	 */
	public Cursor selectMsgList(int page, int row) {
		return mDB.selectMsgList(page, row);
	}

	/**
	 * after PMS.getInstance().
	 * <pre>
	 *  해당 msgGrpCd의 메시지 목록을 select
	 * </pre>
	 */
	public Cursor selectMsgList(String msgCode) {
		return mDB.selectMsgList(msgCode);
	}

	/**
	 * after PMS.getInstance().
	 * <pre>
	 * 해당 msgId의 메시지 row를 select
	 * </pre>
	 */
	public Msg selectMsgWhereMsgId(String msgId) {
		return mDB.selectMsgWhereMsgId(msgId);
	}

	/**
	 * after PMS.getInstance().
	 * <pre>
	 *  해당 userMsgId의 메시지를 select
	 * </pre>
	 */
	public Msg selectMsgWhereUserMsgId(String userMsgID) {
		return mDB.selectMsgWhereUserMsgId(userMsgID);
	}

	/**
	 * after PMS.getInstance().
	 * <pre>
	 *  SELECT 쿼리 수행
	 * </pre>
	 */
	public Cursor selectQuery(String sql) {
		return mDB.selectQuery(sql);
	}

	/**
	 * after PMS.getInstance().
	 * <pre>
	 *  MsgGrp 테이블 UPDATE
	 *  data ContentValues(key, value)
	 * </pre>
	 */
	public long updateMsgGrp(String msgCode, ContentValues values) {
		return mDB.updateMsgGrp(msgCode, values);
	}

	/**
	 * after PMS.getInstance().
	 * <pre>
	 *  UPDATE MsgGrp SET unReadCnt = 0 WHERE msgGrpCd = ?
	 *  UPDATE Msg SET readYn = 'Y' WHERE msgGrpCd = ?
	 * </pre>
	 */
	public long updateReadMsg(String msgGrpCd, String firstUserMsgId, String lastUserMsgId) {
		return mDB.updateReadMsg(msgGrpCd, firstUserMsgId, lastUserMsgId);
	}

	/**
	 * after PMS.getInstance().
	 * <pre>
	 *  UPDATE Msg SET readYn = 'Y' WHERE userMsgId = ?
	 * </pre>
	 */
	public long updateReadMsgWhereUserMsgId(String userMsgId) {
		return mDB.updateReadMsgWhereUserMsgId(userMsgId);
	}

	/**
	 * after PMS.getInstance().
	 * <pre>
	 *  UPDATE Msg SET readYn = 'Y' WHERE msgId = ?
	 * </pre>
	 */
	public long updateReadMsgWhereMsgId(String msgId) {
		return mDB.updateReadMsgWhereMsgId(msgId);
	}

	/**
	 * after PMS.getInstance().
	 * <pre>
	 *  DELETE FROM Msg WHERE userMsgId = ?
	 * </pre>
	 */
	public long deleteUserMsgId(String userMsgId) {
		return mDB.deleteUserMsgId(userMsgId);
	}

	/**
	 * after PMS.getInstance().
	 * <pre>
	 * DELETE FROM Msg WHERE msgId = ?
	 * </pre>
	 */
	public long deleteMsgId(String msgId) {
		return mDB.deleteMsgId(msgId);
	}

	/**
	 * after PMS.getInstance().
	 * <pre>
	 * DELETE FROM Msg WHERE msgGrpCd = ?
	 * </pre>
	 */
	public long deleteMsgGrp(String msgCode) {
		return mDB.deleteMsgGrp(msgCode);
	}

	/**
	 * after PMS.getInstance().
	 * <pre>
	 * DELETE FROM Msg WHERE expireDt <= ?
	 * </pre>
	 */
	public long deleteExpireMsg() {
		return mDB.deleteExpireMsg();
	}

	/**
	 * after PMS.getInstance().
	 * <pre>
	 * Deletes message groups that no longer contain any messages.
	 * </pre>
	 */
	public void deleteEmptyMsgGrp() {
		mDB.deleteEmptyMsgGrp();
	}

	/**
	 * after PMS.getInstance().
	 * <pre>
	 * Deletes all messages and message groups.
	 * </pre>
	 */
	public void deleteAll() {
		mDB.deleteAll();
	}
}
