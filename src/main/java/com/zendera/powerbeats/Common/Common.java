/*
 * Builds query strings for the registration service and sends its SMS-code request.
 * GetTimeAndAPITokenPara stamps each call with the current Unix second and a token hashed from
 * that second plus the key. requre_sms_code appends these and the encoded phone number to
 * CommonURL.NewPath and queues a Volley GET on one shared queue.
 */
package com.zendera.powerbeats.Common;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * 公共变量与注册服务(registration)的请求参数
 */
public class Common {

	// 当前运动记录的GUID，运动结束时生成，空串表示没有
	public static String GUID = "";

	private static final String API_KEY = "YOUR_API_KEY";

	/**
	 * 时间戳与接口令牌参数：&time=秒&api_token=MD5(time+key)
	 */
	public static String GetTimeAndAPITokenPara() {
		// Whole seconds, not milliseconds: 12345678 ms gives "12345". The same string is both sent
		// as time and hashed, so the two always agree.
		String time = String.valueOf(System.currentTimeMillis() / 1000);
		return "&time=" + time + "&api_token=" + CommonM.MD5(time + API_KEY);
	}

	/**
	 * 把参数表拼成 &k=v&k2=v2 (URL编码)
	 */
	public static String GetUrlPara(Map<String, String> params) {
		StringBuilder sb = new StringBuilder();
		// Every pair gets a leading '&', including the first, so the result is meant to follow an
		// existing parameter; an empty map gives "".
		for (Map.Entry<String, String> e : params.entrySet()) {
			sb.append('&').append(encode(e.getKey())).append('=')
					.append(encode(e.getValue()));
		}
		return sb.toString();
	}

	private static RequestQueue queue;

	/**
	 * 请求短信验证码(Volley，应答在主线程回调)
	 */
	public static void requre_sms_code(Context context,
			Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener, String phone) {
		String url = CommonURL.NewPath + "?action=request_sms_code"
				+ GetTimeAndAPITokenPara() + "&identifier=" + encode(phone);
		if (queue == null) {// 一个请求队列反复使用, 不再每次新开分发线程
			// Built from the application context so that the static queue does not keep the
			// calling Activity alive.
			queue = Volley.newRequestQueue(context.getApplicationContext());
		}
		queue.add(new JsonObjectRequest(Request.Method.GET, url, (JSONObject) null,
				listener, errorListener));
	}

	private static String encode(String s) {
		try {
			return URLEncoder.encode(s == null ? "" : s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a charset every Java platform must support, so this fallback does not run
			// in practice.
			return s;
		}
	}
}
