/*
 * Drives the login screen, the main screen's left menu and header buttons, logout from settings,
 * the back key and the app's crash handler under Robolectric. Each test creates its own account
 * through the TestApp helpers. TestApp.login returns the Intent the login flow ended with, and the
 * tests either check which class it targets or build the next activity from it. Screen changes are
 * read from the header title and from the intents the shadows recorded.
 */
package com.zendera.powerbeats.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zendera.powerbeats.TestApp;
import com.zendera.powerbeats.application.PowerbeatsApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * 登录的拒绝分支, 主界面左侧菜单的切换, 设置里退出登录
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	/**
	 * Registers a fresh account with a nickname, so login goes to the main screen and not the
	 * profile page (compare newAccountWithoutNicknameOpensProfile). It then builds MainActivity
	 * from the login's result Intent with the boolean extra "key" set to true.
	 */
	private MainActivity mainFor(String nickname) throws Exception {
		String user = "main" + System.nanoTime() + "@example.com";
		TestApp.newUser(user, "secret1", nickname);
		Intent main = TestApp.login(user, "secret1");
		return Robolectric.buildActivity(MainActivity.class, main.putExtra("key", true)).setup().get();
	}

	/**
	 * Reads the header title, which the tests use to tell which pane or screen is showing.
	 */
	private String title(MainActivity activity) {
		return ((TextView) activity.findViewById(R.id.title_text)).getText().toString();
	}

	@Test
	public void loginRefusesEmptyFieldsAndWrongPassword() throws Exception {
		// With both fields empty the click must only show a toast; a null next activity shows that
		// no screen was opened.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.login_btn).performClick();
		assertEquals(login.getString(R.string.login_empty), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(login).getNextStartedActivity());

		String user = "wrong" + System.nanoTime() + "@example.com";
		TestApp.newUser(user, "secret1", "甲");
		// A wrong password leaves the flow on LoginActivity, so the returned Intent still targets
		// it.
		Intent next = TestApp.login(user, "bad-password");
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void newAccountWithoutNicknameOpensProfile() throws Exception {
		String user = "new" + System.nanoTime() + "@example.com";
		// A null nickname makes login route to SettingAccountActivity instead of MainActivity.
		TestApp.newUser(user, "secret1", null);
		Intent next = TestApp.login(user, "secret1");
		assertEquals(SettingAccountActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void leftMenuSwitchesPanesAndScreens() throws Exception {
		MainActivity activity = mainFor("乙");
		LinearLayout body = (LinearLayout) activity.findViewById(R.id.main_linear_body);
		// items and titles are parallel arrays: entry i is a menu item and the title string that
		// item must show.
		int[] items = { R.id.left_history, R.id.left_statistical, R.id.left_record,
				R.id.left_matchspeed, R.id.left_weixin, R.id.left_movement };
		int[] titles = { R.string.history, R.string.statistical, R.string.record,
				R.string.matchspeed, R.string.weixin, R.string.movement };
		for (int i = 0; i < items.length; i++) {
			activity.findViewById(items[i]).performClick();
			TestApp.waitFor(() -> true);
			assertEquals(activity.getString(titles[i]), title(activity));
			// Each pane must put at least one view into the body layout.
			assertTrue(body.getChildCount() > 0);
		}
		// Back on the record pane, its extra header button must be visible.
		activity.findViewById(R.id.left_record).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.title_right_record).getVisibility());
		// 不是中国区: 没有群组和消息
		assertEquals(View.GONE, activity.findViewById(R.id.left_group).getVisibility());

		// The avatar opens the account page with a plain start, while the settings button below
		// uses a start for result, so the two are read from different shadow queues.
		activity.findViewById(R.id.user_image).performClick();
		assertEquals(SettingAccountActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		activity.findViewById(R.id.user_set).performClick();
		assertEquals(SettingActivity.class.getName(),
				shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	/**
	 * The zh-rCN qualifier runs this test with a Chinese locale, the case in which the group and
	 * message items are shown.
	 */
	@Test
	@Config(qualifiers = "zh-rCN")
	public void chinaShowsGroupsAndMessages() throws Exception {
		MainActivity activity = mainFor("丙");
		assertEquals(View.VISIBLE, activity.findViewById(R.id.left_group).getVisibility());
		activity.findViewById(R.id.left_group).performClick();
		assertEquals(activity.getString(R.string.group), title(activity));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.title_right_add).getVisibility());
		activity.findViewById(R.id.user_message).performClick();
		assertEquals(activity.getString(R.string.message), title(activity));
		final android.widget.ListView msgs = (android.widget.ListView) activity.findViewById(R.id.lv_msgs);
		// Passes once the message list has an adapter, which may only be set some time after the
		// pane opens.
		TestApp.waitFor(() -> msgs.getAdapter() != null);
	}

	@Test
	public void logoutFromSettingsEndsTheSession() throws Exception {
		MainActivity main = mainFor("丁");
		main.findViewById(R.id.user_set).performClick();
		// The settings Intent is kept so it can be handed back to receiveResult below as the
		// request that produced the result.
		Intent settings = shadowOf(main).getNextStartedActivityForResult().intent;
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class, settings).setup().get();
		setting.findViewById(R.id.setting_start_exit).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// Confirming the logout dialog must finish settings and leave the i_islogin preference
		// false.
		dialog.findViewById(R.id.logout_confirm).performClick();
		assertTrue(setting.isFinishing());
		assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("i_user", Context.MODE_PRIVATE)
				.getBoolean("i_islogin", false));

		// Hands settings' result back to main with code 100. Main must then finish, and a newly
		// built welcome screen must lead to login instead of the main screen.
		shadowOf(main).receiveResult(settings, 100, shadowOf(setting).getResultIntent());
		assertTrue(main.isFinishing());
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		welcome.findViewById(R.id.welcome_enter).performClick();
		assertEquals(LoginActivity.class.getName(),
				shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void doubleBackLogsOutAtTheServer() throws Exception {
		MainActivity main = mainFor("戊");
		android.content.SharedPreferences sp = main.getSharedPreferences("i_user", Context.MODE_PRIVATE);
		// The session body uses the uid and token stored at login; the test treats users/get
		// answering ret 1 as a live session.
		final org.json.JSONObject session = new org.json.JSONObject().put("uid", sp.getString("i_uid", ""))
				.put("token", sp.getString("token", ""));
		assertEquals(1, TestApp.post("users/get", session).getInt("ret"));
		android.view.KeyEvent back = new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN,
				android.view.KeyEvent.KEYCODE_BACK);
		// The first back press must not finish the activity and the second one must. The waitFor
		// then polls the server until the same session no longer answers ret 1.
		main.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, back);
		assertFalse(main.isFinishing());
		main.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, back);
		assertTrue(main.isFinishing());
		TestApp.waitFor(() -> TestApp.post("users/get", session).getInt("ret") != 1);
	}

	@Test
	public void crashIsReportedThenPassedToTheSystemHandler() throws Exception {
		MainActivity main = mainFor("己");
		final Throwable[] passed = new Throwable[1];
		// The application's static defaultHandler is swapped for a recorder and restored in
		// finally, so later tests get the original back.
		Thread.UncaughtExceptionHandler system = PowerbeatsApplication.defaultHandler;
		PowerbeatsApplication.defaultHandler = (thread, ex) -> passed[0] = ex;
		try {
			RuntimeException crash = new RuntimeException("crash");
			// Calls the process-wide handler the app installed. It must start an ACTION_SENDTO
			// intent and then pass the very same exception on to defaultHandler.
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
			assertEquals(Intent.ACTION_SENDTO, shadowOf(main).getNextStartedActivity().getAction());
			assertEquals(crash, passed[0]);
		} finally {
			PowerbeatsApplication.defaultHandler = system;
		}
	}
}
