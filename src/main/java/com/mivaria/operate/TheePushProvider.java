/*
 * Lets other components start DeliverService by calling into this provider. call hands the start
 * to ServiceLauncher, and every other provider operation is a stub that returns null or 0, so the
 * provider stores and serves no data.
 */
package com.mivaria.operate;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.mivaria.operate.im.port.control.service.DeliverService;

/**
 * Started by ServiceLauncher.startServiceViaProvider (content://<package>.TheePushProvider) where
 * a background service start is not allowed; it runs DeliverService in its own process.
 */
public class TheePushProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        // Returns true so the provider counts as loaded; it keeps no data that would need setting
        // up first.
        return true;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // Every method name, argument and extras bundle leads to the same start, and the null
        // return gives callers no result back.
        ServiceLauncher.startServiceFromProvider(getContext(), DeliverService.class);
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
