/*
 * Sends every SDK API request to the server and turns each reply or failure into a single callback
 * of code plus JSON. call() checks the URL, network and certification state, encrypts the
 * parameters and posts them through the Volley queue. processResult() decrypts the reply, enforces
 * a 30 minute session window and the reply code, and hands the result to the caller. Calls made
 * before certification, and replies reporting a wrong session, first run DeviceCert and then
 * replay the same call. The session key and user id used for encryption are the ones DeviceCert
 * stores in PMSUtil, so deviceCert.m must succeed before other URLs can be encrypted.
 */
package com.drataro.sdk.api;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.drataro.sdk.IPMSConsts;
import com.drataro.sdk.api.request.DeviceCert;
import com.drataro.sdk.bean.Logs;
import com.drataro.sdk.common.security.SA2Dec;
import com.drataro.sdk.common.security.SA2Enc;
import com.drataro.sdk.common.util.CLog;
import com.drataro.sdk.common.util.DateUtil;
import com.drataro.sdk.common.util.PMSUtil;
import com.drataro.sdk.common.util.PhoneState;
import com.drataro.sdk.common.util.Prefs;
import com.drataro.sdk.common.util.StringUtil;
import com.drataro.sdk.db.PMSDB;
import com.drataro.sdk.push.mqtt.SelfSignedSocketFactory;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * API를 통신을 담당한다
 */
public class APIManager implements IPMSConsts{
	private Prefs mPrefs;
	private Context mContext;
    private PMSDB mDB;
	private Logs mLogs;
	private String STATUS;
	private RequestQueue mRequestQueue;
	/**
	 * True for every URL except collectLog.m; call() sets it and processResult() reads it to
	 * decide whether the exchange is written to the API log table together with mLogs.
	 */
	private Boolean mbApiState = false; 
    
	/**
	 * 생성자 
	 * 
	 * @param context
	 */
	public APIManager(Context context) {
		this.mContext = context;
        mPrefs = new Prefs(mContext);
        // One Volley queue serves every request from this manager; its HurlStack opens HTTPS
        // connections with the socket factory SelfSignedSocketFactory builds for "TLS".
        mRequestQueue = Volley.newRequestQueue(mContext, new HurlStack(null, SelfSignedSocketFactory.selfSignedSocketFactory("TLS")));
        mLogs = new Logs();
        mDB = PMSDB.getInstance(mContext);
	}

