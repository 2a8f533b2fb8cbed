/*
 * A dialog preference whose dialog is a DatePicker, built anew on each open and primed with the
 * stored day, else the default day, else today. Confirming the dialog formats the picked day as a
 * "dd-MM-yyyy" string, persists it and notifies listeners; cancelling leaves the stored value as
 * it was. Reads go through getDate, which parses the persisted string and falls back to the value
 * passed to setDefaultValue.
 */
package com.talrero.medicijnen.prefs;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * A preference that picks a day with a DatePicker and stores it as a "dd-MM-yyyy" string.
 */
public class DatePreference extends DialogPreference {
	private final SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy");
	private Object defaultDate;
	private DatePicker datePicker;

	public DatePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected View onCreateDialogView() {
		datePicker = new DatePicker(getContext());
		Calendar date = getDate();
		if (date == null) {
			date = Calendar.getInstance();
		}
		datePicker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
		return datePicker;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (positiveResult) {
			Calendar picked = Calendar.getInstance();
			// Starting from a cleared calendar puts the picked day at midnight, so only year,
			// month and day reach the formatter.
			picked.clear();
			picked.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
			setDate(formatter.format(picked.getTime()));
		}
	}

	@Override
	public void setDefaultValue(Object defaultValue) {
		super.setDefaultValue(defaultValue);
		defaultDate = defaultValue;
	}

	/**
	 * The stored day, else the default value's day, at midnight; else null.
	 */
	public Calendar getDate() {
		Object value = getPersistedString(null);
		if (value == null) {
			value = defaultDate;
		}
		try {
			if (value != null) {
				Calendar cal = Calendar.getInstance();
				// A Date default is formatted first, which drops its time; any other value goes
				// through toString, so a default of "01-02-2010" parses to 1 February 2010 at
				// midnight.
				cal.setTime(formatter.parse(value instanceof Date ? formatter.format((Date) value) : value.toString()));
				return cal;
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Stores a "dd-MM-yyyy" day.
	 */
	public void setDate(String date) {
		persistString(date);
		notifyChanged();
	}
}
