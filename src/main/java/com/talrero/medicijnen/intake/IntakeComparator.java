/*
 * Orders intakes by time of day, hour first and minute only when the hours match; 08:30 comes
 * before 09:05, and equal times return 0.
 */
package com.talrero.medicijnen.intake;

import com.talrero.medicijnen.model.Intake;

import java.util.Comparator;

public class IntakeComparator implements Comparator<Intake>{

	@Override
	public int compare(Intake object1, Intake object2) {
		int result = 0;
	    if (object1.getHour() > object2.getHour()){
	        result = 1;
	    } 
	    else if (object1.getHour() < object2.getHour()) {
	        result = -1;
	    }
	    else if (object1.getMinute() > object2.getMinute()){
	        result = 1;
	    } 
	    else if (object1.getMinute() < object2.getMinute()) {
	        result = -1;
	    }
	    return result;
	}

}
