/*
 * Walks the launch path from the welcome button through the login form, filled with a fresh
 * account, to the main screen built from the Intent that login started. It then prints the main
 * screen's title, nickname, band text and each non-empty text in its body. The only checks are the
 * target classes and the nickname.
 */
package com.zendera.powerbeats.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zendera.powerbeats.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * 从启动页开始: 介绍 -> 登录 (替身服务器上注册的账户) -> 主界面; 打印主界面显示的内容
 * README 的启动命令: mvn -B test -Dtest=StartAppTest
 */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {

	@Test
	public void startsFromWelcomeThroughLoginToMainScreen() throws Exception {
		// A nanoTime-based address gives each run a new account on the server.
		String user = "runner" + System.nanoTime() + "@example.com";
		TestApp.newUser(user, "secret1", "跑者");

		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		welcome.findViewById(R.id.welcome_enter).performClick();
		Intent next = shadowOf(welcome).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
		((EditText) login.findViewById(R.id.login_username)).setText(user);
		((EditText) login.findViewById(R.id.login_password)).setText("secret1");
		login.findViewById(R.id.login_btn).performClick();
		final ShadowActivity shadowLogin = shadowOf(login);
		// Waits until login finishes before reading the Intent it started.
		TestApp.waitFor(() -> login.isFinishing());
		Intent main = shadowLogin.getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());

		MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
		TextView nickname = (TextView) activity.findViewById(R.id.user_nickname);
		assertEquals("跑者", nickname.getText().toString());
		System.out.println("== 主界面 ==");
		System.out.println("标题: " + ((TextView) activity.findViewById(R.id.title_text)).getText());
		System.out.println("昵称: " + nickname.getText());
		System.out.println("手环: " + ((TextView) activity.findViewById(R.id.connect_text)).getText());
		LinearLayout body = (LinearLayout) activity.findViewById(R.id.main_linear_body);
		printTexts(body, "  ");
	}

	private static void printTexts(android.view.View v, String indent) {
		// Depth-first over the view tree: a view's own text is printed before its children, empty
		// texts are skipped, and each level uses the same indent.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println(indent + ((TextView) v).getText());
		}
		if (v instanceof android.view.ViewGroup) {
			android.view.ViewGroup g = (android.view.ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				printTexts(g.getChildAt(i), indent);
			}
		}
	}
}
