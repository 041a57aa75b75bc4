/*
 * Lets the user pick one entry from a list of titles supplied by the caller and returns it as the
 * activity result. onCreate reads the list from the SECONDTITLELISTCODE extra and gives it to
 * titleAdapter for the grid. Tapping an item sends the chosen string back under the same key with
 * result code SECONDTITLECODE, then finishes. Touches that no view consumes close the screen
 * without a result.
 */
package com.zendera.powerbeats.app;

import com.zendera.powerbeats.application.PowerbeatsApplication;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;

/**
 * 二级标题列表
 * 
 */
public class SecondTitleActivity extends Activity {

	private GridView second_title_gridview;
	private ArrayList<String> strList = null;
	private LinearLayout layout;

	public static final int SECONDTITLECODE = 1027;
	public static final String SECONDTITLELISTCODE = "SECONDTITLELISTCODE";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.second_title);
		// Same crash hook as the other screens: it emails the trace, then hands the exception to
		// the saved default handler.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

			@Override
			public void uncaughtException(Thread thread, Throwable ex) {

				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				ex.printStackTrace(pw);

				//系统版本号
				String sdkVersion = Build.VERSION.SDK_INT+"\n";
				
				//手机型号
				String model = Build.MODEL+"\n";
				String info = sw.toString();
				Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
				sendIntent.setData(Uri.parse("mailto:bug-report@vendor.example")); 
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, "bug report");
				sendIntent.putExtra(Intent.EXTRA_TEXT,"Version code is "+sdkVersion+"Model is "+model+info );
				try {
					startActivity(sendIntent);
				} finally {
					// 交给系统原来的处理器结束进程
					if (PowerbeatsApplication.defaultHandler != null)
						PowerbeatsApplication.defaultHandler.uncaughtException(thread, ex);
				}
			}
		});
		second_title_gridview = (GridView) findViewById(R.id.second_title_gridview);
		layout = (LinearLayout) findViewById(R.id.exit_layout);
		// The click listener makes this layout consume its touches, so a tap on it shows a hint
		// instead of reaching onTouchEvent and closing the screen.
		layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText(getApplicationContext(),R.string.second_title_tishi, Toast.LENGTH_SHORT).show();
			}
		});
		strList = getIntent().getStringArrayListExtra(SECONDTITLELISTCODE);
		// The caller must supply the extra. With an empty list, no adapter or item listener is
		// set.
		if (strList.size() > 0) {
			second_title_gridview.setAdapter(new titleAdapter());
			second_title_gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					Intent intent = new Intent();
					intent.setClass(SecondTitleActivity.this, RadioSecondActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString(SECONDTITLELISTCODE, strList.get(position));
					intent.putExtras(bundle);
					// The intent is returned through setResult rather than started; its target
					// class only travels along with it.
					SecondTitleActivity.this.setResult(SECONDTITLECODE, intent);
					SecondTitleActivity.this.finish();
				}

			});
		}
	}

	public class titleAdapter extends BaseAdapter {

		private TextView ble_Name;
		private View view;
		@Override
		public int getCount() {
			return strList.size();
		}

		@Override
		public Object getItem(int position) {
			return strList != null ? strList.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses convertView when given one; the view and ble_Name fields are overwritten on
			// every call.
			if (convertView == null) {
				view = LayoutInflater.from(SecondTitleActivity.this).inflate(R.layout.ble_item, null);
			}else{
				view = convertView;
			}
			ble_Name = (TextView) view.findViewById(R.id.ble_Name);
			ble_Name.setText(strList.get(position));

			return view;
		}
	}

	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Any touch that no child view handles ends the activity with no result set.
		finish();
		return true;
	}
}
