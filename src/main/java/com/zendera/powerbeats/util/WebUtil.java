/*
 * Opens one HttpURLConnection per call, checks the status, hands the body stream to
 * HttpUtil.readString and disconnects in finally on every path.
 */
package com.zendera.powerbeats.util;

import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 同步GET请求，返回应答文本(电台接口)。须在子线程中调用。
 */
public class WebUtil {

	private static final String Tag = "WebUtil";

	/**
	 * GET url，返回应答文本；网络错误或非2xx应答返回""
	 */
	public static String getStrResult(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15 * 1000);
			conn.setReadTimeout(30 * 1000);
			conn.setRequestMethod("GET");
			conn.setUseCaches(false);
			int code = conn.getResponseCode();
			// Because failures also return "", a caller cannot tell them apart from a 2xx reply
			// with an empty body; only the log line shows the cause.
			if (code < 200 || code >= 300) {
				Log.e(Tag, url + " -> HTTP " + code);
				return "";
			}
			return HttpUtil.readString(conn.getInputStream());
		} catch (IOException e) {
			Log.e(Tag, url + " -> " + e);
			return "";
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
