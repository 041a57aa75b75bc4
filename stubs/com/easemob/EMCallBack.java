// 进程内替身：代替环信 EaseMob 2.x SDK 的 com.easemob.EMCallBack（聊天服务器不在本环境，全部在本进程内完成）。
package com.easemob;

public interface EMCallBack {

	void onSuccess();

	void onError(int code, String message);

	void onProgress(int progress, String status);
}
