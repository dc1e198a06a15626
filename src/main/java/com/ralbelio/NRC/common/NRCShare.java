package com.ralbelio.NRC.common;

import android.content.Context;

import java.util.HashMap;

/**
 * 앱 전체가 함께 쓰는 파라미터 저장소.
 * <p>
 * 서버에서받은데이터, 결제된정보, 표시메세지 를 화면들 사이에 넘긴다.
 */
public class NRCShare {

	private static NRCShare instance;
	private HashMap<String, Object> parameterDic = new HashMap<String, Object>();

	private NRCShare() {
	}

	public static synchronized NRCShare getInstance(Context context) {
		if (instance == null) {
			instance = new NRCShare();
		}
		return instance;
	}

	public HashMap<String, Object> getParameterDic() {
		return parameterDic;
	}
}
