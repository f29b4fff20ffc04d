package com.cylalor.authcontrolmobilehl.database;

import android.content.Context;

import com.cylalor.authcontrolmobilehl.domain.configuration.ProvisioningManager;
import com.cylalor.authcontrolmobilehl.network.DatabaseOpenHelper;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * The Class DatabaseHelper.
 */
public class DatabaseHelper {
	
	/** The context. */
	private final Context context; 
	
	/**
	 * Instantiates a new database helper.
	 *
	 * @param context the context
	 */
	public DatabaseHelper(Context context) { 
		this.context = context;
		this.dbHelper = DatabaseOpenHelper.getInstance(context);
	}
	
	/** The database. */
	protected SQLiteDatabase database;
	
	/** The db helper. */
	private DatabaseOpenHelper dbHelper;
	
	/**
	 * Close.
	 */
	public void close() { 
		// After close, database stays null until the next open().
		dbHelper.close();
		database = null;
	}
	
	/**
	 * Open.
	 */
	public synchronized void open() { 
		if (dbHelper == null)
			dbHelper = DatabaseOpenHelper.getInstance(context);

		// The database is SQLCipher-encrypted and keyed by the provisioned client id. Opening
		// needs a non-null id, and only the same id can read existing data.
		database = dbHelper.getWritableDatabase(ProvisioningManager.getClientId().toCharArray());
	}
}
