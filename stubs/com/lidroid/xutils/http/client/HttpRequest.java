// 替身 (stand-in): replaces xUtils 2's com.lidroid.xutils.http.client.HttpRequest, which no registry serves.
// Only its nested HttpMethod enum is used by the app.
package com.lidroid.xutils.http.client;

public final class HttpRequest {

	private HttpRequest() {
	}

	public enum HttpMethod {
		GET, POST, PUT, DELETE;

		/** 只有 POST/PUT 发送请求体 (GET 带的 entity 被忽略). */
		public boolean hasBody() {
			return this == POST || this == PUT;
		}
	}
}
