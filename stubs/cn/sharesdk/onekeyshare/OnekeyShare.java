// 替身 (stand-in): replaces ShareSDK's cn.sharesdk.onekeyshare.OnekeyShare, which no registry serves.
// show() hands title, text (+ title link) and the image file to the platform share sheet (ACTION_SEND chooser).
package cn.sharesdk.onekeyshare;

import java.io.File;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class OnekeyShare {
	private String title;
	private String titleUrl;
	private String text;
	private String imagePath;

	/** 系统分享不做 SSO 授权, 无事可做. */
	public void disableSSOWhenAuthorize() {
	}

	/** 系统分享不回报结果, 所以没有分享结果通知. */
	public void setNotification(int icon, String title) {
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setTitleUrl(String titleUrl) {
		this.titleUrl = titleUrl;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public void show(Context context) {
		Intent send = new Intent(Intent.ACTION_SEND);
		if (title != null) {
			send.putExtra(Intent.EXTRA_SUBJECT, title);
		}
		String body = text;
		if (titleUrl != null) {
			body = body == null ? titleUrl : body + "\n" + titleUrl;
		}
		if (body != null) {
			send.putExtra(Intent.EXTRA_TEXT, body);
		}
		if (imagePath != null) {
			send.setType("image/*");
			send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath)));
		} else {
			send.setType("text/plain");
		}
		Intent chooser = Intent.createChooser(send, title);
		if (!(context instanceof Activity)) {
			chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(chooser);
	}
}
