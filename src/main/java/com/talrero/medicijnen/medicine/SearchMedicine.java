/*
 * Lists medicines from the local database in a filterable list, and refreshes that database from a
 * web service when isUpdateNeeded judges the weekly check due. onResume starts the check.
 * RetrieveThread downloads the full list and posts it to retrieveThreadHandler. That handler
 * passes it to UpdateThread, which inserts or updates rows while updateThreadHandler drives a
 * progress dialog and finally refills the list. currentMode records the running stage and is
 * carried across a configuration change by SearchMedicineActivityData; the threads sit in static
 * fields so the new instance can attach its handlers.
 */
package com.talrero.medicijnen.medicine;

import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.Time;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.talrero.medicijnen.Main;
import com.talrero.medicijnen.Preferences;
import com.talrero.medicijnen.R;
import com.talrero.medicijnen.call.CallActivity;
import com.talrero.medicijnen.dal.DatabaseAdapter;
import com.talrero.medicijnen.dal.MedicineWS;
import com.talrero.medicijnen.info.InfoListActivity;
import com.talrero.medicijnen.model.Medicine;
import com.talrero.medicijnen.reports.ReportsListActivity;
import com.talrero.medicijnen.schema.NewSchemaActivity;
import com.talrero.medicijnen.schema.SchemaTabActivity;
import com.talrero.medicijnen.wiki.WikiActivity;

import java.sql.SQLException;

import org.ksoap2.serialization.SoapObject;

/**
 * Acts as its own FilterQueryProvider, so the adapter's text filter queries through runQuery, and
 * as the list's item click listener.
 */
public class SearchMedicine extends ListActivity implements FilterQueryProvider, AdapterView.OnItemClickListener {
	/**
	 * Message codes sent by UpdateThread: one per processed row, then one on completion.
	 */
	private static final int UPDATE_ITEM_PROCESSED = 0x1;
	private static final int UPDATE_FINISHED = 0x2;
	/**
	 * Ids for showDialog and onCreateDialog: an indeterminate loading dialog and a horizontal
	 * progress bar for the update.
	 */
	private static final int DIALOG_LOADING = 0x1;
	private static final int DIALOG_UPDATING = 0x2;
	
	/**
	 * Stages stored in currentMode: idle, downloading from the web service, and writing the
	 * download to the database.
	 */
	private static final int NORMAL_MODE = 0x1;
	private static final int RETRIEVE_MODE = 0x2;
	private static final int UPDATE_MODE = 0x3;
	
