/*
 * Shows an AlertDialog as soon as it is constructed and fills its window with the dialog_select
 * layout of four option text views. The setTextN methods set text and make their row visible. The
 * setPositiveButtonN methods set text and a click listener but leave visibility alone, and skip
 * null arguments so earlier values stay. Each number maps to one fixed view, tv1 to tv4.
 */
package com.zendera.powerbeats.util;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.zendera.powerbeats.app.R;

public class DialogSelectUtil {
	
	private TextView tv1;
	private TextView tv2;
	private TextView tv3;
	private TextView tv4;

	
	private AlertDialog ad;
	
	public DialogSelectUtil(Context context ){
		ad = new AlertDialog.Builder(context).create();  
		ad.show();
		Window window = ad.getWindow();
		// Content is set after show so AlertDialog's own layout, installed on first show, does not
		// replace it.
		window.setContentView(R.layout.dialog_select);
		
		
		tv1= (TextView)window.findViewById(R.id.dialog_select_tv1);
		tv2= (TextView)window.findViewById(R.id.dialog_select_tv2);
		tv3= (TextView)window.findViewById(R.id.dialog_select_tv3);
		tv4= (TextView)window.findViewById(R.id.dialog_select_tv4);

	}

	public void setText1(String ss){
		tv1.setVisibility(View.VISIBLE);
		tv1.setText(ss);
	}
	
	public void setText2(String ss){
		tv2.setVisibility(View.VISIBLE);
		tv2.setText(ss);
	}
	public void setText3(String ss){
		tv3.setVisibility(View.VISIBLE);
		tv3.setText(ss);
	}
	public void setText4(String ss){
		tv4.setVisibility(View.VISIBLE);
		tv4.setText(ss);
	}
	
	
	/**
	 * 设置第一个选项的文字和点击事件
	 * @param text
	 * @param listener
	 */
	public void setPositiveButton1(String text,View.OnClickListener listener) {
		if (text != null) {
			tv1.setText(text);
		}
		
		if (listener != null) {
			tv1.setOnClickListener(listener);
		}
	}
	public void setPositiveButton2(String text,View.OnClickListener listener) {
		if (text != null) {
			tv2.setText(text);
		}
		
		if (listener != null) {
			tv2.setOnClickListener(listener);
		}
	}
	public void setPositiveButton3(String text,View.OnClickListener listener) {
		if (text != null) {
			tv3.setText(text);
		}
		
		if (listener != null) {
			tv3.setOnClickListener(listener);
		}
	}
	public void setPositiveButton4(String text,View.OnClickListener listener) {
		if (text != null) {
			tv4.setText(text);
		}
		
		if (listener != null) {
			tv4.setOnClickListener(listener);
		}
	}
	
	
	
	
	
	
	
	public void dismiss(){
		this.ad.dismiss();
	}
	
	public Boolean isShowing(){
		return this.ad.isShowing();
	}

}
