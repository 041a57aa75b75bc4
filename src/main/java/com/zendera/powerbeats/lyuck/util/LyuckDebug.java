/*
 * Writes debug text to the error log under a fixed Lyuck tag.
 */
package com.zendera.powerbeats.lyuck.util;

import android.util.Log;

public class LyuckDebug {

	public static final boolean DEBUG = true;
	
	public static void showLog(String debugInfo){
		Log.e("Lyuck", "--Lyuck--" + debugInfo);
	}
}