	private Cursor cursor = null;
	private DatabaseAdapter dba = null;  
	private ProgressDialog progressDialog = null;
	/**
	 * Static so that an activity recreated after rotation can reach the running thread and give it
	 * its own handler.
	 */
	private static RetrieveThread retrieveThread;
	private static UpdateThread updateThread;
	private SimpleCursorAdapter medicineAdapter = null;
	private Integer currentMode = NORMAL_MODE;	
	private TextView addItemBox;
	private EditText searchBox;
	/**
	 * Stays true unless the starting intent carries extras; then the "schema" boolean decides
	 * whether a click starts a new schema or shows the medicine.
	 */
	private boolean createSchema = true;
	int textlength=0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_medicine);
		
		Bundle extras = getIntent().getExtras();
		if(extras != null) {
			// A missing "schema" key reads as false, so any extras without it switch to browsing
			// mode.
			createSchema = extras.getBoolean("schema");
			TextView textView = (TextView)findViewById(R.id.schemaTitle);
			textView.setText(R.string.wikiListTitle);
		}
		
        ListView listView = getListView();
        listView.setTextFilterEnabled(true);
        listView.setFastScrollEnabled(true);
        
		listView.setOnItemClickListener(this);
		searchBox = (EditText)findViewById(R.id.searchBox);
		addItemBox = (TextView)findViewById(R.id.addItem);
		addItemBox.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		// A typed name with no match becomes a new local medicine with RemoteId -1 instead
        		// of an ID from the web service.
        		Medicine newMedicine = new Medicine();
        		newMedicine.setName(searchBox.getText().toString());
        		newMedicine.setRemoteId(-1);
        		if(dba != null) {
        			try {
						dba.createOrUpdateMedicine(newMedicine);
					} catch(SQLException e) {
						Log.e("SearchMedicine - DAB", e.getMessage());
					}
					
					try {
						// Reloaded to get the database id of the new row; this runs even when the
						// create above failed and was only logged.
						newMedicine = dba.getMedicine(newMedicine);
						Intent newSchemaActivity = new Intent(getBaseContext(), NewSchemaActivity.class);
						newSchemaActivity.putExtra("medicineId", newMedicine.getId());
						startActivity(newSchemaActivity);
						finish();
					} catch(SQLException e) {
						Log.e("SearchMedicine - GetMedicine", e.getMessage());
					}	        			
        		}
        	}
    	});
        
		searchBox.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }
 
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
 
            // Every keystroke requeries with the whole current text, not just the changed range.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            	String searchText = searchBox.getText().toString();
            	updateMedicineList(searchText);        	
            }
        }); 
        
        // After a rotation the old activity's mode is restored instead of starting a new check. In
        // UPDATE_MODE the list is filled once the update ends, by the handler or by onResume.
        SearchMedicineActivityData activitydata = (SearchMedicineActivityData)getLastNonConfigurationInstance();
		if(activitydata != null) {
			switch(activitydata.getCurrentMode()) {
				case NORMAL_MODE:
					currentMode = NORMAL_MODE;
					populateMedicineList();
				break;
				case RETRIEVE_MODE:
					// The thread still holds the old activity's handler; pointing it here makes
					// the download result reach this instance.
					retrieveThread.setHandler(retrieveThreadHandler);
					currentMode = RETRIEVE_MODE;	
					populateMedicineList();
				break;
				case UPDATE_MODE:
					updateThread.setHandler(updateThreadHandler);
					currentMode = UPDATE_MODE;
				break;
			}
		}
		else {
			populateMedicineList();
		}
        // Runs last so an ACTION_SEARCH intent can swap the cursor of the adapter just built.
        handleIntent();
	}
	
	public boolean onCreateOptionsMenu (Menu menu){
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return true;
	}
		
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_LOADING:
				// Not cancelable; only retrieveThreadHandler dismisses it.
				progressDialog = new ProgressDialog(this);
				progressDialog.setCancelable(false);
				progressDialog.setMessage(getString(R.string.loadingMedicines));
				progressDialog.setTitle(getString(R.string.loadingTitle));
				break;
			case DIALOG_UPDATING:
				// Its progress and maximum are set from each UPDATE_ITEM_PROCESSED message.
				progressDialog = new ProgressDialog(this);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDialog.setMessage(getString(R.string.updatingMedicines));
				progressDialog.setCancelable(false);
				break;		
			}

		  return progressDialog;
		}
	
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
    	if(createSchema) {
    		Intent newSchemaActivity = new Intent(getBaseContext(),NewSchemaActivity.class);
			// The row id comes from the cursor's _id column and is narrowed to int for the extra.
			newSchemaActivity.putExtra("medicineId", (int)id);
			startActivity(newSchemaActivity);
			finish();    		
    	}
    	else {
    		Intent showMedicineActivity = new Intent(getBaseContext(),MedicineTabActivity.class);
    		showMedicineActivity.putExtra("medicineId", (int)id);
    		// Relies on the clicked row view being a TextView.
    		showMedicineActivity.putExtra("medicineName", ((TextView) v).getText());
    		startActivity(showMedicineActivity);
    	}
	}
	
	protected void onNewIntent(Intent intent) {
	     setIntent(intent);
	     handleIntent();
	}
	
	protected void onPause() {
		super.onPause();
		// Detach so progress messages are not delivered while paused. onResume reattaches, or
		// ends the update's dialog and fills the list if the thread ended meanwhile without a
		// handler to report to.
		if(updateThread != null && updateThread.isAlive()) {
			updateThread.setHandler(null);			
		}
	}
	
	protected void onResume() {
		super.onResume();
		// RETRIEVE_MODE has no case here because the download result reaches retrieveThreadHandler
		// whenever it arrives.
		switch(currentMode) {
			case NORMAL_MODE:
				// Each resume in NORMAL_MODE may start the download; otherwise the list is rebuilt
				// from a fresh cursor.
				if(isUpdateNeeded()) {
					currentMode = RETRIEVE_MODE;
					getFullMedicineList();
				}
				else {
					populateMedicineList();							
				}
			break;
			case UPDATE_MODE:
				if(updateThread != null) {
					// A dead thread with no handler never delivered UPDATE_FINISHED, so its work
					// is done here instead.
					if(updateThread.isAlive() && updateThread.getHandler() == null) {
						updateThread.setHandler(updateThreadHandler);
					}
					else if(!updateThread.isAlive()) {
						currentMode = NORMAL_MODE;
						if(progressDialog != null && progressDialog.isShowing()) {
							dismissDialog(DIALOG_UPDATING);
						}
						populateMedicineList();
					}
				}	
			break;				
		}
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
	    Intent newActivity = null;
	    
	    // Each known menu id opens its screen without finishing this one; unknown ids go to the
	    // superclass.
	    switch (item.getItemId()) {
	        case R.id.intakeMenuTab:
	        	newActivity = new Intent(getBaseContext(), Main.class);
	            break;
	        case R.id.callMenuTab:
	        	newActivity = new Intent(getBaseContext(), CallActivity.class);
	        	break;
	        case R.id.schemeMenuTab:
	        	newActivity = new Intent(getBaseContext(), SchemaTabActivity.class);
	        	break;
			case R.id.wikiMenuTab:
	        	newActivity = new Intent(getBaseContext(), WikiActivity.class);
	        	break;
	        case R.id.reportMenuTab:
	        	newActivity = new Intent(getBaseContext(), ReportsListActivity.class);	        	
	        	break;
	        case R.id.settingsMenuTab:
	        	newActivity = new Intent(getBaseContext(), Preferences.class);
	        	break;	
	        case R.id.infoMenuTab:
	        	newActivity = new Intent(getBaseContext(), InfoListActivity.class);
	        	break;	
	        default:
                return super.onOptionsItemSelected(item);
	    }
	    
	    if(newActivity != null) {
	    	startActivity(newActivity);
	    }
	    return true;
	}	
	
	/**
	 * Called by the adapter's filter; a null constraint is passed on as a null name, and
	 * DatabaseAdapter decides what that matches.
	 */
	public Cursor runQuery(CharSequence constraint) {
		String partialItemName = null;
		if(constraint != null) {
			partialItemName = constraint.toString();
		}
		return dba.getFilteredMedicineCursor(partialItemName);
	}
	
	/**
	 * Only the mode is carried to the recreated activity; the threads are reached through the
	 * static fields.
	 */
	public Object onRetainNonConfigurationInstance() {
		SearchMedicineActivityData activitydata = null;
		switch(currentMode) {
			case NORMAL_MODE:
				activitydata = new SearchMedicineActivityData(NORMAL_MODE);
			    break;
			case RETRIEVE_MODE:
				activitydata = new SearchMedicineActivityData(RETRIEVE_MODE);
				break;
			case UPDATE_MODE:
				activitydata = new SearchMedicineActivityData(UPDATE_MODE);
				break;
		}
	    return activitydata;
	}
	
	/**
	 * True when no check date is stored. Otherwise it is true only if the last check was before
	 * the Tuesday of this week and either now is past that Tuesday or more than six whole days
	 * have passed.
	 */
	private Boolean isUpdateNeeded() {
		Boolean performcheck = true;
		//Get todays date
		Time today = new Time();
		today.setToNow();
		
		//Get last check date
		SharedPreferences settings = getSharedPreferences("dataCheck", MODE_PRIVATE);
		String lastcheckdate = settings.getString("lastCheckDate", null);
		
		if(lastcheckdate != null) {
			Time lastcheck = new Time();
			lastcheck.parse3339(lastcheckdate);
			
			//Get Tuesday of the current week
			Time tuesday = new Time();
			tuesday.setToNow();		
			
			// weekDay counts from 0 for Sunday: Thursday (4) subtracts 2 days, Monday (1) adds 1,
			// and Sunday (0) adds 2, giving the coming Tuesday.
			if(tuesday.weekDay != 2) {
				tuesday.monthDay -= (tuesday.weekDay - 2); 
			}
			
			long todaymilli = today.toMillis(true);
			long lastcheckmilli = lastcheck.toMillis(true);
			// Whole days by integer division of milliseconds, so 10.5 days apart gives 10.
			long differenceindays = (Math.abs(todaymilli - lastcheckmilli) / (1000*60*60*24));
			
			// Example: today Sunday, last check 10 days ago; Tuesday lies two days ahead, so today
			// is not after it, but 10 > 6 starts a check. A check made yesterday, a Wednesday, is
			// not before Tuesday, so none runs.
			performcheck = lastcheck.before(tuesday) && (today.after(tuesday) || differenceindays > 6);
		}
		
		return performcheck;
	}
	
	private void getFullMedicineList() {
    	// The result comes back on the UI thread through retrieveThreadHandler.
    	retrieveThread = new RetrieveThread(retrieveThreadHandler);
		retrieveThread.start();    	
    	showDialog(DIALOG_LOADING);
	}
	
    /**
     * The message's what is ignored and obj holds the web service result. When obj is null the
     * mode stays NORMAL_MODE and the list already shown remains.
     */
    public Handler retrieveThreadHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {			
			currentMode = NORMAL_MODE;			
			dismissDialog(DIALOG_LOADING);
			if(msg.obj != null) {
				currentMode = UPDATE_MODE;
				updateMedicineData((SoapObject)msg.obj);			
			}			
		}
    };
    
    private class RetrieveThread extends Thread {
    	private Handler _handler;
		
		public void setHandler(Handler value) {
			_handler = value;
		}
		
		public RetrieveThread(Handler handler) {
    		_handler = handler;    		
    	}
    	
        @Override
        public void run() {            	
        	MedicineWS ws = new MedicineWS();
        	// The result is forwarded as is, null included.
        	SoapObject result = (SoapObject)ws.GetFullMedicineList();
        	
        	// _handler is read at send time, so a handler set by a recreated activity receives the
        	// result.
        	Message msg = _handler.obtainMessage(NORMAL_MODE, result);
			_handler.sendMessage(msg);
        }
    };
    
   	private void handleIntent() {
   		Intent currentIntent = getIntent();
   		
   		// Waits for medicineAdapter, which is missing while an update fills the list, and gives
   		// way to typed text. An empty or missing query shows the full list.
   		if(medicineAdapter != null && searchBox.getText().length() == 0
   				&& Intent.ACTION_SEARCH.equals(currentIntent.getAction())) {
   			String query = currentIntent.getStringExtra(SearchManager.QUERY);
   			if(query != null && query.length() != 0) {
   				medicineAdapter.changeCursor(runQuery(query));   				
   			}
   			else {
   				medicineAdapter.changeCursor(dba.getMedicineCursor());
   			}
   		}
   	}
   	
   	/**
   	 * When a schema is being created and non-empty text matches nothing, the add box is shown and
   	 * no new adapter is built; otherwise the list gets a new adapter over the filtered cursor.
   	 */
   	private void updateMedicineList(String partialText) {
   		if(dba==null){
			dba = new DatabaseAdapter(getApplicationContext());
		} else {
			// dba is only set together with cursor, so a previous cursor exists here and is closed
			// before it is replaced.
			stopManagingCursor(cursor);
			cursor.close();
			cursor = null;
		}
		
		cursor = dba.getFilteredMedicineCursor(partialText);
		startManagingCursor(cursor);
			
		EditText et = (EditText)findViewById(R.id.searchBox);
		
		if(createSchema && cursor.getCount() == 0 && et.getText().length() > 0) {
			addItemBox.setVisibility(View.VISIBLE);
		}
		else {
			addItemBox.setVisibility(View.INVISIBLE);
	 		
	 		String[] from = new String[] { "Name" };
	 		int[] to = new int[] { android.R.id.text1 };
	 		
	 		medicineAdapter = new MedicineCursorAdapter(this, R.layout.listview_row, cursor, from, to);
	 		
	 		medicineAdapter.setFilterQueryProvider(this);
	        setListAdapter(medicineAdapter);
	        
	        handleIntent();
		}   		
   	}
    
	/**
	 * Same cursor replacement as updateMedicineList, but unfiltered, and a pending search intent
	 * is applied again afterwards.
	 */
	private void populateMedicineList() {
		if(dba==null){
			dba = new DatabaseAdapter(getApplicationContext());
		} else {
			stopManagingCursor(cursor);
			cursor.close();
			cursor = null;
		}
		
		cursor = dba.getMedicineCursor();
		startManagingCursor(cursor);
		
		String[] from = new String[] { "Name" };
		int[] to = new int[] { android.R.id.text1 };
		
		medicineAdapter = new MedicineCursorAdapter(this, R.layout.listview_row, cursor, from, to);
		
		medicineAdapter.setFilterQueryProvider(this);
        setListAdapter(medicineAdapter);
        
        handleIntent();
    }	
	
	private void updateMedicineData(SoapObject medicines) {		
    	// The thread gets the downloaded SoapObject; progress and completion come back through
    	// updateThreadHandler.
    	updateThread = new UpdateThread(updateThreadHandler, medicines);
    	updateThread.start();		    	
    	showDialog(DIALOG_UPDATING);
	}
	
	public Handler updateThreadHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch(msg.what) {
				// arg1 is rows done and arg2 the total, so after 3 of 250 rows the bar reads
				// 3/250; ignored while the dialog is not showing.
				case UPDATE_ITEM_PROCESSED:
					if(progressDialog != null && progressDialog.isShowing()) {
						progressDialog.setProgress(msg.arg1);
						progressDialog.setMax(msg.arg2);
					}
				break;
				case UPDATE_FINISHED:
					// Back to NORMAL_MODE, the dialog is closed and the list is refilled from the
					// updated table.
					currentMode = NORMAL_MODE;
					dismissDialog(DIALOG_UPDATING);
					populateMedicineList();
				break;
			}
		}
    };
    
    /**
     * Inner class, so run can call getSharedPreferences on the activity that started it.
     */
    class UpdateThread extends Thread {
		private SoapObject medicines;
		private Handler _handler;
		
		public Handler getHandler() {
			return _handler;
		}
		
		public void setHandler(Handler value) {
			_handler = value;
		}
		
    	public UpdateThread(Handler handler, SoapObject medicines) {
    		_handler = handler;
    		this.medicines = medicines;
    	}
    	
    	public void run() {
    		if(medicines != null) {
    			SQLiteDatabase database;
    		    // Opens its own connection to the file at DatabaseAdapter.getDatabasePath instead
    		    // of using a DatabaseAdapter instance.
    		    database = SQLiteDatabase.openDatabase(DatabaseAdapter.getDatabasePath(), null, SQLiteDatabase.OPEN_READWRITE);
    		    
    		    SQLiteStatement insertrecord;
    		    // Compiled once and reused for every row, with bindings replaced on each pass.
    		    insertrecord = database.compileStatement("INSERT INTO medicine (Name, RemoteId) VALUES (?, ?)");

    		    SQLiteStatement selectrecord;
    		    selectrecord = database.compileStatement("SELECT COUNT(_id) FROM medicine WHERE Name=?");

    		    SQLiteStatement updaterecord;
    		    updaterecord = database.compileStatement("UPDATE medicine SET RemoteId=? WHERE Name=?");
    		    
    		    // Each top-level property is one medicine with WerkzameStof and ID properties;
    		    // with none, nothing is written and no check date is stored.
    		    int ubound = medicines.getPropertyCount();
    		    if(ubound > 0) {
    		    			
   		    		// One transaction for the whole list: a SQLiteException leaves it unmarked, so
   		    		// endTransaction rolls back every row and the date is not saved, and the next
   		    		// check runs again.
   		    		database.beginTransaction();
   		    		try {
   		    			for(int index = 0; index < ubound; index++) {
   		    				SoapObject medicine = (SoapObject)medicines.getProperty(index);
   		    				// Name is the match key: rows that already have this Name only get
   		    				// their RemoteId replaced, all of them if the name repeats.
   		    				String name = medicine.getProperty("WerkzameStof").toString(); 
   		    				Integer id = Integer.parseInt(medicine.getProperty("ID").toString());
   		    				selectrecord.bindString(1, name);
   		    				Long recordcount = selectrecord.simpleQueryForLong();
   		   		    				
   		    				if(recordcount == 0) {
   		    					insertrecord.clearBindings();
   		    	    		    insertrecord.bindString(1, name);
   		    	    		    insertrecord.bindLong(2, id);   		    					
   		    					insertrecord.execute();
   		    				}
   		    				else {
   		    					updaterecord.clearBindings();
   		    					updaterecord.bindLong(1, id);   	
   		    					updaterecord.bindString(2, name);
   		    					updaterecord.execute();
   		    				}
   		    				// Read once, as onPause may clear it at any moment.
   		    				Handler handler = _handler;
   		    				if(handler != null) {   		    			
    	    					Message msg = handler.obtainMessage(UPDATE_ITEM_PROCESSED, index + 1, ubound);
    	    					handler.sendMessage(msg);
    	    				}
   		    			}
   		    			
   		    			database.setTransactionSuccessful();
   		    			
   		    			Time today = new Time();
   		    			today.setToNow();
   		    			
   		    			SharedPreferences settings = getSharedPreferences("dataCheck", MODE_PRIVATE);
   		    			// Stored as a date only; isUpdateNeeded reads it back with parse3339.
   		    			settings.edit().putString("lastCheckDate",today.format("%Y-%m-%d")).commit();   		    				
   		    		}
   		    		catch(SQLiteException ex) {
   		    			ex.printStackTrace();
   		    		}
   		    		finally {
   		    		    database.endTransaction();
   		    		}
    		    }
    		    insertrecord.close();
    		    selectrecord.close();
    		    updaterecord.close();
    		    database.close();
    		}
			
			// Sent whether or not rows were written, so the update dialog also closes after an
			// empty download.
			Handler handler = _handler;
			if(handler != null) {
				Message msg = handler.obtainMessage(UPDATE_FINISHED);
				handler.sendMessage(msg);
			}
    	}
    }
}
