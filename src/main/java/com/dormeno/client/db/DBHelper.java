/*
 * Defines the SQLite schema for the app. On first creation it builds the category, shout_info and
 * common_address tables, each with an autoincrement _id key; when the version rises it rebuilds
 * them. Every DB class constructs its own instance, and calling getWritableDatabase on it triggers
 * onCreate or onUpgrade as needed.
 */
package com.dormeno.client.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * All DB classes share the database file dormeno.db through this helper.
 */
public class DBHelper extends SQLiteOpenHelper {
	private static final int version = 1; // database version
	private static final String DB_NAME = "dormeno.db";

	public DBHelper(Context context) {
		// A null CursorFactory means default cursors. Raising version is what makes
		// SQLiteOpenHelper call onUpgrade on a database that already exists.
		super(context, DB_NAME, null, version);

	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		String category = "create table category"
				+ "(" 
				+ "_id integer primary key autoincrement,"

				+ "catId integer not null, "
				+ "parentId integer not null,"
				+ "catName text not null,"
				+ "isEnable integer not null,"
				+ "lastTime long not null"
				+ ") ";
		db.execSQL(category);

		String shout_info = "create table shout_info"
				+ "(" 
				+ "_id integer primary key autoincrement,"

				+ "requestId text not null,"
				+ "userMobile text not null,"
				+ "serviceType integer not null, "
				+ "serviceTime text not null,"
				+ "serviceAddr text not null,"
				+ "otherRequired text not null,"
				+ "latitude double not null,"
				+ "longitude double not null,"
				+ "responseCount integer not null,"
				+ "newResponseCount integer not null,"
				+ "logdate long"
				+ ") ";
		db.execSQL(shout_info);
		
		String common_address = "create table common_address"
				+ "(" 
				+ "_id integer primary key autoincrement,"

				+ "address text not null,"
				+ "latitude double not null,"
				+ "longitude double not null,"
				+ "logdate long"
				+ ") ";
		db.execSQL(common_address);
	}

	/*
	 * Drops the tables and creates them anew
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Because every table is dropped before onCreate runs, any version increase discards all
		// stored categories, requests and common addresses.
		db.execSQL("DROP TABLE IF EXISTS " + "category");
		db.execSQL("DROP TABLE IF EXISTS " + "shout_info");
		db.execSQL("DROP TABLE IF EXISTS " + "common_address");
		onCreate(db);
	}
}
