/*
 * Static helpers for a plain-text log on external storage. writerFile appends timestamped lines
 * under a zendera folder, readerFile prints a file's lines to standard output, and the path
 * helpers return a location or a placeholder string when it is unavailable. Errors inside
 * writerFile and readerFile are caught and printed, never thrown.
 */
package com.zendera.powerbeats.util;

import android.annotation.SuppressLint;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressLint("SimpleDateFormat")
public class WriteFile {

	public static boolean isSdCardExist() {
		return Environment.getExternalStorageState()
				.equals(Environment.MEDIA_MOUNTED);
	}

	public static String getSdCardPath() {
		String sdpath;
		if (isSdCardExist()) {
			sdpath = Environment.getExternalStorageDirectory()
					.getAbsolutePath();
		} else {
			// A placeholder string is returned instead of null when storage is not mounted, so
			// callers must compare against it.
			sdpath = "不适用";
		}
		return sdpath;
	}

	public static String getDefaultFilePath() {
		File file = new File(Environment.getExternalStorageDirectory(),
				"abc.txt");
		String filepath;
		if (file.exists()) {
			filepath = file.getAbsolutePath();
		} else {
			filepath = "不适用";
		}
		return filepath;
	}

	// 写文件
	public static void writerFile(String fileName, String content) {
		try {
			// 获取当前时间
			SimpleDateFormat tempDate = new SimpleDateFormat(
					"yyyy-MM-dd hh:mm:ss");// 获取格式化
			String datetime = tempDate.format(new Date());

			File dir = new File(Environment.getExternalStorageDirectory()+"/zendera/");
			if (!dir.exists()) {
				dir.mkdirs();
			}
			File file = new File(dir, fileName);
			if (!file.exists()) {
				file.createNewFile();
			}

			// FileWriter with append set to true writes at the end of the file, so each call adds
			// one line ending in CRLF.
			BufferedWriter bw = new BufferedWriter(new FileWriter(file,true));
			bw.write( datetime + "   " + content);
			bw.write("\r\n");
			bw.flush();
			bw.close();
			Log.e("", "====写入成功");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void readerFile(String fileName) {
		try {
			// Reads directly from the storage root, not from the zendera folder that writerFile
			// uses.
			File file = new File(Environment.getExternalStorageDirectory(),
					fileName);
			BufferedReader br = new BufferedReader(new FileReader(file));
			String readline = "";

			StringBuffer sb = new StringBuffer();
			while ((readline = br.readLine()) != null) {
				System.out.println("readline:" + readline);
				// Lines are joined without separators before the final print.
				sb.append(readline);
			}
			br.close();
			System.out.println("读取成功：" + sb.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * An instance method, unlike the others. It deletes the named file from the zendera folder and
	 * ignores whether the deletion succeeded.
	 */
	public void deleteOldFile(String fileName) {
		File dir = new File(Environment.getExternalStorageDirectory() + "/zendera/" );
		File file = new File(dir, fileName);
		file.delete();
	}

}
