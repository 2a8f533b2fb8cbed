/*
 * Wraps a list of intakes so it can be put in a Bundle as a Parcelable. The whole list is written
 * as one Serializable and cast back to a list on reading, so Intake must be serializable.
 */
package com.talrero.medicijnen.schema;

import android.os.Parcel;
import android.os.Parcelable;

import com.talrero.medicijnen.model.Intake;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Carries a schema's intakes through the saved instance state.
 */
public class IntakeObject implements Parcelable {
	private final List<Intake> intakeList;

	public IntakeObject(List<Intake> intakeList) {
		this.intakeList = intakeList;
	}

	public List<Intake> getIntakeList() {
		return intakeList;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Copying into an ArrayList gives a serializable list whatever list type was passed in.
		dest.writeSerializable(new ArrayList<Intake>(intakeList));
	}

	public static final Parcelable.Creator<IntakeObject> CREATOR = new Parcelable.Creator<IntakeObject>() {
		@SuppressWarnings("unchecked")
		public IntakeObject createFromParcel(Parcel in) {
			return new IntakeObject((List<Intake>) in.readSerializable());
		}

		public IntakeObject[] newArray(int size) {
			return new IntakeObject[size];
		}
	};
}
