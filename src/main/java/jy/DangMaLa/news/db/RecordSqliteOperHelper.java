/*
 * Creates record.db at version 1; SQLiteOpenHelper runs onCreate only when the file is first made,
 * and that builds the single table.
 */
package jy.DangMaLa.news.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the database of the "record" table that RecordDao fills (scans and favorites). The column
 * order matters: RecordDao inserts with "values(null,?,?,?,?,?)".
 */
public class RecordSqliteOperHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "record.db";
	private static final int DB_VERSION = 1;

	public RecordSqliteOperHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// id is autoincrement, so the null that RecordDao binds first lets SQLite assign it; the
		// other five columns take the bound values in this order.
		db.execSQL("create table record (id integer primary key autoincrement, proid integer, name text, pic text, isfavorite integer, time integer)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