	/**
	 * call
	 * 
	 * @param url 
	 * @param params 
	 * @param callback
	 * @throws Exception
	 */
    public synchronized void call(final String url, final JSONObject params, APIManager.APICallback callback) throws Exception {
    	final APIManager.APICallback apiCallback = callback;
    	CLog.i("API:request="+url);
        try {
            if(url == null || "".equals(url)) {
            	throw new APIException(CODE_URL_IS_NULL, "url is null");
            }
        	// collectLog.m is the only URL kept out of the API log.
        	if(url.equals("collectLog.m")){
        		mbApiState = false;
        	} else {
        		mbApiState = true;
        	}
            if(mbApiState) {
                mLogs.date = DateUtil.getNowDateMo();
                mLogs.time = DateUtil.getNowTime();
                mLogs.logFlag = "A";
                // Drops the last two characters, so "loginPms.m" is logged as "loginPms".
                mLogs.api = url.substring(0, url.length()-2);
                mLogs.param = params.toString();
            }

            // Only Wi-Fi or mobile data count as connected; otherwise nothing is sent and the
            // caller gets CODE_CONNECTION_ERROR.
            if(PhoneState.getWifiState(mContext) ||  PhoneState.get3GState(mContext))
            {
            	//network enable
            } else {
            	throw new APIException(CODE_CONNECTION_ERROR, "network not available");
            }
            
            final String SERVER_URL = PMSUtil.getServerUrl(mContext);
    		CLog.d(" SERVER_URL + url = "+SERVER_URL + url);

    		STATUS = PMSUtil.getDeviceCertStatus(mContext);
    		CLog.d(" DeviceCert Status -> "+STATUS);

            // Once the device is certified, requests go out directly; deviceCert.m and
            // collectLog.m are exempt so certification and log upload can run without a prior
            // certificate.
            if(DEVICECERT_COMPLETE.equals(STATUS) || "deviceCert.m".equals(url) || "collectLog.m".equals(url)) {

            	if(params == null || "".equals(params.toString())) {
            		throw new APIException(CODE_PARAMS_IS_NULL, "params are null");
            	}
            	
                CLog.d(" params(json) = " + params.toString());
                
                // The key depends on the URL; see encrypt().
                final String encryptedParam = encrypt(url, params.toString());
                CLog.d(" encryptedParam:"+encryptedParam);

                StringRequest stringRequest = new StringRequest(Request.Method.POST
                		,SERVER_URL+url
                		,new Response.Listener<String>() {
                            @Override
                            public void onResponse(String object) {
                            	processResult(url, object, params, apiCallback);
                            }
                        } 
                		,new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError ve) {
                            	// A transport failure becomes a plain {code, msg} JSON and goes
                            	// through processResult like a server reply; decrypt() returns it
                            	// unchanged when it cannot be decrypted.
                            	try {
                            		JSONObject errResult = new JSONObject();
                            		errResult.put("code", CODE_CONNECTION_ERROR);
                            		errResult.put("msg", ve.getMessage());
                            		processResult(url, errResult.toString(), params, apiCallback);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                ) {
                    @Override  
                    protected Map<String, String> getParams() throws AuthFailureError {  
                        // Volley form-encodes this map as the POST body, so the server receives a
                        // single field d holding the encrypted payload.
                        Map<String, String> map = new HashMap<String, String>();  
                        map.put("d", encryptedParam);    
                        CLog.d(" params(map):" + map.toString());
                        return map;
                    }
                };

                mRequestQueue.add(stringRequest);
            } else {

        		// Not yet certified: the status is marked in progress and DeviceCert runs. If it
        		// succeeds, this same call is replayed with the original url, params and callback.
        		// If it fails, the certification code and JSON go to the caller instead.
        		PMSUtil.setDeviceCertStatus(mContext, DEVICECERT_PROGRESS);
        		new DeviceCert(mContext).request(null, new APICallback() {
        			
        			@Override
        			public void response(String code, JSONObject json) {
        				try {
        					if(CODE_SUCCESS.equals(code)) {
        						PMSUtil.setDeviceCertStatus(mContext, DEVICECERT_COMPLETE);
        						
        						call(url, params, apiCallback);
        					} else {
        						PMSUtil.setDeviceCertStatus(mContext, DEVICECERT_FAIL);
        						
        						if (apiCallback != null)
        							apiCallback.response(code, json);
        					}
        				} catch (Exception e) {

                            CLog.e(e.getMessage());
        				}
        			}
        		});
            }
            
		} catch (Exception e) {
			// APIException keeps its own code and message; any other exception is reported as
			// CODE_CONNECTION_ERROR with its message.
			String errCode = CODE_CONNECTION_ERROR;
			String errMsg;
			if(e instanceof APIException) {
				errCode = ((APIException)e).getCode();
			}
			if(e instanceof APIException) {
				errMsg = ((APIException)e).getMsg();
			} else {
				errMsg = e.getMessage();
			}
			
            JSONObject errResult = new JSONObject();
            errResult.put("code", errCode);
            errResult.put("msg", errMsg);

            CLog.e(errMsg);

            if (apiCallback != null) {
            	apiCallback.response(errCode, errResult);
			}
		}
    }
    
    /**
     * process result.
     * @param url
     * @param object
     * @param params 재인증 후 다시 보낼 이 요청의 파라미터
     * @param callback
     * @return
     */
    private boolean processResult(String url, String object, final JSONObject params, APIManager.APICallback callback) {
    	APIManager.APICallback apiCallback = callback;
		String code = null;
		JSONObject jResult = null;
    	try {

    		if(object == null || "".equals(object)) {
    			throw new APIException(CODE_NOT_RESPONSE, "not response");
    		}
    		
    		CLog.d(" result:" + object);
    		
    		// A reply that fails to decrypt is used as it is.
    		String decryptedString = decrypt(url, object);
    		
    		CLog.d(" result decrypted String:" + decryptedString);

            // Completes the log entry filled in call(); it is stored only when certification set
            // api_log_flag to "Y".
            if(mbApiState) {
                mLogs.result = decryptedString;
                if("Y".equals(mPrefs.getString("api_log_flag"))) {
                    mDB.insertLog(mLogs);
                }
            }


    		long nowTime = System.currentTimeMillis();
    		// Every URL except deviceCert.m must arrive within 1,800,000 ms of the last recorded
    		// reply. For example, last = 1,000,000 and now = 2,900,000 gives 2,800,000 <
    		// 2,900,000, so the session counts as expired.
    		if(url.indexOf("deviceCert.m") < 0) {
    			long lastApiTime = Long.parseLong(mPrefs.getString("pref_last_api_time"));
    			long diffTime = nowTime - lastApiTime;
    			CLog.i(" diffTime:"+diffTime);
    			// session is valid for 30 minutes
    			if((lastApiTime + 1800000L) < nowTime) {
    	    		throw new APIException(CODE_WRONG_SESSION, "expired session");
    			}
    		}
    		
    		// Each reply that passes the check restarts the window. deviceCert.m skips the check,
    		// so its reply seeds the time that later calls are measured against.
    		mPrefs.putString("pref_last_api_time", ""+nowTime);
    		jResult = new JSONObject(decryptedString);
            // If code is missing, code stays null for the catch block; if only msg is missing,
            // code is already set.
            code = jResult.getString("code");
            String msg = jResult.getString("msg");


            //Auth Error;
    		if(CODE_WRONG_SESSION.equals(code)) {
    			throw new APIException(CODE_WRONG_SESSION, msg);
    		}
    		else
            if(!CODE_SUCCESS.equals(code)) {
            	throw new APIException(code, msg);
            }

            CLog.i("API:success");
            if (apiCallback != null)
            	apiCallback.response(code, jResult);
            
            return true;
        } catch (Exception e) {
            CLog.e(e.getMessage());

            // The status is marked pending, DeviceCert runs again, and on success the original
            // request is replayed; on failure the caller gets the certification result.
            if(e instanceof APIException && CODE_WRONG_SESSION.equals(((APIException)e).getCode())) {
                PMSUtil.setDeviceCertStatus(mContext, DEVICECERT_PENDING);

            	new DeviceCert(mContext).request(null, new APICallback() {
        			
        			@Override
        			public void response(String code, JSONObject json) {
        				try {
        					if(CODE_SUCCESS.equals(code)) {
        						PMSUtil.setDeviceCertStatus(mContext, DEVICECERT_COMPLETE);
        						                                			
        						call(url, params, apiCallback);
        					} else {
        						PMSUtil.setDeviceCertStatus(mContext, DEVICECERT_FAIL);

        						if (apiCallback != null)
        							apiCallback.response(code, json);
        					}
        				} catch (Exception e) {

                            CLog.e(e.getMessage());
        				}
        			}
        		});
            }
            else if (apiCallback != null) {
            	if (code == null) {
            		// 응답을 해석하기 전의 오류도 그 코드로 알린다.
            		code = e instanceof APIException ? ((APIException)e).getCode() : CODE_CONNECTION_ERROR;
            		jResult = new JSONObject();
            		try {
            			jResult.put("code", code);
            			jResult.put("msg", e.getMessage());
            		} catch (JSONException je) {
            		}
            	}
            	// When the server code was parsed, the caller receives it with the server's full
            	// JSON, so server-side error details are kept.
            	apiCallback.response(code, jResult);
            }
            return false;
		}
    }
	  
    /**
     * url을 받아 어떤 암호화를 진행할지 구분한다.
     * 암호화된 String 리턴
     * @param url String, params String
     * @return String
     * @throws Exception
     */
    private String encrypt(String url, String params) throws Exception {
    	String result;
    	// deviceCert.m is encrypted with the fixed default key. Every other URL is wrapped as {id:
    	// appUserId, data: params encrypted with the session encKey}, and that envelope is
    	// encrypted again with the default key. Both values come from a successful deviceCert
    	// reply; if either is empty, CODE_SESSION_EXPIRED is thrown.
    	if (isDefaultEncKey(url)) {
    		result = SA2Enc.encode(params, "YOUR_DEFAULT_ENC_KEY");
    	} else {
	        JSONObject jtop = new JSONObject();
	
	        final String AUTH_USER_ID = PMSUtil.getAppUserId(mContext);
	        
	        final String ENC_KEY = PMSUtil.getEncKey(mContext);

	        if(StringUtil.isEmptyArr(new String[]{ AUTH_USER_ID, ENC_KEY })) {
	        	throw new APIException(CODE_SESSION_EXPIRED, "appUserId or encKey is null, have to call deviceCert before");
	        }
	
	        jtop.put("id", AUTH_USER_ID);
	        jtop.put("data", SA2Enc.encode(params, ENC_KEY));

	        result = SA2Enc.encode(jtop.toString(), "YOUR_DEFAULT_ENC_KEY");
    	}
    	return result;
    }
    
    private boolean isMultipart(String url) {
    	return false;
    }
    
    /**
     * decrypt.
     * @param url String, object String
     * @return String
     * @throws Exception
     */
    private String decrypt(String url, String object) throws Exception {
        String decryptedStr = object;
        
		// If decryption throws or returns null, the input is returned unchanged, so plain JSON
		// such as the transport error body from call() still parses.
		try {
			decryptedStr = SA2Dec.decrypt(object, getEncKey(url));
			if(decryptedStr == null) decryptedStr = object;
		} catch (Exception e) {
			decryptedStr = object;
		}

        return decryptedStr;
    }
    
    /**
     * get encKey
     * @param url String
     * @return String
     */
    private String getEncKey(String url) {
    	// Mirrors encrypt(): deviceCert.m replies use the default key, all other replies use the
    	// stored session encKey.
    	return isDefaultEncKey(url)?"YOUR_DEFAULT_ENC_KEY":PMSUtil.getEncKey(mContext);
    }
    
    /**
     * encrypt, decrypt기본 키 구분
     * @param url String
     * @return boolean
     */
    private boolean isDefaultEncKey(String url) {
    	// A substring match, so any URL containing deviceCert.m counts.
    	return url.indexOf("deviceCert.m") > -1;
    }
    
    private boolean isHttps(String url) {
    	return false;
    }

	/**
	 * API 콜백
	 */
	public interface APICallback {
		/**
		 * Receives the result code and JSON; for failures that happen locally, the JSON holds only
		 * code and msg.
		 */
		public void response(String code, JSONObject json);
	}
}
