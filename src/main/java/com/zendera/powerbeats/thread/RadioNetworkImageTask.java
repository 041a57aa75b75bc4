/*
 * Downloads a radio JSON string in the background and offers parsers that turn such strings into
 * beans. execute runs doInBackground off the main thread to fetch targetUrl into resultStr.
 * onPostExecute then runs on the main thread and sends that string to the caller's handler with
 * TYPEID in arg1, so one handler can tell several requests apart. The public parse methods are
 * separate helpers: each takes a JSON string, requires error_code 0, reads the data node and
 * rebuilds its list field on every call.
 */
package com.zendera.powerbeats.thread;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.zendera.powerbeats.bean.AlbumBean;
import com.zendera.powerbeats.bean.RadioBean;
import com.zendera.powerbeats.bean.RadioMainOneBean;
import com.zendera.powerbeats.bean.SpecialBean;
import com.zendera.powerbeats.util.WebUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RadioNetworkImageTask extends AsyncTask<Void, Void, Void> {

	public static final int MAINCODE = 141013;
	public static final int SPECIALCODE = 141014;
	public static final int FIRSTCODE = 141015;
	public static final int CATEGORYCODE = 141022;

	public static final String ERRORCODE = "error_code";
	private static final String DATACODE = "data";
	private static final String DURATIONCODE = "duration";
	private static final String TITLECODE = "title";
	private static final String PLAYMP3URLCODE = "play_mp3_url";
	public static final String CATEGORYLISTARRAYITEM = "list";
	private static final String FILESIZECODE = "file_size";
	private static final String ALBUMTITLECODE = "album_title";
	private static final String BANNERIDCODE = "banner_id";
	private static final String UPDATEDATCODE = "updated_at";
	private static final String IMAGEURLCODE = "image_url";
	private static final String IDCODE = "id";
	private static final String DATAORDERCODE = "data_order";
	private static final String ISHIDECODE = "is_hide";
	private static final String STARTEDATCODE = "started_at";
	public static final String ALBUMIDCODE = "album_id";
	private static final String ALBUMIMAGEURLCODE = "album_image_url";

	private static final String HASNEXTCODE = "has_next";

	public static final String FOCUSLIST = "focus_list";
	public static final String CATEGORYLIST = "category_list";
	/**
	 * Holds the body fetched in doInBackground. It is read in onPostExecute, which AsyncTask runs
	 * only after doInBackground has finished.
	 */
	private String resultStr = "";
	/**
	 * Each parser assigns a fresh list to its field on every call, so a list returned by an
	 * earlier parse is not changed by a later one.
	 */
	private List<RadioBean> radiolist = null;
	private List<RadioMainOneBean> radiomainlist = null;
	private List<SpecialBean> speciallist = null;
	private Context mContext;
	private int TYPEID;
	private String targetUrl;
	private Handler handler;

	public RadioNetworkImageTask(Context mContext, Handler handler,
			String targetUrl, int TYPEID) {
		this.mContext = mContext;
		this.TYPEID = TYPEID;
		this.targetUrl = targetUrl;
		this.handler = handler;
		Log.e("URL", targetUrl);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	// 作用：用于在后台执行比较耗时的操作,此方法不能进行UI操作。在执行过程中可以调用publishProgress()来更新任务的进度
	@Override
	protected Void doInBackground(Void... params) {
		// 主界面数据
		resultStr = WebUtil.getStrResult(targetUrl);
		// Nothing is returned; the result reaches onPostExecute through the resultStr field
		// instead.
		return null;
	}

	// 作用：相当于Handler 处理UI的方式，在这里面可以使用在doInBackground 得到的结果处理操作UI。此方法在主线程执行，任务执行的结果作为此方法的参数返回
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		Log.e("resultStr", "resultStr:" + resultStr);
		Message mess = new Message();
		mess.obj = resultStr;
		// arg1 carries the caller's TYPEID back, while what stays 0.
		mess.arg1 = TYPEID;
		handler.sendMessage(mess);
	}

	// 解析电台第一层
	public List<RadioBean> getRadiofirst_Date(String json) {
		// Builds one RadioBean per element of data.category_list from its id, title and image_url.
		// A nonzero error_code gives an empty list. A missing key stops the loop and returns the
		// beans built before it.
		radiolist = new ArrayList<RadioBean>();
		try {
			JSONObject Strjson = new JSONObject(json);
			// A missing or non-numeric error_code throws here, and the method returns the
			// still-empty list.
			int error_code = Strjson.getInt(ERRORCODE);
			if (error_code == 0) {

				JSONArray strArray = Strjson.getJSONObject(DATACODE)
						.getJSONArray(CATEGORYLIST);

				for (int i = 0; i < strArray.length(); i++) {
					JSONObject strObject = strArray.getJSONObject(i);
					RadioBean radio = new RadioBean();
					radio.setRadioId(strObject.getString(IDCODE));
					radio.setRadioTitle(strObject.getString(TITLECODE));
					radio.setRadioImage_url(strObject.getString(IMAGEURLCODE));
					radiolist.add(radio);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return radiolist;
	}

	// 解析电台主页面
	public List<RadioMainOneBean> getRadioMainOneBean_Date(String json,
			String JsonType) {
		radiomainlist = new ArrayList<RadioMainOneBean>();
		try {
			JSONObject Strjson = new JSONObject(json);
			int error_code = Strjson.getInt(ERRORCODE);
			if (error_code == 0) {
				// 获取data节点的Json串
				JSONObject objectjson = Strjson.getJSONObject(DATACODE);
				// 根据需要解析的Json的种类获取解析的数组字段
				JSONArray strArray = objectjson.getJSONArray(JsonType);
				// When JsonType is "category_list", each element is a group whose "list" array is
				// flattened, so two groups of 3 and 2 entries yield 5 beans. Any other type, such
				// as "focus_list", maps each element directly to one bean.
				for (int i = 0; i < strArray.length(); i++) {
					JSONObject strObject = strArray.getJSONObject(i);
					// 如果非一级页面
					if (JsonType.equals(CATEGORYLIST)) {
						// 获取子item
						JSONArray arrayitem = strObject
								.getJSONArray(CATEGORYLISTARRAYITEM);
						// 遍历解析子item
						for (int j = 0; j < arrayitem.length(); j++) {
							JSONObject categoryObj = arrayitem.getJSONObject(j);
							// 添加到对应的Bean类
							radiomainlist = addMainBean(radiomainlist,
									categoryObj);
						}

					} else {
						radiomainlist = addMainBean(radiomainlist, strObject);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return radiomainlist;
	}

	// 添加到bean类中
	public List<RadioMainOneBean> addMainBean(
			List<RadioMainOneBean> radiomainlist, JSONObject strObject) {
		// A missing field throws inside this method's own try. That entry is then dropped, the
		// list comes back unchanged, and the caller's loop moves on to the next entry.
		RadioMainOneBean radio = new RadioMainOneBean();
		try {
			radio.setData_order(strObject.getString(DATAORDERCODE));
			radio.setAlbum_id(strObject.getString(ALBUMIDCODE));
			radio.setBanner_id(strObject.getString(BANNERIDCODE));
			radio.setId(strObject.getString(IDCODE));
			radio.setImage_url(strObject.getString(IMAGEURLCODE));
			radio.setIs_hide(strObject.getString(ISHIDECODE));
			radio.setStarted_at(strObject.getString(STARTEDATCODE));
			radio.setTitle(strObject.getString(TITLECODE));
			radio.setUpdated_at(strObject.getString(UPDATEDATCODE));
			radiomainlist.add(radio);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return radiomainlist;
	}

	// 解析电台Special页界面
	public List<SpecialBean> getSpecialBean_Date(String json, String JsonType) {
		// Follows the same walk as getRadioMainOneBean_Date, including the flattening of
		// category_list groups, but each entry becomes a SpecialBean with duration, file size and
		// mp3 URL.
		speciallist = new ArrayList<SpecialBean>();
		try {
			JSONObject Strjson = new JSONObject(json);
			int error_code = Strjson.getInt(ERRORCODE);
			if (error_code == 0) {
				// 获取data节点的Json串
				JSONObject objectjson = Strjson.getJSONObject(DATACODE);
				// 根据需要解析的Json的种类获取解析的数组字段
				JSONArray strArray = objectjson.getJSONArray(JsonType);
				for (int i = 0; i < strArray.length(); i++) {
					JSONObject strObject = strArray.getJSONObject(i);
					// 如果非一级页面
					if (JsonType.equals(CATEGORYLIST)) {
						// 获取子item
						JSONArray arrayitem = strObject
								.getJSONArray(CATEGORYLISTARRAYITEM);
						// 遍历解析子item
						for (int j = 0; j < arrayitem.length(); j++) {
							JSONObject categoryObj = arrayitem.getJSONObject(j);
							// 添加到对应的Bean类
							speciallist = addSpecialBean(speciallist,
									categoryObj);
						}

					} else {
						speciallist = addSpecialBean(speciallist, strObject);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return speciallist;
	}

	// 添加到Special类中
	public List<SpecialBean> addSpecialBean(List<SpecialBean> speciallist,
			JSONObject strObject) {
		// As in addMainBean, an entry missing any of the six fields is dropped rather than ending
		// the whole parse.
		SpecialBean special = new SpecialBean();
		try {
			special.setData_order(strObject.getString(DATAORDERCODE));
			special.setId(strObject.getString(IDCODE));
			special.setDuration(strObject.getString(DURATIONCODE));
			special.setFile_size(strObject.getString(FILESIZECODE));
			special.setTitle(strObject.getString(TITLECODE));
			special.setPlay_mp3_url(strObject.getString(PLAYMP3URLCODE));
			speciallist.add(special);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return speciallist;
	}

	// 解析播放专辑的Json串
	public AlbumBean getAlbumBean(String json) {
		// The album exists before parsing, so a nonzero error_code or unparsable input returns an
		// empty AlbumBean rather than null. A key missing partway through leaves it partly filled.
		AlbumBean album = new AlbumBean();
		try {
			JSONObject Strjson = new JSONObject(json);
			int error_code = Strjson.getInt(ERRORCODE);
			if (error_code == 0) {
				// 获取data节点的Json串
				JSONObject strObject = Strjson.getJSONObject(DATACODE);
				album.setAlbum_id(strObject.getString(ALBUMIDCODE));
				album.setAlbum_title(strObject.getString(ALBUMTITLECODE));
				album.setAlbum_image_url(strObject.getString(ALBUMIMAGEURLCODE));
				album.setHas_next(strObject.getString(HASNEXTCODE));
				return album;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return album;
	}
}
