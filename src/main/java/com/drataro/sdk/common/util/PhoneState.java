package com.drataro.sdk.common.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.UUID;

/**
 * Static queries for network, OS, device identity and screen properties.
 */
public class PhoneState {
	/**
	 * 3G 상태 체크
	 * 
	 * @param c
	 * 			  Context
	 * @return network state
	 */
	public static boolean get3GState(Context c){
		ConnectivityManager connMgr = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo gprs = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		// A device without a mobile radio (a Wi-Fi tablet) has no such network.
		return gprs != null && gprs.isConnectedOrConnecting();
	}
	
	/**
	 * Wifi 상태 체크
	 * 
	 * @param c
	 * 			  Context
	 * @return network state
	 */
	public static boolean getWifiState(Context c) {
		ConnectivityManager connMgr = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return wifi.isConnectedOrConnecting();
	}
	
	/**
	 * push 사용가능여부
	 * 
	 * @return push 사용가능 여부
	 */
	public static boolean isAvailablePush() {
		try {
			// Only the major and minor parts are compared as a float. For example, "4.4.2" becomes
			// 4.4, which is greater than 2.1. A release with no minor part ("15") has minor 0.
			String v1 = getOsVersion().split("\\.")[0];
			String v2 = (getOsVersion() + ".0").split("\\.")[1];
			float v3 = Float.parseFloat(v1+"."+v2);
			if(v3 > 2.1){
				return true;
			}else{
				return false;
			}
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * 최근 알림창 스타일 사용여부
	 * 
	 * @return 최근알림창 스타일 사용여부
	 */
	public static boolean isNotificationNewStyle() {
		try {
			int v1 = Integer.parseInt(getOsVersion().split("\\.")[0]);
			int v2 = Integer.parseInt((getOsVersion() + ".0").split("\\.")[1]);

			// True for 4.1 and later. For example, "4.0.3" gives false and "5.0" gives true.
			if (v1 > 4 || (v1 == 4 && v2 >= 1)) {
				return true;
			}else{
				return false;
			}
		} catch (Exception e) {
			return false;
		}
		
	}
	
	/**
	 * Android os version
	 * 
	 * @return android version
	 */
	public static String getOsVersion() {
		String osVersion = "";
		try {
			// RELEASE is the user-visible version string, for example "4.4.2".
			osVersion = Build.VERSION.RELEASE;
		} catch (Exception e) {
			osVersion = "";
			e.printStackTrace();
		}
		return osVersion;
	}
	
	/**
	 * App version
	 * 
	 * @param context
	 * 			  Context
	 * @return App version
	 */
	public static String getAppVersion(Context context) {
		String appVersion = "unknown";
		try { 
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
				context.getPackageName(), PackageManager.GET_META_DATA);
			// "unknown" is returned only when the package lookup fails.
			appVersion = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) { 
			appVersion = "unknown";
			e.printStackTrace();
		} 
		return appVersion;
	}

	/**
	 * Device name
	 * 
	 * @return Device name
	 */
	public static String getDeviceName() {
		return Build.MODEL;
	}

	/** 통화(ID) 관련 정보 */
	/**
	 * Device ID
	 * 
	 * @param context
	 * 			  Context
	 * @return Device info
	 */
	public static String getDeviceId(Context context) {
		String deviceId = "";
		try {
			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			deviceId = telephonyManager.getDeviceId();
		} catch (Exception e) {
			deviceId = "";
			e.printStackTrace();
		}

		return deviceId;
	}

	/**
	 * 전역 device 고유값을 구하는 메소드
	 *
	 * @return String 글로벌 디바이스 고유값
	 */
	public static String getGlobalDeviceToken(Context c) {
		try {
			TelephonyManager tm = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);

			// The "" + prefix turns a null id into the text "null", so hashCode below does not
			// throw.
			String tmDevice = "" + tm.getDeviceId();
			String tmSerial = "" + tm.getSimSerialNumber();
			String androidId = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);

			// The high 64 bits come from the Android ID hash. The low bits combine the device id
			// hash shifted into the upper half with the SIM serial hash.
			UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());

			String uniqueId = deviceUuid.toString();

			int idLen = 36 - uniqueId.length();

			StringBuilder builder = new StringBuilder();

			builder.append(uniqueId);
			for (int i = 0; i < idLen; i++) {
				builder.append("0");
			}

			return builder.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached when any lookup throws, for example when the telephony permission is denied.
		return null;
	}

	/**
	 * 로컬 ip 주소
	 * 
	 * @return ip address
	 * @throws SocketException
	 */
	public static String getLocalIpAddress() throws SocketException {
		// Returns the first non-loopback address in interface enumeration order, which may be IPv4
		// or IPv6. Returns null if every address is loopback.
		for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
			NetworkInterface intf = en.nextElement();
			for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
				InetAddress inetAddress = enumIpAddr.nextElement();
				if (!inetAddress.isLoopbackAddress()) {
					return inetAddress.getHostAddress();
				}
			}
		}
		return null;
	}

	/**
	 * Phone number
	 * @param context
	 * @return
	 */
	public static String getPhoneNumber(Context context) {
		String phoneNum = "";
		try {
			TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			phoneNum = telephony.getLine1Number();
			// 국가번호 +82 를 0 으로 바꾸고 하이픈을 지운다.
			phoneNum = phoneNum.replace("+82", "0");
			phoneNum = phoneNum.replace("-", "");
		} catch (Exception e) {
			// A null line number makes replace throw, which also ends here as "".
			phoneNum = "";
			e.printStackTrace();
		}
		return phoneNum;
	}

	/**
	 * 태블릿 여부 체크
	 * 
	 * @param context
	 * 			  Context
	 * @return 태블릿 여부
	 */
	public static boolean getTabletFlag(Context context) {
		boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
		boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
		// Both the large and xlarge screen-size classes count as tablet.
		return (xlarge || large);
	}

	/** 화면 및 디스플레이 관련 정보 */
	/**
	 * Device size
	 * 
	 * @param activity
	 * 			  Activity
	 * @return device size
	 */
	public static int[] getDeviceSize(Activity activity) {
		Display display = activity.getWindowManager().getDefaultDisplay();
		// Raw pixels, unlike the Context overload, which returns density-independent units.
		int width = display.getWidth(); // deprecated
		int height = display.getHeight(); // deprecated
		return new int[] { width, height };
	}

	/**
	 * Device size
	 * 
	 * @param context
	 * 			  Context
	 * @return device size
	 */
	public static int[] getDeviceSize(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Pixels divided by density give dp. For example, 1080 px at density 3.0 gives 360.
		int width = (int) (metrics.widthPixels / metrics.density);
		int height = (int) (metrics.heightPixels / metrics.density);
		return new int[] { width, height };
	}
}
