/*
 * Shows the tracks of one album picked elsewhere. addWidget reads the album id from the launching
 * intent, builds a signed request URL and starts a RadioNetworkImageTask with this activity's
 * handler. When a message tagged SPECIALCODE reaches the handler, the response text is parsed into
 * the track list and the album, and the list gets its adapter. Tapping a row opens PlayActivity
 * with the album's image and title plus that row's audio URL and title. onCreate also installs a
 * process-wide crash handler that offers an emailed report before passing the crash on.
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
import android.widget.ListView;
import android.widget.TextView;

import com.zendera.powerbeats.Common.CommonM;
import com.zendera.powerbeats.Common.CommonURL;
import com.zendera.powerbeats.adapter.SpecialAdapter;
import com.zendera.powerbeats.bean.AlbumBean;
import com.zendera.powerbeats.bean.SpecialBean;
import com.zendera.powerbeats.thread.RadioNetworkImageTask;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.List;

public class SpecialActivity extends Activity implements View.OnClickListener {
	private String album_id = "";
	private Button special_title_left_btn;
	private TextView special_title_text;
	private ListView special_listview;
	/**
	 * Stays null until the first SPECIALCODE message arrives; the click listener indexes it by row
	 * position, so it must be the same list the adapter shows.
	 */
	private List<SpecialBean> speciallist = null;
	private AlbumBean album;
	/**
	 * Kept so handleMessage can call its parsing methods; until addWidget has run it is null and
	 * such messages are ignored.
	 */
	private RadioNetworkImageTask radiotask;
	private static final String Tag = "SpecialActivity";

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.arg1) {
			case RadioNetworkImageTask.SPECIALCODE:
				if (radiotask != null) {
					speciallist = radiotask.getSpecialBean_Date(msg.obj
							.toString(), RadioNetworkImageTask.CATEGORYLISTARRAYITEM);

					SpecialAdapter _adapter = new SpecialAdapter(
							SpecialActivity.this, speciallist);
					special_listview.setAdapter(_adapter);
					// Parsed from the same response text as the list; the click listener reads
					// album when a row is tapped, not when it is registered.
					album = radiotask.getAlbumBean(msg.obj.toString());
					
					special_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view,
								int position, long id) {
							startActivity(new Intent(SpecialActivity.this, PlayActivity.class)
									.putExtra(PlayActivity.ALBUM_IMAGE_URLCODE, album.getAlbum_image_url())
									.putExtra(PlayActivity.ALBUM_TITLECODE, album.getAlbum_title())
									.putExtra(PlayActivity.PLAY_MP3_URLCODE, speciallist.get(position).getPlay_mp3_url())
									.putExtra(PlayActivity.TITLECODE, speciallist.get(position).getTitle()));
						}
					});
				}
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.e("Tag", Tag);
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.special);
		// Replaces the default handler for every thread in the process, so the most recently
		// installed handler decides how a crash is reported. The stack trace, SDK level and device
		// model go into an email compose intent. The finally block forwards the crash even if
		// starting that intent throws.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread thread, Throwable ex) {
				final Writer result = new StringWriter();
				final PrintWriter printWriter = new PrintWriter(result);
				ex.printStackTrace(printWriter);
				String phoneVersion = Build.VERSION.SDK_INT + "\n";
				String phoneModel = Build.MODEL + "\n";
				String errorReport = result.toString();

				Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
				sendIntent.setData(Uri.parse("mailto:bugs@reports.example"));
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
		Intent intent = getIntent();
		album_id = intent.getStringExtra("album_id");

		special_title_left_btn = (Button) findViewById(R.id.special_title_left_btn);
		special_title_text = (TextView) findViewById(R.id.special_title_text);
		special_listview = (ListView) findViewById(R.id.special_listview);

		special_title_left_btn.setOnClickListener(this);
		special_title_text.setText(getResources().getString(R.string.app_name));
		String urlparameter = "src=" + "YOUR_SOURCE_ID" + "&album_id=" + album_id
				+ "&last_data_order=0&count=200";

		// request signature: MD5 of the parameters, the resource name and the API secret
		String source = urlparameter + ":" + "album"
				+ "YOUR_API_SECRET";
		String ak = CommonM.MD5(source);
		// The signature must be computed over exactly the parameter string appended here, so any
		// change to urlparameter has to flow into source and ak as well.
		String URL = CommonURL.SPECIAL_FUNCTION_URL + "?" + "ak="
				+ ak + "&" + urlparameter;
		// The task is given the handler and SPECIALCODE; handleMessage matches that code on
		// msg.arg1 to consume the response.
		radiotask = new RadioNetworkImageTask(SpecialActivity.this, handler,
				URL, RadioNetworkImageTask.SPECIALCODE);
		radiotask.execute();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.special_title_left_btn:
			finish();
			break;
		}
	}
}
