/*
 * Generic ContentProvider over one SQLite table; subclasses supply the helper, table name, default
 * sort order, item URI base and URI patterns. onCreate must run first, since it builds the helper
 * and fills the matcher that each operation uses to split requests into the whole table
 * (URI_CONTENT) and one row by trailing id (URI_CONTENT_ITEM). Inserts and updates stamp the date
 * columns as zero-padded number strings, and changes are announced through the ContentResolver to
 * cursors registered by query.
 */
package com.quavotec.Altimeter.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.Date;

public abstract class BaseProvider extends ContentProvider {
    private static final String CLASSNAME = BaseProvider.class.getName();
    protected static final int URI_CONTENT = 1;
    protected static final int URI_CONTENT_ITEM = 2;
    private SQLiteOpenHelper mDbHelper;
    private final UriMatcher mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    protected abstract SQLiteOpenHelper newDbHelper();
    protected abstract void initUriMatcher(UriMatcher matcher);
    protected abstract String getTableName();
    protected abstract String getDefaultSortOrder();
    protected abstract Uri getContentItemBaseUri();

    @Override
    public boolean onCreate() {
        mDbHelper = newDbHelper();
        initUriMatcher(mUriMatcher);
        return true;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // An unmatched URI leaves the count at 0 and deletes nothing.
        int deletedCount = 0;
        final SQLiteDatabase db = mDbHelper.getWritableDatabase();
        final int uriType = mUriMatcher.match(uri);

        switch (uriType) {
            case URI_CONTENT:
                deletedCount = db.delete(getTableName(), selection, selectionArgs);
                break;

            case URI_CONTENT_ITEM:
                // A URI ending in 7 gives "_id=7", or with a selection "_id=7 AND (selection)", so
                // the caller's filter can only narrow that one row.
                String finalWhere = getItemWhere(uri);
                if (selection != null) {
                    finalWhere += " AND (" + selection + ")";
                }
                deletedCount = db.delete(getTableName(), finalWhere, selectionArgs);
                break;
        }

        // A delete without a selection notifies even when no rows were removed, while a filtered
        // delete notifies only on a real change.
        if (deletedCount > 0 || selection == null) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return deletedCount;
    }

    protected SQLiteOpenHelper getDbHelper() {
        return mDbHelper;
    }

    private static String getItemWhere(Uri uri) {
        return BaseCols._ID + "=" + ContentUris.parseId(uri);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        switch (mUriMatcher.match(uri)) {
            case URI_CONTENT:
                // Both stamps take the same instant, padded by formatNumber to 20 digits, so for
                // non-negative times text order matches time order, which deleteOldestRecord
                // relies on.
                final long now = new Date().getTime();

                if (!values.containsKey(BaseCols.COLUMN_DATE_CREATED)) {
                    values.put(BaseCols.COLUMN_DATE_CREATED, DbUtils.formatNumber(now));
                }

                if (!values.containsKey(BaseCols.COLUMN_DATE_MODIFIED)) {
                    values.put(BaseCols.COLUMN_DATE_MODIFIED, DbUtils.formatNumber(now));
                }

                final SQLiteDatabase db = mDbHelper.getWritableDatabase();
                long lastId = db.insert(getTableName(), null, values);

                // insert returns -1 on failure, so nothing is notified and null is returned; item
                // URIs also fall through to null.
                if (lastId >= 0) {
                    // The notification goes to the new row's URI built from getContentItemBaseUri,
                    // not to the URI passed in.
                    Uri lastUri = ContentUris.withAppendedId(getContentItemBaseUri(), lastId);
                    getContext().getContentResolver().notifyChange(lastUri, null);
                    return lastUri;
                }
                break;

            case URI_CONTENT_ITEM:
                break;
        }

        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(getTableName());

        switch (mUriMatcher.match(uri)) {
            case URI_CONTENT:
                // Only a projection of exactly {"_count"} on the collection URI takes this path,
                // answering with a one-row cursor from queryNumEntries; setting db skips the
                // builder query below, so the sort order goes unused.
                if (Arrays.equals(projection, new String[]{"_count"})) {
                    db = mDbHelper.getReadableDatabase();
                    final MatrixCursor matrixCursor = DbUtils.newCountCursor();
                    matrixCursor.addRow(new Object[]{DatabaseUtils.queryNumEntries(db, getTableName())});
                    cursor = matrixCursor;
                }
                break;

            case URI_CONTENT_ITEM:
                qb.appendWhere(getItemWhere(uri));
                break;
        }

        if (TextUtils.isEmpty(sortOrder)) {
            sortOrder = getDefaultSortOrder();
        }

        // Reached for item URIs, for collection URIs with any other projection, and for unmatched
        // URIs, which then query the whole table.
        if (db == null) {
            db = mDbHelper.getReadableDatabase();
            cursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        }

        if (cursor != null) {
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }

        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int updatedCount = 0;
        final SQLiteDatabase db = mDbHelper.getWritableDatabase();

        // Always overwrites any date_modified the caller passed, writing it into the caller's own
        // ContentValues object.
        values.put(BaseCols.COLUMN_DATE_MODIFIED, DbUtils.formatNumber((new Date().getTime())));

        switch (mUriMatcher.match(uri)) {
            case URI_CONTENT:
                updatedCount = db.update(getTableName(), values, selection, selectionArgs);
                break;

            case URI_CONTENT_ITEM:
                String finalWhere = getItemWhere(uri);
                if (selection != null) {
                    finalWhere += " AND (" + selection + ")";
                }
                updatedCount = db.update(getTableName(), values, finalWhere, selectionArgs);
                break;
        }

        // Unlike delete, update notifies only when at least one row changed.
        if (updatedCount > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return updatedCount;
    }

    public int getUriType(Uri uri) {
        return mUriMatcher.match(uri);
    }

    /**
     * Uses the "_count" projection that query answers directly; returns -1 when the resolver gives
     * no cursor or an empty one.
     */
    public static long getRecordCount(Context context, Uri providerUri) {
        Cursor cursor = context.getContentResolver().query(providerUri, new String[]{"_count"}, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    return cursor.getLong(0);
                }
            } finally {
                cursor.close();
            }
        }

        return -1;
    }

    /**
     * Removes at most the one row with the smallest created or modified stamp, picked by a
     * subquery on tableName, and returns the provider's delete count.
     */
    public static int deleteOldestRecord(Context context, Uri uri, String tableName, boolean deleteByDateModified) {
        return context.getContentResolver().delete(uri,
                BaseCols._ID + " IN (SELECT " + BaseCols._ID + " FROM " + tableName +
                        " ORDER BY " + (deleteByDateModified ? BaseCols.COLUMN_DATE_MODIFIED : BaseCols.COLUMN_DATE_CREATED) + " ASC LIMIT 1)",
                null);
    }
}
