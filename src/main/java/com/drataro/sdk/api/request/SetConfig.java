/*
 * Sends the push and notice receive flags to setConfig.m. On code "000", requiredResultProc stores
 * the values the server echoes back, not the request arguments, under msg_flag and noti_flag, the
 * same keys DeviceCert fills. The caller receives every result.
 */
package com.drataro.sdk.api.request;

import android.content.Context;

import com.drataro.sdk.api.APIManager;

import org.json.JSONObject;

/**
 * PUSH & 공지 수신 여부 설정 요청 담당
 */
public class SetConfig extends BaseRequest {
	
	public SetConfig(Context context) {
		super(context);
	}

	public JSONObject getParam(String msgFlag, String notiFlag) {
		JSONObject params = null;
		try {
			params = new JSONObject();
			
			params.put("msgFlag", msgFlag);
			params.put("notiFlag", notiFlag);
		} catch (Exception e) {
			e.printStackTrace();
			params = null;
		}
		return params;
	}

	public void request(String msgFlag, String notiFlag, final APIManager.APICallback apiCallback) {
		try {
            apiManager.call("setConfig.m", getParam(msgFlag, notiFlag), new APIManager.APICallback() {
				@Override
				public void response(String code, JSONObject json) {
					if("000".equals(code)) {
						requiredResultProc(json);
					}
					if (apiCallback != null)
						apiCallback.response(code, json);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * 응답 공통 처리
	 * @param json
	 * @return
	 */
	private boolean requiredResultProc(JSONObject json) {
		try {
			// If either key is missing from the reply, nothing further is stored and the method
			// returns false.
			mPrefs.putString("msg_flag", json.getString("msgFlag"));
			mPrefs.putString("noti_flag", json.getString("notiFlag"));
			
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
}
