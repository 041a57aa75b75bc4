/*
 * Chooses between a full download and a record fetch by whether the current user's i_data rows are
 * empty, and starts the chosen worker on a new thread.
 */
package com.zendera.powerbeats.c;

import android.app.Activity;
import android.database.Cursor;

import com.zendera.powerbeats.db.CommonDBM;
import com.zendera.powerbeats.thread.DownloadDBbyUid;
import com.zendera.powerbeats.thread.GetRecordThread;

public class CheckDB {
	private Activity context;
	
	public CheckDB(Activity context) {
		this.context = context;
	}
	
	/**
	 * Downloads the records when the local table is empty, otherwise fetches the records
	 * */
	public void OnCheck() {
		CommonDBM mM = new CommonDBM(context);
		// The empty where makes CommonDBM apply only its user condition, so the count is for the
		// logged-in user.
		Cursor cu = mM.queryData("i_data", "");
	    
	    if (cu.getCount() == 0) {
	    	Thread ti = new Thread(new DownloadDBbyUid(context));
	    	ti.start();
	    }else{
	    	Thread ti = new Thread(new GetRecordThread(context));
	    	ti.start();
	    }
	}
}
