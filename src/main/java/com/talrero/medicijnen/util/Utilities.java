package com.talrero.medicijnen.util;

import java.util.Calendar;
import java.util.Date;

public class Utilities {

	public static int daysBetween(Calendar startDate, Calendar endDate) {
		if (startDate.equals(endDate)) return 0;
		
		// Integer division drops partial days, so 36 hours gives 1. The daylight-saving offsets are
		// added, so a day that a clock change makes 23 or 25 hours long counts as one.
		long daysBetween = (endDate.getTimeInMillis() + endDate.get(Calendar.DST_OFFSET)
				- startDate.getTimeInMillis() - startDate.get(Calendar.DST_OFFSET)) / (24 * 60 * 60 * 1000);
		
		return (int) daysBetween;		
	}

	public static int modOfDates(Date intakeStartDate, Calendar currentDate,
			int intakeInterval) {
		Calendar calStartDate = Calendar.getInstance();
		calStartDate.setTime(intakeStartDate);
		
		int daysBetween = daysBetween(calStartDate, currentDate);
		
		if (intakeInterval == 0) return 0;
		if (daysBetween == 0) return 0;
		
		// Cycle length is interval plus one, e.g. interval 2, day 6 gives 0.
		return daysBetween % (intakeInterval + 1);
	}	

}
