/*
 * Edits a daily time window and a set of weekdays, starting from values in the arguments bundle. A
 * three-row list shows start time, end time and days, and clicking a row restyles the rows and
 * switches the panel below; the start row's listener, for example, shows the wheels and hides the
 * day list. The same two wheels edit either the start or the end time, chosen by activeTab, which
 * the row listeners set and the wheel scroll listener reads. Row and wheel views, the edited times
 * and the days bitmask are package-visible fields shared with those listener classes, and are
 * valid only after onCreateView has run.
 */
package com.pelnozo.floatmaillib.dialog;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.commonsware.cwac.merge.MergeAdapter;
import com.pelnozo.floatmaillib.AppResources;
import com.pelnozo.floatmaillib.provider.MailProviderContract;
import com.pelnozo.floatmaillib.provider.MailProviderContract.Schedule.WeekdayFlags;
import com.pelnozo.floatmaillib.ui.AdDialogFragment;
import com.pelnozo.floatmaillib.MailUtils.RowViews;

import java.util.Locale;

import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

public class TimeRangeDialog extends AdDialogFragment {
	static final String TAG = TimeRangeDialog.class.getName();

	public interface TimeRangeListener {
		void onCancel(DialogFragment dialog);

		void onTimeRangeSaved(DialogFragment dialog, int startHour,
				int startMin, int endHour, int endMin, int days);
	}

	public void setListener(TimeRangeListener listener) {
		this.listener = listener;
	}

	TimeRangeListener listener;

	public static TimeRangeDialog newInstance(TimeRangeListener listener) {
		TimeRangeDialog f = new TimeRangeDialog();
		f.listener = listener;
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NORMAL, 0);

		// Created here so that it exists before onCreateView adds the three rows to it.
		mergeAdapter = new MergeAdapter();

