/*
 * Shows the stored log rows from SQLLog in a list and offers a checkbox that turns recording on or
 * off. The checkbox writes its state to the shared preferences and passes it to the live log, so
 * the change applies at once and survives restarts. The list adapter is rebuilt on create, resume
 * and clear, and each rebuild closes the previous adapter's cursor.
 */
package com.telrivia.autoscreenon;

import android.app.Activity;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

public class LogActivity extends Activity{
	private ScreenApp mScreenApp;
	private SQLLog mLog; 
	LinearLayout m_LinearLayout = null;
	ListView m_ListView = null;
	CheckBox mRecordCheckBox ;
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
     	super.onCreate(savedInstanceState);
     	mScreenApp  = ScreenApp.getInstance();
     	mLog = mScreenApp.getLog();
		this.setContentView(R.layout.history);
		m_ListView  = (ListView)findViewById(R.id.listView_log);
		mRecordCheckBox = (CheckBox)findViewById(R.id.checkBox_record);
		// The listener is set before the saved value is applied below, so if that setChecked call
		// changes the box, this listener runs and writes the same value back.
		mRecordCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
		    	//save the update
				SharedPreferences.Editor editor = ScreenApp.prefs.edit();
				editor.putBoolean(ScreenApp.AUTOLOG_KEY, isChecked);
				editor.commit();
				
				mLog.setAutoLog(isChecked);
			}
		});
		//get the current setting
		mRecordCheckBox.setChecked(ScreenApp.prefs.getBoolean(ScreenApp.AUTOLOG_KEY, true));
		UpdataAdapter();
	}
    @Override
    protected void onResume()
    {
    	super.onResume();
    	UpdataAdapter();
    }
    
    protected void onDestroy() {
    	super.onDestroy();
    	// Only the current adapter's cursor is still open here; earlier ones were closed as each
    	// adapter was replaced.
    	if (m_ListView.getAdapter() != null)
    		((SimpleCursorAdapter) m_ListView.getAdapter()).getCursor().close();
	}

	public void UpdataAdapter()
	{
    	Cursor cur = mLog.getAllLog();
    	if (null != cur && cur.getCount() >= 0 )
    	{
    	   	// SimpleCursorAdapter copies the cursor's "time" and "data" columns into the two text
    	   	// views of each row; it also needs the cursor to carry an "_id" column.
    	   	ListAdapter adapter = new SimpleCursorAdapter(
    	    		this,                    //当前上下文 
    	    		R.layout.loglist, 	    //list的resource id 
    	    		cur, 					//游标 
    	    		new String[] {"time", "data"},    //“键”列表 
                    new int[] {R.id.textView1, R.id.textView2});   //值列表
    	   	// The new adapter is installed before the old cursor is closed, so the list never
    	   	// reads from a closed cursor.
    	   	ListAdapter old = m_ListView.getAdapter();
    	   	m_ListView.setAdapter(adapter);
    	   	if (old != null)
    	   		((SimpleCursorAdapter) old).getCursor().close();
    	}
	}
	public void onClickClear(View v) {
		// Every row is deleted, then the list is rebuilt so it shows the emptied table.
		mLog.clearLog();
		UpdataAdapter();
	}
}
