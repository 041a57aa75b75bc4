/*
 * Shows an AlertDialog with the loadingdialog layout at once in the constructor and starts the
 * frame animation of R.drawable.loading inside it. show, dismiss and isShowing do nothing, or
 * return false, when ad is null; setCancelable calls ad directly.
 */
package com.zendera.powerbeats.util;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendera.powerbeats.app.R;

public class LoadingDialog {

	private AlertDialog ad;
	private AnimationDrawable animationDrawable;
	private ImageView mImageView;
	private TextView messageView, textView1, textView2, text_title,
			textView3;
	private Button buttonLayout;
	private Context context;

	public LoadingDialog(Context context) {
		this.context = context;
		ad = new AlertDialog.Builder(context).create();
		ad.show();
		Window window = ad.getWindow();
		window.setContentView(R.layout.loadingdialog);

		mImageView = (ImageView) window.findViewById(R.id.imageView1);
		mImageView.setImageResource(R.drawable.loading);
		// The cast requires R.drawable.loading to be an animation drawable; any other drawable
		// type throws ClassCastException here.
		animationDrawable = (AnimationDrawable) mImageView.getDrawable();
		animationDrawable.start();

	}

	public boolean isShowing() {
		if (ad != null) {
			return ad.isShowing();
		} else {
			return false;
		}
	}

	public void show() {
		if (ad != null) {
			// Shows the same dialog again, for example after dismiss.
			ad.show();
		}
	}

	public void setMessage(int resid) {

	}

	public void setMessage(String message) {

	}

	public void dismiss() {
		if (ad != null) {
			ad.dismiss();
		}
	}

	public void setCancelable(boolean b) {
		// Passing false stops the back key from dismissing the dialog.
		ad.setCancelable(b);
	}

}