		Bundle args = getArguments();
		// Requires an arguments bundle; each missing key reads as 0, giving 00:00 and an empty day
		// set.
		startHour = args.getInt(KEY_START_HOUR);
		startMin = args.getInt(KEY_START_MIN);
		endHour = args.getInt(KEY_END_HOUR);
		endMin = args.getInt(KEY_END_MIN);
		days = args.getInt(KEY_DAYS);
	}

	View startTimeView;
	View daysView;
	WheelView hourWheel;
	WheelView minuteWheel;
	View startRow;
	View endRow;
	View daysRow;
	/**
	 * Current edited values: the wheel listener writes a start or end field when a wheel stops,
	 * and the day toggles update days.
	 */
	int startMin, startHour, endMin, endHour;
	int days;
	/**
	 * 0 routes wheel changes to the start fields and any other value routes them to the end
	 * fields; it starts at 0 to match the start row being drawn as selected.
	 */
	int activeTab = 0;
	/**
	 * Argument keys read in onCreate; callers use them to fill the bundle before showing the
	 * dialog.
	 */
	public static String KEY_START_HOUR = "start_hour";
	public static String KEY_START_MIN = "start_min";
	public static String KEY_END_HOUR = "end_hour";
	public static String KEY_END_MIN = "end_min";
	public static String KEY_DAYS = "days";

	private MergeAdapter mergeAdapter;
	/**
	 * One shared instance serves all seven day rows and tells them apart by view id.
	 */
	DayToggleClickListener dayToggleListener = new DayToggleClickListener();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(AppResources.Layouts.dialog_time, container,
				false);

		startTimeView = v.findViewById(AppResources.Ids.lyt_time);
		daysView = v.findViewById(AppResources.Ids.lyt_days);

		// requestFeature must come before the window gets its content; DialogFragment attaches the
		// returned view later, so calling it here works.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		startRow = RowViews.createTextPreviewRowDefault(getActivity(),
				AppResources.Strings.start_time, "");
		endRow = RowViews.createTextPreviewRowDefault(getActivity(),
				AppResources.Strings.end_time, "");

		daysRow = RowViews.createDaysRow(getActivity(),
				AppResources.Strings.days,
				WeekdayFlags.describeDays(getActivity(), days));

		// Rows are added in the fixed order start, end, days, matching the top, middle and bottom
		// backgrounds; only the start row begins in the selected style.
		applySelectedStyle(startRow, AppResources.Drawables.shape_list_pressed_top);
		mergeAdapter.addView(startRow);
		setTimeText(startRow, startHour, startMin);
		startRow.setOnClickListener(new StartTimeClickListener(this));

		applyNormalStyle(endRow, AppResources.Drawables.shape_list_normal_middle);
		mergeAdapter.addView(endRow);
		setTimeText(endRow, endHour, endMin);
		endRow.setOnClickListener(new EndTimeClickListener(this));

		applyNormalStyle(daysRow, AppResources.Drawables.shape_list_normal_bottom);
		mergeAdapter.addView(daysRow);
		daysRow.setOnClickListener(new DaysClickListener(this));

		ListView lst = (ListView) v.findViewById(android.R.id.list);
		lst.setAdapter(mergeAdapter);

		hourWheel = (WheelView) v.findViewById(AppResources.Ids.hour);
		// Items 0 to 23 are formatted with two digits, so an item index equals the hour and can be
		// passed straight to setCurrentItem; cyclic scrolling wraps from 23 back to 0.
		hourAdapter = new NumericWheelAdapter(getActivity(), 0, 23, "%02d");
		hourWheel.setViewAdapter(hourAdapter);
		hourWheel.setCyclic(true);
		// scrollListener is a field initialized when the fragment is constructed, so it already
		// exists here.
		hourWheel.addScrollingListener(scrollListener);

		minuteWheel = (WheelView) v.findViewById(AppResources.Ids.mins);
		// Items 0 to 59, where again the index equals the minute value.
		minuteAdapter = new NumericWheelAdapter(getActivity(), 0, 59, "%02d");
		minuteWheel.setViewAdapter(minuteAdapter);
		minuteWheel.setCyclic(true);
		minuteWheel.addScrollingListener(scrollListener);

		// Each day row gets a top, middle or bottom selector by its place, its label and the
		// shared toggle listener. Its checkbox is ticked only when every bit of that day's flag is
		// set in days.
		View view = v.findViewById(AppResources.Ids.mon);
		view.setBackgroundResource(AppResources.Drawables.selector_list_top);
		((TextView) view.findViewById(AppResources.Ids.txt))
				.setText(AppResources.Strings.mon);
		view.setOnClickListener(dayToggleListener);
		((CheckBox) view.findViewById(AppResources.Ids.chk))
				.setChecked((days & MailProviderContract.Schedule.WeekdayFlags.MONDAY) == MailProviderContract.Schedule.WeekdayFlags.MONDAY);

		view = v.findViewById(AppResources.Ids.tue);
		view.setBackgroundResource(AppResources.Drawables.selector_list_middle);
		((TextView) view.findViewById(AppResources.Ids.txt))
				.setText(AppResources.Strings.tue);
		view.setOnClickListener(dayToggleListener);
		((CheckBox) view.findViewById(AppResources.Ids.chk))
				.setChecked((days & MailProviderContract.Schedule.WeekdayFlags.TUESDAY) == MailProviderContract.Schedule.WeekdayFlags.TUESDAY);

		view = v.findViewById(AppResources.Ids.wed);
		view.setBackgroundResource(AppResources.Drawables.selector_list_middle);
		((TextView) view.findViewById(AppResources.Ids.txt))
				.setText(AppResources.Strings.wed);
		view.setOnClickListener(dayToggleListener);
		((CheckBox) view.findViewById(AppResources.Ids.chk))
				.setChecked((days & MailProviderContract.Schedule.WeekdayFlags.WEDNESDAY) == MailProviderContract.Schedule.WeekdayFlags.WEDNESDAY);

		view = v.findViewById(AppResources.Ids.thu);
		view.setBackgroundResource(AppResources.Drawables.selector_list_middle);
		((TextView) view.findViewById(AppResources.Ids.txt))
				.setText(AppResources.Strings.thu);
		view.setOnClickListener(dayToggleListener);
		((CheckBox) view.findViewById(AppResources.Ids.chk))
				.setChecked((days & MailProviderContract.Schedule.WeekdayFlags.THURSDAY) == MailProviderContract.Schedule.WeekdayFlags.THURSDAY);

		view = v.findViewById(AppResources.Ids.fri);
		view.setBackgroundResource(AppResources.Drawables.selector_list_middle);
		((TextView) view.findViewById(AppResources.Ids.txt))
				.setText(AppResources.Strings.fri);
		view.setOnClickListener(dayToggleListener);
		((CheckBox) view.findViewById(AppResources.Ids.chk))
				.setChecked((days & MailProviderContract.Schedule.WeekdayFlags.FRIDAY) == MailProviderContract.Schedule.WeekdayFlags.FRIDAY);

		view = v.findViewById(AppResources.Ids.sat);
		view.setBackgroundResource(AppResources.Drawables.selector_list_middle);
		((TextView) view.findViewById(AppResources.Ids.txt))
				.setText(AppResources.Strings.sat);
		view.setOnClickListener(dayToggleListener);
		((CheckBox) view.findViewById(AppResources.Ids.chk))
				.setChecked((days & MailProviderContract.Schedule.WeekdayFlags.SATURDAY) == MailProviderContract.Schedule.WeekdayFlags.SATURDAY);

		view = v.findViewById(AppResources.Ids.sun);
		view.setBackgroundResource(AppResources.Drawables.selector_list_bottom);
		((TextView) view.findViewById(AppResources.Ids.txt))
				.setText(AppResources.Strings.sun);
		view.setOnClickListener(dayToggleListener);
		((CheckBox) view.findViewById(AppResources.Ids.chk))
				.setChecked((days & MailProviderContract.Schedule.WeekdayFlags.SUNDAY) == MailProviderContract.Schedule.WeekdayFlags.SUNDAY);

		Button btn = (Button) v.findViewById(AppResources.Ids.btn_cancel);
		btn.setOnClickListener(new CancelTimeClickListener(this));

		btn = (Button) v.findViewById(AppResources.Ids.btn_save);
		btn.setOnClickListener(new SaveTimeClickListener(this));

		// Wheels start on the start time, matching activeTab 0 and the selected start row.
		hourWheel.setCurrentItem(startHour);
		minuteWheel.setCurrentItem(startMin);

		return v;
	}

	/**
	 * Marks a row as selected: it sets the given background and turns both the label and the
	 * preview text white. The row must contain txt_text and txt_preview views, or setTextColor is
	 * called on null and throws.
	 */
	final void applySelectedStyle(View row, int bgResourceId) {
		row.setBackgroundResource(bgResourceId);

		((TextView) row.findViewById(AppResources.Ids.txt_text))
				.setTextColor(getActivity().getResources().getColor(
						AppResources.Colors.white));
		((TextView) row.findViewById(AppResources.Ids.txt_preview))
				.setTextColor(getActivity().getResources().getColor(
						AppResources.Colors.white));
	}

	/**
	 * Counterpart of applySelectedStyle with black text; StartTimeClickListener pairs the two so
	 * that only the start row reads as selected.
	 */
	final void applyNormalStyle(View row, int bgResourceId) {
		row.setBackgroundResource(bgResourceId);

		((TextView) row.findViewById(AppResources.Ids.txt_text))
				.setTextColor(getActivity().getResources().getColor(
						AppResources.Colors.black));
		((TextView) row.findViewById(AppResources.Ids.txt_preview))
				.setTextColor(getActivity().getResources().getColor(
						AppResources.Colors.black));
	}

	@SuppressLint("DefaultLocale")
	final void setTimeText(View row, int hour, int min) {
		// Pads both parts to two digits, so hour 9 and minute 5 give "09:05"; the default locale
		// decides which digit characters appear.
		String time = String.format(Locale.getDefault(), "%02d:%02d", hour,
				min);
		((TextView) row.findViewById(AppResources.Ids.txt_preview))
				.setText(time);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	private NumericWheelAdapter hourAdapter;
	private NumericWheelAdapter minuteAdapter;

	/**
	 * One listener instance is registered on both wheels and checks which wheel stopped.
	 */
	private OnWheelScrollListener scrollListener = new TimeWheelScrollListener(
			this);

	// The day toggle (checkbox) listener for the toggle dialog row
	private class DayToggleClickListener implements View.OnClickListener {

		@Override
		public void onClick(View rowView) {

			// The row itself is the click target, so the box is found inside it and then set to
			// the opposite of its current state.
			CheckBox day = (CheckBox) rowView.findViewById(AppResources.Ids.chk);

			boolean checked = false;
			if (day.isChecked()) {
				checked = false;
			} else {
				checked = true;
			}

			day.setChecked(checked);

			// Only the seven day ids change days; a row with any other id flips its box without
			// touching the mask.
			int id = rowView.getId();

			if (id == AppResources.Ids.mon)
				updateDays(checked, WeekdayFlags.MONDAY);
			else if (id == AppResources.Ids.tue)
				updateDays(checked, WeekdayFlags.TUESDAY);
			else if (id == AppResources.Ids.wed)
				updateDays(checked, WeekdayFlags.WEDNESDAY);
			else if (id == AppResources.Ids.thu)
				updateDays(checked, WeekdayFlags.THURSDAY);
			else if (id == AppResources.Ids.fri)
				updateDays(checked, WeekdayFlags.FRIDAY);
			else if (id == AppResources.Ids.sat)
				updateDays(checked, WeekdayFlags.SATURDAY);
			else if (id == AppResources.Ids.sun)
				updateDays(checked, WeekdayFlags.SUNDAY);

		}

		/**
		 * Sets or clears just the given flag bits: adding uses OR and removing uses AND with the
		 * complement, so other days are untouched and repeating either call changes nothing.
		 */
		private void updateDays(boolean adding, int dayField) {
			if (adding) {
				days = (days | dayField);
			} else {
				days = (days & ~dayField);
			}
		}
	}

}
