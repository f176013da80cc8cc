/*
 * Stores event records in the SQLite table "log" as Base64 text of the protobuf-serialized event,
 * and reads, counts and deletes them by row id. Each call takes an SQLiteOpenHelper from the
 * caller; the constants give the create and drop statements for that helper to run. Writes run
 * inside transactions and swallow exceptions, so a failed insert or delete is silent. queryLogs
 * decodes rows back into EventRecord objects with their _id, ordered by ascending id, which with
 * AUTOINCREMENT is insertion order.
 */
package com.mivaria.operate;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Base64;

import com.mivaria.operate.im.message.PBThee;

import java.util.ArrayList;
import java.util.List;

/**
 * 日志存储类
 */
public class LogStorage {
    /**
     * 数据库表名
     */
    public static final String TABLE_NAME = "log";

    /**
     * 创建数据库表sql
     */
    public static final String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT," + "message TEXT" + ")";

    /**
     * 删除数据库表sql
     */
    public static final String DROP_TABLE_SQL = "DROP TABLE IF EXISTS " + TABLE_NAME;

    /**
     * 数据库表列
     */
    private interface Columns {
        /**
         * Event.toByteArray后的数据
         */
        String MESSAGE = "message";
    }

    /**
     * 写入日志
     *
     * @param dbHelper 数据库助手
     * @param log      日志
     */
    public static void insertLog(SQLiteOpenHelper dbHelper, EventRecord log) {
        if (dbHelper == null) {
            return;
        }
        SQLiteDatabase writableDB = null;
        try {
            writableDB = dbHelper.getWritableDatabase();
            writableDB.beginTransaction();
            ContentValues cv = new ContentValues();
            byte[] bytes = log.getEvent().toByteArray();
            // These flags must match the decode flags in queryLogs, or stored rows will not parse
            // back.
            String encode = new String(Base64.encode(bytes, Base64.NO_WRAP | Base64.URL_SAFE));
            cv.put(Columns.MESSAGE, encode);
            writableDB.insert(TABLE_NAME, null, cv);
            // Any exception before this line skips it, and endTransaction in finally then rolls
            // back the insert.
            writableDB.setTransactionSuccessful();
        } catch (Throwable t) {
            //忽略异常
        } finally {
            try {
                if (writableDB != null) {
                    writableDB.endTransaction();
                }
            } catch (Throwable t) {
                //忽略异常
            }

        }
    }

    /**
     * 查询日志
     *
     * @param dbHelper 数据库助手
     * @param offset   偏移量
     * @param limit    条数，负数全部
     * @return 日志
     */
    public static List<EventRecord> queryLogs(SQLiteOpenHelper dbHelper, int offset, int limit) {
        List<EventRecord> logs = new ArrayList<EventRecord>();
        if (dbHelper == null) {
            return logs;
        }
        Cursor cur = null;
        try {
            SQLiteDatabase writableDB = dbHelper.getWritableDatabase();
            String l = null;//限制数
            // This becomes SQLite's "offset,limit" clause; e.g. offset 20, limit 50 reads the 21st
            // to 70th rows by id. A negative limit leaves it null, so every row is read and the
            // offset is ignored.
            if (limit >= 0) {
                l = offset + "," + limit;
            }
            cur = writableDB.query(TABLE_NAME, null, null, null, null, null, "_id asc", l);
            int cursorCount = cur.getCount();
            if (cursorCount > 0) {
                cur.moveToFirst();
                // A row that fails to decode throws and ends the loop, so rows after it are not
                // returned either.
                for (int i = 0; i < cursorCount; i++) {
                    long id = cur.getLong(cur.getColumnIndex(BaseColumns._ID));
                    byte[] message = Base64.decode(cur.getString(cur.getColumnIndex(Columns.MESSAGE)).getBytes(),
                            Base64.NO_WRAP | Base64.URL_SAFE);
                    EventRecord log = new EventRecord(id, PBThee.Event.parseFrom(message));
                    logs.add(log);
                    cur.moveToNext();
                }
            }
        } catch (Throwable t) {
            //忽略异常，返回已读取的日志
        } finally {
            MiscUtils.closeQuietly(cur);
        }
        return logs;
    }

    /**
     * 删除日志
     *
     * @param dbHelper 数据库助手
     * @param id            {@link EventRecord}.id
     */
    public static void deleteLog(SQLiteOpenHelper dbHelper, String id) {
        SQLiteDatabase writableDB = dbHelper.getWritableDatabase();
        // Deleting an id that is not in the table affects no rows and does not throw.
        writableDB.delete(TABLE_NAME, BaseColumns._ID + "=?", new String[]{id});
    }

    /**
     * 删除日志
     *
     * @param dbHelper 数据库助手
     * @param logs     日志集合
     */
    public static void deleteLogs(SQLiteOpenHelper dbHelper, List<EventRecord> logs) {
        SQLiteDatabase writableDB = null;
        try {
            writableDB = dbHelper.getWritableDatabase();
            writableDB.beginTransaction();
            // getWritableDatabase returns the helper's open database, so each deleteLog joins this
            // transaction. If any delete throws, all of them are rolled back.
            for (int i = 0; i < logs.size(); i++) {
                deleteLog(dbHelper, String.valueOf(logs.get(i).getId()));
            }
            writableDB.setTransactionSuccessful();
        } catch (Throwable t) {
            //忽略异常
        } finally {
            try {
                if (writableDB != null) {
                    writableDB.endTransaction();
                }
            } catch (Throwable t) {
                //忽略异常
            }
        }
    }

    /**
     * 查询总日志数
     *
     * @param dbHelper 数据库助手
     * @return 总日志数，-1错误
     */
    public static long countLogs(SQLiteOpenHelper dbHelper) {
        // A null helper gives 0, while a query failure gives -1.
        if (dbHelper == null) {
            return 0;
        }
        String SQL_EVENT_TABLE_COUNT = "SELECT COUNT(*) FROM " + LogStorage.TABLE_NAME;
        Cursor cur = null;
        try {
            SQLiteDatabase readableDB = dbHelper.getReadableDatabase();
            cur = readableDB.rawQuery(SQL_EVENT_TABLE_COUNT, null);
            cur.moveToFirst();
            // COUNT(*) is read as int and then widened to the long return type.
            return cur.getInt(0);
        } catch (Throwable t) {
            // Any failure, such as a missing table, gives -1 so callers can tell it from an empty
            // table.
            return -1;
        } finally {
            MiscUtils.closeQuietly(cur);
        }
    }

    /**
     * 清空数据库
     *
     * @param dbHelper 数据库助手
     */
    public static void clearLogs(SQLiteOpenHelper dbHelper) {
        if (dbHelper == null) {
            return;
        }
        SQLiteDatabase writableDB = null;
        try {
            writableDB = dbHelper.getWritableDatabase();
            writableDB.beginTransaction();
            // A null where clause deletes every row. AUTOINCREMENT still keeps its last id, so
            // later inserts do not reuse old ids.
            writableDB.delete(TABLE_NAME, null, null);
            writableDB.setTransactionSuccessful();
        } catch (Throwable t) {
            //忽略异常
        } finally {
            try {
                if (writableDB != null) {
                    writableDB.endTransaction();
                }
            } catch (Throwable t) {
                //忽略异常
            }
        }
    }
}
