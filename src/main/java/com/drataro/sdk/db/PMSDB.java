/*
 * Keeps push messages, their per-group summaries and API/private logs in one SQLite database,
 * reached through a single shared instance from getInstance. TBL_MSG holds each message, and
 * TBL_MSG_GRP holds one summary row per MSG_GRP_CD that copies the newest message and caches a
 * NEW_MSG_CNT counted from TBL_MSG. Because that count is a stored copy, callers that insert,
 * delete or mark messages read need to follow with updateRecentMsgGrp, updateNewMsgCnt or
 * deleteEmptyMsgGrp to keep the summaries in step. Methods returning a Cursor leave closing it to
 * the caller, while single-row lookups close their own cursor. The test methods seed tables and
 * dump rows to the debug log.
 */
package com.drataro.sdk.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.drataro.sdk.bean.Logs;
import com.drataro.sdk.bean.Msg;
import com.drataro.sdk.bean.MsgGrp;
import com.drataro.sdk.common.db.EDBAdapter;
import com.drataro.sdk.common.util.CLog;
import com.drataro.sdk.common.util.DateUtil;

public class PMSDB extends EDBAdapter 
{
	
	/**
	 * Shared instance built lazily from the first Context passed in; later Context arguments are
	 * ignored.
	 */
	private static PMSDB instance;
	
	public static PMSDB getInstance(Context c) 
	{
		if( instance == null ) 
		{
			instance = new PMSDB(c);
		}
		
		return instance;
	}
	
	/**
	 * constructor
	 */
	private PMSDB(Context c) 
	{
		super(c);
		// These base-class fields are assigned after super(c) has returned, so only base-class
		// code that reads them after construction sees this name and version.
		DATABASE_NAME = "pms_2.0.db";
		DATABASE_VERSION = 20;
	}

	@Override
	protected void onDBCreate(SQLiteDatabase db)
	{

		CLog.i("onDBCreate");

		// NEW_MSG_CNT defaults to 0, so a group row inserted through ContentValues without that
		// key starts with no unread messages.
		db.execSQL("CREATE TABLE TBL_MSG_GRP("
			+ " _id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ " USER_MSG_ID INTEGER,"
			+ " MSG_GRP_NM TEXT,"
			+ " MSG_TEXT TEXT,"
			+ " MSG_GRP_CD TEXT,"
			+ " MSG_ID INTEGER,"
			+ " MSG_TYPE TEXT,"
			+ " NEW_MSG_CNT INTEGER DEFAULT 0,"
			+ " REG_DATE TEXT"
			+ " );");

		db.execSQL("CREATE TABLE TBL_MSG("
			+ " _id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ " USER_MSG_ID INTEGER,"
			+ " MSG_GRP_NM TEXT,"
			+ " APP_LINK TEXT,"
			+ " ICON_NAME TEXT,"
			+ " MSG_ID INTEGER,"
			+ " PUSH_TITLE TEXT,"
			+ " PUSH_MSG TEXT,"
			+ " MSG_TEXT TEXT,"
			+ " MAP1 TEXT,"
			+ " MAP2 TEXT,"
			+ " MAP3 TEXT,"
			+ " MSG_TYPE TEXT,"
			+ " READ_YN TEXT,"
			+ " EXPIRE_DATE TEXT,"
			+ " REG_DATE TEXT,"
			+ " MSG_GRP_CD TEXT"
			+ " );");
		
		// Only one set of optional columns is filled per row: API/PARAM/RESULT for flag "A" or
		// PRIVATELOG for flag "P" (see insertLog).
		db.execSQL("CREATE TABLE TBL_LOGS("
			+ " _ID INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ " _DATE TEXT,"
			+ " _TIME TEXT,"
			+ " LOG_TYPE_FLAG TEXT,"
			+ " API TEXT,"
			+ " PARAM TEXT,"
			+ " RESULT TEXT,"
			+ " PRIVATELOG TEXT"
			+ " );");
	}

