/*
 * Plays one online track. The album title, cover URL, track title and MP3 URL arrive as intent
 * extras under the public key constants. onCreate installs a crash-report handler that sends an
 * email report and then defers to the saved default. addWidget binds the views, sizes the cover,
 * creates a Player from the seek bar and start-time label, and starts playback on a background
 * thread. The seek bar and the play button act directly on player.mediaPlayer, and onDestroy stops
 * the player.
 */
package com.zendera.powerbeats.app;

import com.zendera.powerbeats.application.PowerbeatsApplication;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zendera.powerbeats.play.Player;
import com.zendera.powerbeats.util.ImageCache;

import java.io.PrintWriter;
import java.io.StringWriter;

public class PlayActivity extends Activity implements View.OnClickListener {
	private String album_title;
	private String album_image_url;
	private String title;
	private String play_mp3_url;
	private ImageCache imageCache;
	private ImageView play_image;
	private Player player;
	private TextView play_name, play_album, play_start_time, play_end_time;
	private SeekBar play_seekbar;
	private Button play_btn, play_back;
	/**
	 * Intent extra keys; callers must use these names to pass the track data.
	 */
	public static final String ALBUM_TITLECODE = "album_title";
	public static final String ALBUM_IMAGE_URLCODE = "album_image_url";
	public static final String TITLECODE = "title";
	public static final String PLAY_MP3_URLCODE = "play_mp3_url";
	private static final String  Tag = "PlayActivity";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Logs with the literal tag "Tag" and the class name as the message.
		Log.e("Tag", Tag);
		super.onCreate(savedInstanceState);
		// Comes after super.onCreate but still before setContentView, which the window feature
		// requires.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.paly);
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
		Intent intent = getIntent();

		imageCache = ImageCache.getInstance(this);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// The cover is a square half the screen width, for example 540x540 px on a screen 1080 px
		// wide.
		int imageWh = (int) (dm.widthPixels * 0.5);
		album_title = intent.getStringExtra(ALBUM_TITLECODE);
		album_image_url = intent.getStringExtra(ALBUM_IMAGE_URLCODE);
		title = intent.getStringExtra(TITLECODE);
		play_mp3_url = intent.getStringExtra(PLAY_MP3_URLCODE);

		play_image = (ImageView) findViewById(R.id.play_image);
		play_name = (TextView) findViewById(R.id.play_name);
		play_album = (TextView) findViewById(R.id.play_album);
		play_start_time = (TextView) findViewById(R.id.play_start_time);
		play_end_time = (TextView) findViewById(R.id.play_end_time);
		play_seekbar = (SeekBar) findViewById(R.id.play_seekbar);
		play_btn = (Button) findViewById(R.id.play_btn);
		play_back = (Button) findViewById(R.id.play_back);
		play_back.setOnClickListener(this);
		play_btn.setOnClickListener(this);

		play_image.setLayoutParams(new LinearLayout.LayoutParams(imageWh, imageWh));
		imageCache.displayImage(play_image, album_image_url, R.drawable.ic_launcher);
		play_album.setText(album_title);
		play_name.setText(title);
		player = new Player(play_seekbar, play_start_time);
		play_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			// Target position in milliseconds, computed on every progress change and applied only
			// when the touch ends.
			int progress;

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				player.mediaPlayer.seekTo(progress);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Converts the bar position into track time. With a 200000 ms duration, progress
				// 50 of max 100 gives 100000 ms.
				this.progress = player.mediaPlayer.getDuration() * progress / seekBar.getMax();
			}
		});

		startOnlineMusic();
	}

	/**
	 * Calls playUrl on a new thread, keeping it off the main thread.
	 */
	public void startOnlineMusic() {
		new Thread(new Runnable() {
			public void run() {
				player.playUrl(play_mp3_url);
			}
		}).start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops playback when the screen is destroyed and drops the reference afterward.
		if (player != null) {
			player.stop();
			player = null;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.play_back:
			finish();
			break;
		case R.id.play_btn:// 播放中则暂停, 暂停中则继续
			if (player.mediaPlayer.isPlaying()) {
				player.mediaPlayer.pause();
			} else {
				player.mediaPlayer.start();
			}
			break;

		default:
			break;
		}
	}
}
