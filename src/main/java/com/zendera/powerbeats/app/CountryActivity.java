/*
 * Shows a fixed list of countries and regions with their dial codes. The chosen code is returned
 * with RESULT_OK under "country", while the back button finishes with no result. Page visits are
 * reported to analytics from onResume and onPause.
 */
package com.zendera.powerbeats.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.umeng.analytics.MobclickAgent;

/**
 * 选择国家/地区：返回区号(extra "country")
 */
public class CountryActivity extends Activity implements View.OnClickListener {

	private static final String Tag = "CountryActivity";
	/**
	 * Parallel to CODES: entry i in each array describes the same place, so both arrays must keep
	 * the same length and order.
	 */
	private static final String[] COUNTRIES = { "中国", "香港", "澳门", "台湾",
			"美国", "日本", "韩国", "新加坡", "英国" };
	private static final String[] CODES = { "+86", "+852", "+853", "+886",
			"+1", "+81", "+82", "+65", "+44" };
	private Button country_back;
	private ListView country_listview;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Logs with the literal tag "Tag" and the class name as the message.
		Log.v("Tag", Tag);
		super.onCreate(savedInstanceState);
		// Must come before setContentView; requesting a window feature after the content is set
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.country);
		country_back = (Button) findViewById(R.id.country_back);
		country_back.setOnClickListener(this);
		country_listview = (ListView) findViewById(R.id.country_listview);
		String[] items = new String[COUNTRIES.length];
		for (int i = 0; i < items.length; i++) {
			// Example: row 0 shows the name, two spaces, then "+86".
			items[i] = COUNTRIES[i] + "  " + CODES[i];
		}
		country_listview.setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, items));
		country_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position indexes CODES directly, which works because the rows were built
				// from the same indices.
				setResult(RESULT_OK, new Intent().putExtra("country", CODES[position]));
				finish();
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Only the back button is registered with this listener.
		case R.id.country_back:
			finish();
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Analytics session and named-page tracking, ended by the matching calls in onPause.
		MobclickAgent.onResume(this);
		MobclickAgent.onPageStart("选择国家");
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		MobclickAgent.onPageEnd("选择国家");
	}
}
