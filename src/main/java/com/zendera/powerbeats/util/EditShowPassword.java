/*
 * Shows a password in clear text only while its image is held down. After EditShowPasswordStart
 * attaches this listener to the image, a press switches the EditText to a visible-password input
 * type and a release switches it back to hidden password text.
 */
package com.zendera.powerbeats.util;

import android.text.InputType;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

public class EditShowPassword implements View.OnTouchListener
{
	private static final String Tag = "EditShowPassword";

	private EditText edittext;
	private ImageView imageview;

	public EditShowPassword(ImageView imageview, EditText edittext)
	{
		this.edittext = edittext;
		this.imageview = imageview;
	}

	public void EditShowPasswordStart()
	{
		// (1)给lookpasswordlogin注册动作监听器
		imageview.setOnTouchListener(this);
	}

	// ---------------------------------------TOUCH------------------------------------
	// setOnTouchListener登录界面查看密码触动函数
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		Log.e("EditShowPassword:registered_imagelookpassword->OnTouchListener",
				"Show the password");
		switch (event.getAction())
		{
		case MotionEvent.ACTION_DOWN:
			Log.e("", "Down");

			// 登录界面密码的编辑框变为显示内容
			edittext.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);

			break;
		case MotionEvent.ACTION_UP:
			Log.e("", "Up");

			// 松开后恢复隐藏密码
			edittext.setInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_VARIATION_PASSWORD);

			break;
		}
		// Returning true consumes the gesture, so the image keeps getting events and the ACTION_UP
		// arrives; it also means the image gets no click events.
		return true;
	}
}
