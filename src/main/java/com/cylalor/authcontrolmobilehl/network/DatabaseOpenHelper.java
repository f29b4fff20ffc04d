/*
 * Opens the process's one SQLCipher database, which holds the stored configuration in a single
 * table. getInstance builds the helper once, and the base class calls onCreate for a new file,
 * onUpgrade when the version rises and onOpen on every open.
 */
package com.cylalor.authcontrolmobilehl.network;

import android.content.Context;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * One helper per process, so every caller shares the same open SQLCipher connection.
 */
public class DatabaseOpenHelper extends SQLiteOpenHelper {

	/**
	 * Shared by every caller, with the context from the first call.
	 */
	private static DatabaseOpenHelper instance;

	public static final String DATABASE_NAME = "AuthControl.db";
	/**
	 * Raising this version runs onUpgrade, which drops the table and discards all stored
	 * configuration.
	 */
	public static final int DATABASE_VERSION = 1;
	
	private DatabaseOpenHelper(Context context) {
		// The null factory makes the library use its default cursors.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Synchronized so concurrent first calls build only one helper. The context from the first
	 * call is kept, and later context arguments are ignored.
	 */
	public static synchronized DatabaseOpenHelper getInstance(Context context) {

		if (instance == null) {
			instance = new DatabaseOpenHelper(context);
		}
		return instance;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {

		// Runs only when the database file is new. The column order matters to any code that reads
		// columns by position.
		db.execSQL("CREATE TABLE tbl_configuration (id INTEGER PRIMARY KEY, "
				+ "configuration_date TEXT, modification_date TEXT, server TEXT, application TEXT, "
				+ "port INTEGER, ssl INTEGER, username TEXT, provisioncode TEXT, siteid TEXT, pushid TEXT, "
				+ "responsecode INTEGER, error_description TEXT, local INTEGER, oath INTEGER, pin INTEGER, "
				+ "push INTEGER, version TEXT, provisionrequestid TEXT, provisionresult TEXT, provisionerror TEXT, "
				+ "provisionid TEXT, securitystringindexfromcore INTEGER, securitystringremains INTEGER, "
				+ "promptforpinotcextraction INTEGER, allowusertobrowsestrings INTEGER, supportemailaddress TEXT, "
				+ "supportphonenumber TEXT, showsettings INTEGER, syncindex INTEGER, rawsecuritystrings TEXT)");
		// The security strings (extra data) follow the given columns, at index 31.
		db.execSQL("ALTER TABLE tbl_configuration ADD COLUMN extradata TEXT");
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
		if (!db.isReadOnly()) {
			db.execSQL("PRAGMA foreign_keys=ON;");
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drop older table if existed
		db.execSQL("DROP TABLE IF EXISTS tbl_configuration");
		// Create tables again
		onCreate(db);
	}

}
