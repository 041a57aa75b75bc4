/*
 * Wraps an AlertDialog that shows a custom layout with three text views used as buttons, two of
 * which form a pair of choices. The dialog is shown in the constructor, so the setters change a
 * dialog that is already visible, and setMan and setWoman swap which member of the pair looks
 * pressed.
 */
package com.zendera.powerbeats.util;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.zendera.powerbeats.app.R;

public class ShowDialog {
	private TextView tvman, tvwoman,tvfinish;
	private AlertDialog ad;
	private Context context;

	public ShowDialog(Context context) {
		this.context = context;
		// show() runs before setContentView so the custom layout replaces the dialog window's
		// content; the text views can only be found after that.
		ad = new AlertDialog.Builder(context, R.style.Dialog_Show).create();
		ad.show();

		Window window = ad.getWindow();
		window.setContentView(R.layout.dialog_show);

		tvfinish = (TextView) window.findViewById(R.id.dialog_tv_finish);
		tvman = (TextView) window.findViewById(R.id.dialog_tv_man);
		tvwoman = (TextView) window.findViewById(R.id.dialog_tv_women);

	}

	/**
	 * A null text or listener leaves the current one in place.
	 */
	public void setPositiveButton1(String text, View.OnClickListener listener) {
		if (text != null)
			tvman.setText(text);
		if (listener != null) {
			tvman.setOnClickListener(listener);
		}
	}

	public void setPositiveButton2(String text, View.OnClickListener listener) {
		if (text != null)
			tvwoman.setText(text);
		if (listener != null) {
			tvwoman.setOnClickListener(listener);
		}
	}

	/**
	 * The text argument is ignored; only the click listener of the finish view is set.
	 */
	public void setPositiveButton3(String text, View.OnClickListener listener) {
		if (listener != null) {
			tvfinish.setOnClickListener(listener);
		}
	}
	
	/**
	 * Writes to the same view as setPositiveButton2, so whichever of the two runs last decides its
	 * text and listener.
	 */
	public void setNegativeButton(String negativeString, View.OnClickListener listener) {
		if (negativeString != null)
			tvwoman.setText(negativeString);
		if (listener != null) {
			tvwoman.setOnClickListener(listener);
		}
	}

	/**
	 * 对话框的关闭
	 */
	public void dismiss() {
		ad.dismiss();
	}

	/**
	 * 对话框的显示
	 */
	public Boolean isShowing() {
		return ad.isShowing();
	}
	/**
	 * Marks the first choice as selected by giving tvman the pressed background and colour, and
	 * clearing tvwoman's background and restoring its normal colour. setWoman does the reverse.
	 */
	@SuppressLint("ResourceAsColor")
	public void setMan(){
		  tvwoman.setBackground(null);
		  tvwoman.setTextColor(context.getResources().getColor(R.color.sex_black));
		  tvman.setTextColor(context.getResources().getColor(R.color.sex_black_perss));
		  tvman.setBackgroundResource(R.drawable.btn_left_press);
	}
	public void setWoman(){
		  tvwoman.setTextColor(context.getResources().getColor(R.color.sex_black_perss));
		  tvman.setTextColor(context.getResources().getColor(R.color.sex_black));
		  tvman.setBackground(null);
		  tvwoman.setBackgroundResource(R.drawable.btn_left_press);
	}
}
