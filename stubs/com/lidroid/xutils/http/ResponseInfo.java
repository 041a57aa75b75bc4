// 替身 (stand-in): replaces xUtils 2's com.lidroid.xutils.http.ResponseInfo, which no registry serves.
// The answer handed to RequestCallBack.onSuccess: body and HTTP status code.
package com.lidroid.xutils.http;

public final class ResponseInfo<T> {
	public final T result;
	public final int statusCode;

	public ResponseInfo(T result, int statusCode) {
		this.result = result;
		this.statusCode = statusCode;
	}
}
