/*
 * Shows the radio category grid. addWidget builds a signed category URL and runs
 * RadioNetworkImageTask, handing it handler. When handler receives a message carrying an object,
 * it parses it into RadioBean items through the task and shows them in the grid. Tapping an item
 * opens RadioSecondActivity with that item's id under the "firstId" extra. onCreate also installs
 * the same email crash-report handler as the other screens.
 */
package com.zendera.powerbeats.app;

import com.zendera.powerbeats.application.PowerbeatsApplication;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;

import com.zendera.powerbeats.Common.CommonM;
import com.zendera.powerbeats.Common.CommonURL;
import com.zendera.powerbeats.adapter.RadioChannelImageCacheAdapter;
import com.zendera.powerbeats.bean.RadioBean;
import com.zendera.powerbeats.thread.RadioNetworkImageTask;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

public class RadioChannelActivity extends Activity implements View.OnClickListener {
	private Button channel_back;
	private GridView channel_listview;
	private RadioNetworkImageTask radiotask;
	private List<RadioBean> radiolist;
	private static final String  Tag = "ChannelActivity";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Logs with the literal tag "Tag" and the class name as the message.
		Log.v("Tag", Tag);
		super.onCreate(savedInstanceState);
		// Called before setContentView, as the window feature requires.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.channel);
		// Formats SDK level, device model and stack trace into an email report, then passes the
		// crash to the saved default handler in finally.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				ex.printStackTrace(pw);

				String phoneVersion = Build.VERSION.SDK_INT + "\n";
				String phoneModel = Build.MODEL + "\n";
				String errorReport = sw.toString();

				Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
				sendIntent.setData(Uri.parse("mailto:bug@app.example"));
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, "bug report"); 
				sendIntent.putExtra(Intent.EXTRA_TEXT, "Version code is " + phoneVersion + "Model is " + phoneModel + errorReport);
				try {
					startActivity(sendIntent);
				} finally {
					// 交给系统原来的处理器结束进程
					if (PowerbeatsApplication.defaultHandler != null)
						PowerbeatsApplication.defaultHandler.uncaughtException(thread, ex);
				}
			}
		});
		addWidget();
	}

	public void addWidget() {
		channel_back = (Button) findViewById(R.id.channel_back);
		channel_listview = (GridView) findViewById(R.id.channel_gridview);	
		channel_back.setOnClickListener(this);
		// ak 为签名：MD5("src=来源:category" + 密钥)
		String Url = CommonURL.CATEGORY_FUNCTION_URL + "?" + "ak=" + CommonM.MD5("src=" + "YOUR_SRC_ID" + ":category" + "YOUR_SECRET") + "&" + "src=" + "YOUR_SRC_ID";
		// The task receives handler, and its results are processed in handler below.
		radiotask = new RadioNetworkImageTask(this, handler, Url, RadioNetworkImageTask.CATEGORYCODE);
		radiotask.execute();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.channel_back:
			finish();
			break;

		default:
			break;
		}
	}
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			// A message without an object leaves the grid unchanged.
			if (msg.obj != null) {
				// Kept in a field because the item click listener looks it up by position.
				radiolist = radiotask.getRadiofirst_Date(msg.obj.toString());
				RadioChannelImageCacheAdapter _adapter = new RadioChannelImageCacheAdapter(RadioChannelActivity.this,true);
				_adapter.setData(radiolist);
				channel_listview.setAdapter(_adapter);
				channel_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// The position indexes radiolist, the same list just given to the adapter,
						// so it matches the tapped cell.
						startActivity(new Intent(RadioChannelActivity.this, RadioSecondActivity.class).putExtra("firstId", radiolist.get(position).getRadioId()));
					}
				});
			}
		};
	};
}
