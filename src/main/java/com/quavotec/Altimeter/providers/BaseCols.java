/*
 * Column names shared by providers: BaseColumns' _id plus creation and modification stamps.
 */
package com.quavotec.Altimeter.providers;

import android.provider.BaseColumns;

public interface BaseCols extends BaseColumns {
    public static final String COLUMN_DATE_CREATED = "date_created";
    public static final String COLUMN_DATE_MODIFIED = "date_modified";
}
