package com.beltanor.peykart.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.beltanor.peykart.IOManager;

import java.io.File;
import java.io.IOException;

/**
 * Holds the app's SQLite database, which is created from the schema bundled in the assets.
 * execQuery and execNonQuery open it again when it has been closed.
 */
public class DatabaseHelper {

	private static final String DATABASE_NAME = "peykart.db";
	private static final String SCHEMA_ASSET = "database/schema.sql";

	private static DatabaseHelper mInstance = null;
	private Context context;
	private SQLiteDatabase database;

	public static DatabaseHelper getInstance(Context context) {
		if (mInstance == null) {
			// Keeps the application context, not the caller's, so the singleton holds no activity.
			mInstance = new DatabaseHelper(context.getApplicationContext());
		}
		return mInstance;
	}

	private DatabaseHelper(Context context) {
		this.context = context;
	}

	/**
	 * Creates the database from the bundled schema unless it exists already. The schema holds
	 * one statement a line, each ending with a semicolon.
	 */
	public void createDatabase() throws IOException {
		File databaseFile = context.getDatabasePath(DATABASE_NAME);
		// An existing file is kept as is, so later changes to the schema asset never reach it.
		if (databaseFile.exists())
			return;
		String schema = IOManager.readLinesFromStream(context.getAssets().open(SCHEMA_ASSET));
		databaseFile.getParentFile().mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(databaseFile, null);
		try {
			// One transaction: a failing statement rolls back the statements before it.
			db.beginTransaction();
			// Split on semicolons, so no statement may hold one inside a string literal or trigger
			// body.
			for (String statement : schema.split(";")) {
				if (statement.trim().length() > 0)
					db.execSQL(statement);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			db.close();
		}
	}

	public void openDatabase() {
		if (database == null || !database.isOpen()) {
			database = SQLiteDatabase.openDatabase(context.getDatabasePath(DATABASE_NAME).getPath(), null,
					SQLiteDatabase.OPEN_READWRITE);
		}
	}

	public void execNonQuery(String sql) {
		openDatabase();
		database.execSQL(sql);
	}

	public Cursor execQuery(String sql) {
		openDatabase();
		// The caller owns the returned cursor and must close it.
		return database.rawQuery(sql, null);
	}

	public void close() {
		if (database != null)
			database.close();
	}
}
