package com.talrero.medicijnen.medicine;

import android.content.Context;
import android.database.Cursor;
import android.widget.SimpleCursorAdapter;

/**
 * Binds the medicine cursor's names to the rows of the medicine list.
 */
public class MedicineCursorAdapter extends SimpleCursorAdapter {

	public MedicineCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
		super(context, layout, c, from, to);
	}
}
