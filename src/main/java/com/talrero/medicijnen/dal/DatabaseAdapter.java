/*
 * Wraps an Android SQLite database in an ORMLite helper for medicines, schemas with their
 * concentrations and intakes, intake logs and moods. createDatabase must run before other access:
 * it copies the bundled asset database into the app's database path when none opens there, because
 * onCreate adds no tables. Each DAO is created lazily through the helper's connection source and
 * cached in a field, so all methods share them. Schema reads load the rows, refresh the referenced
 * medicine and concentration, then query the intakes by Schema_id and link each one back to its
 * schema. Writes and deletes handle parent and child rows in a fixed order so that foreign ids
 * line up.
 */
package com.talrero.medicijnen.dal;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.talrero.medicijnen.model.Concentration;
import com.talrero.medicijnen.model.Intake;
import com.talrero.medicijnen.model.IntakeLog;
import com.talrero.medicijnen.model.Medicine;
import com.talrero.medicijnen.model.Mood;
import com.talrero.medicijnen.model.Schema;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DatabaseAdapter extends OrmLiteSqliteOpenHelper {

	// The context whose database path the helper opens: "/data/data/com.talrero.medicijnen/databases/" on a device.
    private static Context databaseContext;
    /**
     * The asset file that copyDatabase reads has this same name, and the file on the device is
     * named after it too.
     */
    private static final String DATABASE_NAME = "medicine.db";
    /**
     * Raising this makes the helper call onUpgrade with the stored older version on the next open;
     * the migrations there are keyed on fromVersion.
     */
    private static final int DATABASE_VERSION = 2;
    private final Context appContext;
    
    /**
     * Each DAO field starts null and is created once by its getter, then reused for the adapter's
     * lifetime.
     */
    private Dao<Medicine, Integer> MedicineDao = null;
	private Dao<Schema, Integer> SchemaDao = null;
	private Dao<Concentration, Integer> ConcentrationDao = null;
	private Dao<Intake, Integer> IntakeDao = null;
	private Dao<IntakeLog, Integer> IntakeLogDao = null;
	private Dao<Mood, Integer> MoodDao = null;
	  
    /**
     * Constructor
     * Takes and keeps a reference of the passed context in order to access to the application assets and resources.
     * @param context
     */
    public DatabaseAdapter(Context context) {
    	super(context, DATABASE_NAME, null, DATABASE_VERSION);
        appContext = context;
        // Stored statically so the static getDatabasePath can work without an instance; the most
        // recently constructed adapter's context wins.
        databaseContext = context;
    }
    
    /**
     * Copies the bundled asset database into place only when no database opens at the database path.
     * A copy failure is rethrown as an unchecked Error, so the caller cannot recover from it.
     */
    public void createDatabase() {
		boolean dbExist = checkDatabase();
    	
		if (!dbExist) {
			// Opening the helper once creates an empty database file and its directory. This gives
			// the FileOutputStream in copyDatabase a target to overwrite. Closing it makes the next
			// open read the copied file.
			this.getReadableDatabase();
			this.close();
			
			try {
				copyDatabase();
			} catch (IOException e) {
				throw new Error("Error copying database", e);
			}
		}
    }

	public void closeDatabase() {
		
		this.close();
	}
	
	/**
	 * Matches an existing row by Name rather than by id; when a row with that name exists, update
	 * writes the object's fields using the object's own id.
	 */
	public void createOrUpdateMedicine(Medicine medicine) throws SQLException  {
		
		Dao<Medicine, Integer> daoMedicine = getMedicineDao();
    	QueryBuilder<Medicine, Integer> qbMedicine = daoMedicine.queryBuilder();
    	qbMedicine.where().eq("Name", medicine.getName());
    	PreparedQuery<Medicine> qMedicine = qbMedicine.prepare();
    	
    	List<Medicine> list = daoMedicine.query(qMedicine);
    	
    	if (list.size() == 0) {
    		daoMedicine.create(medicine);
    	} else {
    		daoMedicine.update(medicine);
    	}
	}
	
	/**
	 * Only the name of the argument is used; its id plays no part in the lookup.
	 */
	public Medicine getMedicine(Medicine medicineToGet) throws SQLException {
		return getMedicineByName(medicineToGet.getName());
	}

	public Medicine getMedicineByName(String name) throws SQLException {
		Dao<Medicine, Integer> daoMedicine = getMedicineDao();
    	QueryBuilder<Medicine, Integer> qbMedicine = daoMedicine.queryBuilder();
    	qbMedicine.where().eq("Name", name);
    	PreparedQuery<Medicine> qMedicine = qbMedicine.prepare();

        // queryForFirst returns null when no medicine has exactly this name.
        return getMedicineDao().queryForFirst(qMedicine);
	}

	public Dao<Concentration, Integer> getConcentrationDao()
			throws SQLException {
		if (this.ConcentrationDao == null) {
	        this.ConcentrationDao = DaoManager.createDao(this.getConnectionSource(), Concentration.class);
	    }

	    return this.ConcentrationDao;
	}
	
	/**
	 * Logs for each intake are removed before the intake rows, so no IntakeLog keeps the Intake_id
	 * of a deleted intake.
	 */
	public void deleteIntakes(ArrayList<Intake> intakesToDelete) throws SQLException {
		
		for(Intake t : intakesToDelete) {
			deleteLogsForIntake(t);
		}
		
		getIntakeDao().delete(intakesToDelete);
	}
	
    /**
     * Deletes children before parents: intake logs, then intakes, then the schema's concentration,
     * then the schema row itself; the schema must already hold its intakes, as getSchemaById and
     * the list methods provide.
     */
    public void deleteSchema(Schema schemaToDelete) throws SQLException {
    	for(Intake i : schemaToDelete.getIntakes()) {
    		deleteLogsForIntake(i);
    	}
    	getIntakeDao().delete(schemaToDelete.getIntakes());
        
        getConcentrationDao().delete(schemaToDelete.getConcentration());
        
        getSchemaDao().delete(schemaToDelete);
        
	}
     
	/**
	 * Active here means no EndDate or an EndDate at or after now; StartDate is not checked, so a
	 * schema that starts later is included.
	 */
	public List<Schema> getActiveSchemas() throws SQLException {
		List<Schema> activeSchemaList = null;

    	QueryBuilder<Schema, Integer> qbActiveSchema = 
    			getSchemaDao().queryBuilder();
    	qbActiveSchema.where().isNull("EndDate").or().ge("EndDate", new Date());
    	PreparedQuery<Schema> qActiveSchema = qbActiveSchema.prepare();
    	
    	activeSchemaList = getSchemaDao().query(qActiveSchema);
    	

    	// Refresh fills the medicine and concentration references from their rows, since the query
    	// above loads only the schema row.
    	for(Schema s : activeSchemaList) {
	    	getMedicineDao().refresh(s.getMedicine());
	    	getConcentrationDao().refresh(s.getConcentration());
	
			//Get all intakes for this specific schema
	    	QueryBuilder<Intake, Integer> qbIntakes = 
					getIntakeDao().queryBuilder();
			// One intake query per schema; each intake's schema is then set to this same instance
			// so callers can navigate both ways.
			qbIntakes.where().eq("Schema_id", s.getId());
			PreparedQuery<Intake> qIntakes = qbIntakes.prepare();
			
			s.setIntakes(getIntakeDao().query(qIntakes));
			for(Intake i : s.getIntakes()) {
				i.setSchema(s);
			}
    	}
	 
        
        return activeSchemaList;
	}

	public List<Schema> getActiveSchemasForDate(Date date) throws SQLException{
		List<Schema> activeSchemaList = null;

    	QueryBuilder<Schema, Integer> qbActiveSchema = 
    			getSchemaDao().queryBuilder();
		// The nested le, or, isNull and ge calls each add a clause that and/or then combine into
		// StartDate <= date AND (EndDate IS NULL OR EndDate >= date); a schema ending exactly at
		// the passed moment is kept, one ending a millisecond earlier is not.
		Where<Schema, Integer> where = qbActiveSchema.where();
		where.and(where.le("StartDate", date), where.or(where.isNull("EndDate"), where.ge("EndDate", date)));
    	
    	PreparedQuery<Schema> qActiveSchema = qbActiveSchema.prepare();
    	
    	activeSchemaList = getSchemaDao().query(qActiveSchema);
    	

    	for(Schema s : activeSchemaList) {
	    	getMedicineDao().refresh(s.getMedicine());
	    	getConcentrationDao().refresh(s.getConcentration());
	
			//Get all intakes for this specific schema
	    	QueryBuilder<Intake, Integer> qbIntakes = 
					getIntakeDao().queryBuilder();
			qbIntakes.where().eq("Schema_id", s.getId());
			PreparedQuery<Intake> qIntakes = qbIntakes.prepare();
			
			s.setIntakes(getIntakeDao().query(qIntakes));
			for(Intake i : s.getIntakes()) {
				i.setSchema(s);
			}
    	}
        
        return activeSchemaList;
	}
	
	public Dao<Medicine, Integer> getMedicineDao()
			throws SQLException {
		if (this.MedicineDao == null) {
            this.MedicineDao = DaoManager.createDao(this.getConnectionSource(), Medicine.class);
        }

        return this.MedicineDao;
	}

	public Dao<Mood, Integer> getMoodDao() throws SQLException {
		if (this.MoodDao == null) {
            this.MoodDao = DaoManager.createDao(this.getConnectionSource(), Mood.class);
        }

        return this.MoodDao;
	}

	/**
	 * Static and relies on databaseContext, so an adapter must have been constructed first or this
	 * throws a NullPointerException.
	 */
	public static String getDatabasePath() {
		return databaseContext.getDatabasePath(DATABASE_NAME).getPath();
	}

	/**
	 * Check if the database already exist to avoid re-copying the file each time you open the application.
	 * @return true if it exists, false if it doesn't
	 */
	private boolean checkDatabase() {
		SQLiteDatabase checkDB = null;
		try {
			// Opening read-only only tests whether the file exists and is readable; otherwise
			// SQLiteException is raised and checkDB stays null.
			checkDB = SQLiteDatabase.openDatabase(DatabaseAdapter.getDatabasePath(), null, SQLiteDatabase.OPEN_READONLY);
		} catch (SQLiteException e) {
			//The database doesn't exist
		}
	
		boolean checkResult = checkDB != null;
	
		if (checkResult) {
			//The database exists, close it and tell the caller
			checkDB.close();
		}
	
		return checkResult;
	}
	
	/**
	 * Copies your database from your local assets-folder to the just created empty database in the system folder, from where it can be accessed and handled.
	 * This is done by transferring byte stream.
	 * */
	private void copyDatabase() throws IOException {
		//Open your local db as the input stream
		InputStream myInput = appContext.getAssets().open(DatabaseAdapter.DATABASE_NAME);
	
		//Path to the just created empty db
		String outFileName = DatabaseAdapter.getDatabasePath();
	
		//Open the empty db as the output stream
		OutputStream myOutput = new FileOutputStream(outFileName);
	
		//transfer bytes from the inputfile to the outputfile
		byte[] buffer = new byte[1024];
		int length;
		// read returns -1 at end of stream, which ends the loop; each pass writes only the bytes
		// actually read, so the last partial chunk is not padded.
		while ((length = myInput.read(buffer))>0){
			myOutput.write(buffer, 0, length);
		}
	
		//Close the streams
		myOutput.flush();
		myOutput.close();
		myInput.close();
	}
	
	/**
	 * No tables are created here; they arrive with the asset database that createDatabase copies.
	 */
	@Override
	public void onCreate(SQLiteDatabase sqliteDb, ConnectionSource connectionSource) {
	}
		
	@Override
	public void onUpgrade(SQLiteDatabase sqliteDb, ConnectionSource connSource,
			int fromVersion, int toVersion) {
		try {
			Dao<Schema, Integer> schemadao = getSchemaDao();
			Dao<IntakeLog, Integer> intakelogdao = getIntakeLogDao();
			Dao<Concentration, Integer> concentrationdao = getConcentrationDao();
			
			// The block runs for every stored version below 2, so a device on version 1 gets all
			// three columns; a later version needs its own fromVersion check after this one.
			if(fromVersion < 2) {
				// Added: schema.interval 
				schemadao.executeRaw("ALTER TABLE 'schema' ADD COLUMN Interval INTEGER;");
				// Added: concentration.amountstring
				concentrationdao.executeRaw("ALTER TABLE 'concentration' ADD AmountString VARCHAR;");
				
				// Added: intakelog.intakedate
				intakelogdao.executeRaw("ALTER TABLE 'intakelog' ADD IntakeDate INTEGER;");
			}
						
		} catch (SQLException e) {
			// A failing statement skips the rest of the block and is only printed, so the helper
			// still treats the upgrade as finished.
			e.printStackTrace();
		}
	}
	
	/**
	 * Uses the current time as the intake date.
	 */
	public IntakeLog registerLogEntryForIntake(Intake intakeToLogAbout, int stateToLog, String remarks) {
		return registerLogEntryForIntake(intakeToLogAbout, stateToLog, remarks, new Date());
	}
	
	/**
	 * Reuses the log already stored for this intake on the same day, so a repeat call overwrites
	 * state, remarks and moment instead of adding a row. The intake's schema must be loaded
	 * because its concentration is copied onto the log; any exception makes this return null.
	 */
	public IntakeLog registerLogEntryForIntake(Intake intakeToLogAbout, int stateToLog, String remarks, Date intakeDate) {
		IntakeLog latestLog = null;
		
		try {
			latestLog = getLastIntakeLogEntry(intakeToLogAbout, intakeDate);
			if(latestLog == null) {
				latestLog = new IntakeLog();
				latestLog.setIntake(intakeToLogAbout);
			}
			
			latestLog.setConcentration(intakeToLogAbout.getSchema().getConcentration());
			latestLog.setRemarks(remarks);
			latestLog.setState(stateToLog);
			latestLog.setIntakeMoment(new Date());
			latestLog.setIntakeDate(intakeDate);
			
			saveLogEntry(latestLog);
		} catch (Exception e) {
			e.printStackTrace();
			latestLog = null;
		}
		
		return latestLog;
	}
	
	public void saveLogEntry(IntakeLog latestLog) {
		try {
			Dao<IntakeLog, Integer> daoIntakeLog = getIntakeLogDao();
		
			// Id 0 marks an unsaved log; ORMLite's create writes the generated id back to the
			// object, so later saves update that row. SQL failures are only printed.
			if(latestLog.getId() == 0) {
				daoIntakeLog.create(latestLog);
			} else {
				daoIntakeLog.update(latestLog);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Matches by Intake_id and by IntakeDate equal to midnight of the given day in epoch
	 * milliseconds; a time of 14:30 becomes 00:00:00.000 of the same day. Returns null when
	 * nothing matches or the query fails.
	 */
	public IntakeLog getLastIntakeLogEntry(Intake intake, Date day) {
		IntakeLog result = null;
		try {
			// Set the day to the first moment of that day
			Calendar cal = Calendar.getInstance();
			cal.setTime(day);
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			
			Dao<IntakeLog, Integer> daoIntakeLog = getIntakeLogDao();
			
			QueryBuilder<IntakeLog, Integer> qbIntakeLog = daoIntakeLog.queryBuilder();
			qbIntakeLog.where().eq("Intake_id", intake.getId()).and().eq("IntakeDate", cal.getTimeInMillis());
			PreparedQuery<IntakeLog> qLatestIntakeLog = qbIntakeLog.prepare();
			
			result = daoIntakeLog.queryForFirst(qLatestIntakeLog);

		} catch(SQLException e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	public List<Mood> getLatestMoods() throws SQLException {
    	QueryBuilder<Mood, Integer> qb = 
    			getMoodDao().queryBuilder();
    	// Descending by RegistrationDate and capped at 3 rows, giving the three newest moods, or
    	// fewer if fewer exist.
    	qb.orderBy("RegistrationDate", false).limit(3L);
    	PreparedQuery<Mood> q = qb.prepare();
    	
        return getMoodDao().query(q);
	}

	public List<Mood> getMoodsForReport() throws SQLException {
    	QueryBuilder<Mood, Integer> qb = 
    			getMoodDao().queryBuilder();
    	// Every mood, oldest first.
    	qb.orderBy("RegistrationDate", true);
    	PreparedQuery<Mood> q = qb.prepare();
    	
        return getMoodDao().query(q);
	}

    /* Column names for the medicine cursors */
    private static final String _ID = "_id";
    private static final String MEDICINE_NAME = "Name";
    /**
     * Returns a cursor to list all medicine in alphabetical order. 
     * Note: we are using the column "_id" to satisfy the Android convention, 
     * it is an alias for the Medicine's id column
     * @return all medicine as a cursor
     */
    public Cursor getMedicineCursor() {
        String[] columns = new String[] { _ID, MEDICINE_NAME };
        
        SQLiteDatabase db = this.getReadableDatabase();

        // Queried directly through SQLiteDatabase rather than ORMLite, sorted by Name.
        return db.query("medicine", columns, null, null, null, null, MEDICINE_NAME);
    }

    public Cursor getFilteredMedicineCursor(String itemName) {
        String[] columns = new String[] { _ID, MEDICINE_NAME };
        SQLiteDatabase db = this.getReadableDatabase();
        
        String where = MEDICINE_NAME + " like ?";
        // itemName is bound as an argument and matched as a prefix, so "Par" becomes "Par%"; a
        // percent sign or underscore inside itemName still acts as a LIKE wildcard, and SQLite's
        // LIKE ignores ASCII case.
        return db.query("medicine", columns, where, new String[] { itemName + "%" }, null, null, MEDICINE_NAME);
    }

	/**
	 * Returns null for an unknown id. Otherwise the schema is refreshed first, because its
	 * concentration and medicine ids only arrive with that refresh; the schema's intake list is
	 * not loaded here.
	 */
	public Intake getIntakeById(int intakeId) throws SQLException {
		Intake result = getIntakeDao().queryForId(intakeId);
		
		if(result != null) {
			Schema schema = result.getSchema();
			getSchemaDao().refresh(schema);
			getConcentrationDao().refresh(schema.getConcentration());
			getMedicineDao().refresh(schema.getMedicine());
		}
		
		return result;
	}
	
	public Dao<Intake, Integer> getIntakeDao() throws SQLException {

		if (this.IntakeDao == null) {
            this.IntakeDao = DaoManager.createDao(this.getConnectionSource(), Intake.class);
        }

        return this.IntakeDao;
	}
	
	public Dao<IntakeLog, Integer> getIntakeLogDao() throws SQLException {
		if (this.IntakeLogDao == null) {
            this.IntakeLogDao = DaoManager.createDao(this.getConnectionSource(), IntakeLog.class);
        }

        return this.IntakeLogDao;
	}
	
	public List<Schema> getOldSchemas() throws SQLException {

    	List<Schema> oldSchemaList = null;
    	
    	QueryBuilder<Schema, Integer> qbOldSchema = 
    			getSchemaDao().queryBuilder();
    	// The complement of getActiveSchemas: only schemas whose EndDate is strictly before now.
    	qbOldSchema.where().isNotNull("EndDate").and().lt("EndDate", new Date());
    	PreparedQuery<Schema> qOldSchema = qbOldSchema.prepare();
    	
    	oldSchemaList = getSchemaDao().query(qOldSchema);
    	
    	for(Schema s : oldSchemaList) {
	    	getMedicineDao().refresh(s.getMedicine());
	    	getConcentrationDao().refresh(s.getConcentration());
	
			//Get all intakes for this specific schema
	    	QueryBuilder<Intake, Integer> qbIntakes = 
					getIntakeDao().queryBuilder();
			qbIntakes.where().eq("Schema_id", s.getId());
			PreparedQuery<Intake> qIntakes = qbIntakes.prepare();
			
			s.setIntakes(getIntakeDao().query(qIntakes));
			for(Intake i : s.getIntakes()) {
				i.setSchema(s);
			}
    	}
        
        	return oldSchemaList;
    }

	
	/**
	 * Loads one schema the same way the list methods do, or returns null if the id is unknown.
	 */
	public Schema getSchemaById(int schemaId) throws SQLException 	{
		Schema result = getSchemaDao().queryForId(schemaId);
		
		if(result != null) {
			getConcentrationDao().refresh(result.getConcentration());
			getMedicineDao().refresh(result.getMedicine());
			
			//Get all intakes for this specific schema
	    	QueryBuilder<Intake, Integer> qbIntakes = 
					getIntakeDao().queryBuilder();
			qbIntakes.where().eq("Schema_id", result.getId());
			PreparedQuery<Intake> qIntakes = qbIntakes.prepare();
			
			result.setIntakes(getIntakeDao().query(qIntakes));
			for(Intake i : result.getIntakes()) {
				i.setSchema(result);
			}
		}
		
		return result;
	}
	
	public Dao<Schema, Integer> getSchemaDao() throws SQLException {
		if (this.SchemaDao == null) {
            this.SchemaDao = DaoManager.createDao(this.getConnectionSource(), Schema.class);
        }

        return this.SchemaDao;
	}

	/**
	 * Midnight of today in the default time zone, so a schema whose StartDate falls later today is
	 * excluded while one ending today is kept.
	 */
	public List<Schema> getSchemasForToday() throws SQLException {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.clear(Calendar.MINUTE);
		cal.clear(Calendar.SECOND);
		cal.clear(Calendar.MILLISECOND);
		
		// Only the time fields are reset, so the date is today at midnight.
		return getActiveSchemasForDate(cal.getTime());
	}
	
	/**
	 * Id 0 means not yet stored; create then fills in the generated id.
	 */
	private void createOrUpdateConcentration(Concentration concentration) throws SQLException {
		Dao<Concentration, Integer> daoConcentration = getConcentrationDao();
	
		if (concentration.getId() == 0) {
			daoConcentration.create(concentration);
		} else {
			daoConcentration.update(concentration);
		}
	}

	private void creatOrUpdateIntake(Intake intake) throws SQLException {
		Dao<Intake, Integer> daoIntake = getIntakeDao();
		
		if (intake.getId() == 0) {
			daoIntake.create(intake);
		} else {
			daoIntake.update(intake);
		}
		
	}

	private void createOrUpdateSchema(Schema schema) throws SQLException {
		Dao<Schema, Integer> daoSchema = getSchemaDao();
		
		if (schema.getId() == 0) {
			daoSchema.create(schema);
		} else {
			daoSchema.update(schema);
		}
	}

	/**
	 * A single DELETE with Intake_id equal to the intake's id removes all of its logs at once.
	 */
	private void deleteLogsForIntake(Intake i) throws SQLException {

    	DeleteBuilder<IntakeLog, Integer> deleteBuilder = getIntakeLogDao().deleteBuilder();
    	deleteBuilder.where().eq("Intake_id", i.getId());
    	PreparedDelete<IntakeLog> deleteStatement = deleteBuilder.prepare();
    	getIntakeLogDao().delete(deleteStatement);
	}	
	
    /**
     * The concentration is saved first so a new one has its id before the schema row that refers
     * to it is written. The schema comes next so new intakes get a Schema_id. No transaction wraps
     * this, so a failure partway through leaves the earlier rows saved.
     */
    public void saveSchema(Schema schema) throws SQLException {
    	createOrUpdateConcentration(schema.getConcentration());
    	createOrUpdateSchema(schema);
    	for(Intake i : schema.getIntakes()) {
    		creatOrUpdateIntake(i);
    	}
    }
    
}
