/*
 * Speaks a sentence through the iFlytek cloud speech synthesizer as soon as an instance is built.
 * Each constructor creates its own synthesizer, applies the engine and voice from the "i_user"
 * preferences, and then starts speaking either a progress summary or a given string; failures are
 * only logged.
 */
package com.zendera.powerbeats.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.iflytek.cloud.ErrorCode;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.SpeechConstant;
import com.iflytek.cloud.SpeechSynthesizer;

public class PlayVoiceUtil {
	private String mEngineType = "cloud";
	private SpeechSynthesizer mTts;

	// 默认云端发音人
	public static String voicerCloud = "xiaoyan";
	private SharedPreferences mSharedPreferences;

	public PlayVoiceUtil(Context context, int km, int cal, double speed) {
		// 初始化合成对象
		mTts = SpeechSynthesizer.createSynthesizer(context, mTtsInitListener);
		mSharedPreferences = context.getSharedPreferences("i_user",
				Activity.MODE_PRIVATE);

		// For example, km 3, cal 120 and speed 8.5 give "已运动3公里已消耗热量120大卡当前运动速度是8.5千米/时".
		String text = "已运动" + km + "公里已消耗热量" + cal + "大卡当前运动速度是" + speed
				+ "千米/时";
		setParam();

		int code = mTts.startSpeaking(text, null);
		if (code != ErrorCode.SUCCESS) {
			Log.e("", "语音合成失败,错误码: " + code);
		}
	}

	@SuppressLint("ShowToast")
	public PlayVoiceUtil(Context context, String str) {
		// 初始化合成对象
		mTts = SpeechSynthesizer.createSynthesizer(context, mTtsInitListener);
		mSharedPreferences = context.getSharedPreferences("i_user",
				Activity.MODE_PRIVATE);

		setParam();

		int code = mTts.startSpeaking(str, null);
		if (code != ErrorCode.SUCCESS) {
			Log.e("", "语音合成失败,错误码: " + code);
		}
	}

	private void setParam() {
		// 清空参数
		mTts.setParameter(SpeechConstant.PARAMS, null);
		// 根据合成引擎设置相应参数
		if (mEngineType.equals("cloud")) {
			mTts.setParameter(SpeechConstant.ENGINE_TYPE,
					SpeechConstant.TYPE_CLOUD);
			// 设置在线合成发音人
			String voicerUser = mSharedPreferences.getString("i_selectvoice",
					voicerCloud);
			mTts.setParameter(SpeechConstant.VOICE_NAME, voicerUser);

		}
	}

	/**
	 * 初始化监听器。
	 */
	private InitListener mTtsInitListener = new InitListener() {
		// The init result is only logged, so the constructors still call startSpeaking after a
		// failed init.
		@Override
		public void onInit(int code) {
			Log.e("", "InitListener init() code = " + code);
			if (code != ErrorCode.SUCCESS) {
				Log.e("", "初始化失败,错误码：" + code);
			}
		}
	};

}
