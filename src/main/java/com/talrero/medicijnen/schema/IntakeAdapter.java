/*
 * Keeps an in-memory list of intakes for a list view and renders each one as a plain TextView with
 * its time and amount. Each mutating method calls notifyDataSetChanged, which this class overrides
 * to also sort the list with IntakeComparator. getIntakes sorts again before returning the live
 * list, so callers index the same sorted order the rows use. Positions serve as item ids.
 */
package com.talrero.medicijnen.schema;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talrero.medicijnen.intake.IntakeComparator;
import com.talrero.medicijnen.model.Intake;

import java.util.ArrayList;
import java.util.Collections;

public class IntakeAdapter extends BaseAdapter {
	private final Context mContext;
	private ArrayList<Intake> mIntakes = new ArrayList<Intake>();
	private IntakeComparator intakeComparator = new IntakeComparator();
	
	public IntakeAdapter(Context c) {
		mContext = c;    
	}

	/**
	 * Returns the adapter's own list object, so changes the caller makes change the adapter's
	 * data.
	 */
	public ArrayList<Intake> getIntakes() {
		Collections.sort(mIntakes, intakeComparator);		
		return mIntakes;
	}
	
	public void setIntakes(ArrayList<Intake> intakes) {
		// Stores the caller's list by reference and does not notify; the caller must call
		// notifyDataSetChanged to sort and redraw.
		mIntakes = intakes;
	}
	
	public void setIntake(int index, Intake object) {
		// index is a position in the sorted order.
		mIntakes.set(index, object);

		this.notifyDataSetChanged();
	}

	public void addIntake(int hour, int minute, String amount) {

		Intake newIntake = new Intake();
		newIntake.setAmount(amount);
		newIntake.setHour(hour);
		newIntake.setMinute(minute);
		mIntakes.add(newIntake);		
		
		this.notifyDataSetChanged();		
	}
	
	public void clearIntakes() {
		mIntakes.clear();
		this.notifyDataSetChanged();
	}
	
	public void clearIntake(int id) {
		// Removes by position; an index outside the list throws IndexOutOfBoundsException.
		mIntakes.remove(id);
		this.notifyDataSetChanged();
	}
	
	public int getCount() {
		return mIntakes.size();
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	// create a new TextView for each item referenced by the Adapter
	public View getView(int position, View convertView, ViewGroup parent) {

		// A new view is built for every row and convertView is ignored.
		TextView textView = new TextView(mContext);
		Intake intake = mIntakes.get(position);

		// Create the intake time string
		String minuteText = intake.getMinute() < 10 ? "0" + intake.getMinute() : Integer.toString(intake.getMinute());

		// Only the minute is zero-padded: hour 8, minute 5 and amount "1" give "8:05  1x de
		// dosering".
		textView.setText(Integer.toString(intake.getHour()) + ":" + minuteText + "  " + intake.getAmount() + "x de dosering");
		textView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
		textView.setPadding(10, 20, 10, 20);

		return textView;
	}

	@Override
	public void notifyDataSetChanged() {
	    super.notifyDataSetChanged();
	    Collections.sort(mIntakes, intakeComparator);
	}
}
