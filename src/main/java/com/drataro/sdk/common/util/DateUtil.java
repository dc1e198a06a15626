package com.drataro.sdk.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 날짜 문자열
 */
public class DateUtil {

	/**
	 * 현재 일시 (yyyyMMddHHmmss)
	 */
	public static String getNowDate() {
		return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
	}

	/**
	 * 오늘 날짜 (yyyyMMdd)
	 */
	public static String getNowDateMo() {
		return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
	}

	/**
	 * 현재 시각 (HHmmss)
	 */
	public static String getNowTime() {
		return new SimpleDateFormat("HHmmss", Locale.US).format(new Date());
	}

	/**
	 * afterDate 가 beforeDate 보다 뒤의 날짜이면 true (yyyyMMdd)
	 * 
	 * @throws ParseException 날짜 형식이 아닐 때
	 */
	public static boolean isDateAfter(String beforeDate, String afterDate) throws ParseException {
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.US);
		return format.parse(afterDate).after(format.parse(beforeDate));
	}
}
