// 进程内替身：代替环信 EaseMob 2.x SDK 的 com.easemob.chat.EMChatManager。
// 聊天服务器不在本环境：登录只记住当前用户；群消息在本进程内“投递”给群里的其他成员，
// 即生成一份接收方副本，并发出新消息广播（extras: "msgid", "from"）。
package com.easemob.chat;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.easemob.EMCallBack;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EMChatManager {

	private static final String TAG = "EMChatManager";
	private static final String NEW_MESSAGE_ACTION = "com.easemob.chat.newmsg";
	private static final int ERROR_NOT_LOGIN = -1001;
	private static final int ERROR_INVALID_USER = -1002;
	private static final int ERROR_GROUP_NOT_EXIST = -1003;
	private static final int ERROR_NOT_IN_GROUP = -1004;
	private static final int ERROR_FILE_NOT_FOUND = -1005;

	private static final EMChatManager instance = new EMChatManager();

	private final EMChatOptions chatOptions = new EMChatOptions();
	private final Map<String, EMConversation> conversations = new HashMap<String, EMConversation>();
	private final Map<String, EMMessage> messages = new HashMap<String, EMMessage>();
	private volatile String currentUser;

	public static EMChatManager getInstance() {
		return instance;
	}

	/** 回调在调用线程上同步执行（调用方在 onSuccess 里会 finish() 界面） */
	public void login(String user, String password, EMCallBack callback) {
		// Only a null or empty name or a null password is rejected, and any password is accepted,
		// whereas the EaseMob SDK checks the credentials with its server.
		if (user == null || user.length() == 0 || password == null) {
			callback.onError(ERROR_INVALID_USER, "invalid user or password");
			return;
		}
		if (!user.equals(currentUser)) {
			EMGroupManager.getInstance().clearLocalGroups();
		}
		currentUser = user;
		callback.onSuccess();
		// 离线期间发给该用户的群事件
		EMGroupManager.getInstance().deliverPendingEvents();
	}

	public String getCurrentUser() {
		return currentUser;
	}

	public EMChatOptions getChatOptions() {
		return chatOptions;
	}

	public String getNewMessageBroadcastAction() {
		return NEW_MESSAGE_ACTION;
	}

	public synchronized EMConversation getConversation(String id) {
		EMConversation c = conversations.get(id);
		if (c == null) {
			c = new EMConversation(id);
			conversations.put(id, c);
		}
		return c;
	}

	public void resetAllUnreadMsgCount() {
		List<EMConversation> all;
		synchronized (this) {
			all = new ArrayList<EMConversation>(conversations.values());
		}
		for (EMConversation c : all) {
			c.resetUnreadMsgCount();
		}
	}

	public synchronized EMMessage getMessage(String msgId) {
		return msgId == null ? null : messages.get(msgId);
	}

	synchronized void putMessage(EMMessage msg) {
		messages.put(msg.msgId, msg);
	}

	/** 同步发送；群消息投递给本进程内群的其他成员 */
	public void sendMessage(EMMessage msg, EMCallBack callback) {
		String user = currentUser;
		if (user == null) {
			fail(msg, callback, ERROR_NOT_LOGIN, "not logged in");
			return;
		}
		if (msg.body instanceof VoiceMessageBody && !((VoiceMessageBody) msg.body).file.isFile()) {
			fail(msg, callback, ERROR_FILE_NOT_FOUND, "file not found");
			return;
		}
		EMGroup group = null;
		if (msg.chatType == EMMessage.ChatType.GroupChat) {
			group = EMGroupManager.getInstance().findGroup(msg.to);
			if (group == null) {
				fail(msg, callback, ERROR_GROUP_NOT_EXIST, "group not exist: " + msg.to);
				return;
			}
			if (!group.hasMember(user)) {
				fail(msg, callback, ERROR_NOT_IN_GROUP, user + " is not a member of group " + msg.to);
				return;
			}
		}
		msg.from = user;
		msg.status = EMMessage.Status.SUCCESS;
		getConversation(msg.to).addMessage(msg);
		callback.onSuccess();

		// Nothing is delivered for a one-to-one message: it stays only in the sender's
		// conversation under the recipient's id, whereas the SDK passes it through its server to
		// the recipient.
		if (group != null && group.getAffiliationsCount() > 1) {
			deliver(msg.receivedCopy());
		}
	}

	private void fail(EMMessage msg, EMCallBack callback, int code, String error) {
		msg.status = EMMessage.Status.FAIL;
		callback.onError(code, error);
	}

	/** 所有用户都在本进程内，一条广播即送达 */
	private void deliver(EMMessage received) {
		getConversation(received.to).addMessage(received);
		Context context = EMChat.getInstance().getAppContext();
		if (context == null) {
			Log.w(TAG, "no Context yet (EMChat.init not called), message " + received.msgId + " not broadcast");
			return;
		}
		Intent intent = new Intent(NEW_MESSAGE_ACTION);
		intent.putExtra("msgid", received.msgId);
		intent.putExtra("from", received.from);
		context.sendOrderedBroadcast(intent, null);
	}

	/** 重新“下载”接收到的语音：文件在本机，存在即成功 */
	public void asyncFetchMessage(EMMessage msg) {
		if (msg.body instanceof VoiceMessageBody) {
			File file = ((VoiceMessageBody) msg.body).file;
			msg.status = file.isFile() ? EMMessage.Status.SUCCESS : EMMessage.Status.FAIL;
		}
	}
}
