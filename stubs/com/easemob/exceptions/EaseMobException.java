// 进程内替身：代替环信 EaseMob 2.x SDK 的 com.easemob.exceptions.EaseMobException。
package com.easemob.exceptions;

public class EaseMobException extends Exception {

	private static final long serialVersionUID = 1L;

	public EaseMobException(String message) {
		super(message);
	}
}
