// 替身 (stand-in): replaces Umeng analytics' com.umeng.analytics.MobclickAgent, which no registry serves.
// The app only reports page views and events to it; this stand-in records nothing.
package com.umeng.analytics;

import android.content.Context;

public final class MobclickAgent {

	private MobclickAgent() {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void onPageStart(String pageName) {
	}

	public static void onPageEnd(String pageName) {
	}

	public static void onEvent(Context context, String eventId) {
	}
}
