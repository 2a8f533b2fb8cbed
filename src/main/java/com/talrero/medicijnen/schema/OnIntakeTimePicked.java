package com.talrero.medicijnen.schema;

/**
 * Callback that passes a picked intake time, dosage and quantity to the owner.
 */
public interface OnIntakeTimePicked {
	public void addIntake(int hour, int minute, String dosage, int quantity);
}
