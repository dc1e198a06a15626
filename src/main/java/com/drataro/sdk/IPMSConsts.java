/*
 * Holds the shared constants of the push SDK: preference keys, API endpoint names, result codes,
 * broadcast actions, intent-extra names and view-type ids. PMS implements this interface and uses
 * these names directly. Its initOption writes defaults under the PREF_ keys that are still empty.
 * Its constructor broadcasts RECEIVER_REQUERY after pruning the database. Its clear() resets the
 * device certificate status to DEVICECERT_PENDING. Every field is a compile-time constant, so
 * classes using one copy its value at build time and must be rebuilt when it changes.
 */
package com.drataro.sdk;

/**
 * Implementing this interface, as PMS does, brings every constant into scope without the interface
 * prefix; it declares no methods.
 */
public interface IPMSConsts {
	/**
	 * Written to the log by the PMS constructor, which runs again only after clear() has dropped
	 * the singleton.
	 */
	public static final String PMS_VERSION = "2.1";

	/** cipher Key */
	public static final String DEFAULT_ENC_KEY = "YOUR-16-BYTE-KEY";

	/** ANDROID BROADCAST ACTIONS */
	public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	/**
	 * Platform broadcast action names; they must match the framework strings exactly or the
	 * intents they filter never arrive.
	 */
	public static final String ACTION_ACTION_PACKAGE_RESTARTED = "android.intent.action.ACTION_PACKAGE_RESTARTED";
	public static final String ACTION_USER_PRESENT = "android.intent.action.USER_PRESENT";
	public static final String ACTION_BOOT_COMPLETED = "android.intent.action.BOOT_COMPLETED";
	public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	/**
	 * Package of the Google Services Framework; with the REGISTER action it addresses the legacy
	 * cloud messaging registration service.
	 */
	public static final String GSF_PACKAGE = "com.google.android.gsf";
	public static final String RECEIVE_PERMISSION = "com.google.android.c2dm.permission.SEND";
	public static final String ACTION_REGISTER = "com.google.android.c2dm.intent.REGISTER";

	/** URL */
	public static final String API_SERVER_URL = "http://203.0.113.10:8092/msg-api/";
	/**
	 * Endpoint names for the messaging API. PMS.initOption sets their base URL to API_SERVER_URL
	 * only while PMSUtil holds none, and PMS.setServerUrl replaces it.
	 */
	public static final String API_DEVICE_CERT = "deviceCert.m";
	public static final String API_NEW_MSG = "newMsg.m";
	public static final String API_READ_MSG = "readMsg.m";
	public static final String API_CLICK_MSG = "clickMsg.m";
	public static final String API_SET_CONFIG = "setConfig.m";
	public static final String API_LOGIN_PMS = "loginPms.m";
	public static final String API_LOGOUT_PMS = "logoutPms.m";
	public static final String API_COLLECT_LOG = "collectLog.m";

	public static final String URL_GOOGLE_CLIENT = "https://www.google.com/accounts/ClientLogin";
	public static final String URL_GOOGLE_SENDER = "https://android.apis.google.com/c2dm/send";

	/** KEY */
	public static final String KEY_ENC_PARAM = "data";
	public static final String KEY_API_CODE = "code";
	public static final String KEY_API_MSG = "msg";
	public static final String KEY_API_DEFAULT = "d";
	public static final String KEY_NOTI_TITLE = "notiTitle";
	public static final String KEY_NOTI_MSG = "notiMsg";
	public static final String KEY_NOTI_IMG = "notiImg";
	/**
	 * KEY_DATA and KEY_API_DEFAULT hold the same string, so either name reads the same entry from
	 * a map or JSON object.
	 */
	public static final String KEY_DATA = "d";
	public static final String KEY_MSG_ID = "i";
	public static final String KEY_MSG_TYPE = "t";
	public static final String KEY_APP_USER_ID = "id";

