/*
 * Holds three values (a list of intakes, a selected position and one intake for a dialog) behind
 * plain setters and getters that store and return the same references.
 */
package com.talrero.medicijnen.schema;

import com.talrero.medicijnen.model.Intake;

import java.util.ArrayList;

public class RetainIntakeInfo {	
	public void setCurrentIntakes(ArrayList<Intake> currentIntakes){
		this.currentIntakes = currentIntakes;
	}
	
	public void setSelectedIndex(int selectedIndex){
		this.selectedIndex = selectedIndex;
	}
	
	public void setDialogIntake(Intake dialogIntake){
		this.dialogIntake = dialogIntake;
	}
	
	public int getSelectedIndex(){
		return this.selectedIndex;
	}
	
	public Intake getDialogIntake(){
		return this.dialogIntake;
	}
	
	public ArrayList<Intake> getCurrentIntakes(){
		return this.currentIntakes;
	}
	
	private ArrayList<Intake> currentIntakes;
	/**
	 * Stays 0 until setSelectedIndex is called.
	 */
	private int selectedIndex;
	private Intake dialogIntake;
}
