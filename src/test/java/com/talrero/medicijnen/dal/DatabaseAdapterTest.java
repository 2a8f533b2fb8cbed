/*
 * Checks the upgrade from database version 1. A version-1 file holding only bare tables is written
 * by hand at the adapter's database path. Opening it through DatabaseAdapter must then raise the
 * version to 2 and add the Interval, AmountString and IntakeDate columns.
 */
package com.talrero.medicijnen.dal;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseAdapterTest {

	@Test
	public void aVersionOneDatabaseGetsTheNewColumnsOnOpening() {
		Application app = RuntimeEnvironment.getApplication();
		File path = app.getDatabasePath("medicine.db");
		// The databases directory may not exist yet in a fresh test environment, and
		// openOrCreateDatabase needs it.
		path.getParentFile().mkdirs();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
		old.execSQL("CREATE TABLE `schema` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `StartDate` VARCHAR)");
		old.execSQL("CREATE TABLE `concentration` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `Unit` VARCHAR)");
		old.execSQL("CREATE TABLE `intakelog` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `State` INTEGER)");
		// Version 1 makes the open helper run its upgrade path instead of creating the tables.
		old.setVersion(1);
		old.close();

		DatabaseAdapter dba = new DatabaseAdapter(app);
		SQLiteDatabase db = dba.getWritableDatabase();
		assertEquals(2, db.getVersion());
		// Each query fails when its column is missing.
		db.rawQuery("SELECT Interval FROM `schema`", null).close();
		db.rawQuery("SELECT AmountString FROM `concentration`", null).close();
		db.rawQuery("SELECT IntakeDate FROM `intakelog`", null).close();
		dba.close();
	}
}