	public static final String KEY_APP = "app";
	/**
	 * Same key under which the cloud messaging registration result carries its token.
	 */
	public static final String KEY_GCM_TOKEN = "registration_id";
	public static final String KEY_SOUND = "sound";
	public static final String NO_TOKEN = "noToken";
	public static final String KEY_GCM_PROJECT_ID = "gcm_project_id";
	public static final String KEY_SENDER = "sender";
	public static final String KEY_MSG = "message";

	/** BUTTON TYPE */
	public final static String TYPE_NEXT = "N";
	public final static String TYPE_PREV = "P";

	/** VALUE */
	public static final String FLAG_N = "N";
	/**
	 * Flags are stored as the strings "Y" and "N", not booleans. PMS.setRingMode and the other
	 * setters map true to FLAG_Y and false to FLAG_N.
	 */
	public static final String FLAG_Y = "Y";
	public static final String PROTOCOL_SSL = "S";
	public static final String PROTOCOL_TCP = "T";
	/**
	 * Result codes are compared as strings, so "000" is not equal to "0" or "00".
	 */
	public static final String CODE_SUCCESS = "000";
	public static final String CODE_EXTRA_ERROR = "201";
	public static final String CODE_INNER_ERROR = "200";
	public static final String CODE_NULL_PARAM = "100";
	public static final String CODE_WRONG_PARAM = "101";
	public static final String CODE_WRONG_SESSION = "105";
	public static final String CODE_DECRPYT_FAIL = "104";
	public static final String CODE_SESSION_EXPIRED = "901";// Refresh Session
	public static final String CODE_CONNECTION_ERROR = "902";// Api timeout
	public static final String CODE_NOT_RESPONSE = "903";// Api response null
	public static final String CODE_URL_IS_NULL = "904";// Url is null
	public static final String CODE_PARAMS_IS_NULL = "905";// 평문 Params is null
	/**
	 * 30 × 60 × 1000 = 1,800,000 milliseconds.
	 */
	public static final long EXPIRE_RETAINED_TIME = 1800000L;// 30min
	public static final int TEXT_DEFAULT_SIZE = 15;
	public static final int TITLE_TEXT_DEFAULT_SIZE = 25;

	/** PREFERENCES */
	public static final String PREF_FILE_NAME = "pref_pms";

	public static final String POPUP_ACTIVITY = "popup_activity";
	public static final String PREF_ISPOPUP_ACTIVITY = "ispopup_activity";
	/**
	 * The four DEVICECERT_ values below are the states of the device certificate status.
	 * PMS.clear() sets it back to DEVICECERT_PENDING before dropping the singleton.
	 */
	public static final String PREF_DEVICECERT_STATUS = "pref_devicecert_status";
	public static final String DEVICECERT_PENDING = "devicecert_pending";
	public static final String DEVICECERT_PROGRESS = "devicecert_progress";
	public static final String DEVICECERT_COMPLETE = "devicecert_complete";
	public static final String DEVICECERT_FAIL = "devicecert_fail";

	public static final String PREF_LAST_API_TIME = "pref_last_api_time";
	public static final String PREF_CUST_ID = "cust_id";
	/**
	 * PMS.initOption seeds this with the string "-1" when empty, so a numeric string is stored
	 * before any message id is known.
	 */
	public static final String PREF_MAX_USER_MSG_ID = "max_user_msg_id";
	/**
	 * Defaults to DEFAULT_PUSH_POPUP_ACTIVITY in initOption; PMS.setPushPopupActivity stores any
	 * class path without checking it.
	 */
	public static final String PREF_PUSH_POPUP_ACTIVITY = "pref_push_popup_activity";
	/**
	 * Stored as an int in milliseconds. initOption writes 10000 whenever the stored value is below
	 * 1, so a setPushPopupShowingTime of 0 or -5 becomes 10 seconds once a new PMS instance is
	 * built.
	 */
	public static final String PREF_PUSH_POPUP_SHOWING_TIME = "pref_push_popup_showing_time";
	/**
	 * PMS.showMsgBox loads this class path with Class.forName. If it names no class, the
	 * ClassNotFoundException is caught and no activity opens.
	 */
	public static final String PREF_INBOX_ACTIVITY = "pref_inbox_activity";
	public static final String PREF_YESTERDAY = "pref_yesterday";
	public static final String PREF_ONEDAY_LOG = "pref_oneday_log";
	public static final String PREF_API_LOG_FLAG = "api_log_flag";

