// 进程内替身：代替环信 EaseMob 2.x SDK 的 com.easemob.chat.VoiceMessageBody（本地语音文件 + 时长）。
package com.easemob.chat;

import java.io.File;

public class VoiceMessageBody extends MessageBody {

	final File file;
	final int length;// 秒

	public VoiceMessageBody(File file, int length) {
		this.file = file;
		this.length = length;
	}

	public String getLocalUrl() {
		return file.getAbsolutePath();
	}
}
