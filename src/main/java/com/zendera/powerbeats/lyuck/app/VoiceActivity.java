/*
 * Records a voice clip while the send button is held and posts it as a voice message to the group
 * chat whose id is stored in the i_user preferences. onCreate opens that group's conversation,
 * clears its unread count, prepares the recorder and a screen-dim wake lock, then attaches the
 * touch listener. Pressing starts recording and takes the wake lock. Lifting stops it and passes
 * the file to sendVoice, while lifting above the button or any other ending gesture discards it.
 * sendVoice appends the message to the local conversation and sends it asynchronously, reporting
 * the outcome with toasts.
 */
package com.zendera.powerbeats.lyuck.app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.VoiceMessageBody;
import com.easemob.util.VoiceRecorder;
import com.zendera.powerbeats.app.R;
import com.zendera.powerbeats.lyuck.util.CommonUtils;

import java.io.File;

/**
 * 语音
 */
public class VoiceActivity extends Activity {
	private Button btn_send;
	private EMConversation conversation;
	private VoiceRecorder voiceRecorder;
	private PowerManager.WakeLock wakeLock;
	String groupId;
	SharedPreferences sp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.group_voice);
		sp = getSharedPreferences("i_user", Context.MODE_PRIVATE);
		// The same group id picks the conversation here and becomes the message recipient in
		// sendVoice.
		groupId = sp.getString("to_char_group_id", "");

		conversation = EMChatManager.getInstance().getConversation(groupId);
		// 把此会话的未读数置为0
		conversation.resetUnreadMsgCount();

		// micImageHandler and toSpeakListen are field initializers, so they already exist when
		// onCreate runs even though they are declared further down.
		voiceRecorder = new VoiceRecorder(micImageHandler);
		// The wake lock keeps the screen on, dimmed, while recording. It is taken on press and
		// released when the touch ends, whether by lifting, by another action, or by a failed
		// start.
		wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE))
				.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "demo");

		btn_send = (Button) findViewById(R.id.btn_send);
		btn_send.setOnTouchListener(toSpeakListen);
	}

	/**
	 * 发送语音
	 * 
	 * @param filePath
	 * @param fileName
	 * @param length
	 * @param isResend
	 */
	private void sendVoice(String filePath, String fileName, String length,
			boolean isResend) {
		// A missing file ends the send silently, with no toast.
		if (!(new File(filePath).exists())) {
			return;
		}
		try {
			EMMessage message = EMMessage.createSendMessage(EMMessage.Type.VOICE);

			message.setChatType(EMMessage.ChatType.GroupChat);

			// length is the duration stopRecoding returned, passed as text and parsed back here; a
			// non-numeric value throws and is caught below.
			int len = Integer.parseInt(length);
			VoiceMessageBody body = new VoiceMessageBody(new File(filePath), len);
			
			message.addBody(body);
			message.setReceipt(groupId);
			// The message enters the local conversation before the network send, so it is there
			// whether or not the send succeeds.
			conversation.addMessage(message);
			EMChatManager.getInstance().sendMessage(message, new EMCallBack() {

				@Override
				public void onError(int code, String error) {
					System.out.println("--ERR--" + code);
					System.out.println("--ERR--" + error);
					// The callback is not assumed to run on the UI thread, so the toast is posted
					// through runOnUiThread.
					VoiceActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(VoiceActivity.this, R.string.voice_activity_sendfail,Toast.LENGTH_SHORT)
									.show();
						}
					});
				}

				@Override
				public void onProgress(int progress, String status) {

				}

				@Override
				public void onSuccess() {
					VoiceActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(VoiceActivity.this, R.string.voice_activity_sendok,Toast.LENGTH_SHORT)
									.show();
						}
					});
				}
			});
			// RESULT_OK is set as soon as the send is dispatched, before the callback reports
			// success or failure.
			setResult(RESULT_OK);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private Handler micImageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};

	class PressToSpeakListen implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (!CommonUtils.isExitsSdcard()) {
					String sending = getResources().getString(R.string.voice_activity_send);
					Toast.makeText(VoiceActivity.this, sending, Toast.LENGTH_SHORT).show();
					return false;
				}

				try {
					v.setPressed(true);
					wakeLock.acquire();
					// If starting fails, the catch undoes each step already taken: the pressed
					// state, the wake lock and any partial recording.
					voiceRecorder.startRecording(null, groupId,VoiceActivity.this.getApplicationContext());
				} catch (Exception e) {
					e.printStackTrace();
					v.setPressed(false);
					if (wakeLock.isHeld())
						wakeLock.release();
					if (voiceRecorder != null)
						voiceRecorder.discardRecording();
					Toast.makeText(VoiceActivity.this,R.string.voice_activity_shibai,Toast.LENGTH_SHORT).show();
					return false;
				}

				return true;
			case MotionEvent.ACTION_MOVE:
				return true;
			case MotionEvent.ACTION_UP:
				v.setPressed(false);
				if (wakeLock.isHeld())
					wakeLock.release();
				String noPermission = getResources().getString(R.string.voiceactivity_quanxian);
				String tooShort = getResources().getString(
						R.string.voice_activity_luyintaiduan);
				String sendFail = getResources().getString(
						R.string.voice_activity_send_fail);
				// A negative y means the finger was lifted above the button's top edge, which
				// cancels: the recording is thrown away instead of sent.
				if (event.getY() < 0) {
					voiceRecorder.discardRecording();
				} else {
					try {
						int length = voiceRecorder.stopRecoding();
						// The value from stopRecoding selects the outcome: a positive length sends
						// the file, -1011 shows the permission toast, and zero or any other
						// negative value is treated as too short.
						if (length > 0) {
							sendVoice(voiceRecorder.getVoiceFilePath(),
									voiceRecorder.getVoiceFileName(groupId),
									Integer.toString(length), false);

						} else if (length == -1011) {
							// 没有录音权限
							Toast.makeText(
									getApplicationContext(),
									noPermission,
									Toast.LENGTH_SHORT).show();
						} else {
							// 录音时间太短
							Toast.makeText(
									getApplicationContext(),tooShort,
									Toast.LENGTH_SHORT).show();
						}
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(VoiceActivity.this, sendFail, Toast.LENGTH_SHORT)
								.show();
					}
				}
				return true;
			// Any other action, such as a cancel, tidies up as a failed start does and discards
			// the recording.
			default:
				v.setPressed(false);
				if (wakeLock.isHeld())
					wakeLock.release();
				if (voiceRecorder != null)
					voiceRecorder.discardRecording();
				return false;
			}
		}
	}

	private PressToSpeakListen toSpeakListen = new PressToSpeakListen();

}
