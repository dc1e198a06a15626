/*
 * Plain holder for one stored message with every field as a string. It is filled either from a
 * Cursor by column name through PMSDB.getStringFromCursor or field by field by NewMsg from the
 * server JSON, and NewMsg uses userMsgId to choose between insert and update and passes msgId to
 * deleteMsgId before an insert.
 */
package com.drataro.sdk.bean;

import android.database.Cursor;

import com.drataro.sdk.db.PMSDB;

/**
 * 메시지 (TBL_MSG 한 행)
 */
public class Msg {

	/**
	 * NewMsg compares userMsgId numerically with Long.parseLong, treating a value that does not
	 * parse as -1.
	 */
	public String userMsgId;
	public String msgGrpNm;
	public String appLink;
	public String iconName;
	public String msgId;
	public String pushTitle;
	public String pushMsg;
	public String msgText;
	public String map1;
	public String map2;
	public String map3;
	public String msgType;
	public String readYn;
	public String expireDate;
	public String regDate;
	public String msgGrpCd;

	public Msg() {
	}

	/**
	 * 커서의 현재 행으로 생성
	 */
	public Msg(Cursor c) {
		userMsgId = PMSDB.getStringFromCursor(c, "USER_MSG_ID");
		msgGrpNm = PMSDB.getStringFromCursor(c, "MSG_GRP_NM");
		appLink = PMSDB.getStringFromCursor(c, "APP_LINK");
		iconName = PMSDB.getStringFromCursor(c, "ICON_NAME");
		msgId = PMSDB.getStringFromCursor(c, "MSG_ID");
		pushTitle = PMSDB.getStringFromCursor(c, "PUSH_TITLE");
		pushMsg = PMSDB.getStringFromCursor(c, "PUSH_MSG");
		msgText = PMSDB.getStringFromCursor(c, "MSG_TEXT");
		map1 = PMSDB.getStringFromCursor(c, "MAP1");
		map2 = PMSDB.getStringFromCursor(c, "MAP2");
		map3 = PMSDB.getStringFromCursor(c, "MAP3");
		msgType = PMSDB.getStringFromCursor(c, "MSG_TYPE");
		readYn = PMSDB.getStringFromCursor(c, "READ_YN");
		expireDate = PMSDB.getStringFromCursor(c, "EXPIRE_DATE");
		regDate = PMSDB.getStringFromCursor(c, "REG_DATE");
		msgGrpCd = PMSDB.getStringFromCursor(c, "MSG_GRP_CD");
	}
}
