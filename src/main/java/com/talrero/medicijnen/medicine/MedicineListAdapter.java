/*
 * Turns a Schema into a flat list of label/value rows for a ListView. The constructor resolves
 * each label string and formats each value once, storing the pairs in listItems. getCount, getItem
 * and getView then read that list by position. getView inflates a new row for every call, using a
 * separate header layout for the intakes row.
 */
package com.talrero.medicijnen.medicine;

import android.app.ListActivity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talrero.medicijnen.R;
import com.talrero.medicijnen.model.Intake;
import com.talrero.medicijnen.model.Schema;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class MedicineListAdapter extends BaseAdapter {
    /**
     * Renders dates as two-digit day, two-digit month and four-digit year, separated by dashes. It
     * is used only while the constructor builds rows.
     */
    private SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy");

    private final ArrayList<MedicineDetailsListItem> listItems = new ArrayList<MedicineDetailsListItem>();
    private final Context context;

    /**
     * The rows follow a fixed order: name, form, strength, unit, start date, end date, interval,
     * alert flag, remarks, the intakes header, then one row per intake. The textViewId argument is
     * not read.
     */
    public MedicineListAdapter(ListActivity parentView, int textViewId, Schema medicineSchema) {
        super();
        // The context must be set before any createAndAddListItem call, because that method
        // resolves labels through it.
        this.context = parentView;

        createAndAddListItem(R.string.medicineName, medicineSchema.getMedicine().getName());
        createAndAddListItem(R.string.medicineForm, medicineSchema.getConcentration().getIntakeType());
        createAndAddListItem(R.string.medicineStrength, medicineSchema.getConcentration().getAmount());
        createAndAddListItem(R.string.medicineUnit, medicineSchema.getConcentration().getUnit());
        createAndAddListItem( R.string.startDate, formatter.format(medicineSchema.getStartDate()));
        // A schema without an end date shows the no_endDate text instead of a formatted date.
        if(medicineSchema.getEndDate() != null)
            createAndAddListItem(R.string.endDate, formatter.format(medicineSchema.getEndDate()));
        else
            createAndAddListItem(R.string.endDate, context.getString(R.string.no_endDate));
        createAndAddListItem(R.string.interval, Integer.toString(medicineSchema.getInterval()));
        createAndAddListItem(R.string.notificationEnabled, medicineSchema.getAlert() ?
                                context.getString(R.string.boolean_true_text) :
                                context.getString(R.string.boolean_false_text));
        createAndAddListItem(R.string.medicineRemark,medicineSchema.getRemarks());
        // The header row has an empty value. getView identifies it by its label and renders only
        // the label.
        createAndAddListItem(R.string.intakes,"");

        for(Intake intake : medicineSchema.getIntakes()) {
            // Hour 8, minute 5 and amount 1 give "08:05 uur, 1 X de dosering". The amount goes
            // through %s, so any type prints.
            createAndAddListItem(R.string.tijdstipLabel,
                    String.format("%02d:%02d uur, %s X de dosering",
                            intake.getHour(),
                            intake.getMinute(),
                            intake.getAmount()
                    )
            );
        }
    }

    @Override
    public int getCount() {
        return listItems.size();
    }

    @Override
    public Object getItem(int position) {
        return listItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row list never changes after construction, so the position doubles as a stable id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is never reused. Each call replaces it with a freshly inflated row.
        LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        MedicineDetailsListItem item = listItems.get(position);

        if(item != null) {
            if(item.getLabel() == parent.getContext().getString(R.string.intakes))
            {
                convertView = vi.inflate(R.layout.intake_header, parent, false);
                TextView text1 = (TextView) convertView.findViewById(android.R.id.text1);
                // The intakes header is made non-focusable so it acts as a section title rather
                // than a selectable item.
                convertView.setFocusable(false);

                text1.setText(item.getLabel());
            } else {
                convertView = vi.inflate(R.layout.medicine_details_list_item, parent, false);

                TextView text1 = (TextView) convertView.findViewById(android.R.id.text1);
                TextView text2 = (TextView) convertView.findViewById(android.R.id.text2);

                text1.setText(item.getLabel());
                text2.setText(item.getValue());
            }
        }

        return convertView;
    }

    private void createAndAddListItem(int labelTextId, String valueString) {
        String label = context.getString(labelTextId);
        listItems.add(new MedicineDetailsListItem(label, valueString));
    }
}
