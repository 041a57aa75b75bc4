/*
 * Fetches third-level radio data on a worker thread for a first and second id, passing
 * last_data_id and count along. The result goes to the caller's handler with arg1 set to
 * RADIOTHIRDTHREADCODE. The static thirdlist turns such a reply into SpecialBean items.
 */
package com.zendera.powerbeats.thread;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.zendera.powerbeats.Common.CommonMethods;
import com.zendera.powerbeats.bean.SpecialBean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RadioThirdThread implements Runnable {

	private static final String Tag = "RadioThirdThread";
	private Handler handler;
	private String secondId;
	private String last_data_id;
	private String count;
	public static final int RADIOTHIRDTHREADCODE = 141024;
	private String firstId;

	public RadioThirdThread(String firstId, String secondId,
			String last_data_id, String count, Handler handler, Context context) {
		Log.v("Tag", "RadioThirdThread");
		this.last_data_id = last_data_id;
		this.count = count;
		this.handler = handler;
		this.firstId = firstId;
		this.secondId = secondId;
	}

	@Override
	public void run() {
		Looper.prepare();
		Message mess = new Message();
		mess.arg1 = RADIOTHIRDTHREADCODE;

		mess.obj = CommonMethods.getRadioThirdData(firstId, secondId,
				last_data_id, count);
		handler.sendMessage(mess);
		// 已排队的消息处理完就结束循环, 线程随之退出
		Looper.myLooper().quitSafely();
		Looper.loop();
	}

	/**
	 * Reads data.album_list with no error_code check and reuses SpecialBean fields: play_times
	 * goes into duration, track_nums into file size, and image_url into the mp3 URL slot. A
	 * missing key stops the loop and returns the items parsed before it, and unparsable input
	 * returns an empty list.
	 */
	public static List<SpecialBean> thirdlist(String json) {
		List<SpecialBean> thirdlist = new ArrayList<SpecialBean>();

		try {
			JSONObject Strjson = new JSONObject(json);
			JSONArray albumArray = Strjson.getJSONObject("data")
					.getJSONArray("album_list");
			for (int i = 0; i < albumArray.length(); i++) {
				JSONObject strObject = albumArray.getJSONObject(i);
				SpecialBean special = new SpecialBean();
				special.setData_order(strObject.getString("data_order"));
				special.setDuration(strObject.getString("play_times"));
				special.setFile_size(strObject.getString("track_nums"));
				special.setId(strObject.getString("id"));
				special.setPlay_mp3_url(strObject.getString("image_url"));
				special.setTitle(strObject.getString("title"));
				thirdlist.add(special);
			}
			return thirdlist;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return thirdlist;
	}
}
