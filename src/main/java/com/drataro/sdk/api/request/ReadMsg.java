/*
 * Reports messages as read to readMsg.m and mirrors the change in the local database. One overload
 * marks a range given by group code and first and last user message ids; the other sends a list of
 * entries that each carry a msgId. Only on code "000" are rows updated, the new-message count
 * recomputed, and the "com.drataro.sdk.requery" broadcast sent so lists reload. The caller is told
 * every result.
 */
package com.drataro.sdk.api.request;

import android.content.Context;
import android.content.Intent;

import com.drataro.sdk.api.APIManager;
import com.drataro.sdk.db.PMSDB;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 메세지 상태변경 확인 요청 담당
 */
public class ReadMsg extends BaseRequest {
	
	public ReadMsg(Context context) {
		super(context);
	}

	/**
	 * The range is sent as given; the server and PMSDB.updateReadMsg interpret it.
	 */
	public JSONObject getParam(String msgGrpCd, String firstUserMsgId, String lastUserMsgId) {
		JSONObject params = null;
		try {
			params = new JSONObject();
			
			params.put("msgGrpCd", msgGrpCd);
			params.put("firstUserMsgId", firstUserMsgId);
			params.put("lastUserMsgId", lastUserMsgId);
		} catch (Exception e) {
			e.printStackTrace();
			params = null;
		}
		return params;
	}


	/**
	 * DeviceCert uses this form to flush the read_list queued in prefs.
	 */
	public JSONObject getParam(JSONArray reads) {
		JSONObject params = null;
		try {
			params = new JSONObject();
			
			params.put("reads", reads);
		} catch (Exception e) {
			e.printStackTrace();
			params = null;
		}
		return params;
	}

	public void request(final String msgGrpCd, final String firstUserMsgId, final String lastUserMsgId, final APIManager.APICallback apiCallback) {
		try {
            apiManager.call("readMsg.m", getParam(msgGrpCd, firstUserMsgId, lastUserMsgId), new APIManager.APICallback() {
                @Override
                public void response(String code, JSONObject json) {
                    if("000".equals(code)) {
                        PMSDB db = PMSDB.getInstance(mContext);
                        db.updateReadMsg(msgGrpCd, firstUserMsgId, lastUserMsgId);
                        db.updateNewMsgCnt();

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


	public void request(final JSONArray reads, final APIManager.APICallback apiCallback) {
		try {
            apiManager.call("readMsg.m", getParam(reads), new APIManager.APICallback() {
                @Override
				public void response(String code, JSONObject json) {
					if("000".equals(code)) {
                        PMSDB db = PMSDB.getInstance(mContext);
                        // An entry without a msgId is logged and skipped, so the rest are still
                        // marked read.
                        for(int i=0 ; i < reads.length() ; i++) {
                            try {
                                db.updateReadMsgWhereMsgId(reads.getJSONObject(i).getString("msgId"));
                            } catch (Exception e) {

                                e.printStackTrace();
                            }
                        }
                        // Recomputed after all entries are marked, so the count reflects the whole
                        // batch.
                        db.updateNewMsgCnt();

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
		/*
		 * 목록갱신을 위해 requey 전송
		 */
		mContext.sendBroadcast(new Intent("com.drataro.sdk.requery"));

		return true;
	}
}
