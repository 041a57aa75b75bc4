/*
 * Popup with year, month and day wheels and OK and cancel buttons. It opens on today and offers
 * the current year and the ten before it. Whenever the year or month wheel moves, the day wheel is
 * rebuilt for that month's length and the title line shows the date as it stands. Pressing OK
 * dismisses the popup and passes the formatted date to the listener. Wheel index and value are
 * kept apart: year = firstYear + index, and month and day = index + 1.
 */
package com.zendera.powerbeats.dialog;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zendera.powerbeats.app.R;
import com.zendera.powerbeats.wheel.ArrayWheelAdapter;
import com.zendera.powerbeats.wheel.OnWheelChangedListener;
import com.zendera.powerbeats.wheel.TimeHelper;
import com.zendera.powerbeats.wheel.WheelView;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * 年/月/日 三个滚轮的日期选择弹窗, 确定后回调 "年-月-日" (如 2015-03-08)
 */
public class DatePickerPopupWindow extends PopupWindow implements
		OnWheelChangedListener, View.OnClickListener {

	/** 可选的年份: 今年及之前的年数 */
	private static final int YEARS_BACK = 10;
	/**
	 * Rows shown on each wheel at once.
	 */
	private static final int VISIBLE_ITEMS = 5;

	private Context context;
	private OnDatePickerInfoListener onDatePickerInfoListener;
	private WheelView wheel_year, wheel_month, wheel_day;
	private TextView tv_title;
	/**
	 * Year at index 0 of the year wheel; getYear adds the wheel index to it.
	 */
	private int firstYear;
	/**
	 * Length of the day wheel currently built. It starts at 0, so the first updateDays call always
	 * builds the adapter.
	 */
	private int dayCount;

	public DatePickerPopupWindow(Context context,
			OnDatePickerInfoListener onDatePickerInfoListener) {
		super(context);
		this.context = context;
		this.onDatePickerInfoListener = onDatePickerInfoListener;
		initView();
		initData();
	}

	private void initView() {
		View view = LayoutInflater.from(context).inflate(
				R.layout.select_popupwindow_util, null);
		TextView bt_cancel = (TextView) view
				.findViewById(R.id.tv_popup_datapicker_cancel);
		TextView bt_ok = (TextView) view
				.findViewById(R.id.tv_popup_datapicker_ok);
		tv_title = (TextView) view.findViewById(R.id.tv_popup_datapicker_title);
		wheel_year = (WheelView) view.findViewById(R.id.wheel_year);
		wheel_month = (WheelView) view.findViewById(R.id.wheel_month);
		wheel_day = (WheelView) view.findViewById(R.id.wheel_day);
		bt_cancel.setOnClickListener(this);
		bt_ok.setOnClickListener(this);

		// The popup registers itself as the changing listener on all three wheels, so onChanged
		// runs for each of them.
		WheelView[] wheels = { wheel_year, wheel_month, wheel_day };
		for (WheelView wheel : wheels) {
			wheel.setVisibleItems(VISIBLE_ITEMS);
			wheel.setCenterDrawable(new ColorDrawable(0x22000000));
			wheel.addChangingListener(this);
		}
		// Month and day wrap around. The year wheel does not, so it stops at its first and last
		// year.
		wheel_month.setCyclic(true);
		wheel_day.setCyclic(true);

		setContentView(view);
		setWidth(LayoutParams.MATCH_PARENT);
		setHeight(LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		setBackgroundDrawable(new ColorDrawable(0xb0000000));
	}

	private void initData() {
		TimeHelper.MyDate today = TimeHelper.GetMyDate();
		// Example: if the current year is Y, the wheel lists Y-10 through Y (11 entries), and the
		// last one, Y, is preselected.
		firstYear = today.getYear() - YEARS_BACK;
		String[] years = new String[YEARS_BACK + 1];
		for (int i = 0; i < years.length; i++) {
			years[i] = String.valueOf(firstYear + i);
		}
		wheel_year.setViewAdapter(new ArrayWheelAdapter<String>(context, years));
		wheel_year.setCurrentItem(years.length - 1);

		String[] months = new String[12];
		for (int i = 0; i < months.length; i++) {
			months[i] = String.valueOf(i + 1);
		}
		wheel_month.setViewAdapter(new ArrayWheelAdapter<String>(context, months));
		// The month from TimeHelper is used as 1-based, hence the minus one for the wheel index;
		// the day below is handled the same way.
		wheel_month.setCurrentItem(today.getMonth() - 1);

		// The day adapter must exist before its current item is set, so updateDays runs after the
		// year and month are chosen.
		updateDays();
		wheel_day.setCurrentItem(today.getDay() - 1);
		updateTitle();
	}

	private int getYear() {
		return firstYear + wheel_year.getCurrentItem();
	}

	private int getMonth() {
		return wheel_month.getCurrentItem() + 1;
	}

	/** 按选中的年月重建日的滚轮 (28~31 天) */
	private void updateDays() {
		// Starts at day 1 of the chosen month. getActualMaximum then gives 28, 29, 30 or 31, so a
		// leap-year February gets 29.
		Calendar c = new GregorianCalendar(getYear(), getMonth() - 1, 1);
		int days = c.getActualMaximum(Calendar.DAY_OF_MONTH);
		// Same length as before, so the existing adapter and selection are kept.
		if (days == dayCount) {
			return;
		}
		dayCount = days;
		// Clamps the selected day into the new month. Example: index 30 (day 31) moving to a
		// 30-day month gives min(30, 29) = 29, which is day 30.
		int day = Math.min(wheel_day.getCurrentItem(), days - 1);
		String[] items = new String[days];
		for (int i = 0; i < days; i++) {
			items[i] = String.valueOf(i + 1);
		}
		wheel_day.setViewAdapter(new ArrayWheelAdapter<String>(context, items));
		wheel_day.setCurrentItem(day);
	}

	private String getDate() {
		// Month and day are zero-padded with US-locale digits, so month 3 and day 8 come out as 03
		// and 08 after the year.
		return String.format(Locale.US, "%d-%02d-%02d", getYear(), getMonth(),
				wheel_day.getCurrentItem() + 1);
	}

	private void updateTitle() {
		tv_title.setText(getDate());
	}

	@Override
	public void onChanged(WheelView wheel, int oldValue, int newValue) {
		// A day change cannot alter the month length, so only year or month changes rebuild the
		// days.
		if (wheel != wheel_day) {
			updateDays();
		}
		updateTitle();
	}

	@Override
	public void onClick(View v) {
		// Both buttons close the popup; only OK, with a listener set, delivers the date.
		dismiss();
		if (v.getId() == R.id.tv_popup_datapicker_ok
				&& onDatePickerInfoListener != null) {
			onDatePickerInfoListener.onDateReceiver(getDate());
		}
	}

	public static interface OnDatePickerInfoListener {
		/**
		 * @param date 选中的日期 "年-月-日"
		 */
		public void onDateReceiver(String date);
	}
}
