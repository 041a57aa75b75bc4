// 替身 (stand-in): replaces xUtils 2's com.lidroid.xutils.http.callback.RequestCallBack, which no registry serves.
// All methods are called on the main thread by the stand-in HttpUtils.
package com.lidroid.xutils.http.callback;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;

public abstract class RequestCallBack<T> {

	public void onStart() {
	}

	public void onLoading(long total, long current, boolean isUploading) {
	}

	public abstract void onSuccess(ResponseInfo<T> responseInfo);

	public abstract void onFailure(HttpException error, String msg);
}
