/*
 * Blocking calls for the account, SMS, feedback and radio catalogue endpoints, meant to run off
 * the main thread. Account calls send a JSON body through post, which logs the URL and the reply
 * and returns HttpUtil's text. Radio calls build a query string and go through radio, which puts a
 * signature in front before WebUtil fetches it. Callers parse the returned text themselves.
 */
package com.zendera.powerbeats.Common;

import android.util.Log;

import com.zendera.powerbeats.util.HttpUtil;
import com.zendera.powerbeats.util.WebUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 同步网络请求(在子线程中调用)，返回服务器应答文本，失败返回""
 */
public class CommonMethods {

	private static final String Tag = "CommonMethods";

	// 电台(多听)接口的来源与签名密钥
	private static final String RADIO_SRC = "YOUR_SRC_ID";
	private static final String RADIO_SECRET = "YOUR_SECRET";

	/**
	 * 登录 users/login {username, password}
	 */
	public static String Login(String username, String password) {
		JSONObject json = new JSONObject();
		// A JSONException only prints a trace; the request is still sent with whatever keys were
		// already added.
		try {
			json.put("username", username);
			json.put("password", password);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return post(CommonURL.Login, json.toString());
	}

	/**
	 * 发送短信验证码 sms/send {username, is_regist}
	 */
	public static String SendSMS(String strJson) {
		return post(CommonURL.Send_sms, strJson);
	}

	/**
	 * 请求短信验证 sms/check {username, is_regist}
	 */
	public static String request_sms(String strJson) {
		return post(CommonURL.request_sms, strJson);
	}

	/**
	 * 注册 {username, password, phone_code}
	 */
	public static String registration(String username, String password,
			int phone_code) {
		JSONObject json = new JSONObject();
		try {
			json.put("username", username);
			json.put("password", password);
			// phone_code goes into the body as a JSON number, not a string.
			json.put("phone_code", phone_code);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return post(CommonURL.registration, json.toString());
	}

	/**
	 * 重置密码 users/reset_pwd {username, code, password, rep_password}
	 */
	public static String resetSMS(String strJson) {
		return post(CommonURL.reset_pwd, strJson);
	}

	/**
	 * 意见反馈 feedback/send {uid, token, content, username}
	 */
	public static String feedbackThread(String strJson) {
		return post(CommonURL.feedBack, strJson);
	}

	/**
	 * 电台二级分类
	 */
	public static String getRadioSecondData(String firstId) {
		// The same string is hashed and then appended to the URL, so it must be identical in both
		// uses.
		String parameter = "src=" + RADIO_SRC + "&category_id=" + firstId;
		return radio(CommonURL.SECOND_FUNCTION_URL, parameter, "sub_category");
	}

	/**
	 * 电台二级分类下的专辑列表
	 */
	public static String getRadioThirdData(String firstId, String secondId,
			String last_data_id, String count) {
		// last_data_id and count page through the album list and are inserted exactly as given.
		String parameter = "src=" + RADIO_SRC + "&category_id=" + firstId
				+ "&sub_category_id=" + secondId + "&last_data_order="
				+ last_data_id + "&count=" + count;
		return radio(CommonURL.THIRD_FUNCTION_URL, parameter, "album");
	}

	private static String post(String url, String strJson) {
		Log.e(Tag, url);
		String result = HttpUtil.SendRequest(url, strJson);
		Log.e(Tag, "result: " + result);
		return result;
	}

	// ak 为签名：MD5(参数 + ":" + 资源名 + 密钥)
	private static String radio(String url, String parameter, String resource) {
		// Example: parameter "src=S&category_id=7" with resource "sub_category" hashes
		// "src=S&category_id=7:sub_category" followed by RADIO_SECRET. The URL becomes
		// url?ak=<hash>&src=S&category_id=7.
		String ak = CommonM.MD5(parameter + ":" + resource + RADIO_SECRET);
		return WebUtil.getStrResult(url + "?ak=" + ak + "&" + parameter);
	}
}
