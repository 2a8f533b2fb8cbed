/*
 * A compound view that shows the three most recent moods in slots, plus an add-mood button. run()
 * reads the database on a background thread, stores the result in moodlist and posts a message to
 * a Handler. The Handler then runs setupLatestMoods on the thread that built the view. This reload
 * happens at construction and again whenever the new-mood dialog is dismissed. Touching the add
 * button opens NewMoodDialog, and touching a filled slot opens ReportMoodsActivity.
 */
package com.talrero.medicijnen.moodbox;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.talrero.medicijnen.R;
import com.talrero.medicijnen.dal.DatabaseAdapter;
import com.talrero.medicijnen.model.Mood;
import com.talrero.medicijnen.reports.ReportMoodsActivity;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class MoodboxView extends RelativeLayout implements View.OnTouchListener, DialogInterface.OnDismissListener, Runnable{
	
	private MoodItem mooditem0;
	private MoodItem mooditem1;
	private MoodItem mooditem2;
	private List<Mood> moodlist;
	private final MoodItem mooditem3;
	private final LayoutInflater inflater;
	private final DatabaseAdapter dba;
	
	protected boolean isChecked = false;
	
	static final int MOOD_ITEM0 = R.id.mooditem0;
	static final int MOOD_ITEM1 = R.id.mooditem1;
	static final int MOOD_ITEM2 = R.id.mooditem2;
	/**
	 * mooditem3 gets this id at runtime in place of its layout id, so onTouch can tell the add
	 * button apart from the three slots.
	 */
	static final int NEW_MOOD_BUTTON_ID = 0;
	static final int DIALOG_MOODBOX_ID = 1;

	
	/**
	 * The Handler is created in the constructor, so its messages are handled on the thread that
	 * created the view. run() reaches the views only through this Handler.
	 */
	private final Handler loadingCompletedHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			setupLatestMoods();
		}
	};

	
	public MoodboxView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if(inflater != null)
			inflater.inflate(R.layout.moodbox_view, this);
		
		dba = new DatabaseAdapter(getContext());
		Thread thread = new Thread(this);
		thread.start();
		
		mooditem3 = (MoodItem) findViewById(R.id.mooditem3);
		mooditem3.setOnTouchListener(this);
		mooditem3.isButton(true);
		mooditem3.setId(NEW_MOOD_BUTTON_ID);
	}


	@Override
	public void onDismiss(DialogInterface dialog) {
		Thread thread = new Thread(this);
		thread.start();
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		
		// This is an exact class match, so a subclass of MoodItem would be ignored here.
		if(v.getClass().equals(MoodItem.class)){
			MoodItem mitem = (MoodItem) v;
			
			int ID = mitem.getId();
			
			if(ID == NEW_MOOD_BUTTON_ID) {
				NewMoodDialog dialog = new NewMoodDialog(inflater.getContext());
				dialog.setOnDismissListener(this);
				dialog.show();
			}
			
			if(ID == MOOD_ITEM0 || ID == MOOD_ITEM1 || ID == MOOD_ITEM2) {
							
			    Context MoodboxContext = getContext();
				Intent reportActivityIntent = new Intent(MoodboxContext, ReportMoodsActivity.class);
				MoodboxContext.startActivity(reportActivityIntent);	
			}
		}
		return super.onTouchEvent(event);
	}	

	
	@Override
	public void run() {
		try {
			// On failure the list becomes empty, so the handler still runs and all three slots
			// show as empty.
			moodlist = dba.getLatestMoods();
		} catch (SQLException e) {
			e.printStackTrace();
			moodlist = new ArrayList<Mood>();
		}
		loadingCompletedHandler.sendEmptyMessage(0);
	}
	
	private void setupLatestMoods() {
			
		SimpleDateFormat dateformatter = new SimpleDateFormat("dd/MM/yy");
		// The kk pattern gives hours 1 to 24, so ten past midnight is shown as 24:10.
		SimpleDateFormat timeformatter = new SimpleDateFormat("kk:mm");
		mooditem0 = (MoodItem) findViewById(R.id.mooditem0);
		mooditem1 = (MoodItem) findViewById(R.id.mooditem1);
		mooditem2 = (MoodItem) findViewById(R.id.mooditem2);
		// All slots are reset first, so a reload with fewer moods does not leave stale entries.
		mooditem0.setEmoticonImage(-1);
		mooditem1.setEmoticonImage(-1);	
		mooditem2.setEmoticonImage(-1);
		// The first list entry fills mooditem2, the second mooditem1 and the third mooditem0. With
		// two moods mooditem0 stays empty, and entries past the third are ignored. Touch listeners
		// are attached only to slots that get filled.
		for(Integer i = 0 ; i < moodlist.size(); i++) {
			Mood m = moodlist.get(i);
			String datestring = dateformatter.format(m.getRegistrationDate());
			String timestring = timeformatter.format(m.getRegistrationDate());
			
			if(i == 0) {
				mooditem2.setEmoticonImage(m.getMood());			
				mooditem2.setDateAndTime(datestring, timestring);
				mooditem2.setOnTouchListener(this);
			} else {
				if(i == 1) {
					mooditem1.setEmoticonImage(m.getMood());
					mooditem1.setDateAndTime(datestring, timestring);
					mooditem1.setOnTouchListener(this);
				} else {
					if(i==2) {
						mooditem0.setEmoticonImage(m.getMood());
						mooditem0.setDateAndTime(datestring, timestring);
						mooditem0.setOnTouchListener(this);
					}
				}
			}
		}
	}

}
