/*
 * Builds one report row per ReportIntake, showing its scheduled time, medicine, dose, intake type,
 * remark and, when one is logged, the moment it was taken. For each row it fetches the latest
 * intake log entry through the database adapter and ticks the taken box from that entry's state.
 * Every filled text view is tagged with its intake, so the click listener given to the constructor
 * can tell which intake was tapped. Tapping the row elsewhere toggles its remark section.
 */
package com.talrero.medicijnen.reports;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talrero.medicijnen.R;
import com.talrero.medicijnen.dal.DatabaseAdapter;
import com.talrero.medicijnen.model.Intake;
import com.talrero.medicijnen.model.IntakeLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Adapter to show a list of intakes in a report
 */
public class IntakeAdapter extends ArrayAdapter<ReportIntake> {

	private final int textViewResourceId;
	private final ArrayList<ReportIntake> items;
	private final View.OnClickListener onTextClickListener;
	/**
	 * Expands or collapses the remark section: a height of 0 means collapsed, and the arrow
	 * background on the time row is switched to match. Views are looked up inside the tapped row,
	 * so each row toggles on its own.
	 */
	private final View.OnClickListener clickListener = new View.OnClickListener() {

		public void onClick(final View v) {
			try {
				final TextView intakeTime = (TextView) v.findViewById(R.id.txtTime);
				final LinearLayout intakeTimeLayout = (LinearLayout) intakeTime
						.getParent();
				final TextView intakeComment = (TextView) v.findViewById(R.id.intakeSort);

				final LinearLayout remarkLayout = (LinearLayout) intakeComment
						.getParent();
				final ViewGroup.LayoutParams commentLayoutParams = remarkLayout
						.getLayoutParams();

				// toggle the remark section between expanded and collapsed
				if (commentLayoutParams.height == 0) {
					remarkLayout.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.FILL_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT));
					intakeTimeLayout.setBackgroundResource(R.drawable.bg_arrow_up);

				} else {
					remarkLayout.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.FILL_PARENT, 0));
					intakeTimeLayout.setBackgroundResource(R.drawable.bg_arrow_down);
				}
			} catch (final Exception e) {
				e.printStackTrace();
			}
		}
	};
	/**
	 * Overwritten by every getView call, so it holds only the most recently built row.
	 */
	private LinearLayout itemLayout;

	public IntakeAdapter(final Context context, final int textViewResourceId,
			final ArrayList<ReportIntake> items, final View.OnClickListener clickListener) {
		super(context, textViewResourceId, items);
		onTextClickListener = clickListener;
		this.items = items;
		this.textViewResourceId = textViewResourceId;
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {

		final LayoutInflater vi = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		// A new row is inflated each time and convertView is ignored, so the checkbox and the
		// remark height start from the layout defaults for every row.
		itemLayout = (LinearLayout) vi.inflate(textViewResourceId, null);
		try{
			itemLayout.setOnClickListener(clickListener);
		}catch(Exception e){
			e.printStackTrace();
		}
		final ReportIntake intake = items.get(position);
		if (intake != null) {

			final SimpleDateFormat sdf = new SimpleDateFormat(
					"dd/MM/yyyy HH:mm", Locale.getDefault());
			String intakeDate = null;
			try {
				intakeDate = sdf.format(intake.getDate().getTime());
			} catch (Exception e) {
				e.printStackTrace();
			}

			final DatabaseAdapter dba = new DatabaseAdapter(getContext());
			// Formatting and then parsing back drops seconds and milliseconds, so the log lookup
			// uses the intake time to the minute. If parsing fails, the current time is used.
			Date tmpDate = new Date();
			try {
				tmpDate = sdf.parse(intakeDate);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			final IntakeLog logEntry = dba.getLastIntakeLogEntry(intake,
					tmpDate);

			// show intake time in list view
			setTextViewContentAndListener(itemLayout, intake, R.id.txtTime, intakeDate);

			// show medicine in list view
			setTextViewContentAndListener(itemLayout, intake, R.id.txtMedicine, intake
					.getSchema().getMedicine().getName());

			// Only the taken state ticks the box; any other state leaves it as inflated.
			if (logEntry != null && logEntry.getState() == IntakeLog.MEDICINE_TAKEN) {
				try {
					final CheckBox cb = (CheckBox) itemLayout
							.findViewById(R.id.repTaken);
					cb.setChecked(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// show the amount that should have been taken in list view
			final String intakeConcentration = intake.getAmount() + "x "
					+ intake.getSchema().getConcentration().getAmount() + " "
					+ intake.getSchema().getConcentration().getUnit();
			// Example: an amount of 2 with a 500 mg concentration gives "2x 500 mg".
			setTextViewContentAndListener(itemLayout, intake,
					R.id.intakeConcentration, intakeConcentration);

			// show the intake type in list view
			final String intakeType = intake.getSchema().getConcentration()
					.getIntakeType();
			setTextViewContentAndListener(itemLayout, intake, R.id.intakeType, intakeType);

			// show the remark in list view
			String intakeRemarks;
			// Without a log entry, a fixed Dutch placeholder remark is shown.
			if (logEntry != null) {
				intakeRemarks = logEntry.getRemarks();
			} else {
				intakeRemarks = "Geen opmerking";
			}

			setTextViewContentAndListener(itemLayout, intake, R.id.intakeSort,
					intakeRemarks);
			
			// show the moment of intake in list view (when a logEntry exists)
			if (logEntry != null && logEntry.getIntakeMoment() != null) {
				// Uses the same day/month/year hour:minute pattern as the intake time.
				try {
					final String formattedDate = sdf.format(logEntry
							.getIntakeMoment());
					setTextViewContentAndListener(itemLayout, intake,
							R.id.intakeMoment, "Ingenomen op: "+formattedDate);

				} catch (final Exception e) {
					e.printStackTrace();
				}
			}
		}

		return itemLayout;
	}

	private void setTextViewContentAndListener(final View parentView, final Intake intake,
			final int textViewId, final String textViewContent) {
		// A layout without the given id is skipped silently. The tag lets the shared text listener
		// find the intake. Because these text views have their own click listener, they take the
		// tap and it does not reach the row toggle.
		final TextView textView = (TextView) parentView.findViewById(textViewId);
		if (textView != null) {
			textView.setText(textViewContent);
			textView.setOnClickListener(onTextClickListener);
			textView.setTag(intake);
		}
	}
}
