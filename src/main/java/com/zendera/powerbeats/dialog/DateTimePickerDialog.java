/*
 * Alert dialog that stacks a DatePicker over a 24-hour TimePicker, both preset from a millisecond
 * timestamp, with OK and Cancel buttons. On OK, if a listener was set, the picked date and time
 * are read back into a Calendar with seconds and milliseconds zeroed. The result is passed on as
 * epoch milliseconds. Cancel does nothing beyond closing the dialog.
 */
package com.zendera.powerbeats.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import java.util.Calendar;

/**
 * 日期+时间选择对话框, 确定后回调所选时刻 (毫秒)
 */
public class DateTimePickerDialog extends AlertDialog implements
		DialogInterface.OnClickListener {

	private DatePicker datePicker;
	private TimePicker timePicker;
	private OnDateTimeSetListener onDateTimeSetListener;

	public DateTimePickerDialog(Context context, long date) {
		super(context);
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(date);

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		datePicker = new DatePicker(context);
		// Calendar and DatePicker both use 0-based months, so the month passes straight through.
		datePicker.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH),
				c.get(Calendar.DAY_OF_MONTH), null);
		timePicker = new TimePicker(context);
		timePicker.setIs24HourView(true);
		timePicker.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(c.get(Calendar.MINUTE));
		layout.addView(datePicker);
		layout.addView(timePicker);
		setView(layout);

		setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), this);
		setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), this);
	}

	public void setOnDateTimeSetListener(OnDateTimeSetListener listener) {
		onDateTimeSetListener = listener;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == BUTTON_POSITIVE && onDateTimeSetListener != null) {
			// Clearing focus makes a field that is still being typed into commit its value before
			// the getters are read.
			datePicker.clearFocus();
			timePicker.clearFocus();
			Calendar c = Calendar.getInstance();
			c.set(datePicker.getYear(), datePicker.getMonth(),
					datePicker.getDayOfMonth(), timePicker.getCurrentHour(),
					timePicker.getCurrentMinute(), 0);
			// The six-argument set zeroes the seconds but not the milliseconds, which
			// Calendar.getInstance filled from the current time.
			c.set(Calendar.MILLISECOND, 0);
			onDateTimeSetListener.OnDateTimeSet(this, c.getTimeInMillis());
		}
	}

	public interface OnDateTimeSetListener {
		void OnDateTimeSet(AlertDialog dialog, long date);
	}
}
