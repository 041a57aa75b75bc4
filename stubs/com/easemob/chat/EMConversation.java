// 进程内替身：代替环信 EaseMob 2.x SDK 的 com.easemob.chat.EMConversation（内存中的会话消息列表）。
package com.easemob.chat;

import java.util.ArrayList;
import java.util.List;

public class EMConversation {

	final String id;
	private final List<EMMessage> messages = new ArrayList<EMMessage>();
	private int unreadMsgCount;

	EMConversation(String id) {
		this.id = id;
	}

	public synchronized void addMessage(EMMessage msg) {
		for (EMMessage m : messages) {
			if (m.msgId.equals(msg.msgId)) {
				return;
			}
		}
		messages.add(msg);
		if (msg.direct == EMMessage.Direct.RECEIVE) {
			unreadMsgCount++;
		}
		EMChatManager.getInstance().putMessage(msg);
	}

	public synchronized void resetUnreadMsgCount() {
		unreadMsgCount = 0;
	}
}