	public static final String PREF_ENC_KEY = "pref_enc_key";
	public static final String PREF_APP_USER_ID = "pref_app_user_id";
	public static final String PREF_SERVER_URL = "pref_server_url";

	/**
	 * initOption sets the message and notification flags to FLAG_Y while they are empty;
	 * getMsgFlag and getNotiFlag return them as stored.
	 */
	public static final String PREF_MSG_FLAG = "msg_flag";
	public static final String PREF_NOTI_FLAG = "noti_flag";
	/**
	 * PMS.startMQTTService restarts the service through RestartReceiver only when the MQTT flag is
	 * exactly "Y". Any other value, including none, stops the service.
	 */
	public static final String PREF_MQTT_FLAG = "mqtt_flag";
	public static final String PREF_PRIVATE_FLAG = "private_flag";

	/**
	 * These four flags default to FLAG_Y in initOption. setScreenWakeup, setPopupNoti, setRingMode
	 * and setVibeMode change them.
	 */
	public static final String PREF_SCREEN_WAKEUP_FLAG = "screen_wakeup_flag";
	public static final String PREF_ALERT_FLAG = "alert_flag";
	public static final String PREF_RING_FLAG = "ring_flag";
	public static final String PREF_VIBE_FLAG = "vibe_flag";
	/**
	 * Resource ids stored as ints by setNotiIcon, setLargeNotiIcon and setNotiSound.
	 */
	public static final String PREF_NOTI_ICON = "noti_icon";
	public static final String PREF_LARGE_NOTI_ICON = "noti_large_icon";
	public static final String PREF_NOTI_SOUND = "noti_sound";
	public static final String PREF_NOTI_RECEIVER = "noti_receiver";

	public static final String PREF_READ_LIST = "read_list";
	public static final String PREF_CLICK_LIST = "click_list";

	public static final String PREF_PRIVATE_PROTOCOL = "private_protocol";
	public static final String PREF_PRIVATE_LOG_FLAG = "private_log_flag";
	public static final String PREF_LOGINED_CUST_ID = "logined_cust_id";

	/** EXTRAS NAME */
	public static final String TOP_LAYOUT_FLAG = "top_layout_flag";

	/**
	 * Intent extra names for the popup layout. Writer and reader must use the identical string,
	 * including the capital B in the bottom background keys.
	 */
	public static final String BOTTOM_BACKGROUND_COLOR = "bottom_Background_color";
	public static final String POPUP_BACKGROUND_COLOR = "popup_background_color";
	public static final String CONTENT_BACKGROUND_COLOR = "content_background_color";
	public static final String TOP_BACKGROUND_COLOR = "top_background_color";

	public static final String POPUP_BACKGROUND_RES_ID = "popup_background_res_id";
	public static final String CONTENT_BACKGROUND_RES_ID = "content_background_res_id";
	public static final String TOP_BACKGROUND_RES_ID = "top_background_res_id";
	public static final String BOTTOM_BACKGROUND_RES_ID = "bottom_Background_res_id";

	public static final String CONTENT_TEXT_COLOR = "content_text_color";
	public static final String CONTENT_TEXT_SIZE = "content_text_size";
	public static final String BOTTOM_RICH_BTN_COUNT = "bottom_rich_btn_count";
	public static final String BOTTOM_TEXT_BTN_COUNT = "bottom_text_btn_count";

