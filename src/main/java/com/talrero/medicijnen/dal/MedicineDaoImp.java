/*
 * Implements that DAO on ORMLite's BaseDaoImpl, so the standard operations come from the base
 * class bound to the given connection source. createOrUpdateMedicine chooses create or update
 * depending on whether a row with the same Name exists, the same rule
 * DatabaseAdapter.createOrUpdateMedicine follows.
 */
package com.talrero.medicijnen.dal;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.talrero.medicijnen.model.Medicine;

import java.sql.SQLException;
import java.util.List;

public class MedicineDaoImp extends BaseDaoImpl<Medicine, Integer> implements MedicineDao {

	ConnectionSource connectionsource = null;
	
	public MedicineDaoImp(ConnectionSource connectionsource) throws SQLException {
		super(connectionsource, Medicine.class);
		this.connectionsource = connectionsource;
	}
	
	@Override
	public void createOrUpdateMedicine(Medicine medicine) throws SQLException  {
		
    	QueryBuilder<Medicine, Integer> qbMedicine = queryBuilder();
    	qbMedicine.where().eq("Name", medicine.getName());
    	PreparedQuery<Medicine> qMedicine = qbMedicine.prepare();
    	
    	List<Medicine> list = query(qMedicine);
    	
    	// An empty result means no such name is stored; otherwise update writes by the object's
    	// own id, not the matched row's.
    	if (list.size() == 0) {
    		create(medicine);
    	} else {
    		update(medicine);
    	}
	}
	
}
