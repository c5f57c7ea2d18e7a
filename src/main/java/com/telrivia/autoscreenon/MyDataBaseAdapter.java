/*
 * Keeps log entries in one SQLite table holding an auto-numbered id, a time string and an entry
 * text. A caller constructs the adapter and calls open() to get the writable handle that every
 * other call uses, then calls close() when done. The nested helper creates the table on first use;
 * on a version change it drops the table and recreates it empty.
 */
package com.telrivia.autoscreenon;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The history log's store: one row for each entry, with its time and text.
 */
class MyDataBaseAdapter {
	private static final String DB_NAME = "screen_log.db";
	/**
	 * Raising this makes onUpgrade run on existing installs, which discards every stored log row.
	 */
	private static final int DB_VERSION = 1;
	private static final String TABLE = "log";
	static final String KEY_ID = "_id";
	static final String KEY_TIME = "time";
	static final String KEY_DATA = "data";

	private final DatabaseHelper mDatabaseHelper;
	/**
	 * Stays null until open() is called, so an insert, fetch or delete made before that fails with
	 * a NullPointerException.
	 */
	private SQLiteDatabase mSQLiteDatabase = null;

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + TABLE + " (" + KEY_ID
					+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + KEY_TIME
					+ " TEXT, " + KEY_DATA + " TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS " + TABLE);
			onCreate(db);
		}
	}

	public MyDataBaseAdapter(Context context) {
		mDatabaseHelper = new DatabaseHelper(context);
	}

	public void open() {
		mSQLiteDatabase = mDatabaseHelper.getWritableDatabase();
	}

	public void close() {
		mDatabaseHelper.close();
	}

	public long insertData(String time, String data) {
		ContentValues values = new ContentValues();
		values.put(KEY_TIME, time);
		values.put(KEY_DATA, data);
		// Returns the new row's id, or -1 if SQLite refuses the insert.
		return mSQLiteDatabase.insert(TABLE, null, values);
	}

	// Rows of the same second keep the order they were written in.
	public Cursor fetchAllData() {
		// The time column is compared as text, so the order follows real time only for fixed-width
		// strings written largest unit first, like the tests' "2026.01.01    00:00:00".
		return mSQLiteDatabase.query(TABLE, new String[] { KEY_ID, KEY_TIME,
				KEY_DATA }, null, null, null, null, KEY_TIME + ", " + KEY_ID);
	}

	public boolean deleteData(int row) {
		// True only when a row with that id existed and was removed; a second call with the same
		// id returns false.
		return mSQLiteDatabase.delete(TABLE, KEY_ID + " = ?",
				new String[] { String.valueOf(row) }) > 0;
	}

	public boolean clearData() {
		return mSQLiteDatabase.delete(TABLE, null, null) > 0;
	}
}
