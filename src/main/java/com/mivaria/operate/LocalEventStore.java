/*
 * Null models, empty ids and empty lists stop here; every other call goes straight to ReceiptStore
 * with the same helper.
 */
package com.mivaria.operate;

import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.util.List;

/**
 * Thin wrapper over ReceiptStore on the given helper, the receipt twin of RemoteEventStore.
 */
public class LocalEventStore {

    public final SQLiteOpenHelper db;

    public LocalEventStore(SQLiteOpenHelper db) {
        this.db = db;
    }

    public void insert(EventRecord model) {
        if (model == null) {
            return;
        }
        ReceiptStore.save(db, model);
    }

    /**
     * Offset and limit are passed on unchanged, with no bounds check.
     */
    public List<EventRecord> query(int offset, int limit) {
        return ReceiptStore.loadReceipts(db, offset, limit);
    }

    public void delete(String id) {
        if (!TextUtils.isEmpty(id)) {
            ReceiptStore.deleteById(db, id);
        }
    }

    public void remove(List<EventRecord> events) {
        // An empty batch stops here before any database call.
        if (events == null || events.size() == 0) {
            return;
        }
        ReceiptStore.deleteReceipts(db, events);
    }

    public long count() {
        return ReceiptStore.count(db);
    }

    public void clear() {
        ReceiptStore.clear(db);
    }
}
