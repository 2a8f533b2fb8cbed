package com.talrero.medicijnen.medicine;

/**
 * One row of the medicine details list: a label and its value.
 */
public class MedicineDetailsListItem {
	private final String label;
	private final String value;

	public MedicineDetailsListItem(String label, String value) {
		this.label = label;
		this.value = value;
	}

	public String getLabel() {
		return label;
	}

	public String getValue() {
		return value;
	}
}
