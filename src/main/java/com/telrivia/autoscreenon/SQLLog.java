package com.telrivia.autoscreenon;

import android.content.Context;
import android.database.Cursor;
import android.text.format.Time;
import android.util.Log;

/**
 * Wraps a database adapter that is opened in the constructor and stays open until onDestroy. Each
 * writeLog call always goes to logcat, because DEBUG is true, and is stored as a timestamped row
 * only while auto-logging is on. Reading, deleting and clearing go straight to the adapter.
 */
class SQLLog {
	MyDataBaseAdapter m_MyDataBaseAdapter;
	final static String TAG = "OMD";
	final static boolean DEBUG = true;
	private boolean mAutoLog = true;
	
	public SQLLog(Context context, boolean autoLog) {
		m_MyDataBaseAdapter = new MyDataBaseAdapter(context);
		m_MyDataBaseAdapter.open();
		mAutoLog = autoLog;
	}
	
	public void onDestroy() {
		m_MyDataBaseAdapter.close();
	}
	
	public Cursor getAllLog()
	{
		return m_MyDataBaseAdapter.fetchAllData();
	}
	
	public boolean deleteLog(int row)
	{
		return m_MyDataBaseAdapter.deleteData(row);
	}
	
	public boolean clearLog()
	{
		return m_MyDataBaseAdapter.clearData();
	}
	
	public void writeLog(String data) {
		if (DEBUG)
			Log.i(TAG, data);
		// The flag gates only the database row; the logcat line above is written either way.
		if (mAutoLog)
		{
		    m_MyDataBaseAdapter.insertData(getTime(), data);
		}
	}
	private String getTime() {
		Time t = new Time();
		t.setToNow(); // 取得系统时间。
		// Yields year.month.day, four spaces, then hours:minutes:seconds, all in local time.
		return t.format("%Y.%m.%d    %H:%M:%S");
	}
	
	public void setAutoLog(boolean autoLog)
	{
		// Affects only later writeLog calls; rows already stored stay.
		mAutoLog = autoLog;
	}
}
