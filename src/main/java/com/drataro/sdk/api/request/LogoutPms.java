/*
 * Logs out by clearing the customer id, the logged-in id and the local database first, then
 * posting an empty body to logoutPms.m. The local state is cleared whatever the server answers,
 * and requiredResultProc has nothing left to do.
 */
package com.drataro.sdk.api.request;

import android.content.Context;

import com.drataro.sdk.api.APIManager;
import com.drataro.sdk.common.util.PMSUtil;

import org.json.JSONObject;

/**
 * 로그아웃 요청 담당
 */
public class LogoutPms extends BaseRequest {
	
	public LogoutPms(Context context) {
		super(context);
	}

	public void request(final APIManager.APICallback apiCallback) {
		try {
            PMSUtil.setCustId(mContext, "");
            mPrefs.putString("logined_cust_id", "");
            mDB.deleteAll();

            // An empty JSONObject prints as "{}", so it passes the empty-params check in
            // APIManager.call.
            apiManager.call("logoutPms.m", new JSONObject(), new APIManager.APICallback() {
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
		return true;
	}
}
