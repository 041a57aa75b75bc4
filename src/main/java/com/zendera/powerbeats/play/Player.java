/*
 * Streams audio from a URL and mirrors its progress on a SeekBar and a TextView. playUrl starts
 * asynchronous preparation, and onPrepared starts playback and the once-a-second updateProgress
 * loop on the main-thread handler. stop ends everything, and the released flag keeps late
 * callbacks and queued runs from touching the player after release.
 */
package com.zendera.powerbeats.play;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

/**
 * 在线音频播放: 播放进度每秒刷新到 SeekBar, 已播放时间 (分:秒) 写到 TextView
 */
public class Player implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener {

	private static final String TAG = "Player";
	private static final long UPDATE_INTERVAL = 1000;

	public MediaPlayer mediaPlayer;
	private SeekBar seekBar;
	private TextView timeText;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean released = false;

	/**
	 * Reposts itself every second until released is set or its callbacks are removed; an
	 * IllegalStateException from a player in the wrong state is logged and the loop keeps going.
	 */
	private final Runnable updateProgress = new Runnable() {
		@Override
		public void run() {
			if (released) {
				return;
			}
			try {
				if (mediaPlayer.isPlaying()) {
					int position = mediaPlayer.getCurrentPosition();
					int duration = mediaPlayer.getDuration();
					if (duration > 0) {
						// The long cast keeps the product from overflowing: max 1000 times a
						// position of 3,000,000 ms would exceed int. With max 100, 30 s into a 120
						// s track gives 25.
						seekBar.setProgress((int) ((long) seekBar.getMax() * position / duration));
					}
					timeText.setText(formatTime(position));
				}
			} catch (IllegalStateException e) {
				Log.e(TAG, "progress", e);
			}
			handler.postDelayed(this, UPDATE_INTERVAL);
		}
	};

	public Player(SeekBar seekBar, TextView timeText) {
		this.seekBar = seekBar;
		this.timeText = timeText;
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnBufferingUpdateListener(this);
		mediaPlayer.setOnCompletionListener(this);
	}

	/** 可在后台线程调用: 异步准备, 准备好后 (主线程回调) 自动开始播放 */
	public synchronized void playUrl(String url) {
		if (released || url == null) {
			return;
		}
		try {
			// reset returns the player to idle, so a new source can be set even during playback or
			// preparation.
			mediaPlayer.reset();
			mediaPlayer.setDataSource(url);
			mediaPlayer.prepareAsync();
		} catch (Exception e) {
			Log.e(TAG, "playUrl " + url, e);
		}
	}

	public synchronized void stop() {
		// released is set first so the progress loop and onPrepared stop touching the player once
		// it is released; synchronization keeps playUrl from running in between.
		released = true;
		handler.removeCallbacks(updateProgress);
		try {
			mediaPlayer.stop();
		} catch (IllegalStateException e) {
			// 尚未开始播放
		}
		mediaPlayer.release();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		if (released) {
			return;
		}
		mp.start();
		// Clearing pending runs first keeps a second prepare from starting a second loop.
		handler.removeCallbacks(updateProgress);
		handler.post(updateProgress);
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, final int percent) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				seekBar.setSecondaryProgress(seekBar.getMax() * percent / 100);
			}
		});
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		handler.removeCallbacks(updateProgress);
		handler.post(new Runnable() {
			@Override
			public void run() {
				seekBar.setProgress(seekBar.getMax());
			}
		});
	}

	private static String formatTime(int millis) {
		int seconds = millis / 1000;
		// 125000 ms is 125 s, shown as "02:05".
		return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
	}
}
