// 进程内替身：代替环信 EaseMob 2.x SDK 的 com.easemob.chat.MessageBody（EMMessage.getBody() 的类型）。
package com.easemob.chat;

public abstract class MessageBody {
}
