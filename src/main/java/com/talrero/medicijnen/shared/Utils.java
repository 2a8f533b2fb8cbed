package com.talrero.medicijnen.shared;

import java.util.Calendar;
import java.util.Date;

public class Utils {

	/**
	 * Returns the same day at 00:00:00.000 in the default time zone.
	 */
	public Date setTimeToMidnight(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}
}
