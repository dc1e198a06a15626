/*
 * Uploads the stored logs for one date to "collectLog.m". getParam reads the "A" and "P" rows for
 * that date from PMSDB, skipping a kind whose Prefs flag is "N", and packs them into a JSON array.
 * On result code "000", request deletes that date's rows and records today in Prefs before handing
 * the response to the caller's callback.
 */
package com.drataro.sdk.api.request;

import android.content.Context;
import android.database.Cursor;

import com.drataro.sdk.api.APIManager;
import com.drataro.sdk.bean.Logs;
import com.drataro.sdk.common.util.CLog;
import com.drataro.sdk.common.util.DateUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 저장된 로그(API 로그 "A", 내부연동 로그 "P") 전송 요청 담당
 */
public class CollectLog extends BaseRequest {

	public CollectLog(Context context) {
		super(context);
	}

	/**
	 * 해당 날짜의 로그 (수집 flag 가 "N" 인 종류는 제외)
	 */
	public JSONObject getParam(String date) {
		JSONObject params = null;
		try {
			params = new JSONObject();
			JSONArray logs = new JSONArray();

			// Prefs returns "" for a missing flag, so both kinds are included by default; only an
			// explicit "N" drops one.
			if (!"N".equals(mPrefs.getString("api_log_flag"))) {
				addLogs(logs, "A", date);
			}
			if (!"N".equals(mPrefs.getString("private_log_flag"))) {
				addLogs(logs, "P", date);
			}

			params.put("date", date);
			params.put("logs", logs);
		} catch (Exception e) {
			e.printStackTrace();
			params = null;
		}
		return params;
	}

	private void addLogs(JSONArray logs, String logFlag, String date) throws Exception {
		Cursor c = mDB.selectLog(logFlag, date);
		try {
			// The cursor is closed in finally even when a JSONObject put throws; the exception
			// then reaches getParam, which returns null.
			while (c.moveToNext()) {
				Logs log = new Logs(c);
				JSONObject item = new JSONObject();
				item.put("date", log.date);
				item.put("time", log.time);
				item.put("logFlag", log.logFlag);
				if ("A".equals(logFlag)) {
					item.put("api", log.api);
					item.put("param", log.param);
					item.put("result", log.result);
				} else {
					item.put("privateLog", log.privateLog);
				}
				logs.put(item);
			}
		} finally {
			c.close();
		}
	}

	public void request(final String date, final APIManager.APICallback apiCallback) {
		try {
			apiManager.call("collectLog.m", getParam(date), new APIManager.APICallback() {
				@Override
				public void response(String code, JSONObject json) {
					// Rows are deleted only on "000"; any other code leaves them in the database
					// so a later call can send them again.
					if ("000".equals(code)) {
						requiredResultProc(date);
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
	 * 응답 공통 처리 : 보낸 로그 삭제, 오늘 수집 완료 표시
	 * @param date
	 * @return
	 */
	private boolean requiredResultProc(String date) {
		CLog.i("CollectLog:sent " + date);
		mDB.deleteLog(date);
		mPrefs.putString("pref_yesterday", DateUtil.getNowDateMo());
		mPrefs.putBoolean("pref_oneday_log", true);
		return true;
	}
}
