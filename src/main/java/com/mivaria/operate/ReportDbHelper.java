/*
 * SQLite helper for a report database with two tables, log and receipt, each holding an
 * auto-increment id and a message text column.
 */
package com.mivaria.operate;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ReportDbHelper extends SQLiteOpenHelper {

    public static final String DB_NAME = "im_thee_report2.db";
    public static final int DB_VERSION = 1;

    public ReportDbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS log(_id INTEGER PRIMARY KEY AUTOINCREMENT,message TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS receipt(_id INTEGER PRIMARY KEY AUTOINCREMENT,message TEXT)");
    }

    /**
     * Raising DB_VERSION drops both tables and recreates them empty, so stored messages are lost,
     * not migrated.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS log");
        db.execSQL("DROP TABLE IF EXISTS receipt");
        onCreate(db);
    }
}
