/*
 * Passes an incoming chat message to the application's service for voice playback: the broadcast's
 * msgid extra is looked up in the chat manager and, when a message is found, handed to the
 * service's addVoice.
 */
package com.zendera.powerbeats.lyuck.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.zendera.powerbeats.application.PowerbeatsApplication;

/**
 * 接收新消息并交给服务播放语音
 */
public class NewMessageBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent != null) {
			String from = intent.getStringExtra("from");
			String msgId = intent.getStringExtra("msgid");

			EMMessage message = EMChatManager.getInstance().getMessage(msgId);

			// Ids the chat manager does not know are ignored; from is used only in the log line.
			if (message != null) {
				Log.e("", msgId + " ====from " + from + ": ");

				PowerbeatsApplication app = (PowerbeatsApplication) context.getApplicationContext();
				app.getmService().addVoice(message);
			}
		}
	}

}
