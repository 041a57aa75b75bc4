/*
 * Holds the table names, column names and CREATE statements for the i_data, u_data, m_data and
 * i_location tables. DatabaseHepler runs the CREATE strings, and CommonDBM builds where clauses
 * from the column names. Field names and column values differ in places, so SQL must use the
 * values.
 */
package com.zendera.powerbeats.db;

/**
 * Table and column names of the local SQLite database
 */
public class SqliteCommon {
	
	/**
	 * i_ start with the name of the table field
	 * u_ start with the name of the table field, for the system user SQLite
	 * */
	
	
	/*********************** Table I operation field *************************
	 * {START}
	 */
	public static final String TABLE_MOVEMENTNAME = "i_data";
	/**
	 * i_data columns start with i_; the table has no primary key, so nothing stops two rows
	 * sharing an i_id.
	 */
	public static final String I_ID = "i_id";
	public static final String I_Start_date = "i_start_date";
	public static final String I_End_date = "i_end_date";
	public static final String I_Device_id = "i_device_id";
	/**
	 * Stored as VARCHAR(2); SQLite applies the column's TEXT affinity to a bare literal, so a
	 * clause such as i_flag = 2 compares against '2'.
	 */
	public static final String I_Flag = "i_flag";
	public static final String I_Speed = "i_speed";
	public static final String I_Duration = "i_duration";
	public static final String I_Steps = "i_steps";
	public static final String I_Distance = "i_distance";
	public static final String I_Calories = "i_calories";
	
	/**
	 * The S, W and R groups each repeat the duration, steps, distance and calories set as text
	 * columns.
	 */
	public static final String I_SDuration = "i_sduration";
	/**
	 * The column value is i_sspteps, not i_ssteps; the W and R step columns use the same spelling.
	 */
	public static final String I_SSteps = "i_sspteps";
	public static final String I_SDistance = "i_sdistance";
	public static final String I_SCalories = "i_SCalories";
	
	public static final String I_WDuration = "i_wduration";
	public static final String I_WSteps = "i_wspteps";
	public static final String I_WDistance = "i_wdistance";
	public static final String I_WCalories = "i_wCalories";
	
	
	
	public static final String I_RDuration = "i_rduration";
	public static final String I_RSteps = "i_rspteps";
	public static final String I_RDistance = "i_rdistance";
	public static final String I_RCalories = "i_rCalories";
	
	/**
	 * Year, month and day are separate text columns; CommonDBM.setMonth filters on all three to
	 * reach one day.
	 */
	public static final String I_YEAR = "i_year";
	public static final String I_MONTH = "i_month";
	public static final String I_DAY = "i_day";
	
	public static final String I_ISUPLOAD = "i_isupload";
	
	//User identity
	public static final String I_UID = "i_uid";
	
	//Latitude and longitude
	public static final String I_LATLOG = "i_latlog";
	
	
	public static final String I_MOVEMENTTYPE = "i_movement_type";
	
	public static final String I_MOVEMENTTYPESUB = "i_movement_type_sub";
	
