/*
 * Declares a Medicine DAO that adds a save-by-name operation to ORMLite's standard Dao.
 */
package com.talrero.medicijnen.dal;

import com.j256.ormlite.dao.Dao;
import com.talrero.medicijnen.model.Medicine;

import java.sql.SQLException;

public interface MedicineDao extends Dao<Medicine, Integer> {

	public void createOrUpdateMedicine(Medicine medicine) throws SQLException ;
	
}
