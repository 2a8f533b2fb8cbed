/*
 * A compound row view that inflates the mood_item layout into itself and shows one emoticon image
 * with a date line and a time line. setDateAndTime fills the two texts and setEmoticonImage picks
 * the image and text colour. isButton(true) turns the row into a fixed add-mood button, and later
 * setEmoticonImage calls leave its image and colours alone.
 */
package com.talrero.medicijnen.moodbox;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talrero.medicijnen.R;

public class MoodItem extends RelativeLayout {

	protected boolean isChecked = false;
	private boolean buttonMode = false;
	private TextView textview;
	private TextView textview2;
	private ImageView imageview;

	
	public MoodItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (inflater != null)
			inflater.inflate(R.layout.mood_item, this);

		textview = (TextView) findViewById(R.id.label);
		textview2 = (TextView) findViewById(R.id.label2);
		imageview = (ImageView) findViewById(R.id.image);
		// Placeholder texts stay visible until setDateAndTime supplies a real registration.
		textview.setText(R.string.empty_date_string);
		textview2.setText(R.string.empty_time_string);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	public void setDateAndTime(String date, String time) {
		textview.setText(date);
		textview2.setText(time);
	}

	/**
	 * Only true has an effect: false leaves the current mode as it is, so button mode can never be
	 * switched off.
	 */
	public void isButton(Boolean value) {
		if (value) {		
			buttonMode = true;
			imageview.setImageResource(R.drawable.btn_newmood);
			textview.setText(R.string.add_mood_button_label);
			textview2.setText("");
		}
	}
	
	public void setEmoticonImage(int index) {
		
		int[] emoticonArray = {
			R.drawable.emoticon0, 
			R.drawable.emoticon1, 
			R.drawable.emoticon2, 
			R.drawable.emoticon3, 
			R.drawable.emoticon4
		};
		
		if (!buttonMode) {
			// index -1 marks an empty slot without a registered mood
			if(index==-1) {
				textview.setTextColor(0xFF666666);
				textview2.setTextColor(0xFF666666);
				imageview.setImageResource(R.drawable.emptymood);
			} else {
				textview.setTextColor(Color.BLACK);
				textview2.setTextColor(Color.BLACK);
				// Valid indexes are 0 to 4, so 2 shows emoticon2. Any other value except -1 throws
				// ArrayIndexOutOfBoundsException.
				imageview.setImageResource(emoticonArray[index]);				
			}
		}
	}
}
