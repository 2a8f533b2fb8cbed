package com.talrero.medicijnen;

import com.talrero.medicijnen.dal.DatabaseAdapter;
import com.talrero.medicijnen.model.Concentration;
import com.talrero.medicijnen.model.Intake;
import com.talrero.medicijnen.model.Medicine;
import com.talrero.medicijnen.model.Schema;
import com.talrero.medicijnen.shared.Utils;

import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * Saves test schemas through the app's own DatabaseAdapter.
 */
public class TestData {

	/**
	 * A schema of 500 mg tablets from today's midnight on, with alerts, one intake of amount 1 at
	 * each given time (hour, minute pairs).
	 */
	public static Schema saveSchema(DatabaseAdapter dba, String name, int... times) throws Exception {
		dba.createDatabase();
		Medicine medicine = new Medicine(name, 1);
		dba.getMedicineDao().create(medicine);
		Concentration concentration = new Concentration();
		concentration.setAmount("500");
		concentration.setUnit("mg");
		concentration.setIntakeType("Tablet");
		Schema schema = new Schema();
		schema.setMedicine(medicine);
		schema.setConcentration(concentration);
		schema.setStartDate(new Utils().setTimeToMidnight(new Date()));
		schema.setAlert(true);
		for (int i = 0; i < times.length; i += 2) {
			Intake intake = new Intake();
			intake.setHour(times[i]);
			intake.setMinute(times[i + 1]);
			intake.setAmount("1");
			intake.setSchema(schema);
			schema.getIntakes().add(intake);
		}
		dba.saveSchema(schema);
		return schema;
	}

	/**
	 * Makes the local time now noon, whatever the hour, by moving the default time zone (the app
	 * reads the JVM's clock); returns the zone to restore.
	 */
	public static TimeZone setLocalTimeToNoon() {
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(new SimpleTimeZone((int) (43200000 - System.currentTimeMillis() % 86400000), "Noon"));
		return zone;
	}
}
