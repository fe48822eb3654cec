/*
 * Exercises the backgrounds content provider through ContentResolver on two URIs. The content URI
 * reads and writes the stored table. The virtual URI joins the built-in catalog with whatever rows
 * are stored. insert() takes alternating column/value strings after the id and purchase flag.
 * one() asserts that at least one row came back and leaves the cursor on it. Each test starts from
 * newProcess and reads the two URIs from BackgroundsContract.
 */
package com.quavotec.Altimeter.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.quavotec.Altimeter.TestSupport;
import com.quavotec.Altimeter.providers.backgrounds.BackgroundsContract;
import com.quavotec.Altimeter.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BackgroundsProviderTest {
    private final Context mApp = RuntimeEnvironment.getApplication();
    private final ContentResolver mResolver = mApp.getContentResolver();
    private Uri mContent;
    private Uri mVirtual;

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
        mContent = BackgroundsContract.getContentUri(mApp);
        mVirtual = BackgroundsContract.getVirtualContentUri(mApp);
    }

    private Cursor one(Uri uri, String selection) {
        Cursor cursor = mResolver.query(uri, null, selection, null, null);
        assertTrue(cursor.moveToFirst());
        return cursor;
    }

    private static String string(Cursor cursor, String column) {
        return cursor.getString(cursor.getColumnIndex(column));
    }

    private Uri insert(long backgroundId, int purchased, String... columnsAndValues) {
        ContentValues values = new ContentValues();
        values.put("background_id", backgroundId);
        values.put("purchased", purchased);
        // Pairs are read two at a time, so an odd count of strings throws
        // ArrayIndexOutOfBoundsException on the last one.
        for (int i = 0; i < columnsAndValues.length; i += 2) values.put(columnsAndValues[i], columnsAndValues[i + 1]);
        return mResolver.insert(mContent, values);
    }

    @Test
    public void storedRowsKeepTimestampsAndAnswerItemUrisAndCounts() {
        // Taken before the insert so it gives a lower bound on the timestamp the provider writes.
        long before = System.currentTimeMillis();
        Uri first = insert(1, 0);
        assertEquals(Uri.withAppendedPath(mContent, "1"), first);
        Cursor row = one(first, null);
        String created = string(row, "date_created");
        // Timestamps are epoch milliseconds written as zero-padded 20-digit decimal strings. For
        // example, formatNumber(5) gives nineteen zeros and then 5, so text order matches numeric
        // order.
        assertEquals(20, created.length());
        // On an insert without timestamps, the created and modified times are the same value.
        assertEquals(created, string(row, "date_modified"));
        assertTrue(Long.parseLong(created) >= before && Long.parseLong(created) <= System.currentTimeMillis());

        // Timestamps supplied by the caller on insert are kept as given.
        Uri second = insert(2, 0, "date_created", DbUtils.formatNumber(5), "date_modified", DbUtils.formatNumber(5));
        assertEquals("00000000000000000005", string(one(second, null), "date_created"));
        ContentValues values = new ContentValues();
        values.put("original_uri", "file:///x");
        // A caller's date_modified of 7 is replaced on update by the current time, which is why
        // the check below is >= before rather than equal to 7.
        values.put("date_modified", DbUtils.formatNumber(7));
        assertEquals(1, mResolver.update(second, values, null, null));
        row = one(second, null);
        assertEquals("file:///x", string(row, "original_uri"));
        assertTrue(Long.parseLong(string(row, "date_modified")) >= before);
        // A caller's OR stays inside the addressed row.
        values.put("original_uri", "file:///y");
        assertEquals(1, mResolver.update(first, values, "background_id=1 OR background_id=2", null));
        assertEquals("file:///x", string(one(second, null), "original_uri"));
        // The delete goes to row 3's item URI, so the OR does not reach row 1. Exactly one row
        // goes, leaving rows 1 and 2 for the counts.
        assertEquals(1, mResolver.delete(insert(3, 0), "background_id=3 OR background_id=1", null));

        // Two counting helpers agree, one returning long and one returning int.
        assertEquals(2L, BaseProvider.getRecordCount(mApp, mContent));
        assertEquals(2, DbUtils.getRecordCount(mApp, mContent));
        // Row 2 was inserted with date_created 5, far older than row 1's current time, so it is
        // the oldest row and the one removed, leaving background 1.
        assertEquals(1, BaseProvider.deleteOldestRecord(mApp, mContent, BackgroundsContract.TABLE_NAME, false));
        assertEquals("1", string(one(mContent, null), "background_id"));
        assertEquals(1, mResolver.delete(first, null, null));
        assertEquals(0L, BaseProvider.getRecordCount(mApp, mContent));

        // Collection URIs, stored or virtual, report the dir MIME type. Item URIs report the item
        // type, including a negative virtual id such as -2.
        assertEquals("vnd.android.cursor.dir/vnd.com.quavotec.Altimeter.backgrounds", mResolver.getType(mContent));
        assertEquals("vnd.android.cursor.item/vnd.com.quavotec.Altimeter.backgrounds", mResolver.getType(first));
        assertEquals("vnd.android.cursor.dir/vnd.com.quavotec.Altimeter.backgrounds", mResolver.getType(mVirtual));
        assertEquals("vnd.android.cursor.item/vnd.com.quavotec.Altimeter.backgrounds", mResolver.getType(Uri.withAppendedPath(mVirtual, "-2")));
    }

    @Test
    public void virtualRowsJoinStoredOnesWithEncryptedPurchaseAndGeneratingFlag() {
        // The flag is supplied as a plain 1, and the provider encrypts it on the way in.
        insert(4, 1, "uri_portrait", "file:///night");
        String stored = string(one(mContent, null), "purchased");
        assertNotEquals("1", stored);
        assertEquals("true", Utils.Security.decrypt(mApp, stored));

        Cursor rows = mResolver.query(mVirtual, null, null, null, null);
        // The virtual cursor has 14 columns, the stored ones plus the catalog's virtual_ columns.
        assertEquals(14, rows.getColumnCount());
        // The catalog comes back in this fixed order, with the free -1 first and the paid -2 last.
        // Starting times are milliseconds after midnight. For example, Sunset's 19 * 3600000 +
        // 1800000 is 19:30 and Evening's is 18:00.
        long[] ids = {-1, 1, 2, 3, 4, -2};
        String[] names = {"Simple", "Morning", "Sunset", "Evening", "Night", "Your own"};
        double[] prices = {0, 0.99, 0.99, 0.99, 0.99, 1.99};
        long[] starts = {0, 5 * 3600000L, 19 * 3600000L + 1800000L, 18 * 3600000L, 20 * 3600000L, 0};
        for (int i = 0; i < ids.length; i++) {
            assertTrue(rows.moveToNext());
            assertEquals(ids[i], rows.getLong(rows.getColumnIndex("background_id")));
            assertEquals(names[i], string(rows, "virtual_name"));
            assertEquals(prices[i], rows.getDouble(rows.getColumnIndex("virtual_price")), 0);
            assertEquals(starts[i], rows.getLong(rows.getColumnIndex("virtual_starting_time")));
            // Only background 4 has a stored row, so only it shows purchased 1 and a stored URI.
            // Every other catalog row reads 0 and null.
            assertEquals(ids[i] == 4 ? 1 : 0, rows.getInt(rows.getColumnIndex("purchased")));
            assertEquals(ids[i] == 4 ? "file:///night" : null, string(rows, "uri_portrait"));
        }

        ContentValues unpaid = new ContentValues();
        unpaid.put("purchased", 0);
        // A plain 0 written through the stored URI with a selection is read back as 0 through the
        // virtual item. Column 2 is read there as the purchased flag.
        assertEquals(1, mResolver.update(mContent, unpaid, "background_id=4", null));
        Uri night = Uri.withAppendedPath(mVirtual, "4");
        assertEquals(0, one(night, null).getInt(2));

        // Column 13 is the last virtual column, virtual_being_generated.
        ContentValues generating = new ContentValues();
        generating.put("virtual_being_generated", 1);
        // The generating flag is set through a virtual item URI and changes only that row, so -2
        // still reads 0.
        assertEquals(1, mResolver.update(night, generating, null, null));
        assertEquals(1, one(night, null).getInt(13));
        assertEquals(0, one(Uri.withAppendedPath(mVirtual, "-2"), null).getInt(13));
        generating.put("virtual_being_generated", 0);
        // Through the virtual collection URI the flag reaches all six catalog rows, stored or not,
        // so the update count is 6.
        assertEquals(6, mResolver.update(mVirtual, generating, null, null));
        assertEquals(0, one(night, null).getInt(13));
        // The purchased flag cannot be changed through the virtual URI, so no row is counted. The
        // -2 row still has no stored original_uri.
        assertEquals(0, mResolver.update(mVirtual, unpaid, null, null));
        assertNull(string(one(Uri.withAppendedPath(mVirtual, "-2"), null), "original_uri"));
    }
}
