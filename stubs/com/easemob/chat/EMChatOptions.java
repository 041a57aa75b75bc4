// 进程内替身：代替环信 EaseMob 2.x SDK 的 com.easemob.chat.EMChatOptions（只保存设置）。
package com.easemob.chat;

public class EMChatOptions {

	private boolean showNotificationInBackground = true;
	private boolean notifyBySoundAndVibrate = true;

	public void setShowNotificationInBackgroud(boolean show) {
		showNotificationInBackground = show;
	}

	public void setNotifyBySoundAndVibrate(boolean notify) {
		notifyBySoundAndVibrate = notify;
	}
}
