/*
 * Creates and opens the SQLite file behind the stored backgrounds table, which the provider gets
 * through newDbHelper. The schema is created once, in onCreate, at version 1. Each row links a
 * background id to its purchase state and the URIs of its images.
 */
package com.quavotec.Altimeter.providers.backgrounds;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.quavotec.Altimeter.providers.DbUtils;

public class BackgroundsHelper extends SQLiteOpenHelper {
	
	private static final String DB_CREATOR= ""
		+ "CREATE TABLE " + BackgroundsContract.TABLE_NAME + " ( "
			+ BackgroundsContract._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ BackgroundsContract.COLUMN_DATE_CREATED + " TEXT NOT NULL DEFAULT " + DbUtils.formatNumber(0, true) + ", "
			+ BackgroundsContract.COLUMN_DATE_MODIFIED + " TEXT NOT NULL DEFAULT " + DbUtils.formatNumber(0, true) + ", "
			+ BackgroundsContract.COLUMN_BACKGROUND_ID + " INTEGER NOT NULL, "
			+ BackgroundsContract.COLUMN_PURCHASED + " TEXT NOT NULL, "
			+ BackgroundsContract.COLUMN_ORIGINAL_URI + " TEXT, "
			+ BackgroundsContract.COLUMN_URI_PORTRAIT + " TEXT, "
			+ BackgroundsContract.COLUMN_URI_LANDSCAPE + " TEXT, "
			+ BackgroundsContract.COLUMN_THUMBNAIL_URI + " TEXT"
		+ " )"
		;

	public static final String DATABASE_FILENAME = "backgrounds.sqlite";
	public static final int DB_VERSION= 1;
	
	public BackgroundsHelper(Context context) {
		super(context, DATABASE_FILENAME, null, DB_VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(DB_CREATOR);
	}
	
	/**
	 * The framework calls this only when the file's stored version is lower than DB_VERSION.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
