/*
 * Reads and writes the single configuration record, the row with id 1 of tbl_configuration,
 * through the database that DatabaseHelper opens with a key from
 * ProvisioningManager.getClientId(). Each public method calls open(), runs one query, insert or
 * update, then calls close(), so no connection stays open between calls. getConfiguration maps the
 * row's columns by position into a Configuration. insertConfiguration and updateConfiguration
 * write every field by column name. updateSecurityStrings rewrites only the two counter columns
 * from ProvisioningManager's current values.
 */
package com.cylalor.authcontrolmobilehl.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.cylalor.authcontrolmobilehl.domain.configuration.ProvisioningManager;
import com.cylalor.authcontrolmobilehl.exception.ProvisioningException;
import com.cylalor.authcontrolmobilehl.model.Configuration;

import net.sqlcipher.SQLException;

/**
 * The inherited protected database field is set only between open() and close(), and close() sets
 * it back to null.
 */
public class ConfigurationDao extends DatabaseHelper {
	
	public ConfigurationDao(Context context) {
		super(context);
	}

	/**
	 * Returns a new Configuration that is never null; when there is no row with id 1, it comes
	 * back as freshly constructed with no setter called. A database SQLException is rethrown as
	 * ProvisioningException with the same message.
	 */
	public Configuration getConfiguration() throws ProvisioningException {
		Configuration config = new Configuration();
		open();
		Cursor c = null;
		try{
			String selectQuery = "SELECT * from tbl_configuration WHERE id = 1";
			c = database.rawQuery(selectQuery, null);
			// Only a result of exactly one row fills the object; zero rows leave it untouched.
			if( c.getCount() == 1 ){
				c.moveToFirst();
				
				// SELECT * makes the reads positional. Indexes 0 to 31 must follow the table's
				// column order, and adding or reordering a column shifts them.
				int configRow_id = c.getInt(0);
				if( configRow_id == 1 ){ // Only the record with id 1 has valid data
					config.setConfigurationDate(c.getString(1));
					config.setModificationDate(c.getString(2));
					config.setServer(c.getString(3));
					config.setApplication(c.getString(4));
					config.setPort(c.getInt(5));
					// Flags such as ssl, local, oath, pin and push are stored and read as
					// integers, not booleans.
					config.setSsl(c.getInt(6));
					config.setUsername(c.getString(7));
					config.setProvisionCode(c.getString(8));
					config.setSiteId(c.getString(9));
					config.setPushId(c.getString(10));
					config.setResponseCode(c.getInt(11));
					config.setErrorDescription(c.getString(12));
					config.setLocal(c.getInt(13));
					config.setOath(c.getInt(14));
					config.setPin(c.getInt(15));
					config.setPush(c.getInt(16));
					config.setVersion(c.getString(17));
					config.setProvisionRequestId(c.getString(18));
					config.setProvisionResult(c.getString(19));
					config.setProvisionError(c.getString(20));
					config.setProvisionId(c.getString(21));
					config.setSecurityStringIndexFromCore( c.getInt(22)  );
					config.setSecurityStringRemains( c.getInt(23) );
					config.setPromptForPinOtcExtraction( c.getInt(24) );
					config.setAllowUserToBrowseStrings( c.getInt(25) );
					config.setSupportEmailAddress( c.getString(26) );
					config.setSupportPhoneFlag( c.getInt(27) );
					config.setShowSettings( c.getInt(28) );
					config.setSyncIndexFlag(c.getInt(29));
					config.setRawSecurityStrings(c.getString(30));
					config.setExtraData(c.getString(31));
				}				
			} 
		} 
		catch(SQLException exc){
			// Only the message string is passed on, so the SQLException object itself does not
			// reach the caller.
			throw ProvisioningException.fromMessage( exc.getMessage() );
		}
		finally {
			// Closing here also closes the database opened above, on both the success and the
			// error path; a failed query leaves no cursor to close.
			if (c != null) c.close();
			close();
		}
		return config;
	}
	/**
	 * Inserts every field, id included, as a new row and returns the value of database.insert: the
	 * new row's id, or -1 when the insert fails.
	 */
	public Long insertConfiguration(Configuration config) {
		ContentValues configValues = new ContentValues();
		// The id is written explicitly, so only a record whose getRowId() is 1 becomes the row
		// that getConfiguration and updateSecurityStrings use.
		configValues.put("id", config.getRowId() );
		configValues.put("configuration_date", config.getConfigurationDate());
		configValues.put("modification_date", config.getModificationDate());
		configValues.put("server", config.getServer());
		configValues.put("application", config.getApplication());
		configValues.put("port", config.getPort());
		configValues.put("ssl", config.getSsl());
		configValues.put("username", config.getUsername());
		configValues.put("provisioncode", config.getProvisionCode());
		configValues.put("siteid", config.getSiteId());
		configValues.put("pushid", config.getPushId());
		configValues.put("responsecode", config.getResponseCode());
		configValues.put("error_description", config.getErrorDescription());
		configValues.put("local", config.getLocal());
		configValues.put("oath", config.getOath());
		configValues.put("pin", config.getPin());
		configValues.put("push", config.getPush());
		configValues.put("version", config.getVersion());
		configValues.put("provisionrequestid", config.getProvisionRequestId());
		configValues.put("provisionresult", config.getProvisionResult());
		configValues.put("provisionerror", config.getProvisionError());
		configValues.put("provisionid", config.getProvisionId());
		// The key securitystringindexfromcore pairs with getSecurityStringIndexFromCore. Keep the column
		// keys the same here, in updateConfiguration and in updateSecurityStrings.
		configValues.put("securitystringindexfromcore", config.getSecurityStringIndexFromCore());
		configValues.put("securitystringremains", config.getSecurityStringRemains());		
		configValues.put("promptforpinotcextraction", config.getPromptForPinOtcExtraction());
		configValues.put("allowusertobrowsestrings", config.getAllowUserToBrowseStrings());
		configValues.put("supportemailaddress", config.getSupportEmailAddress());
		// The column supportphonenumber takes the getSupportPhoneFlag value, and syncindex takes
		// getSyncIndexFlag. The column names differ from the getter names, and getConfiguration
		// reads these columns back at indexes 27 and 29.
		configValues.put("supportphonenumber", config.getSupportPhoneFlag());
		configValues.put("showsettings", config.getShowSettings());
		configValues.put("syncindex", config.getSyncIndexFlag());
		configValues.put("rawsecuritystrings", config.getRawSecurityStrings());
		configValues.put("extradata", config.getExtraData());
		// The values are built before open(), so the database is held only for the single insert
		// call.
		open();
		long rowId = database.insert("tbl_configuration", null, configValues);
		close();
		return rowId;
	}
	