	public static final String BOTTOM_BTN_TEXT_NAME = "bottom_btn_text_name";
	public static final String BOTTOM_BTN_TEXT_SIZE = "bottom_btn_text_size";
	public static final String BOTTOM_BTN_TEXT_COLOR = "bottom_btn_text_color";
	public static final String BOTTOM_BTN_TEXT_CLICKLISTENER = "bottom_btn_text_clickListener";
	public static final String BOTTOM_BTN_TEXT_STATE = "bottom_btn_text_state";
	public static final String BOTTOM_BTN_RICH_CLICKLISTENER = "bottom_btn_rich_clickListener";

	public static final String BOTTOM_BTN_RES_ID = "bottom_btn_res_id";
	public static final String TOP_TITLE_TEXT = "text";
	public static final String TOP_TITLE_IMAGE = "image";
	public static final String TOP_TITLE_SIZE = "top_text_size";
	public static final String TOP_TITLE_TEXT_COLOR = "top_text_color";
	public static final String TOP_TITLE_TEXT_DATA = "top_title_text_data";

	public static final String TOP_TITLE_TYEP = "top_title_type";
	public static final String TOP_TITLE_RES_ID = "top_title_res_id";

	public static final String XML_AND_DEFAULT_FLAG = "xml_and_default_flag";

	public static final String XML_TEXT_BUTTON_TYPE = "xml_text_button_type";
	public static final String XML_TEXT_BUTTON_TAG_NAME = "xml_text_button_tag_name";
	public static final String XML_RICH_BUTTON_TYPE = "xml_rich_button_type";
	public static final String XML_RICH_BUTTON_TAG_NAME = "xml_rich_button_tag_name";

	public static final String XML_LAYOUT_TEXT_RES_ID = "layout_text_res_id";
	public static final String XML_LAYOUT_RICH_RES_ID = "layout_rich_res_id";

	/** Default values for PrefMgr */
	public static final String DEFAULT_PUSH_POPUP_ACTIVITY = "com.drataro.sdk.push.PushPopupActivity";

	/** GCMReceiver full path */
	public static final String GCMRECIVER_PATH = "com.drataro.sdk.push.gcm.GCMReceiver";

	/**
	 * Action strings for intents to the MQTT service; sender and receiver must use the same
	 * values.
	 */
	public static final String ACTION_CHANGERECONNECT = "MQTT.CHANGERECONNECT";
	public static final String ACTION_RECONNECT = "MQTT.RECONNECT";
	public static final String ACTION_STOP = "MQTT.STOP";
	public static final String ACTION_KEEPALIVE = "MQTT.KEEPALIVE";
	public static final String ACTION_START = "MQTT.START";
	public static final String ACTION_FORCE_START = "MQTT.FORCE_START";

	/**
	 * View-type ids 1 to 8; each value is distinct, so a caller can tell the views apart by
	 * number.
	 */
	public final static int TEXTVIEW = 1;
	public final static int LINEARLAYOUT = 2;
	public final static int WEBVIEW = 3;
	public final static int PROGRESSBAR = 4;
	public final static int IMAGEVIEW = 5;
	public final static int BUTTON_VIEW = 6;
	public final static int IMAGE_BUTTON = 7;
	public final static int RELATIVELAYOUT = 8;

	/** reveiver */
	public final static String RECEIVER_CLOSE_INBOX = "com.drataro.sdk.closeinbox";
	/**
	 * App-level broadcast actions. PMS sends RECEIVER_REQUERY after its background thread deletes
	 * expired messages and empty groups, and closeMsgBox sends RECEIVER_CLOSE_INBOX.
	 */
	public final static String RECEIVER_NOTIFICATION = "com.drataro.sdk.notification";
	public final static String RECEIVER_PUSH = "com.drataro.sdk.push";
	public final static String RECEIVER_REQUERY = "com.drataro.sdk.requery";

}
