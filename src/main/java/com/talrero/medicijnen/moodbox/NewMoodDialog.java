/*
 * A dialog that lets the user pick one of five moods, add a remark and save it as a new Mood.
 * Touching a MoodboxButton highlights it, records its index in selectedMood and sets
 * moodIsSelected. The positive button checks that flag, fills in the remark and the current date,
 * and writes the mood through the Mood Dao before dismissing. The negative button only dismisses,
 * and an OnDismissListener such as the one MoodboxView sets runs in both cases.
 */
package com.talrero.medicijnen.moodbox;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;
import com.talrero.medicijnen.R;
import com.talrero.medicijnen.dal.DatabaseAdapter;
import com.talrero.medicijnen.model.Mood;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;

public class NewMoodDialog extends Dialog implements View.OnTouchListener {
	
	private Boolean moodIsSelected = false;
	
	private View layout;
	private Context context;
	private Button negativeButton;
	private Button positiveButton;	
	private Mood selectedMood;
	private EditText mood_remarks;
	private ArrayList<MoodboxButton> moods;

	public NewMoodDialog(Context context) {
		super(context, R.style.VGZDialogTheme);	
		this.context = context;
		this.moodIsSelected = false;
		// The content must be set before the findViewById calls below, which search this dialog's
		// own views.
		setContentView(R.layout.dialog_moodbox);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layout = inflater.inflate(R.layout.dialog_moodbox, null, false);
		this.setTitle("Gevoel invullen");
		
		int[] btnArray = {
				R.id.moodboxbtn0,
				R.id.moodboxbtn1,
				R.id.moodboxbtn2,
				R.id.moodboxbtn3,
				R.id.moodboxbtn4
		};

		String[] moodTitles = {
				this.context.getResources().getString(R.string.moodbox0),
				this.context.getResources().getString(R.string.moodbox1),
				this.context.getResources().getString(R.string.moodbox2),
				this.context.getResources().getString(R.string.moodbox3),
				this.context.getResources().getString(R.string.moodbox4)			
		};
		
		selectedMood = new Mood();		
		mood_remarks = (EditText) this.findViewById(R.id.mood_remarks);				
		moods = new ArrayList<MoodboxButton>();
		
		for(int i=0; i<btnArray.length; i++){
			MoodboxButton img = (MoodboxButton) findViewById(btnArray[i]);
			img.setEmoticonImage(i);
			// Each button's id becomes its position 0 to 4, which onTouch reads back as the mood
			// index.
			img.setId(i);
			img.setOnTouchListener(this);
			img.setLabelText(moodTitles[i]);
			moods.add(img);
		}
		initButtons();
	}
	
    public void initButtons(){
    	negativeButton = (Button) findViewById(R.id.negativeButton);
    	negativeButton.setOnClickListener(new Button_Clicker());
    	// onClick compares button references, not these ids.
    	negativeButton.setId(DialogInterface.BUTTON_NEGATIVE);        
    	positiveButton = (Button) findViewById(R.id.positiveButton);
    	positiveButton.setOnClickListener(new Button_Clicker());
    	positiveButton.setId(DialogInterface.BUTTON_POSITIVE);
    }
	
    class Button_Clicker implements android.view.View.OnClickListener {
    	@Override
    	public void onClick(View v)	{   		
    		if (v == NewMoodDialog.this.negativeButton) {
    			NewMoodDialog.this.dismiss();
    		}    		
    		if (v == NewMoodDialog.this.positiveButton) {
    			if(isValid()) {    				
    				DatabaseAdapter da = new DatabaseAdapter(NewMoodDialog.this.getContext());
    				NewMoodDialog.this.selectedMood.setRemark(mood_remarks.getText().toString());
    				// The date is taken when the mood is saved, not when it was tapped.
    				NewMoodDialog.this.selectedMood.setRegistrationDate(new Date());
    				try {
						Dao<Mood, Integer> moodDao = da.getMoodDao();
        				moodDao.create(NewMoodDialog.this.selectedMood);
        				// Closed only once saved, so a failed save keeps the mood in the dialog.
        				NewMoodDialog.this.dismiss();
					} catch (SQLException e) {
						e.printStackTrace();
					}
    			}
    		}

    	}
    }
    
	/**
	 * Only a chosen mood is required; an empty remark is accepted.
	 */
	private Boolean isValid() {
		Boolean b = true;
		Resources res = context.getResources();
		if(!moodIsSelected) {
    		Toast.makeText(context, res.getString(R.string.errorNoMoodSelected), Toast.LENGTH_LONG).show();			
    		b=false;
    	}		
		return b;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if(v.getClass().equals(MoodboxButton.class)){
			MoodboxButton activeBtn = (MoodboxButton) v;
			setNewMood(activeBtn.getId());
			// The flag is never reset to false, so once any mood is tapped the dialog stays valid.
			moodIsSelected = true;
		}
		return super.onTouchEvent(event);
	}

	/**
	 * The loop visits every button so the previous highlight is cleared. For index 3, button 3
	 * turns active, the other four turn inactive, and the mood value becomes 3.
	 */
	private void setNewMood(int index) {
		for(int i=0; i<moods.size(); i++) {
			MoodboxButton img = moods.get(i);
			if(i==index) {
				img.setAsActive();
				selectedMood.setMood(index);
			} else {
				img.setAsInActive();
			}
		}	
	}

}
