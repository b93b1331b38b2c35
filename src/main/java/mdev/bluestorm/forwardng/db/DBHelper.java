/*
 * Wraps one SQLite database of four tables. Call openDb before any insert or clearTable, since
 * those use myDb, which is null until then and again after close. Only survey_data survives
 * clearTable.
 */
package mdev.bluestorm.forwardng.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Local store: the /content reply (mc_data, htv_ba, htv_data) and the surveys answered (survey_data).
 */
public class DBHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "forwardng.db";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade, which changes nothing.
	 */
	private static final int DB_VERSION = 1;
	/**
	 * Set by openDb and cleared by close. Every insert and clearTable goes through it.
	 */
	private SQLiteDatabase myDb;

	public DBHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs once, when the database file is first created. Each table gets an autoincrement
		// _id.
		db.execSQL("CREATE TABLE mc_data (_id INTEGER PRIMARY KEY AUTOINCREMENT, _manifesto TEXT, _candidate TEXT)");
		db.execSQL("CREATE TABLE htv_ba (_id INTEGER PRIMARY KEY AUTOINCREMENT, _before TEXT, _after TEXT)");
		db.execSQL("CREATE TABLE htv_data (_id INTEGER PRIMARY KEY AUTOINCREMENT, _step TEXT, _step_desc TEXT)");
		db.execSQL("CREATE TABLE survey_data (_id INTEGER PRIMARY KEY AUTOINCREMENT, _survey_id TEXT, _profile TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// only version 1 exists
	}

	public void openDb() {
		myDb = getWritableDatabase();
	}

	// The cached content is replaced as a whole; answered surveys stay.
	public void clearTable() {
		// A null where clause deletes every row.
		myDb.delete("mc_data", null, null);
		myDb.delete("htv_ba", null, null);
		myDb.delete("htv_data", null, null);
	}

	public void insertData(String manifesto, String candidate) {
		ContentValues cv = new ContentValues();
		cv.put("_manifesto", manifesto);
		cv.put("_candidate", candidate);
		myDb.insert("mc_data", null, cv);
	}

	public void insertHTVBA(String before, String after) {
		ContentValues cv = new ContentValues();
		cv.put("_before", before);
		cv.put("_after", after);
		myDb.insert("htv_ba", null, cv);
	}

	public void insertHTVStep(String step, String desc) {
		ContentValues cv = new ContentValues();
		cv.put("_step", step);
		cv.put("_step_desc", desc);
		myDb.insert("htv_data", null, cv);
	}

	/**
	 * The table has no uniqueness constraint, so each call adds a row.
	 */
	public void insertSurvey(String surveyId, String profileId) {
		ContentValues cv = new ContentValues();
		cv.put("_survey_id", surveyId);
		cv.put("_profile", profileId);
		myDb.insert("survey_data", null, cv);
	}

	@Override
	public synchronized void close() {
		super.close();
		// Because myDb is cleared, openDb must be called again before the next insert.
		myDb = null;
	}
}
