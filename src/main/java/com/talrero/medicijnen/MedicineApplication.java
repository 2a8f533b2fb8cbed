/*
 * Holds one Calendar for the whole app, the selected date; Main sets it to today at midnight, and
 * it is null before then.
 */
package com.talrero.medicijnen;

import android.app.Application;

import java.util.Calendar;

public class MedicineApplication extends Application {
	private Calendar currentSelectedDate;

	public Calendar getCurrentSelectedDate() {
		return currentSelectedDate;
	}

	public void setCurrentSelectedDate(Calendar currentSelectedDate) {
		this.currentSelectedDate = currentSelectedDate;
	}
}
