/*
 * Sends a batch of message click records to the "clickMsg.m" API: getParam wraps the given array
 * under the "clicks" key, and request passes that object to APIManager.call and relays the
 * response code and JSON to the caller's callback when one is given.
 */
package com.drataro.sdk.api.request;

import android.content.Context;

import com.drataro.sdk.api.APIManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 메세지 클릭 전송 요청 담당
 */
public class ClickMsg extends BaseRequest {

	public ClickMsg(Context context) {
		super(context);
	}

	public JSONObject getParam(JSONArray clicks) {
		JSONObject params = null;
		try {
			params = new JSONObject();

			params.put("clicks", clicks);
		} catch (Exception e) {
			e.printStackTrace();
			params = null;
		}
		return params;
	}

	public void request(JSONArray clicks, final APIManager.APICallback apiCallback) {
		try {
			apiManager.call("clickMsg.m", getParam(clicks), new APIManager.APICallback() {
				@Override
				public void response(String code, JSONObject json) {
					if (apiCallback != null)
						apiCallback.response(code, json);
				}
			});
		} catch (Exception e) {
			// An exception thrown by call is only printed here, so the caller's callback is not
			// invoked in that case.
			e.printStackTrace();
		}
	}
}
