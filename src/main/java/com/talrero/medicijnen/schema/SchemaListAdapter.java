/*
 * Adapts a list of schemas to list rows that each show only the schema's medicine name, reusing a
 * recycled row view when one is offered.
 */
package com.talrero.medicijnen.schema;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.talrero.medicijnen.model.Schema;

import java.util.ArrayList;

public class SchemaListAdapter extends ArrayAdapter<Schema> {

	private final ArrayList<Schema> schemaList;
	private final int textViewResourceId;

	/**
	 * The same list is handed to ArrayAdapter and kept here, so getView reads the entries the
	 * adapter counts.
	 */
	public SchemaListAdapter(Context context, int textViewResourceId, ArrayList<Schema> schemaList) {
		super(context, textViewResourceId, schemaList);
		this.schemaList = schemaList;
		this.textViewResourceId = textViewResourceId;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		TextView listItemView = (TextView) v;
		if (listItemView == null) {
			LayoutInflater vi = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The resource passed to the constructor must have a TextView as its root, because
			// both the inflated and the recycled view are cast to TextView.
			listItemView = (TextView) vi.inflate(textViewResourceId, null);
		}
		Schema schema = schemaList.get(position);
		// A null entry leaves the row's text as it was, so a recycled row keeps the name it showed
		// before.
		if (schema != null) {
			listItemView.setText(schema.getMedicine().getName());

		}
		return listItemView;
	}
}
