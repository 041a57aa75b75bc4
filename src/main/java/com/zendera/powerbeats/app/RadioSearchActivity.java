/*
 * Radio track search. A non-empty keyword, with a network available, builds a signed query URL and
 * starts a RadioNetworkImageTask. The handler parses the reply into SpecialBean tracks and lists
 * their titles. Tapping a row opens PlayActivity with that track's mp3 URL and title. tracklist is
 * replaced on each result, and rows are built from it in order, so row position and list index
 * match.
 */
package com.zendera.powerbeats.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.zendera.powerbeats.Common.CommonM;
import com.zendera.powerbeats.Common.CommonURL;
import com.zendera.powerbeats.bean.SpecialBean;
import com.zendera.powerbeats.thread.RadioNetworkImageTask;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * 电台搜索：按关键字搜索节目(platform/search/track)，点击播放
 */
public class RadioSearchActivity extends Activity implements View.OnClickListener {

	private static final String Tag = "RadioSearchActivity";
	/**
	 * Request code passed to the task and expected back in msg.arg1, so only this search's reply
	 * is handled.
	 */
	public static final int SEARCHCODE = 141025;
	private Button radio_search_back;
	private Button radio_search_btn;
	private EditText radio_search_edit;
	private ListView radio_search_listview;
	/**
	 * Kept after search so the handler can call its parser. It is null until the first search
	 * runs.
	 */
	private RadioNetworkImageTask radiotask;
	private List<SpecialBean> tracklist = new ArrayList<SpecialBean>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.v("Tag", Tag);
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.radio_search);
		radio_search_back = (Button) findViewById(R.id.radio_search_back);
		radio_search_btn = (Button) findViewById(R.id.radio_search_btn);
		radio_search_edit = (EditText) findViewById(R.id.radio_search_edit);
		radio_search_listview = (ListView) findViewById(R.id.radio_search_listview);
		radio_search_back.setOnClickListener(this);
		radio_search_btn.setOnClickListener(this);
		radio_search_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Position maps straight into tracklist because the title rows were built from it
				// in the same order.
				SpecialBean track = tracklist.get(position);
				// The album fields are sent as empty strings; only the track's URL and title come
				// from the result.
				startActivity(new Intent(RadioSearchActivity.this, PlayActivity.class)
						.putExtra(PlayActivity.ALBUM_IMAGE_URLCODE, "")
						.putExtra(PlayActivity.ALBUM_TITLECODE, "")
						.putExtra(PlayActivity.PLAY_MP3_URLCODE, track.getPlay_mp3_url())
						.putExtra(PlayActivity.TITLECODE, track.getTitle()));
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.radio_search_back:
			finish();
			break;
		case R.id.radio_search_btn:
			String keyword = radio_search_edit.getText().toString().trim();
			// A keyword that is empty after trimming shows a prompt and sends nothing.
			if (keyword.equals("")) {
				CommonM.setToast(this, "请输入关键字");
			} else if (!CommonM.detect(this)) {
				CommonM.setToast(this, getString(R.string.nointenet));
			} else {
				search(keyword);
			}
			break;
		}
	}

	// ak 为签名：MD5(参数 + ":search" + 密钥)
	private void search(String keyword) {
		try {
			// The keyword is URL-encoded as UTF-8, and paging is fixed at page 1 with 20 items.
			// The signature covers exactly this string, so it must be complete before hashing.
			String parameter = "src=" + "YOUR_SRC_ID" + "&keyword="
					+ URLEncoder.encode(keyword, "UTF-8") + "&page=1&count=20";
			// The signature comes first, followed by the same parameter string that was hashed.
			String Url = CommonURL.SEARCH_FUNCTION_URL + "?ak="
					+ CommonM.MD5(parameter + ":search" + "YOUR_SECRET") + "&" + parameter;
			radiotask = new RadioNetworkImageTask(this, handler, Url, SEARCHCODE);
			radiotask.execute();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Replies for other request codes, or with no payload, are dropped silently without a
			// toast.
			if (msg.arg1 != SEARCHCODE || msg.obj == null) {
				return;
			}
			// 结果与专辑节目列表同形: data.list[{data_order,id,duration,file_size,title,play_mp3_url}]
			tracklist = radiotask.getSpecialBean_Date(msg.obj.toString(),
					RadioNetworkImageTask.CATEGORYLISTARRAYITEM);
			// Only titles are shown, in tracklist order.
			List<String> list = new ArrayList<String>();
			for (SpecialBean track : tracklist) {
				list.add(track.getTitle());
			}
			// Each result sets a new adapter, replacing the previous rows.
			radio_search_listview.setAdapter(new ArrayAdapter<String>(RadioSearchActivity.this,
					R.layout.radiosecond_item, R.id.radiosecond_item_text, list));
			// An empty result still sets an empty adapter, clearing the old rows, and then shows a
			// toast.
			if (list.size() == 0) {
				CommonM.setToast(RadioSearchActivity.this, "没有找到相关节目");
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Analytics tracking for this page, paired with onPause.
		MobclickAgent.onPageStart("电台搜索");
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		MobclickAgent.onPageEnd("电台搜索");
	}
}
