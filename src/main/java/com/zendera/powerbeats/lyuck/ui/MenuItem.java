/*
 * Pairs a menu label with the dialog click listener to run for it; both are fixed at construction.
 */
package com.zendera.powerbeats.lyuck.ui;

import android.content.DialogInterface;

/**
 * MenuDialog 中的一项: 文字 + 点击回调
 */
public class MenuItem {

	private String text;
	private DialogInterface.OnClickListener listener;

	public MenuItem(String text, DialogInterface.OnClickListener listener) {
		this.text = text;
		this.listener = listener;
	}

	public String getText() {
		return text;
	}

	public DialogInterface.OnClickListener getListener() {
		return listener;
	}
}
