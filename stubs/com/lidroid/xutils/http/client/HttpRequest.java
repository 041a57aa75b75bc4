// 替身 (stand-in): replaces xUtils 2's com.lidroid.xutils.http.client.HttpRequest, which no registry serves.
// Only its nested HttpMethod enum is used by the app.
package com.lidroid.xutils.http.client;

public final class HttpRequest {

	private HttpRequest() {
	}

	public enum HttpMethod {
		GET, POST, PUT, DELETE;

		/** xUtils 的请求都可带 entity: 版本检查用 GET 发 JSON 请求体 (HttpURLConnection 带请求体时改用 POST); DELETE 不带. */
		public boolean hasBody() {
			return this != DELETE;
		}
	}
}
