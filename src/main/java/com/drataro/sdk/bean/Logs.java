/*
 * Holds one row of the log table as strings, read column by column through
 * PMSDB.getStringFromCursor; CollectLog sends api, param and result or privateLog depending on
 * logFlag.
 */
package com.drataro.sdk.bean;

import android.database.Cursor;

import com.drataro.sdk.db.PMSDB;

/**
 * 로그 (TBL_LOGS 한 행), logFlag "A" = API 로그, "P" = 내부연동 로그
 */
public class Logs {

	public String id;
	public String date;
	public String time;
	public String logFlag;
	public String api;
	public String param;
	public String result;
	public String privateLog;

	public Logs() {
	}

	/**
	 * 커서의 현재 행으로 생성
	 */
	public Logs(Cursor c) {
		// The cursor must already be positioned on a row, for example after moveToNext returned
		// true.
		id = PMSDB.getStringFromCursor(c, "_ID");
		date = PMSDB.getStringFromCursor(c, "_DATE");
		time = PMSDB.getStringFromCursor(c, "_TIME");
		logFlag = PMSDB.getStringFromCursor(c, "LOG_TYPE_FLAG");
		api = PMSDB.getStringFromCursor(c, "API");
		param = PMSDB.getStringFromCursor(c, "PARAM");
		result = PMSDB.getStringFromCursor(c, "RESULT");
		privateLog = PMSDB.getStringFromCursor(c, "PRIVATELOG");
	}
}
