package com.drataro.sdk.api.request;

import android.content.Context;
import android.content.Intent;

import com.drataro.sdk.api.APIManager;
import com.drataro.sdk.bean.Msg;
import com.drataro.sdk.bean.MsgGrp;
import com.drataro.sdk.common.util.CLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 새 메세지 목록 요청 담당 (받은 메세지는 PMSDB 에 저장)
 */
public class NewMsg extends BaseRequest {

	public NewMsg(Context context) {
		super(context);
	}

	/**
	 * @param type "N" : reqUserMsgId 보다 새 메세지, "P" : 이전 메세지
	 * @param reqUserMsgId 기준 userMsgId
	 * @param msgGrpCd 그룹코드 ("-1" 이면 전체)
	 * @param page 페이지
	 * @param row 페이지당 개수
	 */
	public JSONObject getParam(String type, String reqUserMsgId, String msgGrpCd, String page, String row) {
		JSONObject params = null;
		try {
			params = new JSONObject();

			params.put("type", type);
			params.put("reqUserMsgId", reqUserMsgId);
			params.put("msgGrpCd", msgGrpCd);

			JSONObject pageInfo = new JSONObject();
			pageInfo.put("page", page);
			pageInfo.put("row", row);
			params.put("pageInfo", pageInfo);
		} catch (JSONException e) {
			e.printStackTrace();
			params = null;
		}
		return params;
	}

	public void request(String type, String reqUserMsgId, String msgGrpCd, String page, String row, final APIManager.APICallback apiCallback) {
		try {
			apiManager.call("newMsg.m", getParam(type, reqUserMsgId, msgGrpCd, page, row), new APIManager.APICallback() {
				@Override
				public void response(String code, JSONObject json) {
					if ("000".equals(code)) {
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
	 * 응답 공통 처리 : 메세지와 그룹메세지 저장, max_user_msg_id 갱신
	 * @param json
	 * @return
	 */
	private boolean requiredResultProc(JSONObject json) {
		try {
			JSONArray msgs = json.getJSONArray("msgs");
			long maxUserMsgId = toLong(mPrefs.getString("max_user_msg_id"));

			for (int i = 0; i < msgs.length(); i++) {
				JSONObject item = msgs.getJSONObject(i);
				Msg msg = new Msg();
				msg.userMsgId = item.getString("userMsgId");
				msg.msgGrpNm = item.optString("msgGrpNm");
				msg.appLink = item.optString("appLink");
				msg.iconName = item.optString("iconName");
				msg.msgId = item.optString("msgId");
				msg.pushTitle = item.optString("pushTitle");
				msg.pushMsg = item.optString("pushMsg");
				msg.msgText = item.optString("msgText");
				msg.map1 = item.optString("map1");
				msg.map2 = item.optString("map2");
				msg.map3 = item.optString("map3");
				msg.msgType = item.optString("msgType");
				msg.readYn = item.optString("readYn", "N");
				msg.expireDate = item.optString("expireDate");
				msg.regDate = item.optString("regDate");
				msg.msgGrpCd = item.getString("msgGrpCd");

				// 메세지 : 있으면 갱신, 없으면 추가 (푸시로 받아 msgId 로 저장해 둔 행을 대신한다)
				if (mDB.selectMsgWhereUserMsgId(msg.userMsgId) == null) {
					mDB.deleteMsgId(msg.msgId);
					mDB.insertMsg(msg);
				} else {
					mDB.updateMsg(msg);
				}

				// 그룹메세지 : 없으면 추가, 더 최신 메세지이면 갱신
				MsgGrp grp = mDB.selectMsgGrp(msg.msgGrpCd);
				if (grp == null) {
					mDB.insertMsgGrp(msg);
				} else if (toLong(msg.userMsgId) >= toLong(grp.userMsgId)) {
					mDB.updateRecentMsgGrp(msg);
				}

				maxUserMsgId = Math.max(maxUserMsgId, toLong(msg.userMsgId));
			}

			mDB.updateNewMsgCnt();
			mPrefs.putString("max_user_msg_id", String.valueOf(maxUserMsgId));
			CLog.i("NewMsg:" + msgs.length() + " msgs, max_user_msg_id=" + maxUserMsgId);

			// 목록갱신을 위해 requery 전송
			mContext.sendBroadcast(new Intent("com.drataro.sdk.requery"));
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	private static long toLong(String value) {
		try {
			return Long.parseLong(value);
		} catch (Exception e) {
			return -1;
		}
	}
}