	public static final String I_MOVEMENTFASTEST = "i_movement_fastest";
	
	
	/**
	 * Only i_steps and i_distance are INTEGER; every other column is text, so readers such as
	 * setMonth must parse numbers themselves.
	 */
	public static final String CREATE_MOVEMENT_TABLE = "CREATE TABLE "+SqliteCommon.TABLE_MOVEMENTNAME+"("+SqliteCommon.I_ID+
			"\t\tVARCHAR(50)\t ,"+SqliteCommon.I_Start_date+" VARCHAR(20) ,"+SqliteCommon.I_End_date+" VARCHAR(20) "+
			","+SqliteCommon.I_Device_id+" VARCHAR(10) ,"+SqliteCommon.I_Flag+" VARCHAR(2) ,"+SqliteCommon.I_Speed+" VARCHAR(10) "+
			","+SqliteCommon.I_Duration+" VARCHAR(10) ,"+SqliteCommon.I_Steps+" INTEGER ,"+SqliteCommon.I_Distance+" INTEGER "+
			","+SqliteCommon.I_Calories+" VARCHAR(10) ,"+SqliteCommon.I_SDuration+" VARCHAR(10) ,"+SqliteCommon.I_SSteps+" VARCHAR(10) "+
			","+SqliteCommon.I_SDistance+" VARCHAR(10) ,"+SqliteCommon.I_SCalories+" VARCHAR(10) ,"+
			SqliteCommon.I_WDuration+" VARCHAR(10) ,"+SqliteCommon.I_WSteps+" VARCHAR(10) "+
			","+SqliteCommon.I_WDistance+" VARCHAR(10) ,"+SqliteCommon.I_WCalories+" VARCHAR(10) ,"+
			SqliteCommon.I_RDuration+" VARCHAR(10) ,"+SqliteCommon.I_RSteps+" VARCHAR(10) "+
			","+SqliteCommon.I_RDistance+" VARCHAR(10) ,"+SqliteCommon.I_RCalories+" VARCHAR(10) ,"+
			SqliteCommon.I_YEAR+" VARCHAR(6) ,"+SqliteCommon.I_MONTH+" VARCHAR(2) ,"+SqliteCommon.I_DAY+" VARCHAR(2) "+
			","+SqliteCommon.I_ISUPLOAD+" VARCHAR(2) ,"+SqliteCommon.I_UID+" VARCHAR(10) ,"+
			SqliteCommon.I_LATLOG+" TEXT ,"+SqliteCommon.I_MOVEMENTTYPE+" VARCHAR(10) ,"+SqliteCommon.I_MOVEMENTTYPESUB+" VARCHAR(10) "+
			","+SqliteCommon.I_MOVEMENTFASTEST+" VARCHAR(10) "+
			","+SqliteCommon.I_MOVEMENTFINISH+" VARCHAR(2) "+
			")";
	/**
	 * Usable in the statement above only because it is a compile-time constant that gets inlined;
	 * if it stopped being one, that qualified forward reference would read null while the class
	 * initializes and put "null" into the SQL.
	 */
	public static final String I_MOVEMENTFINISH = "i_movement_finish";
	
	public static final String DROP_MOVEMENTTABLE = "DROP IF TABLE EXISTS i_data";

	/*********************** Table I operation field *************************
	 * {END}
	 */
	
	
	
//***********************************u_data CREATE TABLE *****************************************
	/**
	 * U start table name
	 * */
	public static final String TABLE_NAME = "u_data";

	/**
	 * Basic information record table data User START
	 * */
	
	public static final String USER_ID = "u_id";
	/**
	 * u_data columns start with u_; in the create statement u_id is INTEGER PRIMARY KEY, which
	 * SQLite treats as the rowid, so an insert without it gets a new id, and name, account,
	 * password and phone number are NOT NULL, so an insert missing any of them fails.
	 */
	public static final String USER_NAME = "u_name";
	public static final String USER_ACCOUNT = "u_account";
	public static final String USER_PASSWORD = "u_password";
	public static final String USER_PHONE_NUM = "u_phone_num";
	public static final String USER_HEIGHT = "u_height";
	public static final String USER_WEIGHT = "u_weight";
	public static final String USER_SEX = "u_sex";
	public static final String USER_PHONE_TYPE = "u_phone_type";
	
	/**
	 * CREATE table u_data
	 */
	
	public static final String CREATE_USER_TABLE = "CREATE TABLE "+SqliteCommon.TABLE_NAME+"("+SqliteCommon.USER_ID+
			"\t\tINTEGER\t\t\tPRIMARY KEY ,"+SqliteCommon.USER_NAME+"\tVARCHAR(20) NOT NULL ,"+SqliteCommon.USER_ACCOUNT+
			" VARCHAR(20) NOT NULL ,"+SqliteCommon.USER_PASSWORD+" VARCHAR(20) NOT NULL ,"+SqliteCommon.USER_PHONE_NUM+
			" VARCHAR(20) NOT NULL ,"+SqliteCommon.USER_HEIGHT+" VARCHAR(10) ,"+SqliteCommon.USER_WEIGHT+
			" VARCHAR(10) ,"+SqliteCommon.USER_SEX+" VARCHAR(10) ,"+SqliteCommon.USER_PHONE_TYPE+" VARCHAR(10) )";
	
	
	public static final String DROP_TABLE = "DROP IF TABLE EXISTS u_data";
	
