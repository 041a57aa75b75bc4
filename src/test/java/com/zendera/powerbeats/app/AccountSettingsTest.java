package com.zendera.powerbeats.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zendera.powerbeats.Common.CommandByte;
import com.zendera.powerbeats.TestApp;
import com.zendera.powerbeats.wheel.WheelView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * 账户与设置: 注册(短信/邮件)、找回密码(两种)、个人信息、设置页, 都从登录页或主界面开始, 对着替身服务器
 */
@RunWith(RobolectricTestRunner.class)
public class AccountSettingsTest {

	private static int seq = 0;

	@BeforeClass
	public static void server() throws Exception {
		TestApp.start();
	}

	/** 主界面的静态状态不带到别的测试 */
	@After
	public void resetStatics() {
		MainActivity.connectState = false;
		MainActivity.scanclassState = true;
		MainActivity.isMyDiconnected = false;
		MainActivity.mBluetoothLeService = null;
		MainActivity.listEnqueue.clear();
	}

	// ---------------------------------------------------------------- 手机注册

	@Test
	@Config(qualifiers = "zh-rCN")
	public void registersByPhoneWithSmsCodeAndLogsIn() throws Exception {
		String phone = phone();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.login_register).performClick();
		RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class, next(login)).setup().get();
		assertEquals(reg.getString(R.string.register), text(reg, R.id.reg_title));

		// 国家/地区: CountryActivity 返回区号
		reg.findViewById(R.id.select_state).performClick();
		ShadowActivity.IntentForResult forCountry = forResult(reg);
		CountryActivity country = Robolectric.buildActivity(CountryActivity.class, forCountry.intent).setup().get();
		ListView list = (ListView) country.findViewById(R.id.country_listview);
		list.performItemClick(list.getChildAt(1), 1, 1);
		assertTrue(country.isFinishing());
		shadowOf(reg).receiveResult(forCountry.intent, shadowOf(country).getResultCode(),
				shadowOf(country).getResultIntent());
		assertEquals("+852", text(reg, R.id.select_state));

		// 同意协议, 输入手机号, 确认号码后发短信
		reg.findViewById(R.id.registered_checktxt).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.agreed_btn).performClick();
		type(reg, R.id.registered_pass, phone);
		reg.findViewById(R.id.registered_loginbtn).performClick();
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertEquals("+852  " + phone, ((TextView) confirm.findViewById(R.id.dialog_phone)).getText().toString());
		confirm.findViewById(R.id.btn_right).performClick();
		Intent testing = waitForNext(reg);
		assertEquals(RegisteredTestingActivity.class.getName(), testing.getComponent().getClassName());

		// 验证码 + 密码 -> 注册 -> 自动登录 -> 还没有昵称: 个人信息
		RegisteredTestingActivity check = Robolectric.buildActivity(RegisteredTestingActivity.class, testing)
				.setup().get();
		assertEquals("+852  " + phone, text(check, R.id.reg_testing_phone));
		type(check, R.id.registered_auth_code, TestApp.code(phone));
		type(check, R.id.registered_pass, "secret1");
		type(check, R.id.registered_testing_pass, "secret1");
		check.findViewById(R.id.registered_loginbtn).performClick();
		Intent after = waitForNext(check);
		assertEquals(SettingAccountActivity.class.getName(), after.getComponent().getClassName());
		SharedPreferences sp = prefs();
		assertTrue(sp.getBoolean("i_islogin", false));
		assertEquals(phone, sp.getString("i_username", ""));
		assertEquals(phone, sp.getString("i_phone", ""));
		assertEquals("secret1", sp.getString("i_password", ""));
		assertEquals(1, TestApp.post("users/login", new JSONObject().put("username", phone)
				.put("password", "secret1")).getInt("ret"));
	}

	@Test
	@Config(qualifiers = "zh-rCN")
	public void phoneRegistrationRefusesNoConsentBadNumberTakenNumberAndOtherPasswords() throws Exception {
		RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		type(reg, R.id.registered_pass, phone());
		reg.findViewById(R.id.registered_loginbtn).performClick();
		assertEquals(reg.getString(R.string.qingxiantongyizhuceshuoming), ShadowToast.getTextOfLatestToast());

		reg.findViewById(R.id.registered_checktxt).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.agreed_btn).performClick();
		type(reg, R.id.registered_pass, "1380013800");
		reg.findViewById(R.id.registered_loginbtn).performClick();
		assertEquals(reg.getString(R.string.t_phone), ShadowToast.getTextOfLatestToast());

		// 已注册的号码: 服务器拒绝发短信, 显示服务器的说明
		String taken = phone();
		registerPhone(taken, "secret1");
		type(reg, R.id.registered_pass, taken);
		reg.findViewById(R.id.registered_loginbtn).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_right).performClick();
		TestApp.waitFor(() -> ShadowToast.getTextOfLatestToast().equals("phone number already registered"));
		assertNull(shadowOf(reg).getNextStartedActivity());

		// 收到验证码后号码被抢先注册: 提交时显示应用自己的说明
		String phone = phone();
		TestApp.post("sms/send", new JSONObject().put("username", phone).put("is_regist", "1"));
		RegisteredTestingActivity check = Robolectric.buildActivity(RegisteredTestingActivity.class,
				new Intent().putExtra("phone", phone).putExtra("state", "+86").putExtra("code", 0)).setup().get();
		type(check, R.id.registered_auth_code, TestApp.code(phone));
		type(check, R.id.registered_pass, "secret1");
		type(check, R.id.registered_testing_pass, "secret2");
		check.findViewById(R.id.registered_loginbtn).performClick();
		assertEquals(check.getString(R.string.input_password_defferent), ShadowToast.getTextOfLatestToast());
		TestApp.post("users/register_with_sms", new JSONObject().put("username", phone).put("password", "other1")
				.put("rep_password", "other1").put("code", Integer.parseInt(TestApp.code(phone))));
		type(check, R.id.registered_testing_pass, "secret1");
		check.findViewById(R.id.registered_loginbtn).performClick();
		TestApp.waitFor(() -> check.getString(R.string.USERPHONENUMBERDOESEXIST)
				.equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(check).getNextStartedActivity());
	}

	// ---------------------------------------------------------------- 邮箱注册, 首次登录设置个人信息

	@Test
	public void registersByEmailThenSetsUpTheProfileOnFirstLogin() throws Exception {
		String email = email();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.login_register).performClick();
		RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class, next(login)).setup().get();
		assertEquals(View.GONE, reg.findViewById(R.id.select_state_rel1).getVisibility());
		type(reg, R.id.registered_pass, email);
		reg.findViewById(R.id.registered_loginbtn).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_right).performClick();
		Intent testing = waitForNext(reg);
		RegisteredTestingActivity check = Robolectric.buildActivity(RegisteredTestingActivity.class, testing)
				.setup().get();
		assertEquals(email, text(check, R.id.reg_testing_phone));
		type(check, R.id.registered_auth_code, TestApp.code(email));
		type(check, R.id.registered_pass, "secret1");
		type(check, R.id.registered_testing_pass, "secret1");
		check.findViewById(R.id.registered_loginbtn).performClick();
		Intent first = waitForNext(check);
		assertEquals(SettingAccountActivity.class.getName(), first.getComponent().getClassName());
		assertEquals(email, prefs().getString("i_mail", ""));

		// 没有昵称不能保存; 填好昵称、身高、体重后保存, 进入主界面
		ActivityController<SettingAccountActivity> accountController = Robolectric.buildActivity(
				SettingAccountActivity.class, first).setup();
		SettingAccountActivity account = accountController.get();
		account.findViewById(R.id.setting_account_save).performClick();
		assertEquals(account.getString(R.string.edit_user_null), ShadowToast.getTextOfLatestToast());
		account.findViewById(R.id.setting_account_rel_nickname).performClick();
		SettingChangeNicknameActivity nick = Robolectric.buildActivity(SettingChangeNicknameActivity.class,
				next(account)).setup().get();
		type(nick, R.id.setting_account_update_edit, "Lin");
		type(nick, R.id.setting_account_update_et_height, "168");
		type(nick, R.id.setting_account_update_et_weight, "55");
		nick.findViewById(R.id.setting_account_update_commit).performClick();
		TestApp.waitFor(() -> nick.isFinishing());
		accountController.pause().resume();
		assertEquals("Lin", text(account, R.id.setting_account_tv_nickname));
		assertEquals("168", text(account, R.id.setting_account_tv_height));
		account.findViewById(R.id.setting_account_save).performClick();
		Intent main = waitForNext(account);
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		JSONObject data = loginOnServer(email, "secret1");
		assertEquals("Lin", data.getString("nickname"));
		assertEquals("55", data.getString("weight"));
	}

	@Test
	public void emailRegistrationRefusesBadAddressTakenAddressAndWrongCode() throws Exception {
		RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		type(reg, R.id.registered_pass, "someone.example.com");
		reg.findViewById(R.id.registered_loginbtn).performClick();
		assertEquals(reg.getString(R.string.t_phone), ShadowToast.getTextOfLatestToast());

		String taken = email();
		TestApp.newUser(taken, "secret1", null);
		type(reg, R.id.registered_pass, taken);
		reg.findViewById(R.id.registered_loginbtn).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_right).performClick();
		TestApp.waitFor(() -> "e-mail already registered".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(reg).getNextStartedActivity());

		String email = email();
		TestApp.post("users/send_email", new JSONObject().put("username", email).put("op_type", "1"));
		RegisteredTestingActivity check = Robolectric.buildActivity(RegisteredTestingActivity.class,
				new Intent().putExtra("phone", email).putExtra("code", 0)).setup().get();
		type(check, R.id.registered_auth_code, wrong(TestApp.code(email)));
		type(check, R.id.registered_pass, "secret1");
		type(check, R.id.registered_testing_pass, "secret1");
		check.findViewById(R.id.registered_loginbtn).performClick();
		TestApp.waitFor(() -> check.getString(R.string.VALIDATIONCODENOTCORRECT)
				.equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(check).getNextStartedActivity());
		assertEquals(0, TestApp.post("users/login", new JSONObject().put("username", email)
				.put("password", "secret1")).getInt("ret"));
	}

	// ---------------------------------------------------------------- 找回密码

	@Test
	public void resetsPasswordByEmailAndLogsInWithTheNewOne() throws Exception {
		String email = email();
		TestApp.newUser(email, "oldpass1", "Mia");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.login_forgot).performClick();
		Intent forgot = next(login);
		assertEquals(2015, forgot.getIntExtra("code", 0));
		RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class, forgot).setup().get();
		assertEquals(reg.getString(R.string.retrieve_password), text(reg, R.id.reg_title));
		type(reg, R.id.registered_pass, email);
		reg.findViewById(R.id.registered_loginbtn).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_right).performClick();
		RegisteredTestingActivity check = Robolectric.buildActivity(RegisteredTestingActivity.class,
				waitForNext(reg)).setup().get();
		assertEquals(check.getString(R.string.set_password), text(check, R.id.reg_testing_title));
		type(check, R.id.registered_auth_code, TestApp.code(email));
		type(check, R.id.registered_pass, "newpass1");
		type(check, R.id.registered_testing_pass, "newpass1");
		check.findViewById(R.id.registered_loginbtn).performClick();
		Intent main = waitForNext(check);
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertEquals("newpass1", prefs().getString("i_password", ""));
		assertEquals(0, TestApp.post("users/login", new JSONObject().put("username", email)
				.put("password", "oldpass1")).getInt("ret"));
		for (ShadowLog.LogItem log : ShadowLog.getLogs()) {// 密码不进系统日志
			assertFalse(log.msg, log.msg.contains("newpass1"));
		}
	}

	@Test
	@Config(qualifiers = "zh-rCN")
	public void resetsPasswordByPhoneInThreeSteps() throws Exception {
		String phone = phone();
		registerPhone(phone, "oldpass1");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.login_forgot).performClick();
		ForgotPasswordActivity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class, next(login))
				.setup().get();

		// 没注册过的号码: 服务器的说明
		type(forgot, R.id.findpassword_phone, phone());
		forgot.findViewById(R.id.findpassword_btn).performClick();
		TestApp.waitFor(() -> "user does not exist".equals(ShadowToast.getTextOfLatestToast()));

		type(forgot, R.id.findpassword_phone, phone);
		forgot.findViewById(R.id.findpassword_btn).performClick();
		FindpasswordNextActivity next = Robolectric.buildActivity(FindpasswordNextActivity.class,
				waitForNext(forgot)).setup().get();
		assertEquals(phone.substring(0, 3) + "****" + phone.substring(7), text(next, R.id.findpassword_next_phone));
		type(next, R.id.findpassword_next_edit, wrong(TestApp.code(phone)));
		next.findViewById(R.id.findpassword_next_btn).performClick();
		TestApp.waitFor(() -> "verification code is not correct".equals(ShadowToast.getTextOfLatestToast()));
		type(next, R.id.findpassword_next_edit, TestApp.code(phone));
		next.findViewById(R.id.findpassword_next_btn).performClick();
		Intent lastIntent = waitForNext(next);

		FindpasswordLastActivity last = Robolectric.buildActivity(FindpasswordLastActivity.class, lastIntent)
				.setup().get();
		type(last, R.id.findpassword_last_password, "newpass1");
		type(last, R.id.findpassword_last_repassword, "newpass2");
		last.findViewById(R.id.findpassword_last_btn).performClick();
		assertEquals(last.getString(R.string.input_password_defferent), ShadowToast.getTextOfLatestToast());
		type(last, R.id.findpassword_last_repassword, "newpass1");
		last.findViewById(R.id.findpassword_last_btn).performClick();
		Intent again = waitForNext(last);
		assertEquals(LoginActivity.class.getName(), again.getComponent().getClassName());
		assertTrue(forgot.isFinishing() && next.isFinishing());
		assertEquals(1, TestApp.post("users/login", new JSONObject().put("username", phone)
				.put("password", "newpass1")).getInt("ret"));
	}

	@Test
	public void codeScreensCountDownFromTheStartAndResendANewCode() throws Exception {
		// 找回密码 (手机): 倒计时到0可重发; 再打开时从60开始; 重发请求新的验证码; 离开后倒计时停止
		String phone = phone();
		registerPhone(phone, "oldpass1");
		Intent intent = new Intent().putExtra("phonenum", phone);
		Field left = FindpasswordNextActivity.class.getDeclaredField("STARTTIME");
		left.setAccessible(true);
		ActivityController<FindpasswordNextActivity> first = Robolectric.buildActivity(
				FindpasswordNextActivity.class, intent).setup();
		left.setInt(null, 1);
		TestApp.waitFor(() -> first.get().findViewById(R.id.findpassword_next_resend).isEnabled());
		first.pause().stop().destroy();
		ActivityController<FindpasswordNextActivity> again = Robolectric.buildActivity(
				FindpasswordNextActivity.class, intent).setup();
		TestApp.waitFor(() -> text(again.get(), R.id.findpassword_next_resend).startsWith("59"));
		left.setInt(null, 1);
		View resend = again.get().findViewById(R.id.findpassword_next_resend);
		TestApp.waitFor(() -> resend.isEnabled());
		System.clearProperty("powerbeats.code." + phone);
		resend.performClick();
		assertFalse(resend.isEnabled());
		TestApp.waitFor(() -> TestApp.code(phone) != null);
		again.pause().stop().destroy();
		int stopped = left.getInt(null);
		Thread.sleep(1500);
		assertEquals(stopped, left.getInt(null));

		// 注册 (邮箱): 倒计时中不能重发, 结束后重发请求新的验证码
		String email = email();
		RegisteredTestingActivity check = Robolectric.buildActivity(RegisteredTestingActivity.class,
				new Intent().putExtra("phone", email).putExtra("code", 0)).setup().get();
		View label = check.findViewById(R.id.select_select_state);
		assertFalse(label.isEnabled());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
		assertTrue(label.isEnabled());
		label.performClick();
		assertFalse(label.isEnabled());
		TestApp.waitFor(() -> TestApp.code(email) != null);
	}

	// ---------------------------------------------------------------- 个人信息

	@Test
	public void changesHeightGenderAndPhotoFromTheMainScreen() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		String email = email();
		TestApp.newUser(email, "secret1", "Kai");
		BluetoothDevice band = band();
		MainActivity main = loginToMain(email, "secret1");
		// 手环已连接
		main.onActivityResult(100, MainActivity.STR_RESULT, new Intent().putExtra("address", band.getAddress()));
		List<BluetoothGatt> gatts = shadowOf(band).getBluetoothGatts();
		BluetoothGatt gatt = gatts.get(gatts.size() - 1);
		shadowOf(band).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
		TestApp.waitFor(() -> "75%".equals(text(main, R.id.battery_text)));
		byte[] before = gatt.getService(uuid("1892")).getCharacteristic(uuid("2a97")).getValue();
		main.findViewById(R.id.user_image).performClick();
		ActivityController<SettingAccountActivity> controller = Robolectric.buildActivity(
				SettingAccountActivity.class, next(main)).setup();
		SettingAccountActivity account = controller.get();
		assertEquals("Kai", text(account, R.id.setting_account_tv_nickname));
		assertEquals(account.getString(R.string.male), text(account, R.id.setting_account_tv_sex));

		// 身高: 超出范围被拒绝; 保存后性别不变
		account.findViewById(R.id.setting_account_rel_height).performClick();
		SettingHeightOrWeightActivity height = Robolectric.buildActivity(SettingHeightOrWeightActivity.class,
				next(account)).setup().get();
		assertEquals("175", text(height, R.id.setting_wh_edit));
		type(height, R.id.setting_wh_edit, "300");
		height.findViewById(R.id.setting_wh_confirm).performClick();
		assertEquals(height.getString(R.string.illegal), ShadowToast.getTextOfLatestToast());
		type(height, R.id.setting_wh_edit, "182");
		height.findViewById(R.id.setting_wh_confirm).performClick();
		TestApp.waitFor(() -> height.isFinishing());
		JSONObject data = getOnServer();
		assertEquals("182", data.getString("height"));
		assertEquals("1", data.getString("gender"));

		// 性别
		controller.pause().resume();
		account.findViewById(R.id.setting_account_rel_sex).performClick();
		Dialog sex = ShadowDialog.getLatestDialog();
		sex.findViewById(R.id.dialog_tv_women).performClick();
		sex.findViewById(R.id.dialog_tv_finish).performClick();
		TestApp.waitFor(() -> "0".equals(prefs().getString("i_sex", "")));
		assertEquals("0", getOnServer().getString("gender"));

		// 头像: 相册 -> 裁剪 -> 保存 (上传到服务器, 写入手环)
		account.findViewById(R.id.setting_account_rel_photo).performClick();
		ShadowActivity.IntentForResult forPhoto = forResult(account);
		ShowDialogActivity photo = Robolectric.buildActivity(ShowDialogActivity.class, forPhoto.intent).setup().get();
		photo.findViewById(R.id.user_dialog_photo).performClick();
		ShadowActivity.IntentForResult pick = forResult(photo);
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		Uri picked = Uri.parse("content://media/external/images/media/7");
		shadowOf(photo).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
		ShadowActivity.IntentForResult crop = forResult(photo);
		assertEquals(picked, crop.intent.getData());
		Uri out = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		writePng(new File(out.getPath()));
		shadowOf(photo).receiveResult(crop.intent, Activity.RESULT_OK, null);
		assertTrue(photo.isFinishing());
		shadowOf(account).receiveResult(forPhoto.intent, shadowOf(photo).getResultCode(), null);
		assertNotNull(((ImageView) account.findViewById(R.id.setting_account_iv_photo)).getDrawable());
		account.findViewById(R.id.setting_account_save).performClick();
		TestApp.waitFor(() -> account.isFinishing());
		assertFalse(getOnServer().isNull("full_pic_path"));
		assertFalse("".equals(prefs().getString("i_pic", "")));
		// 保存时手环已连接: 手环里的用户信息 (身高、性别...) 也随之更新
		byte[] after = gatt.getService(uuid("1892")).getCharacteristic(uuid("2a97")).getValue();
		assertArrayEquals(CommandByte.informationByte(prefs()), after);
		assertFalse(java.util.Arrays.equals(before, after));
	}

	@Test
	public void profileScreensLeaveOnBackOrCancelRefuseNonNumbersAndKeepUnconfirmedSex() throws Exception {
		String email = email();
		TestApp.newUser(email, "secret1", "Eve");
		TestApp.login(email, "secret1");
		// 昵称页: 返回时不提交
		SettingChangeNicknameActivity nick = Robolectric.buildActivity(SettingChangeNicknameActivity.class)
				.setup().get();
		type(nick, R.id.setting_account_update_edit, "");
		int toasts = ShadowToast.shownToastCount();
		nick.findViewById(R.id.setting_account_update_title_left_btn).performClick();
		assertTrue(nick.isFinishing());
		assertEquals(toasts, ShadowToast.shownToastCount());
		// 身高只输入小数点: 不合法
		SettingHeightOrWeightActivity height = Robolectric.buildActivity(SettingHeightOrWeightActivity.class,
				new Intent().putExtra("WHTYPE", SettingHeightOrWeightActivity.SETTINGHEIGHT)).setup().get();
		type(height, R.id.setting_wh_edit, ".");
		height.findViewById(R.id.setting_wh_confirm).performClick();
		assertEquals(height.getString(R.string.illegal), ShadowToast.getTextOfLatestToast());
		// 取消选图: 留在选择页
		ShowDialogActivity photo = Robolectric.buildActivity(ShowDialogActivity.class).setup().get();
		photo.findViewById(R.id.user_dialog_photo).performClick();
		shadowOf(photo).receiveResult(forResult(photo).intent, Activity.RESULT_CANCELED, new Intent());
		assertNull(shadowOf(photo).getNextStartedActivity());
		assertFalse(photo.isFinishing());
		// 性别选了"女"却没点完成: 保存的仍是原来的性别
		SettingAccountActivity account = Robolectric.buildActivity(SettingAccountActivity.class).setup().get();
		account.findViewById(R.id.setting_account_rel_sex).performClick();
		Dialog sex = ShadowDialog.getLatestDialog();
		sex.findViewById(R.id.dialog_tv_women).performClick();
		sex.cancel();
		account.findViewById(R.id.setting_account_save).performClick();
		TestApp.waitFor(() -> account.isFinishing());
		assertEquals("1", getOnServer().getString("gender"));
	}

	// ---------------------------------------------------------------- 设置

	@Test
	public void settingsKeepVoiceChoicesShowAboutAndIntroductionAndLogOut() throws Exception {
		String email = email();
		TestApp.newUser(email, "secret1", "Ivy");
		MainActivity main = loginToMain(email, "secret1");
		main.findViewById(R.id.user_set).performClick();
		ShadowActivity.IntentForResult forSettings = forResult(main);
		assertEquals(100, forSettings.requestCode);
		SettingActivity set = Robolectric.buildActivity(SettingActivity.class, forSettings.intent).setup().get();
		assertEquals("v1.0", text(set, R.id.textView_version));

		CheckBox voice = (CheckBox) set.findViewById(R.id.checkbox_set_on_off);
		assertTrue(voice.isChecked());
		voice.performClick();
		assertEquals("1", prefs().getString("i_voice", ""));
		set.findViewById(R.id.rel_set_pinlv).performClick();
		pickInPopup(2);
		assertEquals(5, prefs().getInt("i_movementtype", 0));
		assertEquals("5" + set.getString(R.string.km), text(set, R.id.tv_set_pinlv));
		set.findViewById(R.id.rel_set_type).performClick();
		pickInPopup(3);
		assertEquals(set.getResources().getStringArray(R.array.voicer_cloud_values)[3],
				prefs().getString("i_selectvoice", ""));

		set.findViewById(R.id.rel_set_about).performClick();
		SettingAboutActivity about = Robolectric.buildActivity(SettingAboutActivity.class, next(set)).setup().get();
		assertEquals("V1.0", text(about, R.id.setting_about_version));

		set.findViewById(R.id.rel_set_introduce).performClick();
		Intent intro = next(set);
		assertEquals("set", intro.getStringExtra("first"));
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, intro).setup().get();
		welcome.findViewById(R.id.welcome_enter).performClick();
		assertTrue(welcome.isFinishing());
		assertNull(shadowOf(welcome).getNextStartedActivity());

		// 退出登录: 清掉会话, 主界面随之关闭, 再启动时回到登录
		set.findViewById(R.id.setting_start_exit).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.logout_confirm).performClick();
		assertTrue(set.isFinishing());
		assertFalse(prefs().getBoolean("i_islogin", false));
		assertEquals("", prefs().getString("token", ""));
		shadowOf(main).receiveResult(forSettings.intent, shadowOf(set).getResultCode(),
				shadowOf(set).getResultIntent());
		assertTrue(main.isFinishing());
		WelcomeActivity start = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		start.findViewById(R.id.welcome_enter).performClick();
		assertEquals(LoginActivity.class.getName(), next(start).getComponent().getClassName());
	}

	@Test
	public void changesPasswordAndSendsFeedbackRefusingBadInput() throws Exception {
		String email = email();
		TestApp.newUser(email, "secret1", "Ada");
		MainActivity main = loginToMain(email, "secret1");
		main.findViewById(R.id.user_set).performClick();
		SettingActivity set = Robolectric.buildActivity(SettingActivity.class,
				forResult(main).intent).setup().get();

		set.findViewById(R.id.rel_set_message).performClick();
		SettingChangePasswordActivity pwd = Robolectric.buildActivity(SettingChangePasswordActivity.class,
				next(set)).setup().get();
		type(pwd, R.id.setting_account_password_old_password, "secret1");
		type(pwd, R.id.setting_account_password_new_password, "abc");
		type(pwd, R.id.setting_account_password_confirm_password, "abc");
		pwd.findViewById(R.id.setting_account_password_confirm).performClick();
		assertEquals(pwd.getString(R.string.passwords_donot_match_short), ShadowToast.getTextOfLatestToast());
		type(pwd, R.id.setting_account_password_old_password, "wrong11");
		type(pwd, R.id.setting_account_password_new_password, "secret2");
		type(pwd, R.id.setting_account_password_confirm_password, "secret2");
		pwd.findViewById(R.id.setting_account_password_confirm).performClick();
		assertEquals(pwd.getString(R.string.passwords_donot_match), ShadowToast.getTextOfLatestToast());
		type(pwd, R.id.setting_account_password_old_password, "secret1");
		type(pwd, R.id.setting_account_password_confirm_password, "secret3");
		pwd.findViewById(R.id.setting_account_password_confirm).performClick();
		assertEquals(pwd.getString(R.string.two_passwords_donot_match), ShadowToast.getTextOfLatestToast());
		type(pwd, R.id.setting_account_password_confirm_password, "secret2");
		pwd.findViewById(R.id.setting_account_password_confirm).performClick();
		TestApp.waitFor(() -> pwd.isFinishing());
		assertEquals(pwd.getString(R.string.Change_the_password_successfully), ShadowToast.getTextOfLatestToast());
		assertEquals("secret2", prefs().getString("i_password", ""));

		set.findViewById(R.id.rel_set_feedback).performClick();
		SettingFeedbackActivity feedback = Robolectric.buildActivity(SettingFeedbackActivity.class, next(set))
				.setup().get();
		feedback.findViewById(R.id.setting_feedback_btn).performClick();
		assertEquals(feedback.getString(R.string.nofeedback), ShadowToast.getTextOfLatestToast());
		type(feedback, R.id.setting_feedback_edit, "计步很准");
		feedback.findViewById(R.id.setting_feedback_btn).performClick();
		TestApp.waitFor(() -> feedback.isFinishing());
		assertEquals(feedback.getString(R.string.setting_feed_tijiaook), ShadowToast.getTextOfLatestToast());
		loginOnServer(email, "secret2");
	}

	@Test
	@Config(qualifiers = "zh-rCN")
	public void offersAppAndFirmwareUpdatesAndInstallsTheDownloadedApp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Context app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 0;
		prefs().edit().putString("firmware_version", "1.00").commit();
		MainActivity.connectState = true;
		// 固件已是最新: 红点消失; 应用有新版本: 点"更新"时询问是否下载
		final SettingActivity set = Robolectric.buildActivity(SettingActivity.class).setup().get();
		TestApp.waitFor(() -> set.findViewById(R.id.imageView_dian_banben).getVisibility() == View.GONE);
		TestApp.waitFor(() -> {
			set.findViewById(R.id.rel_set_app_update).performClick();
			return ShadowDialog.getLatestDialog().findViewById(R.id.btn_right) != null;
		});
		assertEquals(View.VISIBLE, set.findViewById(R.id.imageView_dian).getVisibility());
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_right).performClick();
		assertEquals(set.getString(R.string.run_download_ok), ShadowToast.getTextOfLatestToast());

		DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
		assertEquals(1, shadowOf(dm).getRequestCount());
		assertEquals("powerbeats-1.apk", MainActivity.listEnqueue.get(0).getFlie_name());
		long id = MainActivity.listEnqueue.get(0).getCode();
		DownloadManager.Request request = shadowOf(dm).getRequest(id);
		Uri apk = shadowOf(request).getUri();
		assertEquals(TestApp.start() + "/download/powerbeats-1.apk", apk.toString());
		File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
				"zendera/powerbeats-1.apk");
		assertEquals(Uri.fromFile(file), shadowOf(request).getDestination());
		set.findViewById(R.id.rel_set_app_update).performClick();
		assertEquals(set.getString(R.string.run_download), ShadowToast.getTextOfLatestToast());

		// 下载完成 (系统下载器在这里不工作: 测试把服务器给的文件放到下载位置) -> 安装
		file.getParentFile().mkdirs();
		copy(new URL(apk.toString()).openStream(), new FileOutputStream(file));
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
				.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		shadowOf(Looper.getMainLooper()).idle();
		Intent install = shadowOf(set).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(file.getPath(), install.getData().getPath());
		assertTrue(MainActivity.listEnqueue.isEmpty());
	}

	// ---------------------------------------------------------------- helpers

	/** 一个手环 (蓝牙已打开): 连接时出现设备信息、电量与手环服务 */
	private static BluetoothDevice band() {
		BluetoothAdapter adapter = ((BluetoothManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice band = adapter.getRemoteDevice("C4:BE:84:65:43:21");
		shadowOf(band).setGattConnectionInterceptor(gatt -> {
			BluetoothGattService info = service("180a", "2a29");
			info.getCharacteristic(uuid("2a29")).setValue("PB-2.1".getBytes());
			BluetoothGattService battery = service("180f", "2a19");
			battery.getCharacteristic(uuid("2a19")).setValue(new byte[] { 0x4B });
			shadowOf(gatt).addDiscoverableService(info);
			shadowOf(gatt).addDiscoverableService(battery);
			shadowOf(gatt).addDiscoverableService(service("1892", "2a9f", "2a9e", "2a97", "2aa0"));
		});
		return band;
	}

	private static BluetoothGattService service(String uuid, String... chs) {
		BluetoothGattService s = new BluetoothGattService(uuid(uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		for (String c : chs) {
			s.addCharacteristic(new BluetoothGattCharacteristic(uuid(c), BluetoothGattCharacteristic.PROPERTY_READ
					| BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_READ
					| BluetoothGattCharacteristic.PERMISSION_WRITE));
		}
		return s;
	}

	private static UUID uuid(String s) {
		return UUID.fromString("0000" + s + "-0000-1000-8000-00805f9b34fb");
	}

	private static String phone() {
		return String.format("139%08d", (System.nanoTime() / 1000 + seq++) % 100000000);
	}

	private static String email() {
		return "acc" + System.nanoTime() + "@example.com";
	}

	private static String wrong(String code) {
		return String.valueOf(100000 + (Integer.parseInt(code) - 99999) % 900000);
	}

	private static void registerPhone(String phone, String password) throws Exception {
		TestApp.post("sms/send", new JSONObject().put("username", phone).put("is_regist", "1"));
		TestApp.post("users/register_with_sms", new JSONObject().put("username", phone).put("password", password)
				.put("rep_password", password).put("code", Integer.parseInt(TestApp.code(phone))));
	}

	private static JSONObject loginOnServer(String user, String password) throws Exception {
		JSONObject r = TestApp.post("users/login", new JSONObject().put("username", user).put("password", password));
		assertEquals(1, r.getInt("ret"));
		return r.getJSONObject("data");
	}

	/** 用应用保存的会话向服务器读个人信息 */
	private static JSONObject getOnServer() throws Exception {
		SharedPreferences sp = prefs();
		return TestApp.post("users/get", new JSONObject().put("uid", sp.getString("i_uid", ""))
				.put("token", sp.getString("token", ""))).getJSONObject("data");
	}

	private static MainActivity loginToMain(String user, String password) throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.login_username, user);
		type(login, R.id.login_password, password);
		login.findViewById(R.id.login_btn).performClick();
		Intent main = waitForNext(login);
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
		while (shadowOf(activity).getNextStartedActivity() != null) {
			// 主界面启动时请求打开蓝牙: 不属于这些测试
		}
		return activity;
	}

	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("i_user", Context.MODE_PRIVATE);
	}

	private static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static Intent next(Activity a) {
		Intent i = shadowOf(a).getNextStartedActivity();
		assertNotNull(i);
		return i;
	}

	private static Intent waitForNext(final Activity a) throws Exception {
		TestApp.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		return shadowOf(a).getNextStartedActivity();
	}

	/** 以 startActivityForResult 启动的下一个界面 (同时从已启动的列表中取走) */
	private static ShadowActivity.IntentForResult forResult(Activity a) {
		ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
		assertNotNull(r);
		shadowOf(a).getNextStartedActivity();
		return r;
	}

	/** 设置页的滚轮弹窗: 停在第 index 项后确定 */
	private static void pickInPopup(int index) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		((WheelView) popup.getContentView().findViewById(R.id.wheel_year)).setCurrentItem(index);
		popup.getContentView().findViewById(R.id.tv_popup_datapicker_ok).performClick();
	}

	private static void writePng(File f) throws Exception {
		f.getParentFile().mkdirs();
		Bitmap b = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		b.eraseColor(0xff3366cc);
		OutputStream out = new FileOutputStream(f);
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	private static void copy(InputStream in, OutputStream out) throws Exception {
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		in.close();
		out.close();
	}
}
