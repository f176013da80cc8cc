/*
 * Wraps an SQLite helper and passes each event log operation, with that database, to LogStorage.
 * It skips inserting null records and skips deletes given an empty key or a null or empty list.
 */
package com.mivaria.operate;

import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.util.List;

public class RemoteEventStore {

    public final SQLiteOpenHelper db;

    public RemoteEventStore(SQLiteOpenHelper db) {
        this.db = db;
    }

    public void insert(EventRecord model) {
        if (model == null) {
            return;
        }
        LogStorage.insertLog(db, model);
    }

    /**
     * limit and offset go to LogStorage unchanged, for paging through stored events.
     */
    public List<EventRecord> query(int limit, int offset) {
        return LogStorage.queryLogs(db, limit, offset);
    }

    public void delete(String first) {
        if (!TextUtils.isEmpty(first)) {
            LogStorage.deleteLog(db, first);
        }
    }

    public void remove(List<EventRecord> events) {
        if (events == null || events.size() == 0) {
            return;
        }
        LogStorage.deleteLogs(db, events);
    }

    public long count() {
        return LogStorage.countLogs(db);
    }

    public void clear() {
        LogStorage.clearLogs(db);
    }
}
