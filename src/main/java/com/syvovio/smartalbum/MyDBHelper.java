/*
 * Opens the local SQLite database and, on first creation, builds its four tables: geo data per
 * file path, two tables with identical face columns, and a message table. Every column except the
 * ids, the read flag, the redirect flag and the message timestamp is stored as text.
 */
package com.syvovio.smartalbum;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MyDBHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "smartalbum";
	/**
	 * SQLiteOpenHelper compares this with the version stored in the file; raising it makes the
	 * helper call onUpgrade on existing databases instead of onCreate.
	 */
	private static final int DATABASE_VERSION = 1;

	public MyDBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String geoSQL = "Create table geoInfo("
				+ "_id integer primary key autoincrement,"
				+ "filepath text, "
				+ "filetime text, "
				+ "country text, "
				+ "province text, "
				+ "city text, "
				+ "district text, "
				+ "latitude text, "
				+ "longitude text "
				+ ");";
		String allFaceSQL = "Create table AllFaces("
				+ "_id integer primary key autoincrement,"
				+ "facepath text, "
				+ "facename text, "
				+ "faceId text, "
				+ "isCompare text, "
				+ "thumbnailPath text, "
				+ "isAction text "
				+ ");";
		String allImagesSQL = "Create table AllImages("
				+ "_id integer primary key autoincrement,"
				+ "facepath text, "
				+ "facename text, "
				+ "faceId text, "
				+ "isCompare text, "
				+ "thumbnailPath text, "
				+ "isAction text "
				+ ");";
		String msgSql = "Create table message_table("
				+ "_id integer primary key autoincrement,"
				+ "msg_type text, "
				+ "msg_title text, "
				+ "msg_content text, "
				+ "user_receiver text, "
				+ "user_sender text, "
				+ "msg_timestamp timestamp, "
				+ "readed  integer  , "
				+ "figure text, "
				+ "redirect_able integer, "
				+ "redirect_url text "
				+ ");";
		// Runs only when the database file does not exist yet, so table changes here do not reach
		// installed databases.
		db.execSQL(geoSQL);
		db.execSQL(allFaceSQL);
		db.execSQL(allImagesSQL);
		db.execSQL(msgSql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
