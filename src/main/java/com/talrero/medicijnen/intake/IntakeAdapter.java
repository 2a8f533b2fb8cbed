package com.talrero.medicijnen.intake;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.talrero.medicijnen.R;
import com.talrero.medicijnen.model.Intake;

import java.util.ArrayList;
import java.util.Date;

/**
 * Builds a row per intake. The time text, medicine text and checkbox each carry the Intake as
 * their tag so the listeners can find it.
 */
public class IntakeAdapter extends ArrayAdapter<Intake> {
    private final ArrayList<Intake> items;

    private final CompoundButton.OnCheckedChangeListener onItakeCheckedChangeListener;
    private final View.OnClickListener onTextClickListener;
    private final int textViewResourceId;
    private boolean hideCheckBoxes = false;
    private Date selectedDate;

    /**
     * Constructor
     *
     * @param context                      the context
     * @param textViewResourceId           reference to the layout of a list item
     * @param items                        the list of intake items
     * @param onTextClickListener          the callback to be invoked when the contents of the list are clicked.
     * @param onItakeCheckedChangeListener the callback to be invoked when an intake checkbox changes.
     */
    public IntakeAdapter(Context context,
                         int textViewResourceId,
                         ArrayList<Intake> items,
                         View.OnClickListener onTextClickListener,
                         CompoundButton.OnCheckedChangeListener onItakeCheckedChangeListener) {
        super(context, textViewResourceId, items);


        this.onItakeCheckedChangeListener = onItakeCheckedChangeListener;
        this.onTextClickListener = onTextClickListener;

        // This is the same list given to super, so add, clear and sort done through the adapter
        // are seen by getView.
        this.items = items;
        this.textViewResourceId = textViewResourceId;
    }

    /**
     * Constructor
     *
     * @param context                      the context
     * @param textViewResourceId           reference to the layout of a list item
     * @param items                        the list of intake items
     * @param onTextClickListener          the callback to be invoked when the contents of the list are clicked.
     * @param onItakeCheckedChangeListener the callback to be invoked when an intake checkbox changes.
     * @param selectedDate                 the selected date to display in this adapter.
     */
    public IntakeAdapter(Context context,
                         int textViewResourceId,
                         ArrayList<Intake> items,
                         View.OnClickListener onTextClickListener,
                         CompoundButton.OnCheckedChangeListener onItakeCheckedChangeListener,
                         Date selectedDate) {
        super(context, textViewResourceId, items);


        this.onItakeCheckedChangeListener = onItakeCheckedChangeListener;
        this.onTextClickListener = onTextClickListener;

        this.items = items;
        this.textViewResourceId = textViewResourceId;

        this.selectedDate = selectedDate;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View listItemView;

        LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh row is inflated on every call, so each checkbox starts with no listener
        // attached.
        listItemView = vi.inflate(this.textViewResourceId, null);

        Intake intake = this.items.get(position);
        if (intake != null) {
            // set time value
            setTextViewContentAndListener(listItemView, intake, R.id.txtTime, String.format("%02d:%02d ", intake.getHour(), intake.getMinute()));

            // set medicine name
            setTextViewContentAndListener(listItemView, intake, R.id.txtMedicine, intake.getSchema().getMedicine().getName());

            if (this.hideCheckBoxes == false) {
                CheckBox chk = (CheckBox) listItemView.findViewById(R.id.chkIntake);
                // The checked state is set before the listener is attached, so showing the stored
                // state never fires onCheckedChanged.
                chk.setChecked(intake.IsTakenForToday());
                chk.setTag(intake);
                chk.setVisibility(View.VISIBLE);
                chk.setOnCheckedChangeListener(this.onItakeCheckedChangeListener);
            } else {
                CheckBox chk = (CheckBox) listItemView.findViewById(R.id.chkIntake);
                // GONE also removes the checkbox's space from the row layout.
                chk.setVisibility(View.GONE);
            }
        }
        return listItemView;
    }

    public void setHideCheckBoxes(boolean hideCheckBoxes) {
        this.hideCheckBoxes = hideCheckBoxes;
    }

    /**
     * Ids that are missing from the inflated layout are skipped silently.
     */
    private void setTextViewContentAndListener(View view, Intake intake, int componentId, String text) {
        TextView textView = (TextView) view.findViewById(componentId);
        if (textView != null) {
            textView.setText(text);
            textView.setOnClickListener(this.onTextClickListener);
            textView.setTag(intake);
        }
    }
}
