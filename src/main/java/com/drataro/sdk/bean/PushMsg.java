package com.drataro.sdk.bean;

import android.os.Bundle;

import com.drataro.sdk.IPMSConsts;

/**
 * 수신된 푸시 메시지 (GCM 또는 MQTT 로 받은 Bundle)
 */
public class PushMsg implements IPMSConsts {

	/** 메시지 ID ("i") */
	public String msgId;
	/** 알림 제목 ("notiTitle") */
	public String notiTitle;
	/** 알림 내용 ("notiMsg") */
	public String notiMsg;
	/** 메시지 타입 ("t") */
	public String msgType;
	/** 메시지 본문 ("message") : 리치 메시지의 페이지 */
	public String message;

	public PushMsg(Bundle extras) {
		if (extras == null) {
			return;
		}
		msgId = extras.getString(KEY_MSG_ID);
		notiTitle = extras.getString(KEY_NOTI_TITLE);
		notiMsg = extras.getString(KEY_NOTI_MSG);
		msgType = extras.getString(KEY_MSG_TYPE);
		message = extras.getString(KEY_MSG);
	}

	@Override
	public String toString() {
		return "PushMsg[msgId=" + msgId + ", notiTitle=" + notiTitle + ", notiMsg=" + notiMsg
				+ ", msgType=" + msgType + ", message=" + message + "]";
	}
}
