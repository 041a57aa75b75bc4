// 替身 (stand-in): replaces com.iflytek.cloud.InitListener of the iFlytek MSC speech SDK (not served by any
// registry): told once the speech engine is ready (ErrorCode.SUCCESS) or failed.
package com.iflytek.cloud;

public interface InitListener {
	void onInit(int code);
}
