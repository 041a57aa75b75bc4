/*
 * Drives the WeiXi pane, its calendar and the radio screens under Robolectric, checking the views
 * each screen renders and the intents it launches. Tests chain screens by taking the next started
 * intent from one activity and building the following activity from it. Lists filled by background
 * loads are awaited with TestApp.waitFor. The main looper is idled by hand, or advanced in
 * one-second steps, so posted work and playback ticks run when the test says. Tests that need
 * MainActivity register and log in a fresh user through main().
 */
package com.zendera.powerbeats.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.support.v4.view.ViewPager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zendera.powerbeats.TestApp;
import com.zendera.powerbeats.function.Radio;
import com.zendera.powerbeats.lyuck.app.CalendarActivity;
import com.zendera.powerbeats.lyuck.util.Lunar;
import com.zendera.powerbeats.thread.RadioSecondThread;
import com.zendera.powerbeats.thread.RadioThirdThread;

import java.time.Duration;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * 微习 (语音播报 + 日历) 与电台的各个界面 (频道 -> 二级分类 -> 专辑 -> 播放, 搜索, 电台首页), 对着替身服务器
 */
@RunWith(RobolectricTestRunner.class)
public class WeiXiRadioTest {

	/**
	 * Runs before every test method, ahead of the TestApp.newUser, login and activity setup calls
	 * the tests make.
	 */
	@Before
	public void server() throws Exception {
		TestApp.start();
	}

	/**
	 * Registers a new user named from System.nanoTime(), so repeated calls get distinct accounts,
	 * logs it in with the same password, and sets up MainActivity from the returned login intent
	 * with the boolean extra "key" set to true.
	 */
	private MainActivity main() throws Exception {
		String user = "weixi" + System.nanoTime() + "@example.com";
		TestApp.newUser(user, "secret1", "微习");
		Intent main = TestApp.login(user, "secret1");
		return Robolectric.buildActivity(MainActivity.class, main.putExtra("key", true)).setup().get();
	}

