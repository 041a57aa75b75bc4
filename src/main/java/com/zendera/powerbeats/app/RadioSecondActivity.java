/*
 * Loads the subcategories of the category in the "firstId" extra through RadioSecondThread. One
 * shared handler parses them into parallel id and title lists and shows the first one at once.
 * Showing a subcategory starts RadioThirdThread for its albums; they return through the same
 * handler and fill the list. Tapping an album opens SpecialActivity with its id. The "more" button
 * picks another subcategory by title, which is matched back to its index.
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
import android.widget.ListView;
import android.widget.TextView;

import com.zendera.powerbeats.Common.CommonM;
import com.zendera.powerbeats.bean.SpecialBean;
import com.zendera.powerbeats.thread.RadioSecondThread;
import com.zendera.powerbeats.thread.RadioThirdThread;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 电台二级分类：选择二级标题(SecondTitleActivity)，列出其下的专辑(行布局同 radiosecond_item)，点击进入专辑(SpecialActivity)
 */
public class RadioSecondActivity extends Activity implements View.OnClickListener {

	private static final String Tag = "RadioSecondActivity";
	private Button radio_second_back;
	private Button radio_second_more;
	private TextView radio_second_title;
	private ListView radio_second_listview;
	/**
	 * Replaced by the intent extra, which is null when absent; the value is passed to both threads
	 * unchanged.
	 */
	private String firstId = "";
	/**
	 * Declared as ArrayList because it is sent with putStringArrayListExtra. It is parallel to
	 * secondIds: index i in both describes one subcategory.
	 */
	private ArrayList<String> secondTitles = new ArrayList<String>(); // 二级标题
	private List<String> secondIds = new ArrayList<String>(); // 二级标题id
	/**
	 * Replaced on each album result and indexed by row position in the click listener.
	 */
	private List<SpecialBean> albumlist = new ArrayList<SpecialBean>(); // 专辑

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.v("Tag", Tag);
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.radio_second);
		firstId = getIntent().getStringExtra("firstId");
		radio_second_back = (Button) findViewById(R.id.radio_second_back);
		radio_second_more = (Button) findViewById(R.id.radio_second_more);
		radio_second_title = (TextView) findViewById(R.id.radio_second_title);
		radio_second_listview = (ListView) findViewById(R.id.radio_second_listview);
		radio_second_back.setOnClickListener(this);
		radio_second_more.setOnClickListener(this);
		radio_second_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				startActivity(new Intent(RadioSecondActivity.this, SpecialActivity.class)
						.putExtra("album_id", albumlist.get(position).getId()));
			}
		});
		// The request runs on a plain thread, and its result comes back through handler with
		// RADIOSECONDTHREADCODE.
		new Thread(new RadioSecondThread(firstId, handler, this)).start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.radio_second_back:
			finish();
			break;
		case R.id.radio_second_more:
			// Does nothing until the subcategories have loaded.
			if (secondTitles.size() > 0) {
				startActivityForResult(new Intent(this, SecondTitleActivity.class)
						.putStringArrayListExtra(SecondTitleActivity.SECONDTITLELISTCODE, secondTitles),
						SecondTitleActivity.SECONDTITLECODE);
			}
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Compares the result code, not the request code, with SECONDTITLECODE, so the picker must
		// finish with that code. The chosen title comes back under the same key used to send the
		// list.
		if (resultCode == SecondTitleActivity.SECONDTITLECODE && data != null) {
			// Looked up by title, so if two subcategories share a title, the first one's index is
			// used. An unknown title is ignored.
			int index = secondTitles.indexOf(data.getStringExtra(SecondTitleActivity.SECONDTITLELISTCODE));
			if (index >= 0) {
				showSecond(index);
			}
		}
	}

	// 显示第index个二级标题并加载其专辑
	private void showSecond(int index) {
		radio_second_title.setText(secondTitles.get(index));
		// Paging arguments are fixed at "0" and "20". Albums arrive through handler with
		// RADIOTHIRDTHREADCODE.
		new Thread(new RadioThirdThread(firstId, secondIds.get(index), "0", "20",
				handler, this)).start();
	}

	// 解析二级标题: data.sub_category_list[{id,title}]
	private void parseSecond(String json) {
		try {
			JSONObject Strjson = new JSONObject(json);
			// Only error_code 0 adds entries. If a JSONException occurs partway through the loop,
			// the pairs added before it are kept.
			if (Strjson.getInt("error_code") == 0) {
				JSONArray array = Strjson.getJSONObject("data").getJSONArray("sub_category_list");
				for (int i = 0; i < array.length(); i++) {
					JSONObject item = array.getJSONObject(i);
					// The id and title are appended together, so index i in both lists stays one
					// subcategory.
					secondIds.add(item.getString("id"));
					secondTitles.add(item.getString("title"));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// An empty reply to either request is treated as no network, and the lists stay as
			// they are.
			if (msg.obj == null || msg.obj.toString().equals("")) {
				CommonM.setToast(RadioSecondActivity.this, getString(R.string.nointenet));
				return;
			}
			switch (msg.arg1) {
			case RadioSecondThread.RADIOSECONDTHREADCODE:
				parseSecond(msg.obj.toString());
				// The first subcategory is shown automatically; if there are none, the album list
				// stays empty.
				if (secondTitles.size() > 0) {
					showSecond(0);
				}
				break;
			case RadioThirdThread.RADIOTHIRDTHREADCODE:
				// albumlist is replaced before the titles are built, so row i maps to entry i for
				// the click listener.
				albumlist = RadioThirdThread.thirdlist(msg.obj.toString());
				List<String> list = new ArrayList<String>();
				for (SpecialBean special : albumlist) {
					list.add(special.getTitle());
				}
				radio_second_listview.setAdapter(new ArrayAdapter<String>(RadioSecondActivity.this,
						R.layout.radiosecond_item, R.id.radiosecond_item_text, list));
				break;
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Analytics tracking for this page, paired with onPause.
		MobclickAgent.onPageStart("电台分类");
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		MobclickAgent.onPageEnd("电台分类");
	}
}
