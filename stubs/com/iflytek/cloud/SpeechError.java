// 替身 (stand-in): replaces com.iflytek.cloud.SpeechError of the iFlytek MSC speech SDK (not served by any
// registry): an error code with its description.
package com.iflytek.cloud;

public class SpeechError extends Exception {

	private final int mCode;

	public SpeechError(int code, String description) {
		super(description);
		mCode = code;
	}

	public String getPlainDescription(boolean withCode) {
		return withCode ? getMessage() + " (错误码:" + mCode + ")" : getMessage();
	}
}
