package com.zendera.powerbeats;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;

import com.zendera.powerbeats.app.LoginActivity;
import com.zendera.powerbeats.app.R;
import com.zendera.powerbeats.lyuck.service.VoicePlayService;
import com.zendera.powerbeats.server.BluetoothLeService;
import com.zendera.powerbeats.stubserver.StubServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/**
 * 测试用: 在本机启动替身服务器 (一个JVM一次), 记下它打印的验证码, 等待后台线程的结果
 */
public class TestApp {

	public static synchronized String start() throws Exception {
		if (System.getProperty("powerbeats.server") == null) {
			final PrintStream out = System.out;
			// 服务器把验证码打印在控制台: 记到系统属性里, 各个沙箱都能读
			System.setOut(new PrintStream(out, true) {
				@Override
				public void println(String line) {
					super.println(line);
					int i = line == null ? -1 : line.indexOf("): verification code ");
					if (i > 0) {
						String user = line.substring(line.indexOf("] to ") + 5, line.indexOf(" ("));
						System.setProperty("powerbeats.code." + user, line.substring(i + 21).trim());
					}
				}
			});
			String base = StubServer.start(0).getBaseUrl();
			System.setProperty("powerbeats.server", base);
			System.setProperty("powerbeats.radio", base + "/");
			System.setProperty("powerbeats.stats", base + "/v1/statistics");
		}
		return System.getProperty("powerbeats.server");
	}

	public static BluetoothLeService ble;

	/**
	 * Robolectric 默认不创建被绑定的服务: 把应用绑定的两个服务接上真的实例 (应用启动前)
	 */
	public static void bindServices(Application app) {
		ServiceController<VoicePlayService> voice = Robolectric.buildService(VoicePlayService.class);
		ServiceController<BluetoothLeService> bleService = Robolectric.buildService(BluetoothLeService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, VoicePlayService.class),
				new ComponentName(app, VoicePlayService.class), voice.get().onBind(null));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, BluetoothLeService.class),
				new ComponentName(app, BluetoothLeService.class), bleService.get().onBind(null));
		ble = bleService.get();
		// 像系统那样在应用启动之后创建语音服务 (onCreate 按语言准备播放器)
		new Handler(Looper.getMainLooper()).post(voice::create);
	}

	public static String code(String user) {
		return System.getProperty("powerbeats.code." + user);
	}

	public static JSONObject post(String path, JSONObject body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(start() + "/" + path).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("content-type", "application/json");
		OutputStream out = c.getOutputStream();
		out.write(body.toString().getBytes("UTF-8"));
		out.close();
		InputStream in = c.getInputStream();
		String text = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		in.close();
		return new JSONObject(text);
	}

	/**
	 * 在服务器上注册一个邮箱账户并设好昵称, 返回登录的 data (uid, token)
	 */
	public static JSONObject newUser(String email, String password, String nickname) throws Exception {
		post("users/send_email", new JSONObject().put("username", email).put("op_type", "1"));
		post("users/regist_by_email", new JSONObject().put("username", email).put("password", password)
				.put("rep_password", password).put("code", code(email)).put("op_type", "1"));
		JSONObject data = post("users/login", new JSONObject().put("username", email)
				.put("password", password)).getJSONObject("data");
		if (nickname != null) {
			post("users/update", new JSONObject().put("uid", data.getString("uid"))
					.put("token", data.getJSONObject("global_sesison").getString("token"))
					.put("data", new JSONObject().put("nickname", nickname).put("height", "175")
							.put("weight", "70").put("gender", "1")));
		}
		return data;
	}

	/**
	 * 用登录页登录, 返回登录后打开的界面的 Intent
	 */
	public static Intent login(String user, String password) throws Exception {
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.login_username)).setText(user);
		((EditText) login.findViewById(R.id.login_password)).setText(password);
		login.findViewById(R.id.login_btn).performClick();
		waitFor(() -> login.isFinishing());
		return shadowOf(login).getNextStartedActivity();
	}

	/** 还有线程停在这个类的 run 里 (比如一直在 Looper.loop) */
	public static boolean running(Class<?> runnable) {
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement e : stack) {
				if (e.getClassName().equals(runnable.getName())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 一边执行主线程的消息, 一边等后台线程, 直到条件成立
	 */
	public static void waitFor(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(20);
		}
	}
}
