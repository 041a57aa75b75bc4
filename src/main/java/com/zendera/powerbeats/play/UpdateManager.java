/*
 * Downloads a file from a URL through the system DownloadManager and acts when that download
 * completes. The constructor copies the shared pending list from MainActivity.listEnqueue,
 * registers a completion receiver and then enqueues the request, recording its id and file name as
 * a DownloadMode in both lists. When a completion broadcast matches a recorded id, tag 1 opens the
 * saved file with the package installer, and any other tag stores the file name and folder in the
 * "i_user" preferences. Either way the entry is dropped and the local list is copied back into
 * MainActivity.listEnqueue.
 */
package com.zendera.powerbeats.play;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.zendera.powerbeats.app.MainActivity;
import com.zendera.powerbeats.app.R;
import com.zendera.powerbeats.bean.DownloadMode;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@SuppressLint("HandlerLeak")
public class UpdateManager {
	 private Dialog mDownloadDialog;
	 private Context mContext;
	 private ConnectivityManager mConnectivityManager;
	 private SharedPreferences sp;
	 private String url;
	 private ProgressBar mProgress;
	private long enqueue;
	private List<DownloadMode> listEnqueue = new ArrayList<DownloadMode>();
	private String mSavePath;
	
	 // 是否取消更新
	 private boolean cancelUpdate = false;
	 // 是否正在更新
	 private boolean isUpdate = false;
	 private static final int DOWNLOAD = 1;
	 private static final int DOWNLOAD_FINISH = 2;
	 HashMap<String, String> mHashMap;
	 private int progress;

	public UpdateManager(Context context, String url, final int tag) {
		this.mContext = context;
		this.url = url;
		// Starts from entries enqueued earlier, so this receiver also matches completions of those
		// downloads.
		listEnqueue.addAll(MainActivity.listEnqueue);
		mConnectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		sp = context.getSharedPreferences("i_user", Context.MODE_PRIVATE);
		IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		BroadcastReceiver receiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				// A broadcast without an id gives -1.
				long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
				int size = listEnqueue.size();
				if (size > 0) {
					for (int i = 0; i < size; i++) {
						if (listEnqueue.get(i).getCode() == id) {
							// tag is fixed per instance: 1 installs the file, any other value
							// records its location in preferences.
							if (tag == 1) {
								// mSavePath is set by downLoadBySystem during construction, before
								// any completion broadcast can arrive.
								File apkfile = new File(mSavePath,
										listEnqueue.get(i).getFlie_name());
								if (!apkfile.exists()) {
									// A missing file ends handling without removing the entry, so
									// it stays pending in both lists.
									return;
								}
								// 通过Intent安装APK文件
								Intent mIntent = new Intent();
								mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								mIntent.setAction(Intent.ACTION_VIEW);
								mIntent.setDataAndType(Uri.fromFile(apkfile),
										"application/vnd.android.package-archive");
								mContext.startActivity(mIntent);
								// After removal the shared static list is rebuilt from the local
								// copy, so both hold the same pending downloads.
								listEnqueue.remove(i);
								MainActivity.listEnqueue.clear();
								MainActivity.listEnqueue.addAll(listEnqueue);
							} else {
								sp.edit()
										.putString("Fw_name",
												listEnqueue.get(i).getFlie_name()).commit();
								sp.edit().putString("Fw_path", mSavePath).commit();
								listEnqueue.remove(i);
								MainActivity.listEnqueue.clear();
								MainActivity.listEnqueue.addAll(listEnqueue);
							}
							// Stops at the first match; after remove(i) the indexes have shifted
							// and size is stale, so continuing the loop could read past the end.
							break;
						}
					}
				}
				
			}
		};
		// Registered before downLoadBySystem enqueues the request, so the receiver already exists
		// when the download finishes.
		context.registerReceiver(receiver, filter);
		downLoadBySystem();
	}

	private void downLoadBySystem() {
		DownloadManager downloadManager = (DownloadManager) mContext
				.getSystemService(Context.DOWNLOAD_SERVICE);
		// The file name is everything after the last slash, e.g. "a/b/fw.bin" gives "fw.bin"; a
		// URL with no slash gives -1 here and the whole URL becomes the name.
		int last = url.lastIndexOf("/");
		String fileName = url.substring(last + 1);
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
		MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
		String mimeString = mimeTypeMap.getMimeTypeFromExtension(MimeTypeMap
				.getFileExtensionFromUrl(url));
		request.setMimeType(mimeString);

		// 设置允许使用的网络类型，这里是移动网络和wifi都可以
		request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE
				| DownloadManager.Request.NETWORK_WIFI);
		// 下载时，通知栏显示途中
		request.setShowRunningNotification(true);
		// 显示下载界面
		request.setVisibleInDownloadsUi(true);
		String path = getSDPath();
		// Without mounted storage nothing is enqueued and mSavePath stays null.
		if (path == null) {
			Toast.makeText(mContext, R.string.cannot_sd, Toast.LENGTH_SHORT)
					.show();
		} else {
			// Android 10 起只能下载到公共标准目录: 放在 Download/zendera/ 下
			mSavePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/zendera/";
			File oldFile = new File(mSavePath, fileName);
			// Removing an existing file first lets the download keep this exact name, which the
			// completion handler uses to find it; DownloadManager would otherwise pick a different
			// name rather than overwrite.
			if (oldFile.exists()) {
				oldFile.delete();
			}
			request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "zendera/" + fileName);
			// enqueue returns the id that later arrives as EXTRA_DOWNLOAD_ID; storing it with the
			// file name lets the receiver match this download.
			enqueue = downloadManager.enqueue(request);
			DownloadMode downloadMode = new DownloadMode();
			downloadMode.setCode(enqueue);
			downloadMode.setFlie_name(fileName);
			listEnqueue.add(downloadMode);
			MainActivity.listEnqueue.add(downloadMode);
			Log.e("", fileName + "------1-----" + listEnqueue.size());
		}
	}

	/**
	 * 判断是否SD卡存在
	 * 
	 * @return SD卡路径，不存在时为null
	 */
	public String getSDPath() {
		// Only whether external storage is mounted matters to downLoadBySystem; the returned path
		// is not used for the destination.
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED);
		if (sdCardExist) {
			return Environment.getExternalStorageDirectory().toString();
		}
		return null;
	}

}
