/*
 * Names the message table, inheriting the _ID and _COUNT column names from BaseColumns.
 */
package com.mivaria.operate;

import android.provider.BaseColumns;

public interface MessageColumns extends BaseColumns {
    public static final String TABLE_NAME = "message";
}
