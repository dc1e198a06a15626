/*
 * Logs a customer in: saves the id, clears the local database when it differs from the last
 * logged-in id, and posts custId with optional userData to loginPms.m. On code "000", the
 * logged-in id is updated from PMSUtil.getCustId so later logins and certifications can detect a
 * user change; the caller receives every result.
 */
package com.drataro.sdk.api.request;

import android.content.Context;

import com.drataro.sdk.api.APIManager;
import com.drataro.sdk.common.util.CLog;
import com.drataro.sdk.common.util.PMSUtil;
import com.drataro.sdk.common.util.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 로그인 요청 담당
 */
public class LoginPms extends BaseRequest {
	
	public LoginPms(Context context) {
		super(context);
	}

	public JSONObject getParam(String customerId, JSONObject userData) {
		JSONObject params = null;
		try {
			params = new JSONObject();
			
			params.put("custId", customerId);
			
			if(userData != null)
			{
            	params.put("userData", userData);
			}

		} catch (JSONException e) {
			e.printStackTrace();
			params = null;
		}
		return params;
	}

	public void request(final String customerId, JSONObject userData, final APIManager.APICallback apiCallback) {
        try {
        	// Saved before the request, so it stays set even if the login fails.
        	mPrefs.putString("cust_id", customerId);

        	if(!customerId.equals(mPrefs.getString("logined_cust_id"))) {
        		CLog.i("LoginPms:new user");
                mDB.deleteAll();
        	}

            apiManager.call("loginPms.m", getParam(customerId, userData), new APIManager.APICallback() {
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
    	final String custId = PMSUtil.getCustId(mContext);
    	if(!StringUtil.isEmpty(custId)) {
            mPrefs.putString("logined_cust_id", PMSUtil.getCustId(mContext));
    	}
		return true;
	}
}
