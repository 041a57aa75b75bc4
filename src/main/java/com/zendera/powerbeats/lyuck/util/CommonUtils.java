/*
 * Reports whether external storage is mounted read-write; a read-only mount counts as unavailable.
 */
package com.zendera.powerbeats.lyuck.util;

import android.os.Environment;

public class CommonUtils {

	/**
	 * 是否有可用的SD卡
	 */
	public static boolean isExitsSdcard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
