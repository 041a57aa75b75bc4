// 进程内替身：代替环信 EaseMob 2.x SDK 的 com.easemob.chat.EMChat。
// 保存应用 Context（用于发送新消息广播），setAppInited() 后才把暂存的群事件交给监听器。
package com.easemob.chat;

import android.content.Context;

public class EMChat {

	private static final EMChat instance = new EMChat();

	private volatile Context appContext;
	private volatile boolean appInited;

	public static EMChat getInstance() {
		return instance;
	}

	/** 可选：由 Application 调用；否则第一次录音时从 VoiceRecorder 取得 Context（以最近一次调用的应用为准） */
	public void init(Context context) {
		if (context != null) {
			Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
			if (appContext != null && appContext != app) {
				// 新的应用进程（测试里每次新建 Application）：上一个进程注册的监听器随之失效
				EMGroupManager.getInstance().clearGroupChangeListeners();
			}
			appContext = app;
		}
	}

	Context getAppContext() {
		return appContext;
	}

	/** 应用已注册好监听器，可以接收事件 */
	public void setAppInited() {
		appInited = true;
		EMGroupManager.getInstance().deliverPendingEvents();
	}

	boolean isAppInited() {
		return appInited;
	}
}
