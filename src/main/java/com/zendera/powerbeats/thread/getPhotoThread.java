/*
 * Fetches a stored picture by path. The constructor builds a body holding uid, token and pic_path
 * and at once starts a background thread that posts it to get_photo with the path appended;
 * creating the object is what starts the request. The reply reaches the caller's handler as
 * msg.obj, with msg.what set to tag so one handler can tell several requests apart.
 */
package com.zendera.powerbeats.thread;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.zendera.powerbeats.Common.CommonURL;
import com.zendera.powerbeats.util.HttpUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class getPhotoThread {
	
	private String strJson;
	
	public getPhotoThread(final Context context,final String path,final Handler handler,final int tag){
		
		SharedPreferences sp = context.getSharedPreferences("i_user", Context.MODE_PRIVATE);
		String uid = sp.getString("i_uid", "");
		String toten = sp.getString("token", "");
		
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("uid", uid);
			jsonObject.put("token", toten);
			jsonObject.put("pic_path", path);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		strJson = jsonObject.toString();
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				Log.e("", "---获取照片传的参数"+path);
				Log.e("", "---获取照片传的路径"+"https://server.example/pic/" + path);
				Message mess = new Message();
				// path is appended to the URL as given and is also sent as pic_path in the body.
				mess.obj = HttpUtil.getObjectResult( CommonURL.get_photo + path,
						strJson);
				mess.what= tag;
				Log.e("", "---获取照片返回数据"+mess.obj);
				handler.sendMessage(mess);
			}
		}).start();
		
		
	}

}
