/*
 * Column names: BaseColumns' _ID and _COUNT plus a "message" column.
 */
package com.mivaria.operate;

import android.provider.BaseColumns;

public interface MessageTypeColumns extends BaseColumns {
    String MESSAGE_TYPE = "message";
}
