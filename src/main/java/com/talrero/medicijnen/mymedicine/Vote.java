/*
 * Holds parsed vote data as parallel lists, one per field. Each setter appends rather than
 * replaces, so the nth entries across the lists describe the nth record only when every record
 * supplied every field. Getters hand back the live lists, so callers can change the stored data.
 */
package com.talrero.medicijnen.mymedicine;

import java.util.ArrayList;
import java.util.Date;

@Deprecated
public class Vote{
	
		private ArrayList<String> medicineId = new ArrayList<String>(); 		
		private ArrayList<Date> date = new ArrayList<Date>();
		private ArrayList<String> gender = new ArrayList<String>();
		private ArrayList<String> age = new ArrayList<String>();		
		private ArrayList<Integer> efficiency = new ArrayList<Integer>();		
		private ArrayList<Integer> sideEffectsSeverity = new ArrayList<Integer>();
		private ArrayList<Integer> satisfactionOverall = new ArrayList<Integer>();
		private ArrayList<String> remark = new ArrayList<String>(); 
		private ArrayList<Boolean> noRemark = new ArrayList<Boolean>(); 

		
		public ArrayList<String> getMedicineId(){
	        return medicineId;
	    }
	     
	    public void setMedicineId(String medicineId){
	        this.medicineId.add(medicineId);
	    }
	    
	    
	    public ArrayList<Date> getDate(){
	        return date;
	    }
	     
	    public void setDate(Date date){
	        this.date.add(date);
	    }
	    
	    
	    public ArrayList<String> getGender(){
	        return gender;
	    }
	    
	    public void setGender(String gender){
	        // The letter f in either case is stored as v, so "F" becomes "v"; every other value is
	        // kept as given.
	        String s = gender.equalsIgnoreCase("f")? "v":gender;
	    	this.gender.add(s);
	    }
	     
	     
	     
	     
	    public ArrayList<String> getAge(){
	        return age;
	    }
	     
	    public void setAge(String age){
	        this.age.add(age);
	        
	    }
	    
	    
	    public ArrayList<Integer> getEfficiency(){
	        return efficiency;
	    }
	     
	    public void setEfficiency(Integer efficiency){
	        this.efficiency.add(efficiency);
	    }
	    
	    public ArrayList<Integer> getSideEffectsSeverity(){
	        return sideEffectsSeverity;
	    }
	     
	    public void setSideEffectsSeverity(Integer sideEffectsSeverity){
	        this.sideEffectsSeverity.add(sideEffectsSeverity);
	    } 
	    
	    
	    public ArrayList<Integer> getSatisfactionOverall(){
	        return satisfactionOverall;
	    }
	     
	    public void setSatisfactionOverall(Integer satisfactionOverall){
	        this.satisfactionOverall.add(satisfactionOverall);
	    }
	    
	    
	    public ArrayList<String> getRemark(){
	        return remark;
	    }
	     
	    public void setRemark(String remark){
	        this.remark.add(remark);
	    }
	    
	    public ArrayList<Boolean> getNoRemark(){
	    	// Reading adds a single false when nothing was set, so even an empty result reports
	    	// one no-remark flag; this getter changes the object.
	    	if(noRemark.isEmpty()) noRemark.add(false);
	        return noRemark;
	    }
	     
	    public void setNoRemark(Boolean noRemark){
	        // The XML handler appends only true here, when it meets a notConvertedMedicineID tag.
	        this.noRemark.add(noRemark);
	    }	    
	    
	    
}