	/**
	 * Writes every field to the row whose id equals config.getRowId(). The long returned is the
	 * count of rows that database.update changed, not a row id: 1 when that row exists, and 0 when
	 * it does not, in which case nothing is written.
	 */
	public long updateConfiguration(Configuration config) {
		ContentValues configValues = new ContentValues();
		configValues.put("id", config.getRowId() );
		configValues.put("configuration_date", config.getConfigurationDate());
		configValues.put("modification_date", config.getModificationDate());
		configValues.put("server", config.getServer());
		configValues.put("application", config.getApplication());
		configValues.put("port", config.getPort());
		configValues.put("ssl", config.getSsl());
		configValues.put("username", config.getUsername());
		configValues.put("provisioncode", config.getProvisionCode());
		configValues.put("siteid", config.getSiteId());
		configValues.put("pushid", config.getPushId());
		configValues.put("responsecode", config.getResponseCode());
		configValues.put("error_description", config.getErrorDescription());
		configValues.put("local", config.getLocal());
		configValues.put("oath", config.getOath());
		configValues.put("pin", config.getPin());
		configValues.put("push", config.getPush());
		configValues.put("version", config.getVersion());
		configValues.put("provisionrequestid", config.getProvisionRequestId());
		configValues.put("provisionresult", config.getProvisionResult());
		configValues.put("provisionerror", config.getProvisionError());
		configValues.put("provisionid", config.getProvisionId());
		configValues.put("securitystringindexfromcore", config.getSecurityStringIndexFromCore());
		configValues.put("securitystringremains", config.getSecurityStringRemains());		
		configValues.put("promptforpinotcextraction", config.getPromptForPinOtcExtraction());
		configValues.put("allowusertobrowsestrings", config.getAllowUserToBrowseStrings());
		configValues.put("supportemailaddress", config.getSupportEmailAddress());
		configValues.put("supportphonenumber", config.getSupportPhoneFlag());
		configValues.put("showsettings", config.getShowSettings());
		configValues.put("syncindex", config.getSyncIndexFlag());
		configValues.put("rawsecuritystrings", config.getRawSecurityStrings());
		configValues.put("extradata", config.getExtraData());
		open();
		long rowId = database.update("tbl_configuration", configValues, "id =?", new String[]{String.valueOf(config.getRowId())});
		close();
		return rowId;
	}
	
	/**
	 * Copies only ProvisioningManager.getTokenIdx() and getRemainingTokens() into row 1 and leaves
	 * every other column as it is. Returns the number of rows changed. getConfiguration returns
	 * the updated counters only after this has run.
	 */
	public Long updateSecurityStrings() {
		ContentValues configValues = new ContentValues();
		configValues.put("securitystringindexfromcore", ProvisioningManager.getTokenIdx());
		configValues.put("securitystringremains", ProvisioningManager.getRemainingTokens());
		open();
		// The id is fixed at "1" instead of being taken from a Configuration, which matches the
		// single row that getConfiguration reads.
		long rowId = database.update("tbl_configuration", configValues, "id =?", new String[]{ "1" });
		close();
		return rowId;
	}
	
}
