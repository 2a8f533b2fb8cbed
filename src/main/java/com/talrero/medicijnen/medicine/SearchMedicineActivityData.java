/*
 * Holds the state SearchMedicine hands to its recreated instance across a configuration change.
 */
package com.talrero.medicijnen.medicine;

import org.ksoap2.serialization.SoapObject;

public class SearchMedicineActivityData {
	private Integer _currentmode = 0;
	public Object dialog;
	private Integer _lastindex = -1;
	private SoapObject _medicines = null;
	
	public SearchMedicineActivityData(Integer mode) {
		_currentmode = mode;
	}
	
	/**
	 * Not used by SearchMedicine, so _lastindex stays -1 and _medicines stays null.
	 */
	public SearchMedicineActivityData(Integer mode, SoapObject medicines, Integer lastIndex) {
		_currentmode = mode;
		_medicines = medicines;
		_lastindex = lastIndex;
	}
	
	public Integer getCurrentMode() {
		return _currentmode;
	}
	
	public Integer getLastIndex() {
		return _lastindex;
	}
	
	public SoapObject getMedicines() {
		return _medicines;
	}
	
}
