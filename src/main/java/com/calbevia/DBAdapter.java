package com.calbevia;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens DB_NAME in the app's databases folder and creates the temps table when it is missing.
 * Each instance holds its own connection, so closing one screen's adapter leaves the others open.
 */
class DBAdapter extends SQLiteOpenHelper implements DBConstants {
	private SQLiteDatabase db;

	private DBAdapter(Context context) {
		super(context, DB_NAME, null, 1);
	}

	public static DBAdapter getDBAdapterInstance(Context context) {
		return new DBAdapter(context.getApplicationContext());
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Text columns start with the same values as a new TempInfo.
		db.execSQL("CREATE TABLE " + TABLE + " (" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + NAME + " TEXT, "
				+ TEMP + " REAL DEFAULT 0, " + TMIN + " REAL DEFAULT 0, " + TMAX + " REAL DEFAULT 0, "
				+ PRESSURE + " INTEGER DEFAULT 0, " + HUMID + " REAL DEFAULT 0, " + WSPEED + " REAL DEFAULT 0, "
				+ WDEG + " REAL DEFAULT 0, " + CLOUD + " REAL DEFAULT 0, " + DES + " TEXT DEFAULT '', "
				+ RAIN + " TEXT DEFAULT 'rain#0.00', " + TIME + " INTEGER DEFAULT 0, " + ICON + " TEXT DEFAULT '', "
				+ CTID + " INTEGER DEFAULT 0)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public SQLiteDatabase openDataBase() {
		db = getWritableDatabase();
		return db;
	}

	public void insertRecordsInDB(ContentValues values) {
		db.insert(TABLE, null, values);
	}
}
