/*
 * Pairs the amount, time of day, id and schema copied from an Intake with a Calendar for one
 * concrete occurrence, and orders occurrences by that date.
 */
package com.talrero.medicijnen.reports;

import com.talrero.medicijnen.model.Intake;

import java.io.Serializable;
import java.util.Calendar;

public class ReportIntake extends Intake implements Serializable, Comparable<ReportIntake> {

	private static final long serialVersionUID = 1L;
	private Calendar date;

	ReportIntake(final Calendar date, final Intake intake) {
		setAmount(intake.getAmount());
		setHour(intake.getHour());
		setMinute(intake.getMinute());
		setId(intake.getId());
		setSchema(intake.getSchema());
		setDate(date);
	}

	/**
	 * @return the date
	 */
	public Calendar getDate() {
		return date;
	}

	/**
	 * @param date
	 *            the date to set
	 */
	public void setDate(final Calendar date) {
		this.date = date;

	}

	/**
	 * Sorts ascending by date in milliseconds. Comparing the values instead of subtracting them
	 * avoids overflow when a long difference is narrowed to int. Both dates must be non-null.
	 */
	public int compareTo(final ReportIntake another) {
		long thisMillis = this.getDate().getTimeInMillis();
		long anotherMillis = another.getDate().getTimeInMillis();
		return thisMillis < anotherMillis ? -1 : (thisMillis == anotherMillis ? 0 : 1);
	}
}
