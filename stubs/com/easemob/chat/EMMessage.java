// 进程内替身：代替环信 EaseMob 2.x SDK 的 com.easemob.chat.EMMessage（只有本应用用到的语音群消息）。
package com.easemob.chat;

import java.util.concurrent.atomic.AtomicLong;

public class EMMessage {

	public enum Type {
		VOICE
	}

	public enum ChatType {
		Chat, GroupChat
	}

	public enum Direct {
		SEND, RECEIVE
	}

	public enum Status {
		SUCCESS, FAIL, INPROGRESS, CREATE
	}

	private static final AtomicLong nextId = new AtomicLong(System.currentTimeMillis() * 1000);

	public Direct direct;
	public Status status = Status.CREATE;

	final String msgId;
	final Type type;
	ChatType chatType = ChatType.Chat;
	String from;
	String to;
	MessageBody body;

	EMMessage(Type type, Direct direct, String from) {
		this.msgId = String.valueOf(nextId.incrementAndGet());
		this.type = type;
		this.direct = direct;
		this.from = from;
	}

	public static EMMessage createSendMessage(Type type) {
		return new EMMessage(type, Direct.SEND, EMChatManager.getInstance().getCurrentUser());
	}

	/** 接收方看到的副本：新的消息 id，方向为 RECEIVE，文件已在本地（即已“下载”）。 */
	EMMessage receivedCopy() {
		EMMessage m = new EMMessage(type, Direct.RECEIVE, from);
		m.chatType = chatType;
		m.to = to;
		m.body = body;
		m.status = Status.SUCCESS;
		return m;
	}

	public void setChatType(ChatType chatType) {
		this.chatType = chatType;
	}

	public ChatType getChatType() {
		return chatType;
	}

	public void addBody(MessageBody body) {
		this.body = body;
	}

	public MessageBody getBody() {
		return body;
	}

	/** 接收方：单聊为用户名，群聊为群 id */
	public void setReceipt(String to) {
		this.to = to;
	}

	public String getTo() {
		return to;
	}

	public String getFrom() {
		return from;
	}
}
