/*
 * Turns button commands delivered by start intents into push-to-talk group voice messages. A start
 * command checks the network, the stored group id, external storage and the headset, then routes
 * audio to Bluetooth SCO. It also registers a receiver that starts recording only once SCO reports
 * connected. An end command, or the 31-second timer through handler, stops recording, restores
 * audio routing and sends the file on a worker thread. The flags isNotConnect, isBuletoothPairSco
 * and isVoiceConnectOutTime, with scoConnectNumber, are shared by these paths and decide what the
 * end path tears down.
 */
package com.zendera.powerbeats.lyuck.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.VoiceMessageBody;
import com.easemob.util.VoiceRecorder;
import com.zendera.powerbeats.app.R;
import com.zendera.powerbeats.application.PowerbeatsApplication;
import com.zendera.powerbeats.lyuck.util.CommonUtils;
import com.zendera.powerbeats.server.BluetoothLeService;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint({ "Wakelock", "HandlerLeak", "DefaultLocale" })
public class VoiceService extends Service {
	private AudioManager audioManager;
	private BroadcastReceiver scoReceiver;
	// Passed to VoiceRecorder; it only defers to the base class, so messages the recorder posts
	// are not acted on.
	private Handler micImageHandler = new Handler() {

		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
		}
	};

	private EMConversation conversation;
	// Set true when beginVoice gives up (no storage, no headset or no group), so the following end
	// command does nothing.
	private Boolean isNotConnect;
	// True only after the SCO receiver saw a connected state and started recording; selects
	// endVoice over a routing-only teardown.
	private Boolean isBuletoothPairSco;
	// Set by the timeout handler so that a late end command after an automatic stop is ignored.
	private Boolean isVoiceConnectOutTime;
	private Ringtone ringtone;
	// SCO disconnect broadcasts counted during one start attempt; the receiver gives up when this
	// reaches 5.
	private int scoConnectNumber;
	// When true, setBluetoothScoOn is skipped on every path; assigned only in beginVoice.
	private Boolean isSamsung;
	private Timer timer;
	private PowerManager.WakeLock wakeLock;
	private VoiceRecorder voiceRecorder;
	SharedPreferences sharedPreferences;
	String groupId;

	@Override
	public void onCreate() {
		super.onCreate();
		// Stays null until beginVoice finds a connected headset, which is why every teardown block
		// checks it first.
		audioManager = null;
		isNotConnect = false;
		isBuletoothPairSco = false;
		isVoiceConnectOutTime = false;
		// Outside this branch sharedPreferences, conversation, voiceRecorder and wakeLock stay
		// null, and the start and end paths read them, so they rely on this branch having run.
		if (PowerbeatsApplication.isChina) {
			sharedPreferences = getSharedPreferences("i_user",
					Context.MODE_PRIVATE);
			groupId = sharedPreferences.getString("to_char_group_id", "");
			conversation = EMChatManager.getInstance().getConversation(groupId);
			conversation.resetUnreadMsgCount();
			voiceRecorder = new VoiceRecorder(micImageHandler);
			// 声明电源管理器
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "demo");
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.e("", "=========接收到按键指令" + intent);
		// A null intent carries no command, so it is passed straight to the base class.
		if (intent == null) {
			return super.onStartCommand(intent, flags, startId);
		}
		String str = intent
				.getStringExtra(BluetoothLeService.EXTRA_DATA);
		Log.e("", "=========接收到按键指令");
		// "ff" or a missing value is ignored, "05" starts, "00" ends, and any other value discards
		// the current recording.
		if (str == null || str.equalsIgnoreCase("ff")) {
			// 无效指令，不处理
		} else if (str.equals("05")) {
			if (isNetworkAvailable(this)) {
				// Cancels the previous attempt's time limit before beginVoice schedules a new one.
				if (timer != null) {
					timer.cancel();
				}
				beginVoice();
			} else {
				Toast.makeText(getApplicationContext(), R.string.intent_error,
						Toast.LENGTH_SHORT).show();
			}
		} else if (str.equals("00")) {
			// Acts only if the last begin did not abort and the timer has not already ended the
			// session.
			if (!isNotConnect && !isVoiceConnectOutTime) {
				if (isBuletoothPairSco) {
					endVoice();
				} else {
					if (audioManager != null) {
						if (audioManager.isBluetoothScoOn()) {
							audioManager.stopBluetoothSco();
						}
					}
					if (audioManager != null) {
						if (!isSamsung) {
							audioManager.setBluetoothScoOn(false);
						}
						audioManager.abandonAudioFocus(null);
					}
					// The receiver is still registered only while fewer than 5 disconnects were
					// counted, because on the fifth it unregisters itself.
					if (scoConnectNumber < 5) {
						if (scoReceiver != null) {
							unregisterReceiver(scoReceiver);
						}
					}
				}
			}
		} else {
			if (voiceRecorder != null) {
				voiceRecorder.discardRecording();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void sendVoice(String filePath, String fileName, String length,
			boolean isResend) {
		MobclickAgent.onEvent(this, "发送语音");
		Log.e("", filePath + "    " + fileName);
		// Re-read so the message goes to the currently stored group.
		groupId = sharedPreferences.getString("to_char_group_id", "");

		if (!(new File(filePath).exists())) {
			return;
		}
		try {
			EMMessage message = EMMessage.createSendMessage(EMMessage.Type.VOICE);
			message.setChatType(EMMessage.ChatType.GroupChat);
			// A non-numeric length throws here and is swallowed by the catch below, so nothing is
			// sent.
			int len = Integer.parseInt(length);
			VoiceMessageBody body = new VoiceMessageBody(new File(filePath),	len);
			message.addBody(body);
			message.setReceipt(groupId);
			// Added to the local conversation before the network send, so it shows even if sending
			// fails.
			conversation.addMessage(message);
			EMChatManager.getInstance().sendMessage(message, new EMCallBack() {
				@Override
				public void onSuccess() {
					Log.e("", "发送语音成功");
				}

				@Override
				public void onProgress(int progress, String status) {

				}

				@Override
				public void onError(int code, String message) {
					Log.e("", "--ERR--" + code);
					Log.e("", "--ERR--" + message);
					Log.e("", "语音发送失败！");
					// On failure, SCO routing and audio focus are released if SCO is still on.
					if (audioManager != null) {
						if (audioManager.isBluetoothScoOn()) {
							audioManager.stopBluetoothSco();
							audioManager.abandonAudioFocus(null);
							if (!isSamsung) {
								audioManager.setBluetoothScoOn(false);
							}
						}
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void beginVoice() {
		isNotConnect = false;
		isBuletoothPairSco = false;// 上一次的SCO连接不算: 这次连上才录音
		// Any SCO link left from an earlier session is dropped first, so the new attempt starts
		// clean.
		if (audioManager != null) {
			if (audioManager.isBluetoothScoOn()) {
				audioManager.stopBluetoothSco();
			}
		}
		if (audioManager != null) {
			if (!isSamsung) {
				audioManager.setBluetoothScoOn(false);
			}
			audioManager.abandonAudioFocus(null);
		}
		groupId = sharedPreferences.getString("to_char_group_id", "");
		// An empty id or the literal "????" counts as no group selected.
		if (groupId != null && !groupId.equals("") && !groupId.equals("????")) {
			// Resets the retry budget the receiver counts against.
			scoConnectNumber = 0;
			if (!CommonUtils.isExitsSdcard()) {
				Log.e("", "发送语音需要sdcard支持");
				isNotConnect = true;
			} else {
				isSamsung = checkIsSamsung();
				Log.e("", "---------------" + isBlueToothHeadsetConnected());
				if (!isBlueToothHeadsetConnected()) {
					Toast.makeText(getApplicationContext(), R.string.voice_fail,
							Toast.LENGTH_SHORT).show();
					isNotConnect = true;
				} else {
					if (audioManager == null) {
						audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
					}
					// Transient focus pauses other players for the session; each teardown path
					// abandons it.
					audioManager.requestAudioFocus(null,
							AudioManager.STREAM_MUSIC,
							AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

					MediaPlayer mp = MediaPlayer.create(
							getApplicationContext(), R.raw.start);
					mp.start();

					if (!isSamsung) {
						audioManager.setBluetoothScoOn(true);
					}
					// SCO is requested on a separate thread and the outcome arrives only as a
					// broadcast to scoReceiver.
					if (!audioManager.isBluetoothScoOn()) {
						new Thread(new Runnable() {

							@Override
							public void run() {
								audioManager.startBluetoothSco();
							}
						}).start();
					}
					Log.e("", "----[注册语音---]----");
					verifyBluetoothSupport();
					isVoiceConnectOutTime = false;
					if (timer != null) {
						timer.cancel();
					}
					// The task runs on the timer's background thread and posts what=1 so the
					// teardown runs in handler instead.
					TimerTask tt = new TimerTask() {
						@Override
						public void run() {
							Message msg = new Message();
							msg.what = 1;
							handler.sendMessage(msg);
						}
					};
					timer = new Timer(true);
					// First fires after 31000 ms, then every 1000 ms, but the handler cancels the
					// timer on the first message, so this acts as a 31-second cap.
					timer.schedule(tt, 31000, 1000);
				}

			}
		} else {
			Toast.makeText(getApplicationContext(), R.string.please_on_group, Toast.LENGTH_SHORT).show();
			isNotConnect = true;
		}

	}

	/**
	 * 检查是否支持蓝牙语音
	 */
	private void verifyBluetoothSupport() {
		// Connected starts recording; disconnected retries up to 5 times. For example, disconnects
		// 1 to 4 call startBluetoothSco again, and the fifth unregisters and undoes routing.
		scoReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				int connectState = intent.getIntExtra(
						AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
				if (AudioManager.SCO_AUDIO_STATE_CONNECTED == connectState) {
					Log.e("", "sco 配对成功");
					Log.e("", "----[开始语音]----");
					Toast.makeText(getApplicationContext(), R.string.statr_voice, Toast.LENGTH_SHORT).show();
					isBuletoothPairSco = true;
					try {
						wakeLock.acquire();
						// If this throws, the wake lock is released and the method returns before
						// unregistering, so the receiver stays registered and a later connected
						// broadcast retries.
						voiceRecorder.startRecording(null, groupId, getApplicationContext());
					} catch (Exception e) {
						e.printStackTrace();
						if (wakeLock.isHeld()) {
							wakeLock.release();
						}
						if (voiceRecorder != null) {
							voiceRecorder.discardRecording();
						}
						Log.e("", "录音失败，请重试！");
						return;
					}
					// Unregisters after a successful start, so further SCO state changes no longer
					// reach this receiver.
					unregisterReceiver(this);
				} else if (AudioManager.SCO_AUDIO_STATE_DISCONNECTED == connectState) {
					Log.e("", "sco 配对失败");
					isBuletoothPairSco = false;
					scoConnectNumber += 1;
					Log.e("", "---2---" + scoConnectNumber);
					if (scoConnectNumber >= 5) {
						unregisterReceiver(this);
						if (audioManager != null) {
							if (audioManager.isBluetoothScoOn()) {
								audioManager.stopBluetoothSco();
							}
						}
						if (audioManager != null) {
							if (!isSamsung) {
								audioManager.setBluetoothScoOn(false);
							}
							audioManager.abandonAudioFocus(null);
						}
					} else {
						new Thread(new Runnable() {

							@Override
							public void run() {
								audioManager.startBluetoothSco();
							}
						}).start();

					}

				}

			}
		};
		registerReceiver(scoReceiver, new IntentFilter(
				AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED));
	}

	// Plays the prompt, cancels the timer, restores routing and releases the wake lock before
	// stopping the recorder, then sends the file or reports why not.
	public void endVoice() {
		groupId = sharedPreferences.getString("to_char_group_id", "");
		if (groupId != null && !groupId.equals("") && !groupId.equals("????")) {
			Log.e("", "----已播放声音----");
			MediaPlayer mp = MediaPlayer.create(getApplicationContext(),
					R.raw.start);
			mp.start();
			if (timer != null) {
				timer.cancel();
			}
			if (audioManager != null) {
				if (audioManager.isBluetoothScoOn()) {
					audioManager.stopBluetoothSco();
				}
			}
			if (audioManager != null) {
				if (!isSamsung) {
					audioManager.setBluetoothScoOn(false);
				}
				audioManager.abandonAudioFocus(null);
				Log.e("", "----已恢复音乐活动----");
			}
			Log.e("", "----[结束语音]----");
			Toast.makeText(getApplicationContext(), R.string.end_voice, Toast.LENGTH_SHORT).show();
			if (wakeLock.isHeld()) {
				wakeLock.release();
			}
			final String noPermission = getString(R.string.recording_without_permission);
			final String tooShort = getString(R.string.voice_time_short);
			final String sendFailed = getString(R.string.send_voice_fail);
			try {
				// A positive duration is sent, -1011 shows the no-permission message, and zero or
				// any other negative value shows the too-short message.
				final int length = voiceRecorder.stopRecoding();
				if (length > 0) {
					// Sending runs off the main thread, and the file path and name are read from
					// the recorder there.
					new Thread(new Runnable() {
						@Override
						public void run() {
							sendVoice(voiceRecorder.getVoiceFilePath(),voiceRecorder.getVoiceFileName(groupId),	Integer.toString(length), false);
							Log.e("", "----正在发送语音----");
						}
					}).start();
					
				} else if (length == -1011) {
					Toast.makeText(getApplicationContext(), noPermission,
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getApplicationContext(), tooShort,
							Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("", sendFailed);
			}

		}
	}

	/**
	 * 检测网络是否可用
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null) {
			NetworkInfo[] info = connectivity.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * 判断是否为三星手机
	 */
	private boolean checkIsSamsung() {
		// Exact match on the lowercased BRAND, whereas viberateAndPlayTone checks whether
		// MANUFACTURER contains the same text.
		String manufacturer = android.os.Build.BRAND;
		boolean isSamsung = (manufacturer.toLowerCase().equals("samsung")) ? true
				: false;
		return isSamsung;
	}

	/**
	 * 播放铃声提醒
	 */
	@SuppressLint("DefaultLocale")
	public void viberateAndPlayTone() {
		try {
			if (ringtone == null) {
				Uri notificationUri = RingtoneManager
						.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
				ringtone = RingtoneManager.getRingtone(
						getApplicationContext(), notificationUri);
				if (ringtone == null) {
					Log.d("",
							"cant find ringtone at:" + notificationUri.getPath());
					return;
				}
			}
			if (!ringtone.isPlaying()) {
				String vendor = Build.MANUFACTURER;
				ringtone.play();
				// For the matching vendor, a 3000 ms sleep is followed by stopping the tone if it
				// is still playing.
				if (vendor != null && vendor.toLowerCase().contains("samsung")) {
					Thread ctlThread = new Thread() {
						public void run() {
							try {
								Thread.sleep(3000);
								if (ringtone.isPlaying()) {
									ringtone.stop();
								}
							} catch (Exception e) {
							}
						}
					};
					ctlThread.run();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		// Only what=1 (timeout) is handled: it sets the timeout flag, cancels the timer, and
		// either ends the recording or only undoes routing if SCO never connected.
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				Log.e("", "超出录音时间,自动结束录音");
				isVoiceConnectOutTime = true;
				if (timer != null) {
					timer.cancel();
				}
				if (isBuletoothPairSco) {
					endVoice();
				} else {
					if (audioManager != null) {
						if (audioManager.isBluetoothScoOn()) {
							audioManager.stopBluetoothSco();
						}
					}
					if (audioManager != null) {
						if (!isSamsung) {
							audioManager.setBluetoothScoOn(false);
						}
						audioManager.abandonAudioFocus(null);
					}
				}
				break;

			default:
				break;
			}
		}
	};

	/**
	 * 判断蓝牙是否连接
	 */
	  public  boolean isBlueToothHeadsetConnected(){
	        // Starts true, so if the adapter lookup throws, the headset is treated as connected;
	        // any state other than DISCONNECTED counts as connected.
	        boolean retval = true;
	        try{
	            retval = BluetoothAdapter.getDefaultAdapter().getProfileConnectionState(BluetoothProfile.HEADSET) != BluetoothProfile.STATE_DISCONNECTED ? true : false;
	        }catch(Exception e){
	        }
	        return retval;
	    }
}
