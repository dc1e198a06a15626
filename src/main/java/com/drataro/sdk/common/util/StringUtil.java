package com.drataro.sdk.common.util;

/**
 * 문자열 검사
 */
public class StringUtil {

	/**
	 * null 이거나 빈 문자열이면 true
	 */
	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	/**
	 * 배열 중 하나라도 비어 있으면 true
	 */
	public static boolean isEmptyArr(String[] arr) {
		if (arr == null) {
			return true;
		}
		for (String str : arr) {
			if (isEmpty(str)) {
				return true;
			}
		}
		return false;
	}
}
