/*
 * Base for the API request classes: each construction builds its own Prefs and APIManager from the
 * given context and takes the database from PMSDB.getInstance, all exposed to subclasses as
 * protected fields.
 */
package com.drataro.sdk.api.request;

import android.content.Context;

import com.drataro.sdk.api.APIManager;
import com.drataro.sdk.common.util.Prefs;
import com.drataro.sdk.db.PMSDB;

/**
 * API 요청 공통 (Context, Prefs, PMSDB, APIManager)
 */
public class BaseRequest {

	protected Context mContext;
	protected Prefs mPrefs;
	protected PMSDB mDB;
	protected APIManager apiManager;

	public BaseRequest(Context context) {
		mContext = context;
		mPrefs = new Prefs(context);
		mDB = PMSDB.getInstance(context);
		apiManager = new APIManager(context);
	}
}
