package com.drataro.sdk.common.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.os.PowerManager;

import com.drataro.sdk.IPMSConsts;
import com.drataro.sdk.PMS;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;

/**
 * Static helpers that read SDK settings from the app manifest's meta-data and from Prefs, plus
 * HTML link and device-state helpers.
 */
public class PMSUtil implements IPMSConsts
{
	/**
	 * MQTT 사용여부 설정
	 * 
	 * @param context
	 * 			  Context
	 * @param flag
	 * 			  boolean
	 */
	public static void setMQTTFlag(Context context, boolean flag) {
		Prefs prefs = new Prefs(context);
		prefs.putString("mqtt_flag", (flag ? "Y" : "N"));
	}

	/**
	 * MQTT 사용여부 가져오기
	 * 
	 * @param context
	 * 			  Context
	 * @return 설정값
	 */
	public static String getMQTTFlag(Context context)
	{
		// Manifest meta-data "PMS_MQTT_FLAG" takes precedence; the stored "mqtt_flag" is consulted
		// only when the manifest value is missing or empty.
		String mflag = "N";
		try {
			Prefs prefs = new Prefs(context);

			ApplicationInfo app = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = app.metaData;
			mflag = (String)bundle.get("PMS_MQTT_FLAG");

			if (mflag == null || mflag.equals("")){
				mflag = prefs.getString("mqtt_flag");
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, including an app with no meta-data bundle, yields "N" without
			// consulting Prefs.
			mflag = "N";
		}
		return mflag;
	}

	/**
	 * 내부연동 사용여부 가져오기
	 * 
	 * @param context
	 * 			  Context
	 * @return 내부연동 사용여부
	 */
	public static String getPrivateFlag(Context context)
	{
		Prefs prefs = new Prefs(context);
		return prefs.getString("private_flag");
	}

	/**
	 * 내부연동 log 사용여부 가져오기
	 * 
	 * @param context
	 * 			  Context
	 * @return Log 사용여부
	 */
	public static String getPrivateLogFlag(Context context)
	{
		Prefs prefs = new Prefs(context);
		return prefs.getString("private_log_flag");
	}

	/**
	 * 내부 MQTT 서버 주소 (프로토콜이 "S" 이면 SSL, 그 외에는 TCP 주소)
	 * 
	 * @param context
	 * 			  Context
	 * @return 클라이언트 앱에 설정된 MQTT Server URL
	 */
	public static String getMQTTServerUrl(Context context) {
		String murl = "";
		try {
			// Protocol "S" selects the SSL server key; any other stored value selects the TCP key.
			if(getPrivateProtocol(context).equals("S")) {
				ApplicationInfo app = context.getPackageManager().getApplicationInfo(
						context.getPackageName(), PackageManager.GET_META_DATA);
				Bundle bundle = app.metaData;
				murl = (String)bundle.get("PMS_MQTT_SERVER_URL_SSL");
			}
			else {
				ApplicationInfo app = context.getPackageManager().getApplicationInfo(
						context.getPackageName(), PackageManager.GET_META_DATA);
				Bundle bundle = app.metaData;
				murl = (String)bundle.get("PMS_MQTT_SERVER_URL_TCP");
			}

			if (murl == null || murl.equals("")){
				murl = "";
			}
		} catch (Exception e) {
			e.printStackTrace();
			murl = "";
		}
		return murl;
	}

	/**
	 * 내부 MQTT 프로토콜
	 * 
	 * @param context
	 * 			  Context
	 * @return 프로토콜
	 */
	public static String getPrivateProtocol(Context context)
	{
		Prefs prefs = new Prefs(context);
		return prefs.getString("private_protocol");
	}
	
	/**
	 * 내부 MQTT 서버 keep-alive 시간 가져오기
	 * 
	 * @param context
	 * 			  Context
	 * @return MQTT keep-alive 시간
	 * 
	 */
	public static String getMQTTServerKeepAlive(Context context) {
		// "400" is returned only when reading the manifest throws; otherwise the value comes from
		// getInt on the meta-data bundle.
		String value = "400";
		try {
			ApplicationInfo app = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = app.metaData;
			value = String.valueOf(bundle.getInt("PMS_MQTT_SERVER_KEEPALIVE"));

			if (value == null || value.equals("")){
				value = "400";
			}
		} catch (Exception e) {
			e.printStackTrace();
			value = "400";
		}
		return value;
	}

	/**
	 * 메타데이터에 설정된 어플리케이션 키(PMS_APP_KEY) 값을 가져온다.
	 * 
	 * @param context
	 * 			  Context
	 * @return ApplicationKey
	 */
	public static String getApplicationKey(Context context)
	{
		// Only NameNotFoundException is caught here, so other exceptions reach the caller; a
		// missing "PMS_APP_KEY" entry returns null.
		String appKey = "";
		try {
			ApplicationInfo app = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = app.metaData;
			appKey = (String) bundle.get("PMS_APP_KEY");
		} catch (NameNotFoundException e) {
			e.printStackTrace();
			appKey = "";
		}
		return appKey;
	}

	/**
	 * 큰 이미지가 들어간 알림창이 표출될때 영역에 들어갈 기본 메세지
	 * 
	 * @param context
	 * 			  Context
	 * @return 기본메세지
	 */
	public static String getBigNotiContextMsg(Context context)
	{
		String notiContent = "";
		try {
			ApplicationInfo app = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = app.metaData;
			notiContent = (String) bundle.get("PMS_NOTI_CONTENT");
		} catch (NameNotFoundException e) {
			e.printStackTrace();
			notiContent = "";
		}
		return notiContent;
	}

	/**
	 * API 연동 서버 주소 가져오기
	 * 
	 * @param context
	 * 			  Context
	 * @return 서버 주소
	 */
	public static String getServerUrl(Context context)
	{
		String serverUrl = "";
		try {
			Prefs prefs = new Prefs(context);
			// "Y" makes the stored URL from setServerUrl win over the manifest value.
			String serverCheck = prefs.getString("pref_api_server_check");

			if ("Y".equals(serverCheck)) {
				serverUrl = prefs.getString("pref_server_url");
			}
			else {
				ApplicationInfo app = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
				Bundle bundle = app.metaData;
				serverUrl = (String)bundle.get("PMS_API_SERVER_URL");
			}

			// A null or empty result from either source falls back to the built-in default URL.
			if (serverUrl == null || serverUrl.equals("")) {
				serverUrl = "http://203.0.113.10:8092/msg-api/";
			}
		} catch (Exception e) {
			e.printStackTrace();
			serverUrl = "http://203.0.113.10:8092/msg-api/";
		}
		return serverUrl;
	}

	/**
	 * API 연동 서버 주소 설정
	 * 
	 * @param context
	 * 			  Context
	 * @param url
	 * 			  서버 주소
	 */
	public static void setServerUrl(Context context, String url) {
		Prefs prefs = new Prefs(context);
		prefs.putString("pref_server_url", url);
	}
	
	/**
	 * GCM Project Id 설정
	 * 
	 * @param context
	 * 			  Context
	 * @param pid
	 * 			  Project Id
	 */
	public static void setGCMProjectId(Context context, String pid) {
		Prefs prefs = new Prefs(context);
		prefs.putString("gcm_project_id", pid);
	}
	
	/**
	 * GCM Project Id 가져오기
	 * 
	 * @param context
	 * 			  Context
	 * @return Project Id
	 */
	public static String getGCMProjectId(Context context)
	{
		Prefs prefs = new Prefs(context);
		return prefs.getString("gcm_project_id");
	}
	
	/**
	 * GCM Token 설정
	 * 
	 * @param context
	 * 			  Context
	 * @param token
	 * 			  GCM Token
	 */
	public static void setGCMToken(Context context, String token) {
		Prefs prefs = new Prefs(context);
		prefs.putString("registration_id", token);
	}
	
	/**
	 * GCM Token 가져오기
	 * 
	 * @param context
	 * 			  Context
	 * @return GCM Token
	 */
	public static String getGCMToken(Context context)
	{
		Prefs prefs = new Prefs(context);
		return prefs.getString("registration_id");
	}
	
	/**
	 * API 암호화키 설정
	 * 
	 * @param context
	 * 			  Context
	 * @param key
	 * 			  암호화키
	 */
	public static void setEncKey(Context context, String key) {
		Prefs prefs = new Prefs(context);
		prefs.putString("pref_enc_key", key);
	}

	/**
	 * API 암호화키 가져오기
	 * 
	 * @param context
	 * 			  Context
	 * @return 암호화키
	 */
	public static String getEncKey(Context context)
	{
		Prefs prefs = new Prefs(context);
		return prefs.getString("pref_enc_key");
	}

	/**
	 * APP_USER_ID 설정
	 * 
	 * @param context
	 * 			  Context
	 * @param id
	 * 			  APP_USER_ID
	 */
	public static void setAppUserId(Context context, String id) {
		Prefs prefs = new Prefs(context);
		prefs.putString("pref_app_user_id", id);
	}

	/**
	 * APP_USER_ID 가져오기
	 * 
	 * @param context
	 * 			  Context
	 * @return APP_USER_ID
	 */
	public static String getAppUserId(Context context)
	{
		Prefs prefs = new Prefs(context);
		return prefs.getString("pref_app_user_id");
	}

	/**
	 * Cust Id 설정
	 * 
	 * @param context
	 * 			  Context
	 * @param id
	 * 			  Cust Id
	 */
	public static void setCustId(Context context, String id) {
		Prefs prefs = new Prefs(context);
		prefs.putString("cust_id", id);
	}

	/**
	 * Cust Id 가져오기
	 * 
	 * @param context
	 * 			  Context
	 * @return Cust Id
	 */
	public static String getCustId(Context context)
	{
		Prefs prefs = new Prefs(context);
		return prefs.getString("cust_id");
	}
	
	/**
	 * PopupActivity 엑티비티 사용여부설정
	 * 
	 * @param context
	 * 			  Context
	 * @param state
	 * 			  PMS에서 제공하는 PopupActivity 사용여부
	 *            <UL type=disc>
	 *            <LI>true : PopupActivity 사용</LI>
	 *            <LI>false : PopupActivity 사용안함</LI>
	 *            </UL>
	 */
	public static void setPopupActivity(Context context, Boolean state)
	{   
		Prefs prefs = new Prefs(context);
		prefs.putBoolean("ispopup_activity", state); 
	}
	
	/**
	 * 저장된 PopupActivity 엑티비티 사용여부 가져오기
	 * 
	 * @param context
	 * 			  Context
	 * @return PopupActivity 사용여부 설정값
	 */
	public static Boolean getPopupActivity(Context context)
	{
		Prefs prefs = new Prefs(context);
		return prefs.getBoolean("ispopup_activity");
	}

	/**
	 * 단말인증 상태값 저장
	 *
	 * @param context
	 * 			  Context
	 * @param status
	 * 			  상태값
	 */
	public static void setDeviceCertStatus(Context context, String status)
	{
		Prefs prefs = new Prefs(context);
		prefs.putString("pref_devicecert_status", status);
	}

	/**
	 * 단말인증 상태값 get
	 *
	 * @param context
	 * 			  Context
	 * @return 값
	 */
	public static String getDeviceCertStatus(Context context)
	{
		Prefs prefs = new Prefs(context);
		return prefs.getString("pref_devicecert_status");
	}

	/**
	 * HTML 에서 href 주소 얻기
	 * 
	 * @param html
	 * @return 웹페이지에서 클릭했을때 연결된 주소를 리턴
	 */
	public static Map<Integer, String> getLinkFromHtml(String html)
	{
		Map<Integer, String> tagList = new HashMap<Integer, String>();
		// Group 1 captures the opening quote (possibly none), and \1 requires the same quote to
		// close the value. Group 2 is the URL itself, which cannot contain quotes, '>' or
		// whitespace.
		String regex = "<a\\s*href\\s*=\\s*([\"']*)([^\"'>\\s]+)\\1(.*?)>(.*?)</a>";
		Pattern p = Pattern.compile(regex);
		
		Matcher matcher = p.matcher(html);
		
		int i = 1;
		while(matcher.find()){
			tagList.put(i++, matcher.group(2));
		}

		return tagList;
	}

	/**
	 * HTML 에서 href 주소 치환하기
	 * @param html
	 * @return 지정된 url 로 치환된 결과를 리턴
	 */
	public static String replaceLink(String html)
	{
		StringBuffer sb = new StringBuffer();
		String regex = "<a\\s*href\\s*=\\s*([\"']*)([^\"'>\\s]+)\\1(.*?)>(.*?)</a>";
		Pattern p = Pattern.compile(regex);
		
		Matcher matcher = p.matcher(html);
		
		int i=1;
		while (matcher.find()) {
			String replacestring = matcher.group(0);
			replacestring = replacestring.replace(matcher.group(2), "click://"+(i++));
			// quoteReplacement is needed because appendReplacement treats '$' and '\' as group
			// references and escapes, and both can appear in a URL.
			matcher.appendReplacement(sb, Matcher.quoteReplacement(replacestring));
		}
		matcher.appendTail(sb);

		return sb.toString();
	}
	
	/**
	 * 현재 top 에 있는 엑티비티의 CLASS, PACKAGE 이름 반환한다.
	 * 
	 * @param context
	 * 			  Context
	 * 
	 * @return top Activity 값
	 */
	public static String[] findTopActivity(Context context)
	{
		String[] topActName = new String[2];
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// At most one task is requested, so the loop runs at most once. With no task, both array
		// slots stay null.
		List<ActivityManager.RunningTaskInfo> taskInfo = activityManager.getRunningTasks(1);

		for (ActivityManager.RunningTaskInfo task : taskInfo) {
			topActName[0] = task.topActivity.getPackageName();
			topActName[1] = task.topActivity.getClassName();
		}
		return topActName;
	}

	/**
	 * 현재 실행하고 있는 app 인지 확인하기
	 * 
	 * @param context
	 * @return 실행되고 있는 app 이면 true 그렇지 않으면 false
	 */
	public static boolean isRunnedApp(Context context)
	{
		String[] topApp = findTopActivity(context);
		return context.getPackageName().equals(topApp[0]);
	}

	/**
	 * ScreenOn 여부 체크
	 * 
	 * @param context
	 * @return boolean
	 */
	public static boolean isScreenOn(Context context)
	{
		boolean isScreenOn = false;
		try {
			PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			isScreenOn = powerManager.isScreenOn();
		} catch (Exception e) {
		} finally {
			PMS.clear();
		}
		
		return isScreenOn;
	}

	/** Prefs 에 array 값 형태로 저장하기 */
	public static void arrayToPrefs(Context context, String key, Object value)
	{
		Prefs prefs = new Prefs(context);
		String recentList = prefs.getString(key);

		try {
			JSONArray array;

			// 기존에 저장된 데이터가 없는 경우
			if ("".equals(recentList)) {
				array = new JSONArray();
			}
			else {
				array = new JSONArray(recentList);
			}

			// Appends to the end; duplicates are kept.
			array.put(value);

			// If the stored text is not a valid JSON array, the constructor above throws and
			// nothing is written, leaving the old value in place.
			prefs.putString(key, array.toString());
		} catch (Exception e) {
		}
	}

	/** Prefs 에 array 형태로 저장된 값 꺼내기 */
	public static JSONArray arrayFromPrefs(Context context, String key)
	{
		Prefs prefs = new Prefs(context);
		String recentList = prefs.getString(key);
		JSONArray array = new JSONArray();

		try {
			// Unparseable or missing stored text leaves the empty array created above.
			array = new JSONArray(recentList);
		} catch (Exception e) {
		}

		return array;
	}
}
