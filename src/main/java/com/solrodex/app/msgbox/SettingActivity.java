/*
 * Shows the push notification setting as a checkbox. onCreate checks the box when PMS reports the
 * flag as "Y". onStop sends the box state as "Y" or "N" in both flag slots of a SetConfig request
 * and logs the flag when the request responds.
 */
package com.solrodex.app.msgbox;

import android.content.Context;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.util.Log;

import com.ralbelio.NRC.R;
import com.drataro.sdk.PMS;
import com.drataro.sdk.api.APIManager;
import com.drataro.sdk.api.request.SetConfig;

import org.json.JSONObject;

public class SettingActivity extends PreferenceActivity {

	private static final String TAG = "SettingActivity";
	public static String PROJECT_ID = "YOUR_PROJECT_ID";
	private Context mContext = null;
	private transient PMS pms = null;

	CheckBoxPreference cbpNotiFlag;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		addPreferencesFromResource(R.layout.setting_activity);

		pms = PMS.getInstance(mContext, PROJECT_ID);

		String flag = pms.getNotiFlag();

		cbpNotiFlag = (CheckBoxPreference) findPreference("noti_flag");

		// Any value other than "Y", null included, leaves the box unchecked.
		if ("Y".equals(flag)) {
			cbpNotiFlag.setChecked(true);
		} else {
			cbpNotiFlag.setChecked(false);
		}

	}

	@Override
	protected void onStop() {
		super.onStop();

		String flag;
		// 푸시사용설정 값
		if (cbpNotiFlag.isChecked()) {
			flag = "Y";
		} else {
			flag = "N";
		}

		SetConfig config = new SetConfig(mContext);
		// Sent on every stop, whether or not the box changed.
		config.request(flag, flag, new APIManager.APICallback() {

			@Override
			public void response(String type, JSONObject resultData) {
				Log.i(TAG, "flag = " + flag);

			}
		});
	}

}
