// 进程内替身：代替环信 EaseMob 2.x SDK 的 com.easemob.util.VoiceRecorder。
// 用 android.media.MediaRecorder 录 AMR 语音到 应用 files/voice/ 目录。
package com.easemob.util;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Handler;
import android.util.Log;

import com.easemob.chat.EMChat;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class VoiceRecorder {

	private static final String TAG = "VoiceRecorder";
	/** 录到的文件为空：多半是没有录音权限 */
	private static final int NO_PERMISSION = -1011;

	/**
	 * The handler is stored but never sent anything, unlike the EaseMob recorder, which keeps
	 * posting the microphone amplitude level to it while recording.
	 */
	private final Handler handler;
	private MediaRecorder recorder;
	private File file;
	private long startTime;

	public VoiceRecorder(Handler handler) {
		this.handler = handler;
	}

	/**
	 * @param dir 不使用（传 null）
	 * @return 语音文件路径
	 */
	public String startRecording(String dir, String toChatUsername, Context context) {
		EMChat.getInstance().init(context);
		if (recorder != null) {// 只放弃还在录的; 录完的语音还要发送、播放
			discardRecording();
		}
		File voiceDir = new File(context.getFilesDir(), "voice");
		voiceDir.mkdirs();
		startTime = System.currentTimeMillis();
		file = new File(voiceDir, getVoiceFileName(toChatUsername));
		recorder = new MediaRecorder();
		try {
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setAudioChannels(1);
			recorder.setAudioSamplingRate(8000);
			recorder.setOutputFile(file.getAbsolutePath());
			recorder.prepare();
			recorder.start();
		} catch (Exception e) {
			discardRecording();
			throw new IllegalStateException("cannot start recording", e);
		}
		Log.d(TAG, "start recording to " + file);
		return file.getAbsolutePath();
	}

	/** @return 录音秒数；0 表示太短，-1011 表示没有录到数据（无权限） */
	public int stopRecoding() {
		if (recorder == null) {
			return 0;
		}
		try {
			recorder.stop();
		} catch (RuntimeException e) {
			Log.w(TAG, "stop failed: " + e);
		}
		recorder.release();
		recorder = null;
		if (file == null || !file.isFile() || file.length() == 0) {
			deleteFile();
			return NO_PERMISSION;
		}
		int seconds = (int) ((System.currentTimeMillis() - startTime) / 1000);
		if (seconds == 0) {
			deleteFile();
		}
		return seconds;
	}

	public void discardRecording() {
		if (recorder != null) {
			try {
				recorder.stop();
			} catch (RuntimeException e) {
				// 还没开始录就停止
			}
			recorder.release();
			recorder = null;
		}
		deleteFile();
	}

	public String getVoiceFilePath() {
		return file == null ? null : file.getAbsolutePath();
	}

	/** 用户名 + 开始录音的时间 */
	public String getVoiceFileName(String uid) {
		long time = startTime != 0 ? startTime : System.currentTimeMillis();
		return uid + new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date(time)) + ".amr";
	}

	private void deleteFile() {
		if (file != null && file.exists()) {
			file.delete();
		}
	}
}
