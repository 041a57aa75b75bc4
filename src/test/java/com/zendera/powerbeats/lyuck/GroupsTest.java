/*
 * Tests the group features end to end: creating, searching and joining groups, accepting
 * applications, ranking, member management and group voice over the band's talk key. Accounts come
 * from account(), and login() waits for the chat login before building MainActivity, so two users
 * take turns in one process by destroying one main screen and logging in the other. Screens are
 * chained through started(), which pulls the next launched intent of a given class, and results
 * are checked both on screen and by posting to the server with an account's uid and token. Voice
 * tests feed band characteristic changes into the GATT callback, which starts VoiceService with
 * the key code.
 */
package com.zendera.powerbeats.lyuck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMGroupInfo;
import com.easemob.chat.EMGroupManager;
import com.easemob.util.VoiceRecorder;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.zendera.powerbeats.TestApp;
import com.zendera.powerbeats.app.MainActivity;
import com.zendera.powerbeats.app.R;
import com.zendera.powerbeats.app.ShowDialogActivity;
import com.zendera.powerbeats.application.PowerbeatsApplication;
import com.zendera.powerbeats.lyuck.adapter.GroupListViewAdapter;
import com.zendera.powerbeats.lyuck.adapter.GroupRankedAdapter;
import com.zendera.powerbeats.lyuck.app.CreateGroupActivity;
import com.zendera.powerbeats.lyuck.app.GroupInfoActivity;
import com.zendera.powerbeats.lyuck.app.GroupLocationActivity;
import com.zendera.powerbeats.lyuck.app.GroupRankedActivity;
import com.zendera.powerbeats.lyuck.app.GroupSearchActivity;
import com.zendera.powerbeats.lyuck.app.MemberInfoActivity;
import com.zendera.powerbeats.lyuck.app.MembersActivity;
import com.zendera.powerbeats.lyuck.app.NearActivity;
import com.zendera.powerbeats.lyuck.app.VerificationActivity;
import com.zendera.powerbeats.lyuck.app.VoiceActivity;
import com.zendera.powerbeats.lyuck.bean.InviteMessage;
import com.zendera.powerbeats.lyuck.bean.Near;
import com.zendera.powerbeats.lyuck.service.VoiceService;
import com.zendera.powerbeats.wheel.WheelView;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * 群组、消息与群语音: 两个用户在同一进程里轮流登录 (环信替身 + 替身服务器)
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class GroupsTest {

	/**
	 * Every account registers and logs in with this password.
	 */
	private static final String PWD = "secret1";
	/**
	 * Characteristic UUID that pressTalkKey sends through bandSends; its one-byte value is the key
	 * code, "05" to press and "00" to release in these tests.
	 */
	private static final String TALK_KEY = "00002aa0-0000-1000-8000-00805f9b34fb";

	/**
	 * One registered user: login name, server uid, session token and nickname; login() replaces
	 * the token with the one saved after logging in.
	 */
	static class Account {
		String user, uid, token, nick;
	}

	// 每个测试一处随机的地点, 附近的人/群不与别的测试混在一起
	private final double lat = 20 + Math.random() * 20;
	/**
	 * JUnit builds a new instance for each test, so lat falls in [20, 40) and lng in [100, 120)
	 * afresh each time; users reported 0.01 or 0.02 degrees north of lat end up close to this
	 * test's phone.
	 */
	private final double lng = 100 + Math.random() * 20;

	// ------------------------------------------------------------------ 失败要告诉用户; 线程、定位监听、唤醒锁不留下

	@Test
	public void chatFailuresAreToldToTheUser() throws Exception {
		Account a = account("群主子");
		Account b = account("跑友子");
		MainActivity main = login(a).get();
		String gid = createGroup(main, "失败团");
		// b is added straight through the chat group manager, so the members screen sees two
		// members without any join flow.
		EMGroupManager.getInstance().addUsersToGroup(gid, new String[] { b.uid });
		MembersActivity members = Robolectric.buildActivity(MembersActivity.class,
				new Intent().putExtra("group_id", gid)).setup().get();
		final ListView lv = (ListView) members.findViewById(R.id.lv_members);
		TestApp.waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 2);
		EMGroupManager.getInstance().removeUserFromGroup(gid, b.uid);// 聊天服务上已被移除, 再移除就失败
		// Row 1 is b; its permissions label asks for confirmation, and btn_right confirms a
		// removal the chat service now rejects.
		lv.getAdapter().getView(1, null, lv).findViewById(R.id.iv_member_permissions).performClick();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_right).performClick();
		TestApp.waitFor(() -> members.getString(R.string.remove_fail).equals(ShadowToast.getTextOfLatestToast()));

		// Verifying against group id "0" fails on send, and the failure must reach the user as a
		// toast.
		VerificationActivity verify = Robolectric.buildActivity(VerificationActivity.class,
				new Intent().putExtra("group_id", "0")).setup().get();// 群已不在
		verify.findViewById(R.id.group_verification_send).performClick();
		TestApp.waitFor(() -> verify.getString(R.string.verification_send_fail).equals(ShadowToast.getTextOfLatestToast()));

		CreateGroupActivity create = openCreate(main);
		((EditText) create.findViewById(R.id.et_group_name)).setText("断线团");
		((EditText) create.findViewById(R.id.et_group_desc)).setText("聊天服务没连上");
		choosePlace(create);
		ReflectionHelpers.setField(EMChatManager.getInstance(), "currentUser", null);// 聊天服务掉线
		// With no current chat user, creating the group fails after the form and place have passed
		// their checks.
		create.findViewById(R.id.btn_next).performClick();
		TestApp.waitFor(() -> create.getString(R.string.create_group_fail).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void groupLoadsEndTheirWorkerThreads() throws Exception {
		Account a = account("群主丑");
		// An upload for today gives the ranking screen one row, which the test awaits before
		// checking threads.
		upload(a, new SimpleDateFormat("yyyyMMdd").format(new Date()), 3000, 100);
		String gid = createGroup(login(a).get(), "线程团");
		openInfo(gid);
		GroupRankedActivity ranked = Robolectric.buildActivity(GroupRankedActivity.class,
				new Intent().putExtra("group_id", gid)).setup().get();
		final ListView lv = (ListView) ranked.findViewById(R.id.lv_member);
		TestApp.waitFor(() -> lv.getAdapter().getCount() == 1);
		// Polls until no live thread has a frame from an inner or anonymous class of either
		// activity, matched by the "$" in the class name, so both screens' background loads must
		// have returned.
		TestApp.waitFor(() -> Thread.getAllStackTraces().values().stream().flatMap(java.util.Arrays::stream)
				.noneMatch(f -> f.getClassName().matches(".*\\.(GroupInfoActivity|GroupRankedActivity)\\$.*")));
	}

	@Test
	public void nearbyWithoutGpsListsUsersOfUnknownGroupAndStopsListeningOnExit() throws Exception {
		Account b = account("跑友寅");
		// b reports a spot 0.02 degrees north of this test's location, about 2.2 km, so b can be
		// found as a nearby user.
		TestApp.post("users/get_nearby_user", new JSONObject().put("uid", b.uid).put("token", b.token)
				.put("latitude", lat + 0.02).put("longitude", lng));
		login(account("群主寅"));
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// GPS is off, so NearActivity has only the network provider's last known fix at (lat, lng)
		// to work from.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		Location l = new Location(LocationManager.NETWORK_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, l);
		ActivityController<NearActivity> near = Robolectric.buildActivity(NearActivity.class,
				new Intent().putExtra("group_id", "0")).setup();// 取不到群成员
		final ListView lv = (ListView) near.get().findViewById(R.id.lv_nears);
		TestApp.waitFor(() -> lv.getAdapter() != null);
		// Group id "0" yields no members, yet b still appears as the first nearby row.
		assertEquals(b.uid, ((Near) lv.getAdapter().getItem(0)).getId());
		// Both NearActivity and GroupSearchActivity are destroyed; afterwards no network-provider
		// location listener may remain registered.
		near.pause().stop().destroy();
		Robolectric.buildActivity(GroupSearchActivity.class).setup().pause().stop().destroy();
		assertTrue(shadowOf(lm).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isEmpty());
	}

	@Test
	public void cancelledTalkPressReleasesWakeLock() {
		// With storage mounted, ACTION_DOWN on the send button takes a wake lock, and a cancelled
		// gesture must release it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		View send = Robolectric.buildActivity(VoiceActivity.class).setup().get().findViewById(R.id.btn_send);
		send.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		send.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	// ------------------------------------------------------------------ 创建群组

	@Test
	public void createsGroupWithPlaceAndIconFromMainScreen() throws Exception {
		Account a = account("群主甲");
		MainActivity main = login(a).get();
		openGroupPane(main);
		CreateGroupActivity create = openCreate(main);
		((EditText) create.findViewById(R.id.et_group_name)).setText("晨跑团");
		((EditText) create.findViewById(R.id.et_group_desc)).setText("每天早上六点");
		choosePlace(create);
		// After choosePlace the location label starts with 当前位置, and the same prefix is expected
		// in the stored addr_name.
		assertTrue(((TextView) create.findViewById(R.id.tv_localtion)).getText().toString().startsWith("当前位置"));
		chooseIcon(create);

		// submit returns the id from the GroupInfoActivity intent started after creation, which is
		// then looked up on the server.
		String gid = submit(create);
		JSONObject group = post("group/get_group", a, "groupid", gid).getJSONObject("data");
		assertEquals("晨跑团", group.getString("name"));
		assertEquals("每天早上六点", group.getString("description"));
		assertEquals(a.uid, group.getString("ownerid"));
		assertTrue(group.getString("addr_name").startsWith("当前位置"));
		// optString with a null default returns null when the key is absent, so a non-null value
		// means the server recorded a picture path.
		assertNotNull(group.optString("full_pic_path", null));// 图标已上传
	}

	@Test
	public void createGroupNeedsNameDescriptionAndPlace() throws Exception {
		Account a = account("群主乙");
		MainActivity main = login(a).get();
		openGroupPane(main);
		CreateGroupActivity create = openCreate(main);
		// With every field empty the first check reports missing name and description.
		create.findViewById(R.id.btn_next).performClick();
		assertEquals(create.getString(R.string.create_group_info), ShadowToast.getTextOfLatestToast());

		((EditText) create.findViewById(R.id.et_group_name)).setText("夜跑团");
		((EditText) create.findViewById(R.id.et_group_desc)).setText("晚上八点");
		// Name and description pass but no place was chosen, so a different toast appears, and
		// neither the server nor the chat service gains a group.
		create.findViewById(R.id.btn_next).performClick();
		assertEquals(create.getString(R.string.create_group_activity_please), ShadowToast.getTextOfLatestToast());
		assertEquals(0, post("group/get_join_group", a, "get_uid", a.uid).getJSONArray("data").length());
		assertTrue(EMGroupManager.getInstance().getGroupsFromServer().isEmpty());
	}

	// ------------------------------------------------------------------ 我的群组

	@Test
	public void myGroupsPaneListsManagedGroupAndOpensItsRanking() throws Exception {
		Account a = account("群主丙");
		MainActivity main = login(a).get();
		String gid = createGroup(main, "周末长跑");

		// The owner's new group is the only child under the managed-groups header, with a member
		// count of 1.
		main.findViewById(R.id.left_group).performClick();
		final ExpandableListView elv = (ExpandableListView) main.findViewById(R.id.elv_groups);
		TestApp.waitFor(() -> elv.getExpandableListAdapter() != null);
		GroupListViewAdapter adapter = (GroupListViewAdapter) elv.getExpandableListAdapter();
		assertEquals(1, adapter.getGroupCount());
		assertEquals(main.getString(R.string.i_management_groups), adapter.getGroup(0));
		assertEquals("周末长跑", adapter.getChild(0, 0).getName());
		assertEquals(1, adapter.getChild(0, 0).getCount());

		// In the expanded list flat position 0 is the header and 1 its first child, which opens
		// the ranking for that group.
		elv.performItemClick(null, 1, 0);
		Intent ranked = started(GroupRankedActivity.class);
		assertEquals(gid, ranked.getStringExtra("group_id"));
	}

	// ------------------------------------------------------------------ 群组排行

	@Test
	public void rankingOrdersMembersByDistanceOrCalorieForTheChosenPeriod() throws Exception {
		Account a = account("甲");
		Account b = account("乙");
		String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
		// Uploads: a today 3000 distance and 100 calories, a on 20200101 10000 and 900, b today
		// 5000 and 80; the default view ranks today's distance, so b's 5000 shows as 5.0Km above
		// a's 3.0Km.
		upload(a, today, 3000, 100);
		upload(a, "20200101", 10000, 900);
		upload(b, today, 5000, 80);
		MainActivity main = login(a).get();
		String gid = createGroup(main, "排行团");
		// b joins through the nearby-invite flow, giving the ranking two members.
		addNearby(openInfo(gid), b);

		GroupRankedActivity ranked = Robolectric.buildActivity(GroupRankedActivity.class,
				new Intent().putExtra("group_id", gid)).setup().get();
		final ListView lv = (ListView) ranked.findViewById(R.id.lv_member);
		TestApp.waitFor(() -> lv.getAdapter().getCount() == 2);
		assertEquals("1 乙 5.0Km", row(lv, 0));
		assertEquals("2 甲 3.0Km", row(lv, 1));

		// Calories for today: a's 100 ranks above b's 80.
		ranked.findViewById(R.id.group_randed_calorie).performClick();
		assertEquals("1 甲 100KCal", row(lv, 0));
		assertEquals("2 乙 80KCal", row(lv, 1));

		// Back to distance with the total period: a's 3000 + 10000 = 13000 shows as 13.0Km while b
		// stays at 5.0Km; the reload is asynchronous, hence the wait.
		ranked.findViewById(R.id.group_randed_distance).performClick();
		ranked.findViewById(R.id.rb_group_total).performClick();
		TestApp.waitFor(() -> row(lv, 0).equals("1 甲 13.0Km"));
		assertEquals("2 乙 5.0Km", row(lv, 1));
	}

	// ------------------------------------------------------------------ 搜索/附近/申请加入

	@Test
	public void applicantFindsGroupNearbyAndByNameAndAppliesToJoin() throws Exception {
		Account a = account("群主丁");
		Account b = account("跑友丁");
		ActivityController<MainActivity> mainA = login(a);
		// The nanoTime suffix makes the name unique, so the name search below finds exactly this
		// group.
		String name = "湖边跑" + System.nanoTime();
		String gid = createGroup(mainA.get(), name);
		mainA.destroy();// 退出登录

		MainActivity main = login(b).get();
		openGroupPane(main);
		main.findViewById(R.id.title_right_search).performClick();
		Intent i = started(GroupSearchActivity.class);
		// The phone is placed 0.01 degrees from the group's spot before the search screen starts,
		// so its nearby section finds this one group.
		placePhoneAt(lat + 0.01, lng);
		GroupSearchActivity search = Robolectric.buildActivity(GroupSearchActivity.class, i).setup().get();
		final ExpandableListView nearby = (ExpandableListView) search.findViewById(R.id.elv_search_groups);
		TestApp.waitFor(() -> nearby.getExpandableListAdapter() != null);
		assertEquals(1, nearby.getExpandableListAdapter().getChildrenCount(0));

		// tv_search switches to search by name; btn_search_cancle then runs the search with the
		// typed name.
		search.findViewById(R.id.tv_search).performClick();
		((EditText) search.findViewById(R.id.et_search)).setText(name);
		search.findViewById(R.id.btn_search_cancle).performClick();
		ListView byName = (ListView) search.findViewById(R.id.lv_key_search_groups);
		TestApp.waitFor(() -> byName.getAdapter() != null);
		assertEquals(1, byName.getAdapter().getCount());
		byName.performItemClick(null, 0, 0);
		Intent info = started(GroupInfoActivity.class);
		assertEquals(gid, info.getStringExtra("group_id"));

		// apply goes through the info and verification screens as b; the application is then
		// stored locally under b's uid.
		apply(info, "一起跑吧");
		List<InviteMessage> sent = messages(b);
		assertEquals(1, sent.size());
		assertEquals(gid, sent.get(0).getGroupId());
		assertEquals(b.uid, sent.get(0).getApplyer());
		assertEquals("一起跑吧", sent.get(0).getReason());
	}

	@Test
	public void searchByNameNeedsAKeywordAndSaysWhenNothingMatches() throws Exception {
		Account b = account("跑友戊");
		login(b);
		GroupSearchActivity search = Robolectric.buildActivity(GroupSearchActivity.class).setup().get();
		search.findViewById(R.id.tv_search).performClick();
		// An empty name gets a prompt toast; an unmatched name gets the no-data toast and the
		// result list is left with no adapter.
		search.findViewById(R.id.btn_search_cancle).performClick();
		assertEquals(search.getString(R.string.qingshuruqunming), ShadowToast.getTextOfLatestToast());

		((EditText) search.findViewById(R.id.et_search)).setText("没有这个群" + System.nanoTime());
		search.findViewById(R.id.btn_search_cancle).performClick();
		TestApp.waitFor(() -> search.getString(R.string.qinmeiyoushuju).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(search.getString(R.string.qinmeiyoushuju), ShadowToast.getTextOfLatestToast());
		assertNull(((ListView) search.findViewById(R.id.lv_key_search_groups)).getAdapter());
	}

	// ------------------------------------------------------------------ 消息: 群主同意申请

	@Test
	public void ownerAcceptsApplicationInMessagesAndApplicantIsMember() throws Exception {
		Account a = account("群主庚");
		Account b = account("跑友庚");
		ActivityController<MainActivity> mainA = login(a);
		String gid = createGroup(mainA.get(), "公园跑");
		mainA.destroy();

		ActivityController<MainActivity> mainB = login(b);
		// b only needs to be logged in to apply; an intent with the group id is all the info
		// screen needs.
		apply(new Intent().putExtra("group_id", gid), "想加入");
		mainB.destroy();

		ActivityController<MainActivity> mainA2 = login(a);
		final MainActivity main = mainA2.get();
		// The application reaches a's local message store some time after a logs in, hence the
		// wait.
		TestApp.waitFor(() -> messages(a).size() == 1);
		main.findViewById(R.id.user_message).performClick();
		final ListView lv = (ListView) main.findViewById(R.id.lv_msgs);
		TestApp.waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 1);
		View item = lv.getAdapter().getView(0, null, lv);
		// The title joins the applicant's nickname, the apply string and the group name.
		assertEquals("跑友庚" + main.getString(R.string.mygroup_chang_shengqingjiaru) + "公园跑",
				((TextView) item.findViewById(R.id.tv_title)).getText().toString());
		assertEquals("想加入", ((TextView) item.findViewById(R.id.tv_reason)).getText().toString());
		assertEquals(View.VISIBLE, item.findViewById(R.id.btn_agree).getVisibility());

		// Agreeing sets the stored status to 1 in the background; after idling, a re-inflated row
		// hides the agree button, shows the agreed label, and the server counts two members.
		item.findViewById(R.id.btn_agree).performClick();
		TestApp.waitFor(() -> messages(a).get(0).getStatus() == 1);
		shadowOf(Looper.getMainLooper()).idle();
		item = lv.getAdapter().getView(0, null, lv);
		assertEquals(View.GONE, item.findViewById(R.id.btn_agree).getVisibility());
		assertEquals(View.VISIBLE, item.findViewById(R.id.tv_agree).getVisibility());
		assertEquals(2, post("group/get_group", a, "groupid", gid).getJSONObject("data").getInt("affiliations_count"));
		mainA2.destroy();

		// 申请人再登录: 收到同意的消息, 群出现在"加入的群组"里
		MainActivity mainB2 = login(b).get();
		// After b logs back in, b's stored application row is at status 1 and the group sits under
		// the joined-groups header with two members.
		assertEquals(1, messages(b).get(0).getStatus());
		mainB2.findViewById(R.id.left_group).performClick();
		final ExpandableListView elv = (ExpandableListView) mainB2.findViewById(R.id.elv_groups);
		TestApp.waitFor(() -> elv.getExpandableListAdapter() != null);
		GroupListViewAdapter adapter = (GroupListViewAdapter) elv.getExpandableListAdapter();
		assertEquals(mainB2.getString(R.string.i_join_groups), adapter.getGroup(0));
		assertEquals("公园跑", adapter.getChild(0, 0).getName());
		assertEquals(2, adapter.getChild(0, 0).getCount());
	}

	// ------------------------------------------------------------------ 群组信息: 修改/附近邀请/退出/解散

	@Test
	public void ownerInvitesNearbyUserAndRenamesGroup() throws Exception {
		Account a = account("群主己");
		Account b = account("跑友己");
		MainActivity main = login(a).get();
		String gid = createGroup(main, "江边跑");
		ActivityController<GroupInfoActivity> info = openInfo(gid);
		GroupInfoActivity act = info.get();
		// The owner sees their own nickname as creator, the dismiss label on btn_next and 1 of 200
		// members.
		assertEquals("群主己", ((TextView) act.findViewById(R.id.tv_creator)).getText().toString());
		assertEquals(act.getString(R.string.group_dismiss_txt), ((Button) act.findViewById(R.id.btn_next)).getText());
		assertEquals("1/200", ((TextView) act.findViewById(R.id.tv_members_number)).getText().toString());

		addNearby(info, b);
		assertEquals("2/200", ((TextView) act.findViewById(R.id.tv_members_number)).getText().toString());

		((EditText) act.findViewById(R.id.et_group_name)).setText("江边夜跑");
		// Renaming and pressing back asks whether to save; the positive button saves, finishes
		// with the update-ok toast, and the server holds the new name.
		act.findViewById(R.id.group_info_back).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		TestApp.waitFor(() -> act.isFinishing());
		assertEquals(act.getString(R.string.group_info_activity_update_ok), ShadowToast.getTextOfLatestToast());
		assertEquals("江边夜跑", post("group/get_group", a, "groupid", gid).getJSONObject("data").getString("name"));
		// 再打开: 名字取自聊天服务, 也是新的
		assertEquals("江边夜跑", ((EditText) openInfo(gid).get().findViewById(R.id.et_group_name)).getText().toString());
	}

	@Test
	public void memberExitsAndOwnerDismissesGroup() throws Exception {
		Account a = account("群主辛");
		Account b = account("跑友辛");
		ActivityController<MainActivity> mainA = login(a);
		String gid = createGroup(mainA.get(), "山路跑");
		addNearby(openInfo(gid), b);
		mainA.destroy();

		ActivityController<MainActivity> mainB = login(b);
		GroupInfoActivity info = openInfo(gid).get();
		// To a member, btn_next reads quit and the add-member icon is hidden.
		assertEquals(info.getString(R.string.group_quit_txt), ((Button) info.findViewById(R.id.btn_next)).getText());
		assertEquals(View.INVISIBLE, info.findViewById(R.id.iv_add_member).getVisibility());
		// Quitting finishes at once with is_remove set, the server count falls back to 1, and
		// reopening shows the join label.
		info.findViewById(R.id.btn_next).performClick();
		assertTrue(info.isFinishing());
		assertTrue(shadowOf(info).getResultIntent().getBooleanExtra("is_remove", false));
		assertEquals(1, post("group/get_group", b, "groupid", gid).getJSONObject("data").getInt("affiliations_count"));
		assertEquals(info.getString(R.string.group_join_txt),
				((Button) openInfo(gid).get().findViewById(R.id.btn_next)).getText());
		mainB.destroy();

		login(a);
		final GroupInfoActivity own = openInfo(gid).get();
		// For the owner the same button dismisses the group: it leaves a's joined list on the
		// server and is gone from the public group list.
		own.findViewById(R.id.btn_next).performClick();
		TestApp.waitFor(() -> own.isFinishing());
		assertTrue(shadowOf(own).getResultIntent().getBooleanExtra("is_remove", false));
		assertEquals(0, post("group/get_join_group", a, "get_uid", a.uid).getJSONArray("data").length());
		for (EMGroupInfo g : EMGroupManager.getInstance().getAllPublicGroupsFromServer()) {
			assertNotEquals(gid, g.getGroupId());// 搜索群组也找不到了
		}
	}

	// ------------------------------------------------------------------ 成员 / 成员信息

	@Test
	public void membersListShowsNicknamesOwnerRemovesMemberAndOpensMemberInfo() throws Exception {
		Account a = account("群主壬");
		Account b = account("跑友壬");
		MainActivity main = login(a).get();
		String gid = createGroup(main, "操场跑");
		ActivityController<GroupInfoActivity> info = openInfo(gid);
		addNearby(info, b);
		// The members row opens MembersActivity for this group.
		info.get().findViewById(R.id.ll_members).performClick();
		Intent i = started(MembersActivity.class);

		final MembersActivity members = Robolectric.buildActivity(MembersActivity.class, i).setup().get();
		final ListView lv = (ListView) members.findViewById(R.id.lv_members);
		TestApp.waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 2);
		// Row 0 is the owner, labelled manager; row 1 is b, labelled remove.
		View owner = lv.getAdapter().getView(0, null, lv);
		assertEquals("群主壬", ((TextView) owner.findViewById(R.id.tv_member_name)).getText().toString());
		assertEquals(members.getString(R.string.member_manager),
				((TextView) owner.findViewById(R.id.iv_member_permissions)).getText().toString());
		View member = lv.getAdapter().getView(1, null, lv);
		assertEquals("跑友壬", ((TextView) member.findViewById(R.id.tv_member_name)).getText().toString());
		assertEquals(members.getString(R.string.member_remove),
				((TextView) member.findViewById(R.id.iv_member_permissions)).getText().toString());

		// 群主不能被移除; 移除普通成员要确认
		Dialog before = ShadowDialog.getLatestDialog();
		// Clicking the owner's label must open no dialog, checked by the latest dialog staying the
		// same object.
		owner.findViewById(R.id.iv_member_permissions).performClick();
		assertSame(before, ShadowDialog.getLatestDialog());
		// Removing b needs the confirm button; the list then shrinks to one and the server count
		// drops to 1.
		member.findViewById(R.id.iv_member_permissions).performClick();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_right).performClick();
		TestApp.waitFor(() -> lv.getAdapter().getCount() == 1);
		assertEquals(members.getString(R.string.remove_success), ShadowToast.getTextOfLatestToast());
		assertEquals(1, post("group/get_group", a, "groupid", gid).getJSONObject("data").getInt("affiliations_count"));

		// Tapping the owner's row opens their member info, which lists one group.
		lv.performItemClick(null, 0, 0);
		Intent mi = started(MemberInfoActivity.class);
		MemberInfoActivity memberInfo = Robolectric.buildActivity(MemberInfoActivity.class, mi).setup().get();
		assertEquals("群主壬", ((TextView) memberInfo.findViewById(R.id.group_members_name)).getText().toString());
		final ListView groups = (ListView) memberInfo.findViewById(R.id.lv_groups);
		TestApp.waitFor(() -> groups.getAdapter() != null);
		assertEquals(1, groups.getAdapter().getCount());
	}

	// ------------------------------------------------------------------ 群语音

	@Test
	public void talkKeyRecordsVoiceToChosenGroupAndMembersHearIt() throws Exception {
		Account a = account("群主癸");
		Account b = account("跑友癸");
		MainActivity main = login(a).get();
		String gid = createGroup(main, "语音跑");
		bandSends("00002a29-0000-1000-8000-00805f9b34fb", "3.10".getBytes());// 手环固件支持语音
		ActivityController<GroupInfoActivity> info = openInfo(gid);
		addNearby(info, b);
		// After the firmware report the info screen shows the voice toggle.
		ToggleButton voice = (ToggleButton) info.get().findViewById(R.id.tglBtn_voice);
		assertEquals(View.VISIBLE, voice.getVisibility());
		// Switching voice on and confirming stores this group id under to_char_group_id, the same
		// key the next test sets directly.
		voice.performClick();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_right).performClick();
		assertEquals(gid, prefs().getString("to_char_group_id", ""));

		phoneReadyForVoice();
		// Pressing with "05" builds VoiceService; recording starts once the SCO-connected
		// broadcast arrives.
		ServiceController<VoiceService> service = pressTalkKey("05", null);
		recorderStarts();
		// The recorder is read by reflection to learn its file path, which includes the group id.
		VoiceRecorder recorder = ReflectionHelpers.getField(service.get(), "voiceRecorder");
		String path = recorder.getVoiceFilePath();
		assertTrue(path.contains(gid));
		writeFile(new File(path), new byte[] { '#', '!', 'A', 'M', 'R', '\n', 1, 2, 3 });// 录音机写下的内容
		// More than one second of wall-clock time passes between press and release.
		Thread.sleep(1100);
		// Releasing with "00" on the same service sends the clip; the application's player is
		// expected to start playing that very file.
		pressTalkKey("00", service);

		final MediaPlayer player = ((PowerbeatsApplication) RuntimeEnvironment.getApplication()).getmService()
				.getmMediaPlayer();
		TestApp.waitFor(() -> shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED);
		assertEquals(DataSource.toDataSource(path), shadowOf(player).getDataSource());
		// 紧接着再按讲话键: 刚录完、还要播放的那段留着
		pressTalkKey("05", service);
		recorderStarts();
		assertTrue(new File(path).exists());
		pressTalkKey("00", service);// 结束这次讲话: 不把它31秒的计时留给后面的测试
	}

	@Test
	public void talkKeyNeedsAChosenGroupAndARecording() throws Exception {
		// With "????" as the target group, pressing the key shows please_on_group.
		phoneReadyForVoice();
		prefs().edit().putString("to_char_group_id", "????").commit();
		ServiceController<VoiceService> service = pressTalkKey("05", null);
		assertEquals(service.get().getString(R.string.please_on_group), ShadowToast.getTextOfLatestToast());

		// With group "123" recording starts but nothing is written to the file, so the release
		// reports recording_without_permission and the player stays IDLE.
		prefs().edit().putString("to_char_group_id", "123").commit();
		service = pressTalkKey("05", null);
		recorderStarts();
		Thread.sleep(1100);
		pressTalkKey("00", service);// 录音机什么也没写下
		assertEquals(service.get().getString(R.string.recording_without_permission), ShadowToast.getTextOfLatestToast());
		MediaPlayer player = ((PowerbeatsApplication) RuntimeEnvironment.getApplication()).getmService().getmMediaPlayer();
		assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(player).getState());
	}

	// ------------------------------------------------------------------ 帮助方法

	private Account account(String nick) throws Exception {
		// Registers a user named from System.nanoTime() with the shared password; the returned
		// data holds the uid and, under global_sesison, the first token.
		Account a = new Account();
		a.user = "g" + System.nanoTime() + "@example.com";
		a.nick = nick;
		JSONObject data = TestApp.newUser(a.user, PWD, nick);
		a.uid = data.getString("uid");
		a.token = data.getJSONObject("global_sesison").getString("token");
		return a;
	}

	/** 登录页登录, 等聊天账户也登录上, 打开主界面 */
	private ActivityController<MainActivity> login(final Account a) throws Exception {
		// Logs in, waits until the chat manager's current user is this uid, and takes the token
		// saved in the i_user preferences, so later posts use this session's token.
		Intent main = TestApp.login(a.user, PWD);
		TestApp.waitFor(() -> a.uid.equals(EMChatManager.getInstance().getCurrentUser()));
		a.token = prefs().getString("token", "");
		return Robolectric.buildActivity(MainActivity.class, main).setup();
	}

	/**
	 * The i_user preferences, which hold the session token and the chosen talk group.
	 */
	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("i_user", Context.MODE_PRIVATE);
	}

	/**
	 * Posts one key/value pair with the account's uid and token and returns the server's JSON
	 * reply.
	 */
	private static JSONObject post(String path, Account a, String key, String value) throws Exception {
		return TestApp.post(path, new JSONObject().put("uid", a.uid).put("token", a.token).put(key, value));
	}

	/**
	 * Uploads one daily record with a fresh GUID, a yyyyMMdd date and distance and calorie totals.
	 */
	private static void upload(Account a, String day, double distance, double calorie) throws Exception {
		TestApp.post("data/upload", new JSONObject().put("uid", a.uid).put("token", a.token).put("data",
				new JSONArray().put(new JSONObject().put("GUID", UUID.randomUUID().toString()).put("RecordDate", day)
						.put("Distance_t", distance).put("Calorie_t", calorie))));
	}

	/**
	 * Reads every InviteMessage in the group_listener_message database whose uid column is this
	 * account's uid.
	 */
	private static List<InviteMessage> messages(Account a) throws Exception {
		return DbUtils.create(RuntimeEnvironment.getApplication(), "group_listener_message")
				.findAll(Selector.from(InviteMessage.class).where("uid", "=", a.uid));
	}

	/**
	 * Enables location and GPS and delivers a GPS fix stamped with the current time.
	 */
	private void placePhoneAt(double latitude, double longitude) {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setLocationEnabled(true);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(latitude);
		l.setLongitude(longitude);
		l.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(l);
	}

	private static void openGroupPane(MainActivity main) {
		main.findViewById(R.id.left_group).performClick();
	}

	/**
	 * Clicking add in the title bar starts CreateGroupActivity, which is built from the first such
	 * intent.
	 */
	private static CreateGroupActivity openCreate(MainActivity main) {
		main.findViewById(R.id.title_right_add).performClick();
		Intent i = started(CreateGroupActivity.class);
		return Robolectric.buildActivity(CreateGroupActivity.class, i).setup().get();
	}

	/**
	 * Puts the phone at this test's spot, opens the location picker for a result, confirms it, and
	 * hands the picker's result back to the create screen.
	 */
	private void choosePlace(CreateGroupActivity create) {
		placePhoneAt(lat, lng);
		create.findViewById(R.id.rl_localtion).performClick();
		ShadowActivity.IntentForResult req = shadowOf(create).getNextStartedActivityForResult();
		assertEquals(GroupLocationActivity.class.getName(), req.intent.getComponent().getClassName());
		GroupLocationActivity where = Robolectric.buildActivity(GroupLocationActivity.class, req.intent).setup().get();
		where.findViewById(R.id.group_location_confirm).performClick();
		assertTrue(where.isFinishing());
		shadowOf(create).receiveResult(req.intent, shadowOf(where).getResultCode(), shadowOf(where).getResultIntent());
	}

	/** 图标: 选图 -> 裁剪 (裁剪程序把图写到它拿到的位置) */
	private void chooseIcon(CreateGroupActivity create) throws Exception {
		// The icon opens ShowDialogActivity for a result; its photo button opens the gallery, and
		// the picked content URI leads it to ask for a crop.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		create.findViewById(R.id.civ_group_icon).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(create).getNextStartedActivityForResult();
		ShowDialogActivity dialog = Robolectric.buildActivity(ShowDialogActivity.class, pick.intent).setup().get();
		dialog.findViewById(R.id.user_dialog_photo).performClick();
		ShadowActivity.IntentForResult gallery = shadowOf(dialog).getNextStartedActivityForResult();
		shadowOf(dialog).receiveResult(gallery.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		ShadowActivity.IntentForResult crop = shadowOf(dialog).getNextStartedActivityForResult();
		// The crop request names an output file; an 8x8 PNG is written there, an OK crop result
		// finishes the dialog, and its result code goes back to the create screen with no data.
		Uri out = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		FileOutputStream png = new FileOutputStream(out.getPath());
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		png.close();
		shadowOf(dialog).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
		assertTrue(dialog.isFinishing());
		shadowOf(create).receiveResult(pick.intent, shadowOf(dialog).getResultCode(), null);
	}

	/**
	 * Submits the form, waits for the create screen to finish, and returns the group id from the
	 * GroupInfoActivity it started.
	 */
	private static String submit(final CreateGroupActivity create) throws Exception {
		create.findViewById(R.id.btn_next).performClick();
		TestApp.waitFor(() -> create.isFinishing());
		Intent info = started(GroupInfoActivity.class);
		return info.getStringExtra("group_id");
	}

	/**
	 * Creates a group at this test's spot with the given name and a description of the name
	 * followed by 的介绍.
	 */
	private String createGroup(MainActivity main, String name) throws Exception {
		openGroupPane(main);
		CreateGroupActivity create = openCreate(main);
		((EditText) create.findViewById(R.id.et_group_name)).setText(name);
		((EditText) create.findViewById(R.id.et_group_desc)).setText(name + "的介绍");
		choosePlace(create);
		return submit(create);
	}

	/**
	 * Waits for the creator label to fill, which marks the group details as loaded.
	 */
	private static ActivityController<GroupInfoActivity> openInfo(String gid) throws Exception {
		ActivityController<GroupInfoActivity> info = Robolectric.buildActivity(GroupInfoActivity.class,
				new Intent().putExtra("group_id", gid)).setup();
		final TextView creator = (TextView) info.get().findViewById(R.id.tv_creator);
		TestApp.waitFor(() -> creator.getText().length() > 0);
		return info;
	}

	/** 群组信息 -> 添加成员 -> 附近 -> 勾选附近的 b -> 确定, 回到群组信息 */
	private void addNearby(ActivityController<GroupInfoActivity> info, final Account b) throws Exception {
		TestApp.post("users/get_nearby_user", new JSONObject().put("uid", b.uid).put("token", b.token)
				.put("latitude", lat + 0.02).put("longitude", lng));// b 的手机报过位置
		GroupInfoActivity act = info.get();
		// The add-member popup's wheel is moved to item 1 and confirmed, which starts NearActivity
		// as started() then checks.
		act.findViewById(R.id.iv_add_member).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		((WheelView) popup.getContentView().findViewById(R.id.wheel_year)).setCurrentItem(1);
		popup.getContentView().findViewById(R.id.tv_popup_datapicker_ok).performClick();
		Intent i = started(NearActivity.class);

		// The owner's phone is placed at the test spot before NearActivity starts.
		placePhoneAt(lat, lng);
		final NearActivity near = Robolectric.buildActivity(NearActivity.class, i).setup().get();
		final ListView lv = (ListView) near.findViewById(R.id.lv_nears);
		TestApp.waitFor(() -> lv.getAdapter() != null);
		// Scans every row for b's uid; the last match wins, and row stays -1 if b is absent.
		int row = -1;
		for (int k = 0; k < lv.getAdapter().getCount(); k++) {
			if (((Near) lv.getAdapter().getItem(k)).getId().equals(b.uid)) {
				row = k;
			}
		}
		((CheckBox) lv.getAdapter().getView(row, null, lv).findViewById(R.id.cb_chosen)).performClick();
		// Confirming sends the checked user; the info screen is paused and resumed, and the test
		// waits for its count to start with 2/.
		near.findViewById(R.id.btn_near_confirm).performClick();
		TestApp.waitFor(() -> near.isFinishing());
		info.pause().resume();
		final TextView count = (TextView) act.findViewById(R.id.tv_members_number);
		TestApp.waitFor(() -> count.getText().toString().startsWith("2/"));
	}

	/** 群组信息(非成员) -> 申请加入 -> 填写验证信息 -> 发送 */
	private static void apply(Intent infoIntent, String reason) throws Exception {
		GroupInfoActivity info = Robolectric.buildActivity(GroupInfoActivity.class, infoIntent).setup().get();
		// 按钮在布局里本就写着"申请加入": 等服务器的群信息处理完 (群主名与按钮的动作一起设好)
		final TextView creator = (TextView) info.findViewById(R.id.tv_creator);
		TestApp.waitFor(() -> creator.getText().length() > 0);
		// The join button opens VerificationActivity, where the reason is sent and the screen
		// finishes.
		Button join = (Button) info.findViewById(R.id.btn_next);
		assertEquals(info.getString(R.string.group_join_txt), join.getText().toString());
		join.performClick();
		Intent v = started(VerificationActivity.class);
		final VerificationActivity verify = Robolectric.buildActivity(VerificationActivity.class, v).setup().get();
		((EditText) verify.findViewById(R.id.et_verification_info)).setText(reason);
		verify.findViewById(R.id.group_verification_send).performClick();
		TestApp.waitFor(() -> verify.isFinishing());
	}

	/** 下一个启动的该界面 (跳过其间的其它意图, 如请求打开蓝牙) */
	private static Intent started(Class<?> activity) {
		// Pulls started intents off the application's queue until one names the wanted class;
		// intents with no component are skipped, and an empty queue fails the assertion with the
		// class name.
		Application app = RuntimeEnvironment.getApplication();
		Intent i;
		do {
			i = shadowOf(app).getNextStartedActivity();
			assertNotNull(activity.getSimpleName() + " not started", i);
		} while (i.getComponent() == null || !activity.getName().equals(i.getComponent().getClassName()));
		return i;
	}

	/**
	 * Joins rank, name and value+unit, e.g. "1 乙 5.0Km", with no space between value and unit.
	 */
	private static String row(ListView lv, int position) {
		View v = lv.getAdapter().getView(position, null, lv);
		return ((TextView) v.findViewById(R.id.tv_level)).getText() + " " + ((TextView) v.findViewById(R.id.tv_name)).getText()
				+ " " + ((TextView) v.findViewById(R.id.tv_value)).getText() + ((TextView) v.findViewById(R.id.tv_unit)).getText();
	}

	/** 手环的特征值变化 (经 BluetoothLeService 广播给 SQLBroadcastReceiver) */
	private static void bandSends(String uuid, byte[] value) {
		// Reads the GATT callback from TestApp.ble by reflection and fires a characteristic change
		// with a null gatt; idling the main looper lets the resulting broadcast reach its
		// receivers.
		BluetoothGattCallback callback = ReflectionHelpers.getField(TestApp.ble, "mGattCallback");
		BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(uuid),
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
		c.setValue(value);
		callback.onCharacteristicChanged(null, c);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** 手机: 有存储卡, 蓝牙耳机(手环)已连接, 播放器认得所有声音 */
	private static void phoneReadyForVoice() {
		// Storage mounted, headset profile connected, and every data source given 1000 ms of media
		// with no preparation delay, so the player accepts any recorded file.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileConnectionState(BluetoothProfile.HEADSET,
				BluetoothProfile.STATE_CONNECTED);
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	/** 按/松讲话键: 手环 -> SQLBroadcastReceiver 启动 VoiceService (系统把命令交给服务) */
	private static ServiceController<VoiceService> pressTalkKey(String data, ServiceController<VoiceService> service) {
		// The hex key code becomes one byte: "05" gives 5 and "00" gives 0.
		bandSends(TALK_KEY, new byte[] { (byte) Integer.parseInt(data, 16) });
		Application app = RuntimeEnvironment.getApplication();
		Intent started;
		do {// 语音播放服务的绑定也记在里面
			started = shadowOf(app).getNextStartedService();
		} while (!VoiceService.class.getName().equals(started.getComponent().getClassName()));
		// The started intent carries the key code back as a string extra.
		assertEquals(data, started.getStringExtra("com.qiwo.bhald.action.EXTRA_DATA"));
		// A service is built only when null is passed; passing it back on later calls keeps its
		// recorder and wake lock across press and release.
		if (service == null) {
			service = Robolectric.buildService(VoiceService.class, started).create();
		}
		// Delivers the start command with flags 0 and start id 1, then idles the looper for posted
		// work.
		service.withIntent(started).startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		return service;
	}

	/** 蓝牙 SCO 连上, 服务开始录音 */
	private static void recorderStarts() {
		// Broadcasts that SCO audio is connected, the event after which the service records.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
				.putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_CONNECTED));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void writeFile(File f, byte[] bytes) throws Exception {
		FileOutputStream out = new FileOutputStream(f);
		out.write(bytes);
		out.close();
	}

	// ------------------------------------------------------------------ 列表、监听器与语音服务

	@Test
	public void listsKeepChecksAndRemovalsThroughRecycledRowsAndFilters() throws Exception {
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		ListView parent = new ListView(act);
		java.util.ArrayList<Near> nears = new java.util.ArrayList<Near>();
		for (String n : new String[] { "张三", "李四", "王五" }) {
			nears.add(new Near(n, n, 1.0, 0, 0, 0, null));
		}
		final com.zendera.powerbeats.lyuck.adapter.NearsListAdapter near =
				new com.zendera.powerbeats.lyuck.adapter.NearsListAdapter(act, nears);
		// Row 0 (张三) is checked, then its view is reused for position 1; the checked set still
		// holds only 张三, so a check follows the person, not the row view.
		View row = near.getView(0, null, parent);
		((CheckBox) row.findViewById(R.id.cb_chosen)).performClick();
		near.getView(1, row, parent);// 滚动: 这一行的视图给了下一个人
		org.junit.Assert.assertArrayEquals(new String[] { "张三" }, near.getNearUsers());
		// Filtering is asynchronous; after filtering to 王五, checking it adds to the earlier check
		// instead of replacing it.
		near.getFilter().filter("王");
		TestApp.waitFor(() -> near.getCount() == 1);
		((CheckBox) near.getView(0, null, parent).findViewById(R.id.cb_chosen)).performClick();
		org.junit.Assert.assertArrayEquals(new String[] { "张三", "王五" }, near.getNearUsers());

		final com.zendera.powerbeats.lyuck.adapter.MemberListAdapter members =
				new com.zendera.powerbeats.lyuck.adapter.MemberListAdapter(act, new java.util.ArrayList<>(java.util.Arrays.asList(
						new com.zendera.powerbeats.lyuck.test.Member("1", "甲", "", "g", true),
						new com.zendera.powerbeats.lyuck.test.Member("2", "乙", "", "g", false))));
		// The manager row's permission label is white.
		TextView manager = (TextView) members.getView(0, null, parent).findViewById(R.id.iv_member_permissions);
		assertEquals(android.graphics.Color.WHITE, manager.getCurrentTextColor());
		// After filtering to 乙 and removing it, clearing the filter leaves only 甲, so the removal
		// reached the full list and not just the filtered view.
		members.getFilter().filter("乙");
		TestApp.waitFor(() -> members.getCount() == 1);
		members.removeMember(members.getItem(0));
		members.getFilter().filter("");
		TestApp.waitFor(() -> members.getCount() > 0);
		assertEquals("甲", members.getItem(0).getName());
		assertEquals(1, members.getCount());
	}

	@Test
	public void listenerKeepsApplicationsWhenGroupOrApplicantCannotBeLookedUp() throws Exception {
		final Account a = account("群主子");
		login(a);
		// The listener is called directly with group ids that don't exist and an unknown
		// applicant; both events are still stored under the logged-in account.
		com.zendera.powerbeats.lyuck.listener.MyGroupChangeListener l =
				new com.zendera.powerbeats.lyuck.listener.MyGroupChangeListener();
		l.onApplicationReceived("404", "旧群", "nobody", "想加入");// 群已不在, 申请人也查不到
		l.onApplicationAccept("405", "别的群", "nobody");
		TestApp.waitFor(() -> messages(a).size() == 2);
	}

	@Test
	public void myGroupsFetchThreadEnds() throws Exception {
		MainActivity main = login(account("群主丑")).get();
		openGroupPane(main);
		// lin_group is awaited as visible for a user with no groups; then no thread may keep a
		// frame in an inner class of Group.
		final View none = main.findViewById(R.id.lin_group);
		TestApp.waitFor(() -> none.getVisibility() == View.VISIBLE);
		final String worker = com.zendera.powerbeats.lyuck.function.Group.class.getName() + "$";
		TestApp.waitFor(() -> Thread.getAllStackTraces().values().stream().noneMatch(
				s -> java.util.Arrays.stream(s).anyMatch(f -> f.getClassName().startsWith(worker))));
	}

	@Test
	public void voiceServicesForgetTheLastSession() throws Exception {
		phoneReadyForVoice();
		prefs().edit().putString("to_char_group_id", "123").commit();
		// 收到的语音文件不在: 不再把上一条语音放进播放列表
		com.zendera.powerbeats.lyuck.service.VoicePlayService player =
				Robolectric.buildService(com.zendera.powerbeats.lyuck.service.VoicePlayService.class).create().get();
		// Two received voice messages are added, one for an existing clip and one for a file that
		// does not exist; only the first enters the play list.
		File clip = new File(RuntimeEnvironment.getApplication().getFilesDir(), "clip.amr");
		writeFile(clip, new byte[] { '#', '!', 'A', 'M', 'R', '\n', 1 });
		for (File f : new File[] { clip, new File(clip + ".missing") }) {
			com.easemob.chat.EMMessage m = com.easemob.chat.EMMessage.createSendMessage(com.easemob.chat.EMMessage.Type.VOICE);
			m.setReceipt("123");
			m.addBody(new com.easemob.chat.VoiceMessageBody(f, 1));
			m.direct = com.easemob.chat.EMMessage.Direct.RECEIVE;
			m.status = com.easemob.chat.EMMessage.Status.SUCCESS;
			player.addVoice(m);
		}
		assertEquals(1, ((List<?>) ReflectionHelpers.getField(player, "msgs")).size());

		// 上次连上过 SCO, 这次没连上就松开讲话键: 不再录音
		ServiceController<VoiceService> service = pressTalkKey("05", null);
		// First session: press, SCO connects, release. Second session: press and release with no
		// SCO event, then a late SCO-connected broadcast; the wake lock must not be held
		// afterwards.
		recorderStarts();
		pressTalkKey("00", service);
		pressTalkKey("05", service);
		pressTalkKey("00", service);
		recorderStarts();
		android.os.PowerManager.WakeLock lock = ReflectionHelpers.getField(service.get(), "wakeLock");
		org.junit.Assert.assertFalse(lock.isHeld());
	}
}
