/*
 * Wraps an AlertDialog that is shown as soon as it is constructed and whose window content is
 * replaced by the base_hint_dialog layout. The constructor looks up a title, two text lines and
 * left/right buttons, which the setters then fill. Text setters also make their view visible.
 * Button setters skip null arguments, so a null keeps the earlier text or listener. The same right
 * and left buttons are served by two setter names each.
 */
package com.zendera.powerbeats.util;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.zendera.powerbeats.app.R;

public class BaseHintDialog {
	
	private TextView tvtitle;
	private TextView tvtop;
	private TextView tvcenter;
	private TextView btn_left;
	private TextView btn_right;
	private AlertDialog ad;
	
	public BaseHintDialog(Context context ){
		ad = new AlertDialog.Builder(context).create();  
		// setContentView is called after show, because AlertDialog installs its own layout when
		// first shown and would overwrite content set earlier.
		ad.show();
		Window window = ad.getWindow();
		window.setContentView(R.layout.base_hint_dialog);
		
		
		tvtop= (TextView)window.findViewById(R.id.dialog_text_top);
		tvcenter= (TextView)window.findViewById(R.id.dialog_text_center);
		tvtitle=(TextView)window.findViewById(R.id.dialog_phone);
		
		btn_left = (TextView)window.findViewById(R.id.btn_left);
		btn_right=(TextView)window.findViewById(R.id.btn_right);
	}

	/**
	 * Each text setter sets VISIBLE before the text, so the line appears once any string, even an
	 * empty one, is assigned.
	 */
	public void setTitle(String ss){
		tvtitle.setVisibility(View.VISIBLE);
		tvtitle.setText(ss);
	}
	
	public void setTextTop(String ss){
		tvtop.setVisibility(View.VISIBLE);
		tvtop.setText(ss);
	}
	
	public void setTextCenter(String ss){
		tvcenter.setVisibility(View.VISIBLE);
		tvcenter.setText(ss);
	}

	/**
	 * 设置positive按钮, 即对话框底部的右边按钮
	 * @param text
	 * @param listener
	 */
	public void setPositiveButton(String text,View.OnClickListener listener) {
		if (text != null) {
			btn_right.setText(text);
		}
		
		if (listener != null) {
			btn_right.setOnClickListener(listener);
		}
	}
	/**
	 * 设置positive按钮
	 * @param text
	 * @param onClickListener
	 */
	public void setPositiveButtons(String text,View.OnClickListener onClickListener) {
		if (text != null) {
			btn_right.setText(text);
		}
		
		if (onClickListener != null) {
			btn_right.setOnClickListener(onClickListener);
		}
	}
	
	
	
	
	/**
	 * 设置negative按钮
	 * @param text
	 * @param onClickListener
	 */
	public void setNegativeButtons(String text,View.OnClickListener onClickListener) {
		if (text != null) {
			btn_left.setText(text);
		}
		
		if (onClickListener != null) {
			btn_left.setOnClickListener(onClickListener);
		}
	}
	
	
	
	
	/**
	 * 设置negative按钮，即对话框底部的左边按钮
	 * @param text
	 * @param listener 可点击事件，为null时不设置
	 */
	public void setNegativeButton(String text,View.OnClickListener listener) {
		if (text != null) {
			btn_left.setText(text);
		}
		
		if (listener != null) {
			btn_left.setOnClickListener(listener);
		}
	}
	
	
	
	
	public void dismiss(){
		this.ad.dismiss();
	}
	
	/**
	 * Returns a boxed Boolean straight from the dialog's isShowing.
	 */
	public Boolean isShowing(){
		return this.ad.isShowing();
	}

}
