// 替身 (stand-in): replaces com.iflytek.cloud.ErrorCode of the iFlytek MSC speech SDK (not served by any registry).
package com.iflytek.cloud;

public class ErrorCode {
	public static final int SUCCESS = 0;
}
