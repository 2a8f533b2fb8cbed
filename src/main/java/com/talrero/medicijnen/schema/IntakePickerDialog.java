/*
 * A modal dialog with a 24-hour time picker and an amount field that reports the chosen values to
 * an OnIntakeTimePicked callback. It opens at the next full hour with an amount of "1". Callers
 * override these values and set selectedIndex through the setters after construction. Only the
 * positive button invokes the callback, and it passes selectedIndex back so the caller can tell an
 * edit from a new entry. Both buttons then dismiss the dialog.
 */
package com.talrero.medicijnen.schema;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TimePicker;

import com.talrero.medicijnen.R;

import java.util.Date;

public class IntakePickerDialog extends Dialog {
	private final TimePicker timePicker;
	private final EditText amountPicker;
	private final OnIntakeTimePicked onIntakePicked;
	private Button negativeButton;
	private Button positiveButton;
	/**
	 * -1 means the result is a new intake rather than an edit of an existing row.
	 */
	private int selectedIndex = -1;

	public IntakePickerDialog(
			Context context,
			OnIntakeTimePicked callBack) {
		
		super(context, R.style.VGZDialogTheme);
		
		onIntakePicked = callBack;		
		setContentView(R.layout.intake_picker);
		setTitle(context.getString(R.string.add_intake_dialog_title));

		timePicker = (TimePicker) findViewById(R.id.TimePicker01);
		Date currentDate = new Date();

		timePicker.setIs24HourView(true);		
		int nextHour = (currentDate.getHours() + 1);
		
		// At 23:40 nextHour is 24, which wraps to 0, so the picker opens at 00:00.
		if(nextHour >= 24 || nextHour < 0) {
			nextHour = 0;
		}
		
		timePicker.setCurrentHour(nextHour);
		timePicker.setCurrentMinute(0);

		amountPicker = (EditText) findViewById(R.id.intakeAmount);
		amountPicker.setText("1");
		initButtons();
	}

	public String getAmount() {
		return amountPicker.getText().toString();
	}
	
	public int getHour() {
		return timePicker.getCurrentHour();
	}
	
	public int getMinute() {
		return timePicker.getCurrentMinute();
	}
	
	public int getSelectedIndex() {
		return selectedIndex;
	}
	
	public void setAmount(String amount) {
		amountPicker.setText(amount);
	}
	
	public void setHour(int hour) {
		timePicker.setCurrentHour(hour);
	}
	
	public void setMinute(int minute) {
		timePicker.setCurrentMinute(minute);
	}
	
	public void setSelectedIndex(int index) {
		selectedIndex = index;
	}
	
	private void initButtons() {
		negativeButton = (Button) findViewById (R.id.negativeButton);
		negativeButton.setOnClickListener (new Button_Clicker());		
		// The ids are replaced after the views are found. Clicks are routed by comparing the view
		// with positiveButton, not by id.
		negativeButton.setId(DialogInterface.BUTTON_NEGATIVE);

		positiveButton = (Button) findViewById (R.id.positiveButton);
		positiveButton.setOnClickListener (new Button_Clicker());		
		positiveButton.setId(DialogInterface.BUTTON_POSITIVE);
	}

	class Button_Clicker implements android.view.View.OnClickListener {
		public void onClick (View v) {
			// Focus is cleared before the values are read, so a field still being edited gives up
			// focus first.
			if(getCurrentFocus() != null){
				getCurrentFocus().clearFocus();
			}

			if (v == positiveButton && onIntakePicked != null) {
				// The amount is passed as the raw text of the field, with no check on its content.
				onIntakePicked.addIntake(timePicker.getCurrentHour(), timePicker.getCurrentMinute(), amountPicker.getText().toString(), selectedIndex);
			} 

			dismiss ();
		}
	}
}
