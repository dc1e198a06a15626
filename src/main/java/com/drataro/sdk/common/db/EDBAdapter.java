/*
 * Wraps SQLiteOpenHelper so subclasses only supply the database name, version and the create,
 * upgrade and error hooks. Creation and upgrade are forwarded to onDBCreate and onDBUpgrade. Each
 * public wrapper sends any exception to printError and returns null or -1 instead of throwing, so
 * callers get a sentinel rather than an error.
 */
package com.drataro.sdk.common.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * SQLite 공통 어댑터.
 * 하위 클래스가 생성자에서 super(c) 다음에 DATABASE_NAME, DATABASE_VERSION 을 정하므로
 * 데이터베이스는 처음 사용할 때 연다.
 */
public abstract class EDBAdapter {

	protected String DATABASE_NAME;
	/**
	 * Changing DATABASE_VERSION after the first getDB call has no effect, because the helper is
	 * created only once with the values present then.
	 */
	protected int DATABASE_VERSION = 1;

	private Context mContext;
	private SQLiteOpenHelper mHelper;

	public EDBAdapter(Context c) {
		// Keeping the application context when available avoids holding an Activity for as long as
		// the adapter lives.
		mContext = c.getApplicationContext() != null ? c.getApplicationContext() : c;
	}

	protected abstract void onDBCreate(SQLiteDatabase db);

	protected abstract void onDBUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

	protected abstract void printError(Exception e);

	/**
	 * 데이터베이스 (처음 호출 때 연다)
	 */
	protected synchronized SQLiteDatabase getDB() {
		if (mHelper == null) {
			mHelper = new SQLiteOpenHelper(mContext, DATABASE_NAME, null, DATABASE_VERSION) {
				@Override
				public void onCreate(SQLiteDatabase db) {
					onDBCreate(db);
				}

				@Override
				public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
					onDBUpgrade(db, oldVersion, newVersion);
				}
			};
		}
		return mHelper.getWritableDatabase();
	}

	public Cursor rawQuery(String sql, String[] selectionArgs) {
		try {
			return getDB().rawQuery(sql, selectionArgs);
		} catch (Exception e) {
			printError(e);
			// A failed query yields null here rather than an exception, which is distinct from a
			// cursor with zero rows.
			return null;
		}
	}

	public void execSQL(String sql, Object[] bindArgs) {
		try {
			getDB().execSQL(sql, bindArgs);
		} catch (Exception e) {
			printError(e);
		}
	}

	public long insert(String table, String nullColumnHack, ContentValues values) {
		try {
			return getDB().insert(table, nullColumnHack, values);
		} catch (Exception e) {
			printError(e);
			// insert, update and delete all use -1 for failure, which cannot be confused with a
			// real row id or a count of affected rows.
			return -1;
		}
	}

	public long update(String table, ContentValues values, String whereClause, String[] whereArgs) {
		try {
			return getDB().update(table, values, whereClause, whereArgs);
		} catch (Exception e) {
			printError(e);
			return -1;
		}
	}

	public long delete(String table, String whereClause, String[] whereArgs) {
		try {
			return getDB().delete(table, whereClause, whereArgs);
		} catch (Exception e) {
			printError(e);
			return -1;
		}
	}

	public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
			String groupBy, String having, String orderBy) {
		try {
			return getDB().query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
		} catch (Exception e) {
			printError(e);
			return null;
		}
	}
}
