/*
 * Builds an auto-scrolling image pager. Each bean's image_url is loaded into a screen-wide
 * ImageView through ImageCache, and one dot per page is added to viewGroup. The page-change
 * listener highlights the dot for the selected page. A background thread posts the current index
 * to a Handler, advances the index with wraparound and sleeps 3 seconds. The Handler moves the
 * pager only while MainActivity.leftState is true. The thread keeps running while the carousel
 * field still points at it, so a detach or a second viewPageStart call ends it.
 */
package com.zendera.powerbeats.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zendera.powerbeats.adapter.RadioMainAdapter;
import com.zendera.powerbeats.app.MainActivity;
import com.zendera.powerbeats.app.R;
import com.zendera.powerbeats.bean.RadioMainOneBean;
import com.zendera.powerbeats.util.ImageCache;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class RadioMainViewPage {

	private List<RadioMainOneBean> data;

	private ViewGroup viewGroup;
	private ViewPager viewPager;

	private Context context;

	// 一组小圆点图片的对应的ImageView数组
	private ImageView[] imageViews;

	/**
	 * The carousel loop posts and advances only while this is true, and the touch listener sets it
	 * to true on every event.
	 */
	private boolean isContinue = true;

	/**
	 * Index of the page the next message will select. It is advanced on the carousel thread and
	 * kept within 0 to imageViews.length - 1.
	 */
	private AtomicInteger what = new AtomicInteger();

	/** 正在轮播的线程: 再次开始或轮播图离开界面时换掉/置空, 旧线程随之结束 */
	private volatile Thread carousel;

	private ImageCache imageCache;

	/**
	 * Replaced by the screen width in the constructor; pages are sized width × width/2, so a 1080
	 * px screen gives 1080×540 images.
	 */
	private int imageWh = 72;

	public RadioMainViewPage(ViewGroup viewGroup, ViewPager viewPager,
			Context context, List<RadioMainOneBean> data) {
		this.viewGroup = viewGroup;// 小圆点的容器
		this.viewPager = viewPager;
		this.context = context;
		this.data = data;
		imageCache = ImageCache.getInstance(context);

		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		imageWh = dm.widthPixels;
	}

	public void viewPageStart() {

		List<View> views = new ArrayList<View>();

		for (int i = 0; i < data.size(); i++) {
			final ImageView image1 = new ImageView(context);
			image1.setLayoutParams(new LinearLayout.LayoutParams(imageWh,
					imageWh / 2));
			imageCache.displayImage(image1, data.get(i).getImage_url(),
					R.drawable.b4);

			views.add(image1);
		}
		// One dot per page, so dot index equals page position; dot 0 starts focused to match the
		// pager's first page.
		imageViews = new ImageView[views.size()];
		for (int i = 0; i < imageViews.length; i++) {
			ImageView imageView = new ImageView(context);
			imageViews[i] = imageView;

			if (i == 0) {
				imageViews[i]
						.setBackgroundResource(R.drawable.page_indicator_focused);
			} else {
				imageViews[i].setBackgroundResource(R.drawable.page_indicator);
			}

			// 把这些imageView逐个加入viewGroup中
			viewGroup.addView(imageViews[i]);
		}
		viewPager.setAdapter(new RadioMainAdapter(views));
		viewPager.setOnPageChangeListener(new MyOnPageChangedListener());

		viewPager.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					isContinue = true;
					break;
				case MotionEvent.ACTION_MOVE:
					isContinue = true;
					break;
				case MotionEvent.ACTION_UP:
					isContinue = true;
					break;
				default:
					isContinue = true;
					break;
				}
				// Returning false leaves the touch unconsumed, so the ViewPager still handles
				// swipes.
				return false;
			}

		});
		viewPager.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
			@Override
			public void onViewAttachedToWindow(View v) {
			}

			@Override
			public void onViewDetachedFromWindow(View v) {
				// Clearing the field makes the running loop's identity check fail, so the thread
				// ends after its current sleep.
				carousel = null;
			}
		});
		carousel = new Thread(new Runnable() {

			@Override
			public void run() {
				// The loop compares the field with itself, so an older thread exits once a newer
				// viewPageStart call or a detach replaces the field.
				while (carousel == Thread.currentThread()) {

					if (isContinue) {

						// The index is sent before it is advanced. Page 0 is posted at once, page
						// 1 about 3 s later, and so on.
						handler.sendEmptyMessage(what.get());

						viewOption();

					}
				}
			}
		});
		carousel.start();
	}

	/**
	 * 图片自动轮播
	 */
	private void viewOption() {
		// Wraparound with 3 pages: what goes 0, 1, 2, then 3 becomes 3 - 3 = 0.
		what.incrementAndGet();
		if (what.get() > imageViews.length - 1) {
			what.addAndGet(-imageViews.length);
		}

		try {
			// An interrupt only cuts the sleep short; the loop condition is rechecked next.
			Thread.sleep(3000);// 3秒钟轮播一次
		} catch (InterruptedException e) {
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Runs on the looper of the thread that built this object, so setCurrentItem is not
			// called from the carousel thread. When leftState is false the message is dropped, but
			// the index keeps advancing.
			if (MainActivity.leftState) {
				viewPager.setCurrentItem(msg.what);
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * 图片滚动监听事件
	 */
	class MyOnPageChangedListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int position) {

			// Every dot is set focused and then all except position are reset, leaving only the
			// selected page's dot focused.
			for (int i = 0; i < imageViews.length; i++) {
				imageViews[i]
						.setBackgroundResource(R.drawable.page_indicator_focused);

				if (position != i) {
					imageViews[i]
							.setBackgroundResource(R.drawable.page_indicator);
				}
			}
		}
	}

}
