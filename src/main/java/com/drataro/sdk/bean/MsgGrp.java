/*
 * One row of the message group table as strings, read by column name from a Cursor; NewMsg
 * compares an incoming message's userMsgId with this userMsgId to decide whether the group's
 * latest message is replaced.
 */
package com.drataro.sdk.bean;

import android.database.Cursor;

import com.drataro.sdk.db.PMSDB;

/**
 * 그룹 메시지 (TBL_MSG_GRP 한 행)
 */
public class MsgGrp {

	public String userMsgId;
	public String msgGrpNm;
	public String msgText;
	public String msgGrpCd;
	public String msgId;
	public String msgType;
	public String regDate;
	public String newMsgCnt;

	public MsgGrp() {
	}

	/**
	 * 커서의 현재 행으로 생성
	 */
	public MsgGrp(Cursor c) {
		userMsgId = PMSDB.getStringFromCursor(c, "USER_MSG_ID");
		msgGrpNm = PMSDB.getStringFromCursor(c, "MSG_GRP_NM");
		msgText = PMSDB.getStringFromCursor(c, "MSG_TEXT");
		msgGrpCd = PMSDB.getStringFromCursor(c, "MSG_GRP_CD");
		msgId = PMSDB.getStringFromCursor(c, "MSG_ID");
		msgType = PMSDB.getStringFromCursor(c, "MSG_TYPE");
		regDate = PMSDB.getStringFromCursor(c, "REG_DATE");
		newMsgCnt = PMSDB.getStringFromCursor(c, "NEW_MSG_CNT");
	}
}
