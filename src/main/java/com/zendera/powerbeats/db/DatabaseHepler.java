/*
 * Opens or creates user.db and owns its schema: onCreate runs the create statements for five
 * tables, and onUpgrade drops all five and calls onCreate again. SQLiteOpenHelper picks which one
 * runs by comparing the stored version with DB_VERSION.
 */
package com.zendera.powerbeats.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Create a custom database
 * */
public class DatabaseHepler extends SQLiteOpenHelper {
    private static final String User_DB_NAME = "user.db";
    
    /**
     * Raising this runs onUpgrade on existing installs, which empties every table.
     */
    private static final int DB_VERSION = 7;
    
    private static final String Tag="UserDatabaseHepler"; 
	
	
	public DatabaseHepler(Context context) {
		super(context, User_DB_NAME, null, DB_VERSION);
	}

		
	@Override
	public void onCreate(SQLiteDatabase db) {
		/////////////////////////////////////////////////////////////////
		//table: u_data
		Log.e(Tag, "Create Table" + SqliteCommon.CREATE_USER_TABLE);
		db.execSQL(SqliteCommon.CREATE_USER_TABLE);
		System.out.println("--------------------");
		System.out.println("Create"+SqliteCommon.TABLE_NAME+ " Table Success!!!");
		
		
		/////////////////////////////////////////////////////////////////
		//table: m_data
		db.execSQL(SqliteCommon.CREATE_MAC_TABLE);
		System.out.println("--------------------");
		System.out.println("Create"+SqliteCommon.TABLE_MACNAME+" Table Success!!!");
		
		
		//////////////////////////////////////////////////////////////////
		//table: i_data
		db.execSQL(SqliteCommon.CREATE_MOVEMENT_TABLE);
		System.out.println("--------------------");
		System.out.println("Create"+SqliteCommon.TABLE_MOVEMENTNAME+" Table Success!!!");
		
		
		/////////////////////////////////////////////////////////////////
		//table: i_location
		db.execSQL(SqliteCommon.CREATE_LOCATION_TABLE);
		System.out.println("--------------------");
		System.out.println("Create"+SqliteCommon.TABLE_LOCATION+" Table Success!!!");
		
		
		/////////////////////////////////////////////////////////////////
		//table: u_match_speed
		String CREATE_MATCH_SPEED_TABLE = "CREATE TABLE u_match_speed(u_type INTEGER ,u_data VARCHAR(200) NOT NULL ,u_addtime TIME )";
		// This table's schema lives only here, not in SqliteCommon.
		db.execSQL(CREATE_MATCH_SPEED_TABLE);
		
		System.out.println("Create Table Success!!!");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Every table is dropped before recreation, so stored movement, user, device and location
		// rows are all lost; oldVersion and newVersion are not consulted.
		db.execSQL("DROP TABLE i_data");
		db.execSQL("DROP TABLE i_location");
		db.execSQL("DROP TABLE m_data");
		db.execSQL("DROP TABLE u_data");
		db.execSQL("DROP TABLE u_match_speed");
		System.out.println("--------------------");
		System.out.println("Update"+SqliteCommon.TABLE_NAME+ " Table Success!!!");
		
		onCreate(db);
	}

}
