/*
 * Shows a popup with up to three scrolling wheels, lets the user pick one or two values, and
 * reports the choice through OnDatePickerInfoListener. The constructors inflate the layout and
 * wire listeners. initData then fills the wheel adapters and maps each item text to its index, and
 * setToNow schedules delayed scrolls to the middle item. While the user scrolls, onChanged records
 * the index string of the chosen item, and onScrollingFinished may pull the wheel back toward the
 * current year or month. The OK button turns the stored index strings back into item texts, joins
 * them and passes them to the listener; dismiss cancels any scrolls still pending.
 */
package com.zendera.powerbeats.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zendera.powerbeats.app.R;
import com.zendera.powerbeats.wheel.ArrayWheelAdapter;
import com.zendera.powerbeats.wheel.OnWheelChangedListener;
import com.zendera.powerbeats.wheel.OnWheelScrollListener;
import com.zendera.powerbeats.wheel.TimeHelper;
import com.zendera.powerbeats.wheel.WheelView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectPopupWindowUtil extends PopupWindow implements
        OnWheelChangedListener, OnWheelScrollListener, View.OnClickListener {

    /**
     * Root of the inflated layout, set as the popup's content in initView.
     */
    View view = null;
    /**
     * 年份初始位置
     */
    int currentYearItemIndex = 0;

    /**
     * The field number decides which wheels are visible: 1 keeps only the year wheel, and 2 hides
     * only the day wheel.
     */
    WheelView wheel_year, wheel_month, wheel_day;

    /**
     * Index that the most recently changed wheel settled on, set in onChanged and shared by all
     * wheels. setToNow(WheelView) scrolls by the difference between the target index and this
     * value.
     */
    int scroll_stop_item = 0;

    /**
     * Rows shown at once on each wheel that has an adapter.
     */
    private final int visibleItemCount = 5;

    // 是否需要滑动到当前时间，默认滑动
    boolean need_autoScroll = true;
    // 滚轮滚动方向 0-->向后， 1-->向前
    int autoScroll_direct = 1;

    /**
     * Items of the first wheel, supplied as secondWheelData by either constructor.
     */
    String[] wheel_year_data = new String[] {};

    /**
     * Maps each first-wheel item text to its position as a string, so the item at position 3 maps
     * to "3". If two items have the same text, the last position wins.
     */
    Map<String, String> map_year = new HashMap<String, String>();

    /**
     * Items of the second wheel; this stays an empty array with the five-argument constructor.
     */
    String[] wheel_month_data = new String[] {};

    Map<String, String> map_month = new HashMap<String, String>();

    String[] wheel_day_data = null;

    Map<String, String> map_day = new HashMap<String, String>();

    List<CommonModel> list_car;

    List<CommonModel> list_model;

    /**
     * Holds the selected first-wheel position as a string taken from map_year, not the item text;
     * onClick parses it back into an index.
     */
    String wheel_year_selectedText = "";

    String wheel_month_selectedText = "";

    String wheel_day_selectedText = "";

    int selectedYearIndex, selectedMonthIndex;

    TextView bt_cancel, midTitle, bt_ok;

    OnDatePickerInfoListener onDatePickerInfoListener;

    /**
     * Days per month starting with January, indexed by month minus one; the leap-year table
     * differs only at index 1.
     */
    int[] daysOfmonth = new int[] { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31,
            30, 31 };

    int[] daysOfmonthLeapYear = new int[] { 31, 29, 31, 30, 31, 30, 31, 31,
            30, 31, 30, 31 };

    /**
     * Runs the delayed initial scrolls; dismiss clears its queue.
     */
    private Handler delayHandler = null;

    /**
     * Wheel mode: 1 shows one wheel, 2 shows two. Any other value hides no wheel and gives the
     * second wheel no data.
     */
    private int number;

    /**
     * Suffixes placed after the year, month and day in the strings built by getLastDay, getCurrDay
     * and getNextDay; only the day suffix is non-empty.
     */
    String yearStr = "";
    String monthStr = "";
    String dayStr = "日";

    public SelectPopupWindowUtil(Context context,
            OnDatePickerInfoListener onDatePickerInfoListener,
            String[] secondWheelData, String midTitle, int number) {
        super(context);
        this.context = context;
        delayHandler = new Handler();
        this.wheel_year_data = secondWheelData;
        this.number = number;
        // initView must run first because initEvent and initData use the views it looks up;
        // initData also schedules the delayed scrolls.
        initView(context);
        initEvent();
        initData(context);
        this.onDatePickerInfoListener = onDatePickerInfoListener;
        this.midTitle.setText(midTitle);
    }

    /**
     * Set by the year branch of setToNow(WheelView); while it is true, the second wheel is not
     * auto-scrolled.
     */
    boolean canScroll = false;

    /**
     * Two-wheel variant. thirdWheelData fills the second wheel, which only gets an adapter when
     * number is 2.
     */
    public SelectPopupWindowUtil(Context context,
            OnDatePickerInfoListener onDatePickerInfoListener,
            String[] secondWheelData, String[] thirdWheelData, String midTitle,
            int number) {
        super(context);
        this.context = context;
        delayHandler = new Handler();
        this.wheel_year_data = secondWheelData;
        this.wheel_month_data = thirdWheelData;
        this.number = number;
        initView(context);
        initEvent();
        initData(context);
        this.onDatePickerInfoListener = onDatePickerInfoListener;
        this.midTitle.setText(midTitle);
    }

    @Override
    public void dismiss() {
        // Clearing the handler after dismissing stops the 300 ms and 400 ms scroll runnables
        // posted by setToNow from touching the wheels of a closed popup.
        super.dismiss();
        if (delayHandler != null)
            delayHandler.removeCallbacksAndMessages(null);
    }

    public void setAutoScroll(boolean need) {
        this.need_autoScroll = need;
    }

    public void setAutoScrollDirect(int direct) {
        // Any value other than 0 or 1 falls back to 0, so 5 and -1 both become 0.
        this.autoScroll_direct = direct > 1 || direct < 0 ? 0 : direct;
    }

    /**
     * 获取前一天
     */
    public void setLastDay() {
        TimeHelper.MyDate date = TimeHelper.GetMyDate();
        // Centre index of the first wheel: 5 items give 5 - 2 - 1 = 2, and 4 items give 4 - 2 - 1
        // = 1.
        selectedYearIndex = wheel_year_data.length
                - (wheel_year_data.length / 2) - 1;
        // The month index is zero-based, so month 3 gives index 2. wheel_month_data needs at least
        // twelve items for the lookups below.
        selectedMonthIndex = date.getMonth() - 1;
        int curr = date.getDay();
        // On the first day of a month, step back one month. In January this also steps back one
        // year index and jumps to December (index 11). On any other day the current month stays
        // selected, since these wheels carry no day.
        if (curr == 1) {
            if (selectedMonthIndex == 0) {
                selectedYearIndex -= 1;
                wheel_year_selectedText = map_year
                        .get(wheel_year_data[selectedYearIndex]);
                wheel_year.setCurrentItem(selectedYearIndex, true);
                selectedMonthIndex = 11;
                wheel_month_selectedText = map_month
                        .get(wheel_month_data[selectedMonthIndex]);
                wheel_month.setCurrentItem(selectedMonthIndex);
            } else {
                selectedMonthIndex -= 1;
                wheel_month_selectedText = map_month
                        .get(wheel_month_data[selectedMonthIndex]);
                wheel_month.setCurrentItem(selectedMonthIndex, true);
            }
        } else {
            wheel_year_selectedText = map_year
                    .get(wheel_year_data[selectedYearIndex]);
            wheel_year.setCurrentItem(selectedYearIndex, true);
            wheel_month_selectedText = map_month
                    .get(wheel_month_data[selectedMonthIndex]);
            wheel_month.setCurrentItem(selectedMonthIndex, true);
        }
    }

    /**
     * 获取当前天
     */
    public void setCurrenDay() {
        TimeHelper.MyDate date = TimeHelper.GetMyDate();
        selectedYearIndex = wheel_year_data.length
                - (wheel_year_data.length / 2) - 1;
        selectedMonthIndex = date.getMonth() - 1;
        wheel_year_selectedText = map_year.get(wheel_year_data[selectedYearIndex]);
        wheel_month_selectedText = map_month.get(wheel_month_data[selectedMonthIndex]);
        wheel_year.setCurrentItem(selectedYearIndex, true);
        wheel_month.setCurrentItem(selectedMonthIndex, true);

    }

    /**
     * 获取第二天
     */
    public void setNextDay() {
        TimeHelper.MyDate date = TimeHelper.GetMyDate();
        selectedYearIndex = wheel_year_data.length
                - (wheel_year_data.length / 2) - 1;
        selectedMonthIndex = date.getMonth() - 1;
        // Month length comes from the current year and month, so February gives 29 in a leap year
        // and the last-day test below follows the calendar.
        int total = getTotalDays(date.getYear(), date.getMonth() + "");
        int curr = date.getDay();
        if (curr == total) {
            if (selectedMonthIndex == 11) {
                // Month 12 on its last day moves to the next year index and to month index 0.
                selectedYearIndex += 1;
                wheel_year_selectedText = map_year
                        .get(wheel_year_data[selectedYearIndex]);
                wheel_year.setCurrentItem(selectedYearIndex, true);
                selectedMonthIndex = 0;
                wheel_month_selectedText = map_month
                        .get(wheel_month_data[selectedMonthIndex]);
                wheel_month.setCurrentItem(selectedMonthIndex, true);
            } else {
                selectedMonthIndex += 1;
                wheel_month_selectedText = map_month
                        .get(wheel_month_data[selectedMonthIndex]);
                wheel_month.setCurrentItem(selectedMonthIndex, true);
            }
        } else {
            wheel_year_selectedText = map_year
                    .get(wheel_year_data[selectedYearIndex]);
            wheel_year.setCurrentItem(selectedYearIndex, true);
            wheel_month_selectedText = map_month
                    .get(wheel_month_data[selectedMonthIndex]);
            wheel_month.setCurrentItem(selectedMonthIndex, true);
        }

    }

    public String getLastDay() {
        TimeHelper.MyDate time = TimeHelper.GetMyDate();
        int year = time.getYear();
        int month = time.getMonth();
        int totalday = getTotalDays(year, month + "");
        int day = time.getDay();
        // Day 1 rolls back: month 1 becomes month 12 of the previous year, with 31 days. Month 3
        // becomes month 2, whose length getTotalDays(String) takes from the current year.
        if (day == 1) {
            if (month == 1) {
                month = 12;
                year -= 1;
                day = getTotalDays(year, month + "");
            } else {
                month -= 1;
                day = getTotalDays(month + "");
            }
        } else {
            day -= 1;
        }
        // Positional format with the year as plain text and the month and day zero-padded, so year
        // y, month 3, day 5 gives y-03-05 followed by dayStr.
        String date = String.format("%s" + yearStr + "-%2$02d" + monthStr
                + "-%3$02d" + dayStr, year, month, day);
        return date;
    }

    /**
     * 获取当前天
     */
    public String getCurrDay() {
        TimeHelper.MyDate time = TimeHelper.GetMyDate();
        int year = time.getYear();
        int month = time.getMonth();
        int day = time.getDay();
        String date = String.format("%s" + yearStr + "-%2$02d" + monthStr
                + "-%3$02d" + dayStr, year, month, day);
        return date;
    }

    /**
     * 获取第二天
     */
    public String getNextDay() {
        TimeHelper.MyDate time = TimeHelper.GetMyDate();
        int year = time.getYear();
        int month = time.getMonth();
        int totalday = getTotalDays(year, month + "");
        int day = time.getDay();
        // On the last day of the month the result is day 1 of the next month, and month 12 wraps
        // to month 1 of the next year.
        if (totalday == day) {
            if (month == 12) {
                month = 1;
                year += 1;
            } else {
                month += 1;
            }
            day = 1;
        } else {
            day += 1;
        }
        String date = String.format("%s" + yearStr + "-%2$02d" + monthStr
                + "-%3$02d" + dayStr, year, month, day);
        return date;
    }

    /**
     * A null title leaves the current text unchanged.
     */
    public void setMidTitle(String text) {
        if (text != null) {
            this.midTitle.setText(text);
        }
    }

    /**
     * Fills the lookup maps and wheel adapters from the data arrays, then starts the scroll to the
     * centre items. The second wheel gets data only when number is 2.
     */
    private void initData(Context context) {
        // 设置第一个滚轮的数据
        for (int i = 0; i < wheel_year_data.length; i++)
            map_year.put(wheel_year_data[i], i + "");

        wheel_year.setVisibleItems(visibleItemCount);
        ArrayWheelAdapter<String> year_adapter = new ArrayWheelAdapter<String>(
                context, wheel_year_data);
        year_adapter.setTextColor(context.getResources().getColor(
                R.color.black_a));
        wheel_year.setViewAdapter(year_adapter);

        // 设置第二个滚轮的数据
        if (number == 2) {
            // Outside two-wheel mode map_month stays empty.
            for (int i = 0; i < wheel_month_data.length; i++)
                map_month.put(wheel_month_data[i], i + "");

            wheel_month.setVisibleItems(visibleItemCount);
            ArrayWheelAdapter<String> month_adapter = new ArrayWheelAdapter<String>(
                    context, wheel_month_data);
            month_adapter.setTextColor(context.getResources().getColor(
                    R.color.black_a));
            wheel_month.setViewAdapter(month_adapter);
        }
        setToNow();
    }

    /**
     * 滚轮滚到当前时间
     */
    private void setToNow() {
        // The centre item is taken as the starting value, so 7 year items give index 3.
        selectedYearIndex = wheel_year_data.length
                - (wheel_year_data.length / 2) - 1;
        // With empty second-wheel data this gives -1, which is only used when number is 2.
        selectedMonthIndex = wheel_month_data.length
                - (wheel_month_data.length / 2) - 1;

        wheel_year_selectedText = map_year
                .get(wheel_year_data[selectedYearIndex]);
        // The scrolls are posted with delays (300 ms for the first wheel, 400 ms for the second)
        // instead of running at once; dismiss clears them from the handler.
        delayHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                wheel_year.setCurrentItem(selectedYearIndex, true);
            }
        }, 300L);

        if (number == 2) {
            wheel_month_selectedText = map_month
                    .get(wheel_month_data[selectedMonthIndex]);
            delayHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    wheel_month.setCurrentItem(selectedMonthIndex, true);
                }
            }, 400);
        }
    }

    /**
     * 滚轮滚到当前时间
     */
    private void setToNow(WheelView wheel) {
        TimeHelper.MyDate date = TimeHelper.GetMyDate();
        if (wheel == wheel_year) {
            if (autoScroll_direct == 0) {
                if (date.getYear() > Integer.parseInt(wheel_year_selectedText)) {
                    selectedYearIndex = wheel_year_data.length
                            - (wheel_year_data.length / 2) - 1;
                    // scroll takes an item offset, so a centre of 2 with the wheel stopped at 4
                    // scrolls by -2 over 200 ms.
                    wheel.scroll(selectedYearIndex - scroll_stop_item, 200);
                    canScroll = false;
                } else if (date.getYear() == Integer
                        .parseInt(wheel_year_selectedText)) {
                    canScroll = false;
                } else {
                    canScroll = true;
                }
            } else if (autoScroll_direct == 1) {
                if (date.getYear() < Integer.parseInt(wheel_year_selectedText)) {
                    selectedYearIndex = wheel_year_data.length
                            - (wheel_year_data.length / 2) - 1;
                    wheel.scroll(selectedYearIndex - scroll_stop_item, 200);
                    canScroll = false;
                } else if (date.getYear() == Integer
                        .parseInt(wheel_year_selectedText)) {
                    canScroll = false;
                } else {
                    canScroll = true;
                }
            }

        } else if (wheel == wheel_month) {
            if (number == 2) {
                if (autoScroll_direct == 0) {
                    if (date.getMonth() > Integer
                            .parseInt(wheel_month_selectedText)
                            && canScroll == false) {
                        selectedMonthIndex = wheel_month_data.length - 1;
                        wheel.scroll(selectedMonthIndex - scroll_stop_item, 200);
                    }
                } else if (autoScroll_direct == 1) {
                    if (date.getMonth() < Integer
                            .parseInt(wheel_month_selectedText)
                            && canScroll == false) {
                        selectedMonthIndex = wheel_month_data.length - 1;
                        wheel.scroll(selectedMonthIndex - scroll_stop_item, 200);
                    }
                }
            }
        }
    }

    /**
     * Month length for a month number string in the current year; "2" reads index 1, giving 28 or
     * 29. A value outside 1 to 12 throws ArrayIndexOutOfBoundsException, and a non-number throws
     * NumberFormatException.
     */
    private int getTotalDays(String _wheel_month_selectedText) {
        int total;
        int year = TimeHelper.GetMyDate().getYear();
        if (isLeapYear(year)) {
            total = daysOfmonthLeapYear[Integer
                    .parseInt(_wheel_month_selectedText) - 1];
        } else {
            total = daysOfmonth[Integer.parseInt(_wheel_month_selectedText) - 1];
        }
        return total;
    }

    /**
     * Same lookup, but the leap-year test uses the given year instead of the current one.
     */
    private int getTotalDays(int year, String month) {
        int total;
        if (isLeapYear(year)) {
            total = daysOfmonthLeapYear[Integer
                    .parseInt(month) - 1];
        } else {
            total = daysOfmonth[Integer.parseInt(month) - 1];
        }
        return total;
    }

    /**
     * Routes the change and scroll events of all three wheels, and the clicks of both buttons, to
     * this object.
     */
    private void initEvent() {
        wheel_year.addChangingListener(this);
        wheel_year.addScrollingListener(this);

        wheel_month.addChangingListener(this);
        wheel_month.addScrollingListener(this);

        wheel_day.addChangingListener(this);
        wheel_day.addScrollingListener(this);

        bt_cancel.setOnClickListener(this);

        bt_ok.setOnClickListener(this);

    }

    Context context;

    /**
     * Inflates the layout, hides wheels according to number and sets the popup's size and focus,
     * so number must be assigned before this runs.
     */
    private void initView(Context context) {
        view = ((LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.select_popupwindow_util, null);

        bt_cancel = (TextView) view
                .findViewById(R.id.tv_popup_datapicker_cancel);
        midTitle = (TextView) view
                .findViewById(R.id.tv_popup_datapicker_title);
        bt_ok = (TextView) view.findViewById(R.id.tv_popup_datapicker_ok);

        wheel_year = (WheelView) view.findViewById(R.id.wheel_year);
        wheel_year.setCenterDrawable(context
                .getResources().getDrawable(R.drawable.btn_left_press));
        wheel_month = (WheelView) view.findViewById(R.id.wheel_month);
        wheel_month.setCenterDrawable(context
                .getResources().getDrawable(R.drawable.btn_left_press));
        // A cyclic wheel wraps from the last item back to the first.
        wheel_month.setCyclic(true);

        wheel_day = (WheelView) view.findViewById(R.id.wheel_day);
        wheel_day.setCenterDrawable(context
                .getResources().getDrawable(R.drawable.btn_left_press));

        if (number == 1) {
            wheel_month.setVisibility(View.GONE);
            wheel_day.setVisibility(View.GONE);
        } else if (number == 2) {
            wheel_day.setVisibility(View.GONE);
        }
        wheel_day.setCyclic(true);

        this.setContentView(view);
        this.setWidth(LayoutParams.MATCH_PARENT);
        this.setHeight(LayoutParams.WRAP_CONTENT);
        // Focusable, so the popup receives touch and key events such as back.
        this.setFocusable(true);

        ColorDrawable dw = new ColorDrawable(0xb0000000);
        this.setBackgroundDrawable(dw);
    }

    /**
     * Keeps the selection state current on every index change. It stores the new item's position
     * string and the stopped index used by auto-scroll; the second wheel's text is tracked only in
     * two-wheel mode.
     */
    @Override
    public void onChanged(WheelView wheel, int oldValue, int newValue) {
        srcollOver = false;
        if (wheel == wheel_year) {
            wheel_year_selectedText = map_year.get(wheel_year_data[newValue]);
        } else if (wheel == wheel_month) {
            if (number == 2) {
                wheel_month_selectedText = map_month.get(wheel_month_data[newValue]);
            }
        }
        scroll_stop_item = newValue;
    }

    public static interface OnDatePickerInfoListener {
        /**
         * @param date
         *            : the selected text of the wheels
         */
        public void onDateReceiver(String date);
    }

    public void setOnDatePickerInfoListener(OnDatePickerInfoListener listener) {
        this.onDatePickerInfoListener = listener;
    }

    public class CommonModel {
        public String name;

        public int id;
    }

    /**
     * Cleared when scrolling starts or a value changes, and set again after scrolling finishes.
     */
    boolean srcollOver = true;

    @Override
    public void onScrollingStarted(WheelView wheel) {
        srcollOver = false;
    }

    @Override
    public void onScrollingFinished(WheelView wheel) {
        if (need_autoScroll) {
            setToNow(wheel);
        }
        srcollOver = true;
    }

    /**
     * 判断是否为闰年
     * 1) 普通闰年:公历年份是4的倍数，且不是100的倍数的，为闰年。（如2004年、2020年等就是闰年）
     * 
     * 2) 世纪闰年:公历年份是整百数的，必须是400的倍数的才是闰年（如1900年不是闰年，2000年是
     * 闰年）。
     * 
     * 3)不符合闰年的规定的都不是闰年。
     */
    boolean isLeapYear(int year) {
        boolean isLeap = false;
        if ((year % 400 == 0) || (year % 4 == 0 && (year % 100 != 0))) {
            isLeap = true;
        }
        return isLeap;
    }

    /**
     * OK parses the stored position strings back into indexes and appends the second wheel's item
     * in two-wheel mode, so items "A" and "B" give "AB". The joined string goes to the listener.
     * Any other view only dismisses.
     */
    @SuppressWarnings("deprecation")
    @SuppressLint({ "SimpleDateFormat", "DefaultLocale" })
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_popup_datapicker_ok) {
            // Dismissing first also cancels any delayed scrolls still pending.
            this.dismiss();
            // If the index check fails, the first part of the result stays empty.
            String date = "";
            int index = Integer.valueOf(wheel_year_selectedText);
            if (index <= wheel_year_data.length)
                date = wheel_year_data[index];

            if (number == 2) {
                int index1 = Integer.valueOf(wheel_month_selectedText);
                if (index1 <= wheel_month_data.length)
                    date += wheel_month_data[index1];
            }

            if (onDatePickerInfoListener != null)
                onDatePickerInfoListener.onDateReceiver(date);
        } else {
            this.dismiss();
        }

    }

}