	@Override
	protected void onDBUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
	{

		CLog.i("onUpgrade:" + "Upgrading database from version "
			+ oldVersion + " to " + newVersion);

		// Upgrading migrates nothing: all three tables are dropped and rebuilt, so every stored
		// message, group and log is lost on any version change.
		db.execSQL("DROP TABLE IF EXISTS TBL_MSG_GRP");
		db.execSQL("DROP TABLE IF EXISTS TBL_MSG");
		db.execSQL("DROP TABLE IF EXISTS TBL_LOGS");

		onDBCreate(db);
		
	}

	@Override
	protected void printError(Exception e) {
		
		CLog.e("printError:" + e.getMessage());
		e.printStackTrace();
	
	}
	
	////////////////////////////////////////////////////////////////////////////////////
    // for all msg
    ////////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * 모든 데이터 삭제 <br/>
	 * ex) PMSDB.getInstance(context).deleteAll();
	 */
	public void deleteAll() 
	{
		// Clears rows but keeps the tables, so the schema and version are untouched.
		delete("TBL_MSG_GRP", null, null);
		delete("TBL_MSG", null, null);
		delete("TBL_LOGS", null, null);
	}
	
    ////////////////////////////////////////////////////////////////////////////////////
    //  for msg grp
    ////////////////////////////////////////////////////////////////////////////////////
    
	/**
	 * 그룹메시지 리스트 (최신꺼부터 순서대로 반환) <br/>
	 * ex) PMSDB.getInstance(context).selectMsgGrpList();
	 * @return
	 */
	public Cursor selectMsgGrpList() 
	{
		
		// Newest REG_DATE first; ties are broken by USER_MSG_ID compared as a number, so "10"
		// ranks above "9" instead of below it as text would.
		String sql = ""
			+ " SELECT *"
			+ "  FROM TBL_MSG_GRP"
			+ " ORDER BY REG_DATE DESC, CAST(USER_MSG_ID AS INTEGER) DESC";
		
		return rawQuery(sql, null);
	}
	
	/**
	 * 그룹코드로 그룹메시지 검색 <br/>
	 * ex) PMSDB.getInstance(context).selectMsgGrp("5037");
	 * @param msgCode 그룹코드
	 * @return
	 */
	public MsgGrp selectMsgGrp(String msgCode) 
	{
		
		String sql = ""
			+ " SELECT *"
			+ "  FROM TBL_MSG_GRP"
			+ " WHERE MSG_GRP_CD=?";
		
		// Only the first matching row is used if several groups share a code; a failure while
		// building MsgGrp also yields null rather than propagating.
		Cursor c = rawQuery(sql, new String[] { String.valueOf(msgCode) });
		MsgGrp grp = null;
		try
		{
			if(c.moveToFirst()) 
			{
				grp = new MsgGrp(c);
			} 
			else 
			{
				grp = null;
			}
		} 
		catch(Exception e) 
		{
			grp = null;
		}
		c.close();
		
		return grp;
	
	}

	/**
	 * 읽지않은 메시지 갯수 <br/>
	 * ex) PMSDB.getInstance(context).selectNewMsgCnt();
	 * @return
	 */
	public int selectNewMsgCnt() 
	{
		
		// Counts unread rows across every group, not per group; an empty result or any read error
		// yields 0.
		String sql = ""
			+ " SELECT COUNT(0)"
			+ "  FROM TBL_MSG"
			+ " WHERE READ_YN='N'";  
		Cursor c = rawQuery(sql, null);
		int count = 0;
		
		try 
		{
			if(c.moveToFirst()) 
			{
				count = c.getInt(0);
			} 
			else 
			{
				count = 0;
			}
			
		} 
		catch(Exception e) 
		{
			count = 0;
		}
		c.close();
		
		return count;
	}
	
	/**
	 * 그룹메시지 INSERT 
	 * @param msg
	 */
	public void insertMsgGrp(Msg msg) 
	{
		
		// The last value is a subquery, so NEW_MSG_CNT is computed inside the insert from TBL_MSG
		// rather than passed in; it counts every message of the group, read or not.
		String sql = ""
			+ " INSERT INTO TBL_MSG_GRP("
			+ "USER_MSG_ID,"
			+ "MSG_GRP_NM,"
			+ "MSG_TEXT,"
			+ "MSG_GRP_CD,"
			+ "MSG_ID,"
			+ "MSG_TYPE,"
			+ "REG_DATE,"
			+ "NEW_MSG_CNT)" 
			+ " VALUES ( ?,"
			+ "?,"					// TEXT
			+ "?,"					// TEXT
			+ "?,"					// TEXT
			+ "?,"					// INTEGER
			+ "?,"					// TEXT
			+ "?,"					// TEXT
			
			// 그룹 메시지 갯수
			+ " (SELECT COUNT(0) " 
			+ " FROM TBL_MSG WHERE MSG_GRP_CD = ?)" 
			
			+ ")";
			
		// Eight arguments for eight placeholders: the group code appears twice, once as the column
		// value and once for the count subquery.
		execSQL(sql, new String[] {
			String.valueOf(msg.userMsgId),
			String.valueOf(msg.msgGrpNm),
			String.valueOf(msg.msgText),
			String.valueOf(msg.msgGrpCd),
			String.valueOf(msg.msgId),
			String.valueOf(msg.msgType),
			String.valueOf(msg.regDate),
			String.valueOf(msg.msgGrpCd) });
		
	}
	
	/**
	 * 그룹메세지 INSERT 
	 * @param contentsValues
	 * @return
	 */
	public long insertMsgGrp(ContentValues contentsValues) 
	{
		return insert("TBL_MSG_GRP", null, contentsValues);
	}

	/**
	 * 최신 그룹메시지 업데이트 <br/>
	 * ex) PMSDB.getInstance(context).updateRecentMsgGrp(msg);
	 * @param msg
	 */
	public void updateRecentMsgGrp(Msg msg) 
	{
		
		// Overwrites the summary with this message's fields and recounts NEW_MSG_CNT from unread
		// ('N') messages only. If no row has this group code nothing changes, so the group row
		// needs to exist first (see insertMsgGrp).
		String sql = ""
		+ " UPDATE TBL_MSG_GRP"
		+ " SET"
		+ " USER_MSG_ID=?,"
		+ " MSG_GRP_NM=?,"
		+ " MSG_TEXT=?,"
		+ " MSG_GRP_CD=?,"
		+ " MSG_ID=?,"
		+ " MSG_TYPE=?,"
		+ " REG_DATE=?,"
		+ " NEW_MSG_CNT = CAST (( SELECT COUNT(0)"
		+ " FROM TBL_MSG"
		+ " WHERE READ_YN = 'N' AND MSG_GRP_CD =? ) AS INTEGER)"
		
		+ " WHERE MSG_GRP_CD=? ";

		execSQL(sql, new String[] {
			String.valueOf(msg.userMsgId),
			String.valueOf(msg.msgGrpNm),
			String.valueOf(msg.msgText),
			String.valueOf(msg.msgGrpCd),
			String.valueOf(msg.msgId),
			String.valueOf(msg.msgType),
			String.valueOf(msg.regDate),
			String.valueOf(msg.msgGrpCd),
			String.valueOf(msg.msgGrpCd) });
	}

	/**
	 * 그룹메시지 안읽은 메시지 카운트 업데이트
	 */
	public void updateNewMsgCnt() 
	{
		// Walks every group from selectMsgGrpList and recomputes its unread count one group at a
		// time, so each group ends up with the number of its 'N' messages in TBL_MSG.
		Cursor c = this.selectMsgGrpList();
		c.moveToFirst();
		
		while(!c.isAfterLast()) 
		{
			String msgCode = getStringFromCursor(c, "MSG_GRP_CD");
			
			String sql = 
				" UPDATE TBL_MSG_GRP SET "

				+ " NEW_MSG_CNT = CAST (( SELECT COUNT(0) " 
				+ " FROM TBL_MSG" 
				+ " WHERE READ_YN = 'N' AND MSG_GRP_CD =? ) AS INTEGER)"
					
				+ " WHERE MSG_GRP_CD=?";

			execSQL(sql, new String[] { String.valueOf(msgCode), String.valueOf(msgCode) });
			
			c.moveToNext();
		} 
		c.close();
		
	}

	/**
	 * 그룹메세지 UPDATE
	 * @param grpCode
	 * @param contentValues
	 * @return
	 */
	public long updateMsgGrp(String grpCode, ContentValues contentValues) 
	{
		// Matches on the stored group code, so a MsgGrp whose msgGrpCd changed updates no rows,
		// and the returned value is whatever update reports.
		return update("TBL_MSG_GRP", contentValues, "MSG_GRP_CD=?", new String[]{grpCode});
	}
	
	/**
	 * 그룹메세지 UPDATE
	 * @param grp
	 * @return
	 */
	public long updateMsgGrp(MsgGrp grp) 
	{
		ContentValues values = new ContentValues();
		values.put("USER_MSG_ID", grp.userMsgId);
		values.put("MSG_GRP_NM", grp.msgGrpNm);
		values.put("MSG_TEXT", grp.msgText);
		values.put("MSG_GRP_CD", grp.msgGrpCd);
		values.put("MSG_ID", grp.msgId);
		values.put("MSG_TYPE", grp.msgType);
		values.put("REG_DATE", grp.regDate);
		// Writes the caller's newMsgCnt as given, with no recount from TBL_MSG.
		values.put("NEW_MSG_CNT", grp.newMsgCnt);		
		return updateMsgGrp(grp.msgGrpCd, values);
	}
	
	/**
	 * 그룹메세지 DELETE
	 * @param grpCode
	 * @return
	 */
	public long deleteMsgGrp(String grpCode) 
	{
		// Removes the summary and all its messages; the result adds both delete results, e.g. 1
		// group row plus 5 messages gives 6.
		long result = 0;
		result += delete("TBL_MSG_GRP", "MSG_GRP_CD=?", new String[] { grpCode });
		result += delete("TBL_MSG", "MSG_GRP_CD=?", new String[] { grpCode });
		return result;
	}
	
	/**
	 * 빈 그룹메세지 삭제
	 */
	public void deleteEmptyMsgGrp() 
	{
		
		// For each group, the DELETE fires only when TBL_MSG has no row with that code, so groups
		// that still have messages, read or unread, are kept.
		Cursor c = this.selectMsgGrpList();
		
		c.moveToFirst();
		
		while(!c.isAfterLast()) 
		{
			String msgCode = getStringFromCursor(c, "MSG_GRP_CD");
			
			String sql = 
				" DELETE FROM TBL_MSG_GRP"
				+ " WHERE (SELECT COUNT(0) FROM TBL_MSG WHERE MSG_GRP_CD = ?) <= 0 "
				+ " AND MSG_GRP_CD = ?";
			
			execSQL(sql, new String[] { String.valueOf(msgCode), String.valueOf(msgCode) });
	
			c.moveToNext();
		
		}
		c.close();
		
	}

	
    ////////////////////////////////////////////////////////////////////////////////////
    //  for msg
    ////////////////////////////////////////////////////////////////////////////////////	
	
	public Cursor selectMsgList(int page, int count) 
	{
		
		// Pages are 1-based: page 3 with count 20 gives OFFSET 40, i.e. rows 41 to 60 in
		// newest-first order. Page 1 gives OFFSET 0.
		String sql = ""
			+ " SELECT *"
			+ "  FROM TBL_MSG"
			+ " ORDER BY REG_DATE DESC, CAST(USER_MSG_ID AS INTEGER) DESC "
			    
			+ " LIMIT " + count + " OFFSET " + (((page - 1) * count));
	
		return rawQuery(sql, null);
	}
	
	public Cursor selectMsgList(String msgCode) 
	{
		
		String sql = ""
			+ " SELECT *"
			+ "  FROM TBL_MSG"
			+ " WHERE MSG_GRP_CD=?"
			+ " ORDER BY REG_DATE DESC, CAST(USER_MSG_ID AS INTEGER) DESC";
		
		return rawQuery(sql, new String[] { String.valueOf(msgCode) });
	}
	
	public Msg selectMsgWhereMsgId(String msgId) 
	{

		String sql = ""
			+ " SELECT *"
			+ "  FROM TBL_MSG"
			+ " WHERE MSG_ID=?";
		
		// Returns the first matching message or null when none matches or Msg cannot be built from
		// the row.
		Cursor c = rawQuery(sql, new String[] { String.valueOf(msgId) }); 
		Msg msg = null;
		try 
		{
			if(c.moveToFirst()) 
			{
				msg = new Msg(c);
			}
			else 
			{
				msg = null;
			}
			
		} 
		catch(Exception e) 
		{
			msg = null;
		}
		c.close();
		
		return msg;
	}
	
	public Msg selectMsgWhereUserMsgId(String userMsgId) 
	{

		String sql = ""
			+ " SELECT *"
			+ "  FROM TBL_MSG"
			+ " WHERE USER_MSG_ID=?";
		
		// Same lookup as selectMsgWhereMsgId but keyed on USER_MSG_ID, the key updateMsg and
		// deleteUserMsgId also use.
		Cursor c = rawQuery(sql, new String[] { String.valueOf(userMsgId) });
		
		Msg msg = null;
		try 
		{
			if(c.moveToFirst()) 
			{
				msg = new Msg(c);
			}
			else 
			{
				msg = null;
			}
			
		} 
		catch(Exception e) 
		{
			msg = null;
		}
		c.close();
		
		return msg;
	}

	public int selectMinMsgCode() 
	{
		
		// MIN over integer-cast group codes; IFNULL turns the empty-table NULL into -1, e.g. codes
		// "5037" and "12" give 12, no groups gives -1.
		String sql = ""
			+ " SELECT IFNULL(MIN(CAST(MSG_GRP_CD AS INTEGER)), -1)"
			+ "  FROM TBL_MSG_GRP";
			
		Cursor c = rawQuery(sql, null);
		
		// An aggregate query always yields one row, so moveToFirst succeeds even on an empty
		// table.
		c.moveToFirst();
		int minCode = c.getInt(0);
		c.close();
		
		return minCode;
	}	


	/**
	 * 메세지 SELECT
	 * @param sql
	 * @return
	 */
	public Cursor selectQuery(String sql)
	{
		// Runs caller-built SQL as given with no bound arguments; the caller owns the cursor.
		return rawQuery(sql, null);
	}
	
	/**
	 * 메세지 INSERT
	 * @param contentValues
	 * @return
	 */
	public long insertMsg(ContentValues contentValues) 
	{
		return insert("TBL_MSG", null, contentValues);
	}
	
	/**
	 * 메세지 INSERT
	 * @param msg
	 * @return
	 */
	public long insertMsg(Msg msg) 
	{
		// MSG_GRP_CD is stored as given; the group summary is not touched here and needs a
		// separate insertMsgGrp or updateRecentMsgGrp.
		ContentValues values = new ContentValues();
		values.put("USER_MSG_ID", msg.userMsgId);
		values.put("MSG_GRP_NM", msg.msgGrpNm);
		values.put("APP_LINK", msg.appLink);
		values.put("ICON_NAME", msg.iconName);
		values.put("MSG_ID", msg.msgId);
		values.put("PUSH_TITLE", msg.pushTitle);
		values.put("PUSH_MSG", msg.pushMsg);
		values.put("MSG_TEXT", msg.msgText);
		values.put("MAP1", msg.map1);
		values.put("MAP2", msg.map2);
		values.put("MAP3", msg.map3);
		values.put("MSG_TYPE", msg.msgType);
		values.put("READ_YN", msg.readYn);
		values.put("EXPIRE_DATE", msg.expireDate);
		values.put("REG_DATE", msg.regDate);
		values.put("MSG_GRP_CD", msg.msgGrpCd);
		
		return insertMsg(values);
	}
	
	/**
	 * 메세지 UPDATE
	 * @param msg
	 * @return
	 */
	public long updateMsg(Msg msg) 
	{

		ContentValues values = new ContentValues();
		values.put("USER_MSG_ID", msg.userMsgId);
		values.put("MSG_GRP_NM", msg.msgGrpNm);
		values.put("APP_LINK", msg.appLink);
		values.put("ICON_NAME", msg.iconName);
		values.put("PUSH_TITLE", msg.pushTitle);
		values.put("PUSH_MSG", msg.pushMsg);
		values.put("MSG_TEXT", msg.msgText);
		values.put("MAP1", msg.map1);
		values.put("MAP2", msg.map2);
		values.put("MAP3", msg.map3);
		// A group code of -1 or lower leaves the stored code unchanged; a non-numeric or null code
		// throws NumberFormatException before anything is written.
		if(Integer.parseInt(msg.msgGrpCd) > -1) 
		{
			values.put("MSG_GRP_CD", msg.msgGrpCd);
		}
		values.put("MSG_TYPE", msg.msgType);
		values.put("READ_YN", msg.readYn);
		values.put("EXPIRE_DATE", msg.expireDate);
		values.put("REG_DATE", msg.regDate);

		// Rows are matched by USER_MSG_ID, so that id cannot be changed through this method.
		return updateMsg(msg.userMsgId, values);
	}
	
	/**
	 * 메세지 읽음 처리 
	 * @param msgGrpCd
	 * @param startUserMsgId
	 * @param endUserMsgId
	 * @return
	 */
	public long updateReadMsg(String msgGrpCd, String startUserMsgId, String endUserMsgId) 
	{
		ContentValues values = new ContentValues();
		values.put("READ_YN", "Y");

		// Marks read every message of the group whose USER_MSG_ID lies in the inclusive range
		// start..end.
		String whereClause = "MSG_GRP_CD=? AND USER_MSG_ID>=? AND USER_MSG_ID<=?";
		String[] whereArgs = new String[] {msgGrpCd, startUserMsgId, endUserMsgId};
		
		// Group NEW_MSG_CNT values are not refreshed here; updateNewMsgCnt recomputes them.
		return update("TBL_MSG", values, whereClause, whereArgs);
		
	}
	
	/**
	 * 메세지 읽음 처리
	 * @param userMsgId
	 * @return
	 */
	public long updateReadMsgWhereUserMsgId(String userMsgId) 
	{
		
		ContentValues values = new ContentValues();
		values.put("READ_YN", "Y");
		String whereClause = "USER_MSG_ID=?";
		String[] whereArgs = new String[] {userMsgId};
		
		return update("TBL_MSG", values, whereClause, whereArgs);
		
	}
	
	/**
	 * 메세지 읽음 처리 
	 * @param msgId
	 * @return
	 */
	public long updateReadMsgWhereMsgId(String msgId) 
	{
		
		ContentValues values = new ContentValues();
		values.put("READ_YN", "Y");
		String whereClause = "MSG_ID=?";
		String[] whereArgs = new String[] {msgId};
		
		return update("TBL_MSG", values, whereClause, whereArgs);
		
	}
	
	/**
	 * 메세지 UPDATE
	 * @param userMsgId
	 * @param contentValues
	 * @return
	 */
	public long updateMsg(String userMsgId, ContentValues contentValues) 
	{
		return update("TBL_MSG", contentValues, "USER_MSG_ID=?", new String[]{userMsgId});
	}
	
	/**
	 * 메세지 DELETE
	 * @return
	 */
	public long deleteExpireMsg() 
	{
		// Drops the last two digits of the current date string before comparing; the expiry column
		// is cut the same way in SQL, e.g. 123456 / 100 = 1234, so the comparison ignores those
		// two digits.
		Long today = Long.parseLong(DateUtil.getNowDate()) / 100;
		// Deletes messages whose shortened expiry is strictly earlier; rows expiring at the same
		// shortened value survive. Group rows remain until deleteEmptyMsgGrp runs.
		return delete("TBL_MSG", "CAST(EXPIRE_DATE AS LONG) / 100 < CAST(? AS LONG)", new String[]{""+today});
	}
	
	/**
	 * 메세지 DELETE
	 * @return
	 */
	public long deleteUserMsgId(String userMsgId) 
	{
		return delete("TBL_MSG", "USER_MSG_ID=?", new String[]{userMsgId});

	}
	
	/**
	 * 메세지 DELETE
	 * @return
	 */
	public long deleteMsgId(String MsgId) 
	{
		return delete("TBL_MSG", "MSG_ID=?", new String[]{MsgId});
	}

    ////////////////////////////////////////////////////////////////////////////////////
    //  for log
    ////////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * 로그 SELECT
	 * @param logType
	 * @param date
	 * @return
	 */
	public Cursor selectLog(String logType, String date) 
	{
		
		// Rows for one log type and one _DATE value, oldest insert first by _ID.
		String sql = ""
			+ " SELECT *"
			+ "  FROM TBL_LOGS"
			+ " WHERE LOG_TYPE_FLAG=?"
			+ " AND _DATE=?"
			+ " ORDER BY _ID ASC ";
		
		return rawQuery(sql, new String[] { String.valueOf(logType), String.valueOf(date) });
	}
	
	/**
	 * 로그 INSERT
	 * @param logs
	 * @return
	 */
	public long insertLog(Logs logs) 
	{
		ContentValues values = new ContentValues();
		values.put("_DATE", logs.date);
		values.put("_TIME", logs.time);
		values.put("LOG_TYPE_FLAG", logs.logFlag);
		
		// Flags other than "A" or "P" store only date, time and flag.
		if("A".equals(logs.logFlag)) 
		{
			values.put("API", logs.api);
			values.put("PARAM", logs.param);
			values.put("RESULT", logs.result);
		}
		else if("P".equals(logs.logFlag)) 
		{
			values.put("PRIVATELOG", logs.privateLog);
		}
		
		return insert("TBL_LOGS", null, values);
	}
	
	/**
	 * 로그 DELETE
	 * @return
	 */
	public long deleteLog(String date) 
	{
		// Removes every log row for the given _DATE across all types.
		return delete("TBL_LOGS", "_DATE=?", new String[]{date});
	}
	
	public static String getStringFromCursor(Cursor cursor, String column) 
	{

		// Throws IllegalArgumentException when the column is not in the cursor, rather than
		// reading index -1.
		int index = cursor.getColumnIndexOrThrow(column);
		return cursor.getString(index);
		
	}		
	
	public void showAllTable(String... tables) 
	{
		for(String tableName : tables) 
		{
			CLog.d("-----------------------------------table name:" + tableName + "-----------------------------------");
			// Dumps every row of each named table, columns then rows, each value followed by "|",
			// to the debug log.
			Cursor c = query(tableName, null, null, null, null, null, null);
			StringBuilder columnList = new StringBuilder(); 
			for(String columnName : c.getColumnNames()) 
			{
				columnList.append(columnName + "|"); 
			}
			
			StringBuilder dataList = new StringBuilder(); 
			while(c.moveToNext()) 
			{
				StringBuilder dataRow = new StringBuilder(); 
				for(String columnName : c.getColumnNames()) 
				{
					dataRow.append(getStringFromCursor(c, columnName) + "|"); 
				}
			
				dataList.append(dataRow.toString() + "\n");
			}
			
			CLog.d("======== column ========");
			CLog.d(columnList.toString());
			CLog.d("========  data  ========");
			CLog.d(dataList.toString());
			CLog.d("----------------------------------------------------------------------");
			CLog.d(" ");
		}
		
	}
	
	public void testInsertMsgGrp(String msgCode, int count) 
	{
		
		Msg msg = null;
		// count must be at least 1: the group row after the loop is built from the last message
		// created.
		for(int i = 0; i < count; i++) 
		{
			msg = new Msg();
			msg.userMsgId = String.valueOf(i);
			msg.msgGrpNm = "테스트";
			msg.pushTitle = "push title";
			msg.pushMsg = "push message" + i;
			msg.msgText = "message text";
			msg.msgGrpCd = msgCode;
			msg.msgId = "1000" + i;
			msg.msgType = "A";
			// Math.random() * 2 truncated is 0 or 1, so about half the seeded messages are read.
			int rnd = (int)(Math.random() * 2);
			if(rnd > 0) 
			{
				msg.readYn = "Y";
			}
			else 
			{
				msg.readYn = "N";
			}
			msg.expireDate = "20140224" + "000000";
			msg.regDate = "20140211" + "215500";
			
			insertMsg(msg);
			
		}
		
		MsgGrp msgGrp = new MsgGrp();
		msgGrp.msgGrpNm = msg.msgGrpNm;
		msgGrp.msgText = msg.msgText;
		msgGrp.msgGrpCd = msg.msgGrpCd;
		msgGrp.msgId = msg.msgId;
		msgGrp.msgType = msg.msgType;
		msgGrp.newMsgCnt = "" + count;
		msgGrp.regDate = msg.regDate;
		
		// The group row is inserted from the last Msg, so NEW_MSG_CNT comes from the insert's own
		// count subquery rather than from msgGrp.
		insertMsgGrp(msg);
		
	}

	public void testInsertLogs(String type, int count) 
	{
		for(int i = 0; i < count; i++)
		{
			Logs logs = new Logs();
			logs.date = "20140204";
			// Time values are "14122" followed by the index, so indexes above 9 give longer
			// strings.
			logs.time = "14122" + i;
			logs.logFlag = type;
			
			if("A".equals(type)) 
			{
				logs.api = "deviceCert";
				logs.param = "{\"asdasdasdasdasd\"}";
				logs.result = "{\"asdasd\":\"asdasdasd\"}";
			}
			else if("P".equals(type))
			{
				logs.privateLog = "1";
			}
			
			insertLog(logs);
		}
			
	}
	
	public void testSelectLogs(String type, String date) 
	{
		Cursor c = selectLog(type, date);
		StringBuilder dataList = new StringBuilder(); 
		// Prints each row of selectLog as "|"-separated values.
		while(c.moveToNext()) 
		{
			StringBuilder dataRow = new StringBuilder(); 
			for(String columnName : c.getColumnNames()) 
			{
				dataRow.append(getStringFromCursor(c, columnName) + "|"); 
			}
		
			dataList.append(dataRow.toString() + "\n");
		}
		
		CLog.d("========  data  ========");
		CLog.d(dataList.toString());
	}
	
	public void testDelectLogs(String date) 
	{
		deleteLog(date);
	}
	
	public void testUpdateLogs() 
	{
		String sql = ""
			+ " SELECT *"
			+ "  FROM TBL_LOGS";
		
		Cursor c = rawQuery(sql, null); 
		CLog.e("" + c.getCount());
		while(c.moveToNext()) 
		{
			Logs logs = new Logs(c);
			CLog.e(logs.id + " " + logs.time);
			// Only times starting with "24" are rewritten, e.g. "241530" becomes "001530"; a "24"
			// found later in the string leaves the row unchanged.
			int index = logs.time.indexOf("24");
			if(index != -1) 
			{
				if(index == 0) 
				{
					String temp = logs.time.substring(2, (logs.time.length()));
					logs.time = "00" + temp;
					
					CLog.e(logs.id + " " + logs.time);
					
					CLog.e(testUpdate(logs.id, logs.time) + "");
				}
				
			}
			
		}
		
	}
	
	public long testUpdate(String id, String time) 
	{
		ContentValues values = new ContentValues();
		values.put("_TIME", time);
		// Sets _TIME on the row with this _ID and returns what update reports.
		return update("TBL_LOGS", values, "_ID=?", new String[]{id});
	}	
}
