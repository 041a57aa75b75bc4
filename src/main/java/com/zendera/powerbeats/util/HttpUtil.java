/*
 * Sends a JSON body by POST and returns the reply text, blocking the calling thread.
 * getObjectResult wraps SendRequest and parses the text. Both report failure with an empty string
 * or null instead of exceptions.
 */
package com.zendera.powerbeats.util;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 同步HTTP请求：以JSON为请求体POST到服务器，返回服务器应答
 * (uid与token由调用者放在JSON里)。须在子线程中调用。
 */
public class HttpUtil {

	private static final String Tag = "HttpUtil";
	private static final int CONNECT_TIMEOUT = 15 * 1000;
	private static final int READ_TIMEOUT = 30 * 1000;

	/**
	 * POST JSON，返回应答文本；网络错误或非2xx应答返回""
	 */
	public static String SendRequest(String url, String json) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setUseCaches(false);
			conn.setRequestProperty("content-type", "application/json");
			// A null json sends an empty body; the fixed length sends a Content-Length header and
			// streams without buffering the whole request.
			byte[] body = (json == null ? "" : json).getBytes("UTF-8");
			conn.setFixedLengthStreamingMode(body.length);
			OutputStream out = conn.getOutputStream();
			out.write(body);
			out.flush();
			out.close();
			int code = conn.getResponseCode();
			// Non-2xx answers are logged and treated like network errors.
			if (code < 200 || code >= 300) {
				Log.e(Tag, url + " -> HTTP " + code);
				return "";
			}
			return readString(conn.getInputStream());
		} catch (IOException e) {
			Log.e(Tag, url + " -> " + e);
			return "";
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * POST JSON，返回解析后的JSON对象；失败返回null
	 */
	public static JSONObject getObjectResult(String url, String json) {
		String result = SendRequest(url, json);
		// An empty reply also covers a 2xx answer with no body, which is treated as a failure.
		if (result.equals("")) {
			return null;
		}
		try {
			return new JSONObject(result);
		} catch (JSONException e) {
			Log.e(Tag, url + " -> " + e);
			return null;
		}
	}

	static String readString(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int len;
			while ((len = in.read(buf)) != -1) {
				bos.write(buf, 0, len);
			}
			// Bytes are gathered first and decoded once, so a UTF-8 character split across
			// 4096-byte reads stays whole.
			return new String(bos.toByteArray(), "UTF-8");
		} finally {
			in.close();
		}
	}
}
