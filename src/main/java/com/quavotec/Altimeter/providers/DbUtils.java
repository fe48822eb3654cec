/*
 * Static helpers for the providers: number-to-text formatting for stored and compared stamps, the
 * one-column "_count" cursor that BaseProvider.query fills, and a row count through the
 * ContentResolver.
 */
package com.quavotec.Altimeter.providers;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.net.Uri;

public class DbUtils {
    private DbUtils() {
    }

    public static String formatNumber(long number) {
        return formatNumber(number, false);
    }

    public static String formatNumber(long number, boolean sqlEscape) {
        // Pads to 20 characters with leading zeros, so 42 becomes "00000000000000000042";
        // sqlEscape then wraps the result in single quotes for direct use in SQL text.
        String str = String.format("%020d", number);
        if (sqlEscape) {
            str = DatabaseUtils.sqlEscapeString(str);
        }
        return str;
    }

    public static MatrixCursor newCountCursor() {
        return new MatrixCursor(new String[]{"_count"});
    }

    public static int getRecordCount(Context context, Uri providerUri) {
        // "COUNT(*)" is not the "_count" projection, so a BaseProvider collection URI runs it as
        // an ordinary query and SQLite computes the count; -1 means no cursor or no row.
        Cursor cursor = context.getContentResolver().query(providerUri, new String[]{"COUNT(*)"}, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    return cursor.getInt(0);
                }
            } finally {
                cursor.close();
            }
        }

        return -1;
    }
}
