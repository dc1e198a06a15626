/*
 * Registers the device with the server through deviceCert.m and installs the session state that
 * later requests depend on. request() waits on a background task for a push token, clears local
 * data on a customer change, and sends the payload from getParam(). On code "000",
 * requiredResultProc() stores the user id and encKey, the feature flags and the badge count. It
 * also flushes queued read and click events, reconciles the MQTT service, and may start log
 * collection. The caller is notified afterwards through onProgressUpdate.
 */
package com.drataro.sdk.api.request;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.drataro.sdk.api.APIManager;
import com.drataro.sdk.common.util.CLog;
import com.drataro.sdk.common.util.DateUtil;
import com.drataro.sdk.common.util.PMSUtil;
import com.drataro.sdk.common.util.PhoneState;
import com.drataro.sdk.common.util.Prefs;
import com.drataro.sdk.common.util.StringUtil;
import com.drataro.sdk.push.mqtt.MQTTService;
import com.drataro.sdk.push.mqtt.RestartReceiver;
import com.drataro.sdk.view.Badge;

import java.net.URI;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 단말 등록과 결과를 처리하는 담당한다
 */
public class DeviceCert extends BaseRequest {

    public DeviceCert(Context context) {
        super(context);
    }
    
    /**
     * 서버에 전달할 데이터를 생성한다.
     *
     * @return params JSONObject
     */
    public JSONObject getParam(JSONObject userData) {
        // os is always "A" and sessCnt always "1"; userData is added only when given. Returns null
        // if any put throws.
        JSONObject params = null;
        try {
            params = new JSONObject();

            params.put("appKey", PMSUtil.getApplicationKey(mContext));
            params.put("uuid", PhoneState.getGlobalDeviceToken(mContext));
            params.put("pushToken", PMSUtil.getGCMToken(mContext));
            params.put("custId", PMSUtil.getCustId(mContext));
            
            params.put("appVer", PhoneState.getAppVersion(mContext));
            params.put("os", "A");
            params.put("osVer", PhoneState.getOsVersion());
            params.put("device", PhoneState.getDeviceName());
            params.put("sessCnt", "1");
            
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

    /**
     * 단말 등록
     *
     * @param apiCallback callback
     */
    public void request(final JSONObject userData, final APIManager.APICallback apiCallback) {
        // The token wait blocks, so it runs in doInBackground; the server result is forwarded with
        // publishProgress so apiCallback runs in onProgressUpdate.
        new AsyncTask<String, Object, Boolean>() {
            @Override
            protected Boolean doInBackground(String...params) {
                try {
                    final String custId = PMSUtil.getCustId(mContext);

                    // Polls up to 15 times, 2000 ms apart, so certification can wait about 30
                    // seconds for a push token that is neither empty nor "noToken".
                    for(int checkCnt = 0; checkCnt < 15; checkCnt++) {
                        if(StringUtil.isEmpty(PMSUtil.getGCMToken(mContext))
                                || "noToken".equals(PMSUtil.getGCMToken(mContext))) {
                            try {
                                CLog.i("deviceCert:pushToken is null, sleep(2000)");
                                Thread.sleep(2000);
                            } catch (InterruptedException e) {

                                e.printStackTrace();
                            }
                        } else {
                            break;
                        }
                    }

                    // If no token arrived, "noToken" is written to registration_id and
                    // certification proceeds anyway.
                    if(StringUtil.isEmpty(PMSUtil.getGCMToken(mContext))) {
                        CLog.i("DeviceCert:no push token");
                        mPrefs.putString("registration_id", "noToken");
                    }

                    // A customer other than the last certified one clears the local database
                    // before the new session starts.
                    if(!custId.equals(mPrefs.getString("logined_cust_id"))) {
                        CLog.i("DeviceCert:new user");
                        mDB.deleteAll();
                    }

                    CLog.i("DeviceCert:validate ok");
                    apiManager.call("deviceCert.m", getParam(userData), new APIManager.APICallback() {
                        @Override
                        public void response(String code, JSONObject json) {
                            // The session data is stored before publishProgress, so when the
                            // caller hears "000", the new encKey and appUserId are already in
                            // place.
                            if ("000".equals(code)) {
                                PMSUtil.setDeviceCertStatus(mContext, "devicecert_complete");
                                requiredResultProc(json);
                            }
                            publishProgress(code, json);
                        }
                    });

                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }

            @Override
            protected void onProgressUpdate(Object... values) {
                if (apiCallback != null) {
                    apiCallback.response((String) values[0], (JSONObject) values[1]);
                }
            }
        }.execute();
    }

    /**
     * 응답 공통 처리
     *
     * @param json 응답내용
     */
	@SuppressLint("DefaultLocale")
	private boolean requiredResultProc(JSONObject json) {
    	
		// appUserId and encKey feed APIManager.encrypt and getEncKey, and api_log_flag controls
		// API logging in APIManager.processResult. A missing key throws and skips every later
		// step, returning false.
		try {
			
			PMSUtil.setAppUserId(mContext, json.getString("appUserId"));
			PMSUtil.setEncKey(mContext, json.getString("encKey"));
			
			mPrefs.putString("msg_flag", json.getString("msgFlag"));
			mPrefs.putString("noti_flag", json.getString("notiFlag"));
            mPrefs.putString("api_log_flag", json.getString("collectApiLogFlag"));
            mPrefs.putString("private_log_flag", json.getString("collectPrivateLogFlag"));

            final String custId = PMSUtil.getCustId(mContext);
            if(!StringUtil.isEmpty(custId)) {
                // Recorded so the next certification or login can detect a change of customer.
                mPrefs.putString("logined_cust_id", PMSUtil.getCustId(mContext));
            }

			//뱃지 업데이트
			Badge.getInstance(mContext).updateBadge(json.getString("newMsgCnt"));
			
			// Read and click events queued in prefs are uploaded now. Each list is cleared only
			// when its upload returns "000", so a failed upload keeps them for a later attempt.
			JSONArray readArray = PMSUtil.arrayFromPrefs(mContext, "read_list");
            if(readArray.length() > 0) {
                new ReadMsg(mContext).request(readArray, new APIManager.APICallback() {
                    @Override
                    public void response(String code, JSONObject json) {
                        if("000".equals(code)) {
                            new Prefs(mContext).putString("read_list", "");
            			}
                    }
                });
            } else {
                CLog.i("readArray is null");
            }
						
			JSONArray clickArray = PMSUtil.arrayFromPrefs(mContext, "click_list");
            if(clickArray.length() > 0) {
                new ClickMsg(mContext).request(clickArray, new APIManager.APICallback() {
                    @Override
                    public void response(String code, JSONObject json) {
                        if("000".equals(code)) {
                            new Prefs(mContext).putString("click_list", "");
            			}
                    }
                });
            } else {
                CLog.i("clickArray is null");
            }


			//MQTT 서비스 실행
			if("Y".equals(PMSUtil.getMQTTFlag(mContext))) {
				String flag = json.getString("privateFlag");
				mPrefs.putString("private_flag", flag);

				if ("Y".equals(flag)) {
					String protocol = json.getString("privateProtocol");
					String protocolTemp = "";
					try {
						final URI uri = new URI(PMSUtil.getMQTTServerUrl(mContext));
						// "T" maps to "tcp" and "S" to "ssl"; any other value leaves protocolTemp
						// empty, so the comparison below fails.
						if (protocol.equals("T")) {
							protocolTemp = protocol.toLowerCase() + "cp";
						} else if (protocol.equals("S")) {
							protocolTemp = protocol.toLowerCase() + "sl";
						}

						// If the configured server URL already uses this scheme, the service is
						// left alone; otherwise it is stopped before the RestartReceiver broadcast
						// below.
						if (uri.getScheme().equals(protocolTemp)){
							mPrefs.putString("private_protocol", protocol);
						} else {
							mPrefs.putString("private_protocol", protocol);
							mContext.stopService(new Intent(mContext, MQTTService.class));
						}
					} catch (NullPointerException e) {
						mPrefs.putString("private_protocol", protocol);
					}

					mContext.sendBroadcast(new Intent(mContext, RestartReceiver.class));
				} else {
					mContext.stopService(new Intent(mContext, MQTTService.class));
				}
			}

            // Log collection runs unless both log flags are "N".
            if(!"N".equals(mPrefs.getString("api_log_flag")) || !"N".equals(mPrefs.getString("private_log_flag"))) {
				setCollectLog();
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
    }

    /**
     * pref_oneday_log is reset when DateUtil.isDateAfter(pref_yesterday, today) holds, and a parse
     * failure counts as false. CollectLog is then sent from pref_yesterday, or from today when
     * that is empty, unless pref_oneday_log is set.
     */
    private void setCollectLog() {
        String beforeDate = mPrefs.getString("pref_yesterday");
        String today = DateUtil.getNowDateMo();
        boolean flag = false;

        try {
            flag = DateUtil.isDateAfter(beforeDate, today);
        } catch (Exception e) {}

        if(flag) {
            mPrefs.putBoolean("pref_oneday_log", false);
        }

        if(!mPrefs.getBoolean("pref_oneday_log")){
        	if(beforeDate.equals("")) {
        		beforeDate = DateUtil.getNowDateMo();
        	}

            new CollectLog(mContext).request(beforeDate, null);
        }
    }
}
