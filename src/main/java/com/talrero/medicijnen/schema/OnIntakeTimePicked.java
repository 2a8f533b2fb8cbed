package com.talrero.medicijnen.schema;

/**
 * Callback that passes a picked intake time, amount and list index to the owner.
 */
public interface OnIntakeTimePicked {
	public void addIntake(int hour, int minute, String amount, int selectedIndex);
}
