/*
 * Plays voice-message files one after another from a list of local paths through a single
 * MediaPlayer. addVoice accepts only messages sent to the group id stored under
 * "to_char_group_id", resolves a local file path, appends it to msgs and starts playback when the
 * player is idle. The completion listener set in playMusic calls nextMusic, which removes the
 * finished path and plays the last remaining one, or releases audio focus and drops the list once
 * it is empty. Clients reach the instance through LocalBinder to pause, seek or read the position.
 * The player is created in onCreate only when PowerbeatsApplication.isChina is true; otherwise one
 * must be supplied through setmMediaPlayer before any playback call.
 */
package com.zendera.powerbeats.lyuck.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.VoiceMessageBody;
import com.zendera.powerbeats.app.R;
import com.zendera.powerbeats.application.PowerbeatsApplication;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class VoicePlayService extends Service {

	private final IBinder mBinder = new LocalBinder();
	private MediaPlayer mMediaPlayer = null;
	public class LocalBinder extends Binder {
		public VoicePlayService getService() {
			return VoicePlayService.this;
		}
	}
	
	private Context context;
	private List<String> msgs;//存放路径
	private AudioManager am;
	/**
	 * Position in milliseconds saved by pausePlay or movePlay; getCurrent returns it while the
	 * player is not playing.
	 */
	private int currentTime = 0;
	/**
	 * Index in msgs of the path being played; -1 until the first path is queued.
	 */
	private int currentListItme = -1;
	private String path = "";
	private EMMessage message;
	private VoiceMessageBody voiceBody;
	private EMMessage.ChatType chatType;
	@Override
	public void onCreate() {
		super.onCreate();
		context = this;// playMusic 用它取 AudioManager, 没有别处调用 setContext
		if(PowerbeatsApplication.isChina){
			if(mMediaPlayer == null){
				mMediaPlayer = new MediaPlayer();
			}
		}
	}
	
	/**
	 * While playing, returns the live position; while paused or stopped, returns the last saved
	 * position.
	 */
	public int getCurrent(){
		return mMediaPlayer.isPlaying() ? mMediaPlayer.getCurrentPosition()
				: currentTime;
	}
	
	/**
	 * Also stores the target in currentTime, so getCurrent reports the new position even while
	 * paused.
	 */
	public void movePlay(int progress){
		mMediaPlayer.seekTo(progress);
		currentTime = progress;
	}
	
	//播放音乐或语音
	public void playMusic(final String  path){
		// Requests transient audio focus, then runs reset, setDataSource, prepare and start; reset
		// puts the reused player back into the idle state that setDataSource requires. An
		// IOException is swallowed, and the completion listener is then not set for that path, so
		// nextMusic is not triggered by it.
		MobclickAgent.onEvent(this, "播放语音");
		Toast.makeText(getApplicationContext(), R.string.start_play_voice, Toast.LENGTH_SHORT).show();
		am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		am.requestAudioFocus(null, AudioManager.STREAM_MUSIC,
				AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
		try {
				Log.e("", "====开始播放录音");
				// MediaPlayer reset
				mMediaPlayer.reset();
				mMediaPlayer.setDataSource(path);
				mMediaPlayer.prepare();
				mMediaPlayer.start();
				Log.e("", "====已播放录音");
				mMediaPlayer
						.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							public void onCompletion(MediaPlayer mediaPlayer) {
								am.abandonAudioFocus(null);
								nextMusic();
							}

						});
			} catch (IOException e) {
		}
		Log.e("","====currentListItme====3===="+currentListItme+"msgs.size()====3===="+msgs.size());
	}
	
	/**
	 * Removes the finished path, then plays the last entry, so newer arrivals play before older
	 * queued ones: with [a] playing and b, c added, finishing a leaves [b, c] and plays c.
	 */
	public void nextMusic(){
		msgs.remove(currentListItme);
		if(msgs.size() == 0){
			Log.e("","====播放完毕");
			if(am != null){
				am.abandonAudioFocus(null);
			}
			// The list is set to null, so the next addVoice builds a fresh one.
			currentListItme = 0;
			msgs.clear();
			msgs = null;
		}else{
			// 一首播放结束  开始播放下一首
			Log.e("","====下一首");
			currentListItme = msgs.size()-1;
			playMusic(msgs.get(currentListItme));
		}
	}
	
	/**
	 * Moves the index back one and plays that path; when the index would drop below 0, it wraps to
	 * the last index without starting playback.
	 */
	public void frontMusic(){
		Log.e("","上一首");
		Log.v("itme", currentListItme+"hree");
		--currentListItme;
		if(currentListItme < 0){
			currentListItme = msgs.size()-1;
		}else{
			playMusic(msgs.get(currentListItme));
		}
	}
	
	public boolean isPlay(){
		return mMediaPlayer.isPlaying();
	}
	
	/**
	 * Toggles: if playing, saves the position and pauses; otherwise start resumes from where the
	 * player stopped.
	 */
	public void pausePlay(){
		Log.e("","暂停 ");
		if(mMediaPlayer.isPlaying()){
			currentTime = mMediaPlayer.getCurrentPosition();
			mMediaPlayer.pause();
			
		}else{
			mMediaPlayer.start();
			
		}
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		
	}

	@Override
	public void onDestroy() {
		
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after it is killed.
		return Service.START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	public void setContext(Context context){
		this.context = context;
	}

	public MediaPlayer getmMediaPlayer() {
			return mMediaPlayer;
	}

	public void setmMediaPlayer(MediaPlayer mMediaPlayer) {
			this.mMediaPlayer = mMediaPlayer;
	}
	 
	 
	//消息
	//环信
	/**
	 * 添加收到的语音消息到播放列表
	 * @param msg
	 */
	public void addVoice(EMMessage msg){
		String to = msg.getTo();
		String from = msg.getFrom();
		Log.e("","====收到语音  to:"+to+",from:"+from);
		// Falls back to "????" when no group id is stored; only messages whose recipient equals
		// this value are queued.
		String groupId = this.getSharedPreferences("i_user",MODE_PRIVATE).getString("to_char_group_id", "????");
		Log.e("","收到语音  groupId:"+groupId);
		//只播放自己的语音
		if(!to.equals(groupId)){
			Log.e("","====不是你的语音");
		} else {
			message = msg;
			voiceBody = (VoiceMessageBody) message.getBody();
			Log.e("","===="+voiceBody);
			chatType = message.getChatType();
			try {
				// Blocks the calling thread for one second before the direction and download
				// status are read.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			path = "";// 上一条语音的路径不再用: 这条的文件不在时不播放
			// A sent message uses its local file without an existence check; a received one is
			// used only when its status is SUCCESS and the file exists. INPROGRESS and FAIL leave
			// path empty, so nothing is queued by this call; FAIL also starts a background fetch,
			// whose result this call does not queue.
			if (message.direct == EMMessage.Direct.SEND) {// 发送
				Log.e("","====EMMessage.Direct.SEND");
				// 说话 -- 自己发的语音
				path = voiceBody.getLocalUrl();
			} else {// 接收
				if (message.status == EMMessage.Status.SUCCESS) {// 语音文件下载成功
					Log.e("","====EMMessage.Status.SUCCESS");
					File file = new File(voiceBody.getLocalUrl());
					if (file.exists() && file.isFile()) {
						path = voiceBody.getLocalUrl();
					} else {
						Log.e("","====文件路径不存在");
					}
				} else if (message.status == EMMessage.Status.INPROGRESS) {
					Log.e("","====EMMessage.Status.INPROGRESS");
				} else if (message.status == EMMessage.Status.FAIL) {
					Log.e("","====EMMessage.Status.FAIL");
					new AsyncTask<Void, Void, Void>() {
						@Override
						protected Void doInBackground(Void... params) {
							EMChatManager.getInstance().asyncFetchMessage(message);
							if (path != null && !"".equals(path)) {
								Log.e("","添加 "+path);

							}

							return null;
						}

						@Override
						protected void onPostExecute(Void result) {
							super.onPostExecute(result);

						}
					}.execute();
				}
			}
			
			// Appends the path; it plays at once only when the player is idle, and otherwise waits
			// for nextMusic to reach it.
			if (path != null && !"".equals(path)) {
				if (msgs == null) {
					msgs = new ArrayList<String>();
				}
				Log.e("","====msgs="+msgs.size());
				msgs.add(path);//添加进去
				//正在播放时只添加，不立即播放
				if(isPlay() == false){
					currentListItme = msgs.size()-1;
					playMusic(msgs.get(currentListItme));
					Log.e("","====currentListItme=2===="+currentListItme+"msgs.size()=2===="+msgs.size());
				}
			}else{
				Log.e("","====Path 为空");
			}
		}

	}
}