	/**
	 * Inflates the row at position with no recycled view and reads its radiosecond_item_text
	 * label; both the second-level album list and the search result list are read this way, so
	 * both row layouts must carry that id.
	 */
	private static String text(AdapterView<?> list, int position) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.radiosecond_item_text))
				.getText().toString();
	}

	/**
	 * Same as text() but for a grid cell and any label id; passing null as convertView forces a
	 * freshly bound cell, so an earlier binding can't leak into the result.
	 */
	private static String cell(GridView grid, int position, int id) {
		return ((TextView) grid.getAdapter().getView(position, null, grid).findViewById(id)).getText().toString();
	}

	// ---------------------------------------------------------------- 微习

	@Test
	public void weiXiSpeaksAndOpensTheCalendar() throws Exception {
		MainActivity activity = main();
		// Opening the WeiXi pane swaps the main body and sets the title bar to the weixin string.
		activity.findViewById(R.id.left_weixin).performClick();
		assertEquals(activity.getString(R.string.weixin),
				((TextView) activity.findViewById(R.id.title_text)).getText().toString());
		activity.findViewById(R.id.connect_weixin).performClick();
		// The shadow engine does not initialise by itself, so the test fires the init callback
		// with SUCCESS; idling the main looper then lets the queued speak call run before the last
		// spoken text is read.
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("魔调运动耳机开始语音播放", shadowOf(tts).getLastSpokenText());

		// The same connect click also started CalendarActivity, which is then built from that
		// intent.
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(CalendarActivity.class.getName(), next.getComponent().getClassName());
		CalendarActivity calendar = Robolectric.buildActivity(CalendarActivity.class, next).setup().get();
		GridView grid = (GridView) calendar.findViewById(R.id.tv_calendar);
		Calendar month = Calendar.getInstance();
		int today = month.get(Calendar.DAY_OF_MONTH);
		month.set(Calendar.DAY_OF_MONTH, 1);
		// Cells before day 1 are blanks, one per weekday from Sunday: DAY_OF_WEEK minus SUNDAY is
		// 0 for a month starting on Sunday and 3 for one starting on Wednesday, so today's cell is
		// first + today - 1, e.g. index 12 for the 10th of a Wednesday-start month.
		int first = month.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
		// 今天标红
		TextView day = (TextView) grid.getAdapter().getView(first + today - 1, null, grid)
				.findViewById(R.id.calendar_item_day);
		assertEquals(String.valueOf(today), day.getText().toString());
		assertEquals(Color.RED, day.getCurrentTextColor());

		// The test calendar already sits on day 1, so adding a month lands on day 1 of the next
		// month with no end-of-month clamping, keeping DAY_OF_WEEK right for the blank count
		// below; the label shows MONTH + 1 because Calendar months count from 0.
		month.add(Calendar.MONTH, 1);
		calendar.findViewById(R.id.btn_next).performClick();
		assertEquals((month.get(Calendar.MONTH) + 1) + calendar.getString(R.string.group_calendar_month),
				((TextView) calendar.findViewById(R.id.tv_month)).getText().toString());
		first = month.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
		// The grid holds blanks plus days with no trailing padding: a month starting on Wednesday
		// with 30 days gives 3 + 30 = 33 cells.
		assertEquals(first + month.getActualMaximum(Calendar.DAY_OF_MONTH), grid.getAdapter().getCount());
		assertEquals("1", cell(grid, first, R.id.calendar_item_day));
		// Day 1's lunar label must match a Lunar built from the same day-1 calendar.
		assertEquals(new Lunar(month).toString(), cell(grid, first, R.id.calendar_item_lunar));
	}

	@Test
	public void weiXiReportsAnEngineThatFailsButStillOpensTheCalendar() throws Exception {
		MainActivity activity = main();
		// Here the engine instance is taken right after the pane opens, so its init failure is
		// reported by toast before connect is pressed.
		activity.findViewById(R.id.left_weixin).performClick();
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.ERROR);
		assertEquals("初始化失败,错误码：20001", ShadowToast.getTextOfLatestToast());
		// Pressing connect with a failed engine shows the synthesis error and speaks nothing, yet
		// the calendar still opens.
		activity.findViewById(R.id.connect_weixin).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("语音合成失败,错误码: 20001", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(tts).getLastSpokenText());
		assertEquals(CalendarActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void calendarGoesBackAcrossYearsToTheSpringFestivalOf2015() throws Exception {
		// Built without an intent, the calendar starts on the current month; each btn_last click
		// steps back one month until the year and month labels read 2015 and February.
		CalendarActivity calendar = Robolectric.buildActivity(CalendarActivity.class).setup().get();
		TextView year = (TextView) calendar.findViewById(R.id.tv_year);
		TextView month = (TextView) calendar.findViewById(R.id.tv_month);
		String february = 2 + calendar.getString(R.string.group_calendar_month);
		while (!(year.getText().toString().equals("2015") && month.getText().toString().equals(february))) {
			calendar.findViewById(R.id.btn_last).performClick();
		}
		// 2015-02-01 是星期日: 没有空格
		assertEquals(calendar.getString(R.string.calendar_activity_day),
				((TextView) calendar.findViewById(R.id.tv_week)).getText().toString());
		GridView grid = (GridView) calendar.findViewById(R.id.tv_calendar);
		// No blanks plus 28 days gives 28 cells, so a cell index is day - 1: index 18 is the 19th,
		// the first day of the lunar year, and index 17 is the day before it.
		assertEquals(28, grid.getAdapter().getCount());
		assertEquals("19", cell(grid, 18, R.id.calendar_item_day));
		assertEquals("正月初一", cell(grid, 18, R.id.calendar_item_lunar));
		assertEquals("腊月三十", cell(grid, 17, R.id.calendar_item_lunar));
	}

	@Test
	public void lunarDatesAroundLeapMonths() {
		// The two 2020 May dates sit on either side of the start of a leap fourth month, and the
		// 2014 and 2033 dates open leap ninth and leap eleventh months, so the leap prefix and
		// month names are checked at leap boundaries.
		assertEquals("八月十五", new Lunar(new GregorianCalendar(2015, Calendar.SEPTEMBER, 27)).toString());
		assertEquals("四月三十", new Lunar(new GregorianCalendar(2020, Calendar.MAY, 22)).toString());
		assertEquals("闰四月初一", new Lunar(new GregorianCalendar(2020, Calendar.MAY, 23)).toString());
		assertEquals("五月初五", new Lunar(new GregorianCalendar(2020, Calendar.JUNE, 25)).toString());
		assertEquals("闰九月初一", new Lunar(new GregorianCalendar(2014, Calendar.OCTOBER, 24)).toString());
		assertEquals("闰冬月初一", new Lunar(new GregorianCalendar(2033, Calendar.DECEMBER, 22)).toString());
	}

	// ---------------------------------------------------------------- 电台

	@Test
	public void radioChannelToAlbumToPlayback() throws Exception {
		final RadioChannelActivity channels = Robolectric.buildActivity(RadioChannelActivity.class).setup().get();
		final GridView grid = (GridView) channels.findViewById(R.id.channel_gridview);
		// The channel adapter is set only after a background load, so the test polls until it
		// appears.
		TestApp.waitFor(() -> grid.getAdapter() != null);
		assertEquals(3, grid.getAdapter().getCount());
		assertEquals("Audiobooks", cell(grid, 1, R.id.radio_grid_title));
		// Clicking grid position 1 passes that channel's id "2" as the firstId extra for the
		// second-level screen.
		grid.performItemClick(null, 1, 1);
		Intent next = shadowOf(channels).getNextStartedActivity();
		assertEquals("2", next.getStringExtra("firstId"));

		// 二级分类: 先显示第一个子分类, "更多" 换到另一个
		final RadioSecondActivity second = Robolectric.buildActivity(RadioSecondActivity.class, next).setup().get();
		final ListView albums = (ListView) second.findViewById(R.id.radio_second_listview);
		// The album list first shows the channel's first sub-category, whose title and row 1 are
		// checked.
		TestApp.waitFor(() -> albums.getAdapter() != null);
		assertEquals("Classics", ((TextView) second.findViewById(R.id.radio_second_title)).getText().toString());
		assertEquals("Audiobooks - Classics Vol. 2", text(albums, 1));
		second.findViewById(R.id.radio_second_more).performClick();
		// The more button starts SecondTitleActivity for a result, so the test builds it from that
		// request and later hands its result back by hand.
		Intent more = shadowOf(second).getNextStartedActivityForResult().intent;
		SecondTitleActivity titles = Robolectric.buildActivity(SecondTitleActivity.class, more).setup().get();
		GridView titleGrid = (GridView) titles.findViewById(R.id.second_title_gridview);
		assertEquals("Science", cell(titleGrid, 1, R.id.ble_Name));
		titleGrid.performItemClick(null, 1, 1);
		assertTrue(titles.isFinishing());
		// The old adapter is kept because the reload after the result installs a new one; waiting
		// for a different instance is how the test knows the Science albums arrived.
		final android.widget.ListAdapter before = albums.getAdapter();
		shadowOf(second).receiveResult(more, shadowOf(titles).getResultCode(), shadowOf(titles).getResultIntent());
		TestApp.waitFor(() -> albums.getAdapter() != before);
		assertEquals("Science", ((TextView) second.findViewById(R.id.radio_second_title)).getText().toString());
		assertEquals("Audiobooks - Science Vol. 1", text(albums, 0));
		// 取数据的线程送出结果后就结束
		TestApp.waitFor(() -> !TestApp.running(RadioSecondThread.class) && !TestApp.running(RadioThirdThread.class));
		// Album row 0 of Science opens the album with id "221".
		albums.performItemClick(null, 0, 0);
		next = shadowOf(second).getNextStartedActivity();
		assertEquals("221", next.getStringExtra("album_id"));

		// 专辑: 节目与时长; 点一个节目去播放
		SpecialActivity special = Robolectric.buildActivity(SpecialActivity.class, next).setup().get();
		final ListView tracks = (ListView) special.findViewById(R.id.special_listview);
		TestApp.waitFor(() -> tracks.getAdapter() != null);
		// Each track row shows a name and a time label, both checked on row 1.
		assertEquals(3, tracks.getAdapter().getCount());
		android.view.View row = tracks.getAdapter().getView(1, null, tracks);
		assertEquals("Audiobooks - Science Vol. 1 - Track 2",
				((TextView) row.findViewById(R.id.special_item_name)).getText().toString());
		assertEquals("10", ((TextView) row.findViewById(R.id.special_item_time)).getText().toString());
		tracks.performItemClick(null, 1, 1);
		next = shadowOf(special).getNextStartedActivity();
		// The track intent carries the album title as well as the mp3 URL read next.
		assertEquals("Audiobooks - Science Vol. 1", next.getStringExtra(PlayActivity.ALBUM_TITLECODE));

		String url = next.getStringExtra(PlayActivity.PLAY_MP3_URLCODE);
		// ShadowMediaPlayer needs media info for a data source before a player is given it; this
		// registers 20000 ms of audio with a 100 ms preparation delay for the track URL, so it
		// must come before PlayActivity is built.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(20000, 100));
		PlayActivity play = Robolectric.buildActivity(PlayActivity.class, next).setup().get();
		assertEquals("Audiobooks - Science Vol. 1 - Track 2",
				((TextView) play.findViewById(R.id.play_name)).getText().toString());
		assertEquals("Audiobooks - Science Vol. 1",
				((TextView) play.findViewById(R.id.play_album)).getText().toString());
		final SeekBar seek = (SeekBar) play.findViewById(R.id.play_seekbar);
		final TextView time = (TextView) play.findViewById(R.id.play_start_time);
		// 播放在后台线程开始; 时钟每次走一秒, 进度每秒刷新
		TestApp.waitFor(() -> {
			// Each poll moves the main looper clock one second, so the loop stops at the first
			// tick where the elapsed label reads 00:05.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			return time.getText().toString().equals("00:05");
		});
		// At 5 s of a 20 s track the bar stands at 5000/20000, a quarter of its maximum.
		assertEquals(seek.getMax() / 4, seek.getProgress());
		// 播放键: 暂停时时间不走, 再按继续
		play.findViewById(R.id.play_btn).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("00:05", time.getText().toString());
		play.findViewById(R.id.play_btn).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("00:06", time.getText().toString());
		// 拖动进度条到 3/4: 跳到 15 秒; 播完时进度条到头
		SeekBar.OnSeekBarChangeListener drag = shadowOf(seek).getOnSeekBarChangeListener();
		// The drag is replayed as start-tracking, setProgress, stop-tracking; three quarters of 20
		// s is 15 s, and one second after the stop the label reads 00:15 or 00:16 depending on
		// where the tick falls.
		drag.onStartTrackingTouch(seek);
		seek.setProgress(seek.getMax() * 3 / 4);
		drag.onStopTrackingTouch(seek);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(time.getText().toString().matches("00:1[56]"));
		// Five more seconds run past the 20 s end, after which the bar sits at its maximum.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(seek.getMax(), seek.getProgress());
	}

	@Test
	public void radioSearchFindsTracksAndRefusesEmptyOrOffline() throws Exception {
		final RadioSearchActivity search = Robolectric.buildActivity(RadioSearchActivity.class).setup().get();
		EditText keyword = (EditText) search.findViewById(R.id.radio_search_edit);
		final ListView list = (ListView) search.findViewById(R.id.radio_search_listview);
		// An empty keyword is refused with a toast.
		search.findViewById(R.id.radio_search_btn).performClick();
		assertEquals("请输入关键字", ShadowToast.getTextOfLatestToast());

		// The keyword mixes upper and lower case, yet the results are titled Science Vol. 2, so
		// matching here does not depend on case.
		keyword.setText("SCIENCE vol. 2");
		// With no active network the search stops at the no-internet toast; a connected Wi-Fi
		// network is then put back for the next click.
		shadowOf(search.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		search.findViewById(R.id.radio_search_btn).performClick();
		assertEquals(search.getString(R.string.nointenet), ShadowToast.getTextOfLatestToast());
		shadowOf(search.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
						true, NetworkInfo.State.CONNECTED));

		search.findViewById(R.id.radio_search_btn).performClick();
		TestApp.waitFor(() -> list.getAdapter() != null);
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("Audiobooks - Science Vol. 2 - Track 3", text(list, 2));
		list.performItemClick(null, 2, 2);
		Intent play = shadowOf(search).getNextStartedActivity();
		assertEquals(PlayActivity.class.getName(), play.getComponent().getClassName());
		// Search results pass the track title under TITLECODE, unlike the album path, together
		// with a URL ending in the track's mp3 file.
		assertEquals("Audiobooks - Science Vol. 2 - Track 3", play.getStringExtra(PlayActivity.TITLECODE));
		assertTrue(play.getStringExtra(PlayActivity.PLAY_MP3_URLCODE).endsWith("/radio-media/mp3/2223.mp3"));

		// A keyword with no matches leaves an empty adapter rather than a null one, plus a toast.
		keyword.setText("polka");
		search.findViewById(R.id.radio_search_btn).performClick();
		TestApp.waitFor(() -> list.getAdapter().getCount() == 0);
		assertEquals("没有找到相关节目", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void radioPaneShowsFocusPagesAndAlbumGridWithCovers() throws Exception {
		MainActivity activity = main();
		LinearLayout body = (LinearLayout) activity.findViewById(R.id.main_linear_body);
		// The radio home is drawn straight into the main body, without a pane click.
		new Radio(activity, body).RadioStart();
		final GridView grid = (GridView) body.findViewById(R.id.radio_start_gridview);
		TestApp.waitFor(() -> grid.getAdapter() != null);
		// 3 个分类 x 4 张专辑; 焦点图每个分类一张
		assertEquals(12, grid.getAdapter().getCount());
		assertEquals(3, ((ViewPager) body.findViewById(R.id.viewpager)).getAdapter().getCount());
		assertEquals(3, ((LinearLayout) body.findViewById(R.id.viewgroup)).getChildCount());
		// The cover for position 5 loads in the background; the test waits until the view holds a
		// BitmapDrawable 120 pixels wide.
		final ImageView cover = (ImageView) grid.getAdapter().getView(5, null, grid).findViewById(R.id.radio_grid_image);
		TestApp.waitFor(() -> cover.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth() == 120);
		grid.performItemClick(null, 5, 5);
		Intent special = shadowOf(activity).getNextStartedActivity();
		assertEquals(SpecialActivity.class.getName(), special.getComponent().getClassName());
		// Position 5 opens the album with id "212".
		assertEquals("212", special.getStringExtra("album_id"));

		body.findViewById(R.id.radio_channel).performClick();
		assertEquals(RadioChannelActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		body.findViewById(R.id.radio_search).performClick();
		assertEquals(RadioSearchActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// 离开电台页: 焦点图的轮播线程结束
		body.removeAllViews();
		// Polls every live thread's stack until none mentions RadioMainViewPage, so the carousel
		// thread must end once the body views are removed.
		TestApp.waitFor(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> java.util.Arrays.toString(t.getStackTrace()).contains("RadioMainViewPage")));
	}
}