	/**
	 * Basic information record table data User END
	 * */
//***********************************u_data CREATE TABLE *****************************************
	
	
	
	
//***********************************m_data CREATE TABLE *****************************************
	/**
	 * Basic information record table data MAC START
	 * */
	public static final String TABLE_MACNAME = "m_data";
	/**
	 * m_id is INTEGER PRIMARY KEY like u_id, and both m_name and m_address are NOT NULL.
	 */
	public static final String MAC_ID = "m_id";
	public static final String MAC_USERNAME = "m_name";
	public static final String MAC_ADDRESS = "m_address";
	
	/**
	 * CREATE table m_data name,address
	 */
	
	public static final String CREATE_MAC_TABLE = "CREATE TABLE "+SqliteCommon.TABLE_MACNAME+"("+SqliteCommon.MAC_ID+
			"\t\tINTEGER\t\t\tPRIMARY KEY ,"+SqliteCommon.MAC_USERNAME+"\tVARCHAR(20) NOT NULL ,"+SqliteCommon.MAC_ADDRESS+
			" VARCHAR(20) NOT NULL )";
	
	
	public static final String DROP_MACTABLE = "DROP IF TABLE EXISTS m_data";

	
	/**
	 * Basic information record table data MAC END
	 * */
//***********************************m_data CREATE TABLE *****************************************
	
	
	
	
	
//***********************************i_location CREATE TABLE *****************************************
	/**
	 * Basic information record table data Location START
	 * */
	public static final String TABLE_LOCATION = "i_location";
	/**
	 * l_id is INTEGER PRIMARY KEY; every other i_location column is NOT NULL, so an insert must
	 * supply all of them.
	 */
	public static final String L_ID = "l_id";
	
	//User identity
	public static final String L_UID = "l_uid";
	/**
	 * Latitude and longitude are separate VARCHAR(20) text columns here, unlike i_data's single
	 * i_latlog TEXT column.
	 */
	public static final String L_LATITUDE = "l_latitude";
	public static final String L_TIME = "l_time";
	public static final String L_ADDRESS = "l_address";
	public static final String L_LONGITUDE = "l_longitude";
	/**
	 * l_code comes before l_address in the CREATE statement, so the table's column order differs
	 * from the field order here; positional reads must follow the statement.
	 */
	public static final String L_CODE = "l_code";
	
	
	
	/**
	 * CREATE table i_location
	 */
	
	public static final String CREATE_LOCATION_TABLE = "CREATE TABLE "+SqliteCommon.TABLE_LOCATION+"("+SqliteCommon.L_ID+
			"\t\tINTEGER\t\t\tPRIMARY KEY ,"+SqliteCommon.L_UID+"\tVARCHAR(10) NOT NULL ,"+SqliteCommon.L_LATITUDE+
			"\tVARCHAR(20) NOT NULL ,"+SqliteCommon.L_TIME+"\tVARCHAR(50) NOT NULL ,"+SqliteCommon.L_CODE+
			"\tVARCHAR(50) NOT NULL ,"+SqliteCommon.L_ADDRESS+"\tVARCHAR(50) NOT NULL ,"+SqliteCommon.L_LONGITUDE+
			" VARCHAR(20) NOT NULL )";
	
	
	public static final String DROP_LOCATIONTABLE = "DROP IF TABLE EXISTS m_data";

	
	/**
	 * Basic information record table data Location END
	 * */
//***********************************i_location CREATE TABLE *****************************************
}
