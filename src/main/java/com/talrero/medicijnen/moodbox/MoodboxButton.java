/*
 * A compound selectable button that inflates the moodbox_button layout, with a background image, a
 * title and an emoticon. setAsActive and setAsInActive swap the background between the selected
 * and normal drawables. NewMoodDialog keeps a single one active by updating all its buttons
 * together.
 */
package com.talrero.medicijnen.moodbox;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talrero.medicijnen.R;

public class MoodboxButton extends RelativeLayout {

	protected boolean isChecked = false;
	private ImageView bgview;
	private TextView textview;
	private ImageView imageview;
	
	public MoodboxButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if(inflater != null)
			inflater.inflate(R.layout.moodbox_button, this);
		bgview = (ImageView) findViewById(R.id.bg_image);
		// The button starts with the unselected look until setAsActive is called.
		bgview.setImageResource(R.drawable.moodbox_bg);
		textview = (TextView) findViewById(R.id.title);
		imageview = (ImageView) findViewById(R.id.image);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}
	
	public void setAsActive() {
		bgview.setImageResource(R.drawable.moodbox_bg_selected);
	}
	
	public void setAsInActive() {
		bgview.setImageResource(R.drawable.moodbox_bg);
	}
	
	public void setLabelText(String value) {
		textview.setText(value);
	}
	
	public void setEmoticonImage(int index) {
		
		int[] emoticonArray = {
			R.drawable.emoticon0, 
			R.drawable.emoticon1, 
			R.drawable.emoticon2, 
			R.drawable.emoticon3, 
			R.drawable.emoticon4
		};
		
		// Index must be 0 to 4 to match the five drawables; NewMoodDialog passes each button's
		// position.
		imageview.setImageResource(emoticonArray[index]);
	}
}
