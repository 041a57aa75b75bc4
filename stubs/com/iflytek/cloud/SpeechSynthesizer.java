// 替身 (stand-in): replaces com.iflytek.cloud.SpeechSynthesizer of the iFlytek MSC speech SDK (not served by any
// registry; the iFlytek cloud service is not used). Speaks through the platform android.speech.tts.TextToSpeech
// and reports its progress to the SynthesizerListener on the main thread. Parameters are kept but the platform
// engine has no iFlytek voices, so they do not change the speech.
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SpeechSynthesizer {

	// 本替身自己的错误码（引擎初始化失败 / 合成失败）
	private static final int ERROR_ENGINE = 20001;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final Map<String, String> mParams = new HashMap<String, String>();
	// UtteranceProgressListener 在别的线程回调
	private final Map<String, SynthesizerListener> mListeners = new ConcurrentHashMap<String, SynthesizerListener>();
	// 引擎就绪前调用 startSpeaking 的文本：{text, utteranceId}
	private final List<String[]> mPending = new ArrayList<String[]>();
	private TextToSpeech mTts;
	private boolean mReady;
	private boolean mFailed;
	private int mNextId;

	private SpeechSynthesizer(Context context, final InitListener listener) {
		mTts = new TextToSpeech(context.getApplicationContext(), new TextToSpeech.OnInitListener() {
			@Override
			public void onInit(int status) {
				if (status == TextToSpeech.SUCCESS) {
					mReady = true;
					mTts.setLanguage(Locale.SIMPLIFIED_CHINESE);
					mTts.setOnUtteranceProgressListener(mProgress);
					for (String[] p : mPending) {
						speak(p[0], p[1]);
					}
				} else {
					mFailed = true;
					for (String[] p : mPending) {
						fail(p[1]);
					}
				}
				mPending.clear();
				if (listener != null) {
					listener.onInit(status == TextToSpeech.SUCCESS ? ErrorCode.SUCCESS : ERROR_ENGINE);
				}
			}
		});
	}

	/**
	 * Each call builds a new synthesizer with its own TextToSpeech engine, while the iFlytek SDK
	 * keeps one instance that createSynthesizer and getSynthesizer hand back.
	 */
	public static SpeechSynthesizer createSynthesizer(Context context, InitListener listener) {
		return new SpeechSynthesizer(context, listener);
	}

	/** key 为 SpeechConstant.PARAMS 且 value 为 null 时清空全部参数 */
	public boolean setParameter(String key, String value) {
		if (SpeechConstant.PARAMS.equals(key) && value == null) {
			mParams.clear();
		} else if (value == null) {
			mParams.remove(key);
		} else {
			mParams.put(key, value);
		}
		return true;
	}

	public int startSpeaking(String text, SynthesizerListener listener) {
		if (mFailed || text == null) {
			return ERROR_ENGINE;
		}
		String id = "utterance" + (mNextId++);
		if (listener != null) {
			mListeners.put(id, listener);
		}
		if (!mReady) {
			for (String[] p : mPending) {// 与 QUEUE_FLUSH 一致：只说最后一句
				mListeners.remove(p[1]);
			}
			mPending.clear();
			mPending.add(new String[] { text, id });
			return ErrorCode.SUCCESS;
		}
		return speak(text, id);
	}

	private int speak(String text, String id) {
		if (mTts.speak(text, TextToSpeech.QUEUE_FLUSH, null, id) == TextToSpeech.SUCCESS) {
			return ErrorCode.SUCCESS;
		}
		fail(id);
		return ERROR_ENGINE;
	}

	private void fail(String id) {
		final SynthesizerListener l = mListeners.remove(id);
		if (l != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					l.onCompleted(new SpeechError(ERROR_ENGINE, "语音合成失败"));
				}
			});
		}
	}

	/**
	 * Only onSpeakBegin and onCompleted ever reach the listener here; the iFlytek synthesizer also
	 * reports progress through onBufferProgress and onSpeakProgress while it speaks.
	 */
	private final UtteranceProgressListener mProgress = new UtteranceProgressListener() {
		@Override
		public void onStart(String utteranceId) {
			final SynthesizerListener l = mListeners.get(utteranceId);
			if (l != null) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						l.onSpeakBegin();
					}
				});
			}
		}

		@Override
		public void onDone(String utteranceId) {
			final SynthesizerListener l = mListeners.remove(utteranceId);
			if (l != null) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						l.onCompleted(null);
					}
				});
			}
		}

		@Override
		public void onError(String utteranceId) {
			fail(utteranceId);
		}
	};
}
