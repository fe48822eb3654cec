/*
 * Holds six fixed background entries in memory: the default, four predefined ones and the custom
 * one. They are built at creation and renamed on configuration changes. Calls on the stored table
 * go to BaseProvider, but insert and update first rewrite the purchased column through
 * Utils.Security.encrypt. A virtual query builds a MatrixCursor in which every row runs a nested
 * stored query and decrypts purchased back into 0 or 1. A virtual update only toggles the
 * in-memory being-generated flag and then notifies observers of the given URI.
 */
package com.quavotec.Altimeter.providers.backgrounds;

import android.content.ContentValues;
import android.content.UriMatcher;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import com.quavotec.Altimeter.R;
import com.quavotec.Altimeter.providers.BaseProvider;
import com.quavotec.Altimeter.utils.Sys;
import com.quavotec.Altimeter.utils.Utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves stored rows for URI_CONTENT and URI_CONTENT_ITEM through the base class. For the virtual
 * path it builds rows from an in-memory table keyed by background id, joining each entry with the
 * stored row that has the same background_id.
 */
public class BackgroundsProvider extends BaseProvider {

	private static final String CLASSNAME= BackgroundsProvider.class.getName();
	/**
	 * Match codes for the virtual list and item paths, used next to the base class's URI_CONTENT
	 * and URI_CONTENT_ITEM.
	 */
	private static final int URI_VIRTUAL_CONTENT= 10;
	private static final int URI_VIRTUAL_CONTENT_ITEM= 11;
	/**
	 * Keyed by background id. LinkedHashMap keeps insertion order, so virtual listings come out as
	 * -1, 1, 2, 3, 4, -2. Each Bundle holds the VIRTUAL_COLUMN_* values of one entry.
	 */
	private final Map<Long, Bundle> mVirtualTable= new LinkedHashMap<Long, Bundle>();
	
	@Override
	public boolean onCreate() {
		// The table must be filled first, because updateVirtualTable only renames keys that are
		// already present.
		initVirtualTable();
		updateVirtualTable();
		return super.onCreate();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Names come from string resources, so a locale change needs them reloaded. The other
		// virtual values do not depend on configuration.
		updateVirtualTable();
	}

	@Override
	protected void initUriMatcher(UriMatcher uriMatcher) {
		// A null path matches the bare authority and "#" matches a numeric segment. The "*" after
		// the virtual segment matches any single segment, so a non-numeric virtual item id still
		// matches here and is only rejected when parsed.
		uriMatcher.addURI(BackgroundsContract.getAuthority(getContext()), null, URI_CONTENT);
		uriMatcher.addURI(BackgroundsContract.getAuthority(getContext()), "#", URI_CONTENT_ITEM);
		uriMatcher.addURI(BackgroundsContract.getAuthority(getContext()), BackgroundsContract.PATH_VIRTUAL, URI_VIRTUAL_CONTENT);
		uriMatcher.addURI(BackgroundsContract.getAuthority(getContext()), BackgroundsContract.PATH_VIRTUAL + "/*", URI_VIRTUAL_CONTENT_ITEM);
	}
	
	@Override
	protected SQLiteOpenHelper newDbHelper() {
		return new BackgroundsHelper(getContext());
	}

	@Override
	protected String getTableName() {
		return BackgroundsContract.TABLE_NAME;
	}

	@Override
	protected Uri getContentItemBaseUri() {
		return BackgroundsContract.getContentIdUriBase(getContext());
	}

	@Override
	protected String getDefaultSortOrder() {
		return null;
	}

	@Override
	public String getType(Uri uri) {
		// Virtual URIs report the same MIME types as stored ones. An unmatched URI yields null.
		String result= null;
		switch (getUriType(uri)) {
			case URI_CONTENT:
			case URI_VIRTUAL_CONTENT:
				result= BackgroundsContract.getContentType(getContext());
				break;
			case URI_CONTENT_ITEM:
			case URI_VIRTUAL_CONTENT_ITEM:
				result= BackgroundsContract.getContentItemType(getContext());
				break;
		}
		return result;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Callers pass purchased as an integer. It is turned into encrypted text before the base
		// class writes it.
		return super.insert(uri, updateColumnPurchasedToInternalValue(values));
	}
	
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		MatrixCursor result= null;
		
		switch (getUriType(uri)) {
			case URI_CONTENT:
			case URI_CONTENT_ITEM:
				return super.query(uri, projection, selection, selectionArgs, sortOrder);

			case URI_VIRTUAL_CONTENT:
			case URI_VIRTUAL_CONTENT_ITEM:
				// This column order must match the order in which addVirtualItem adds values to
				// each row: stored columns first, then VIRTUAL_COLUMNS.
				List<String> columns= new ArrayList<String>();
				columns.add(BackgroundsContract._ID);
				columns.add(BackgroundsContract.COLUMN_BACKGROUND_ID);
				columns.add(BackgroundsContract.COLUMN_PURCHASED);
				columns.add(BackgroundsContract.COLUMN_ORIGINAL_URI);
				columns.add(BackgroundsContract.COLUMN_URI_PORTRAIT);
				columns.add(BackgroundsContract.COLUMN_URI_LANDSCAPE);
				columns.add(BackgroundsContract.COLUMN_THUMBNAIL_URI);
				for (String col : BackgroundsContract.VIRTUAL_COLUMNS) {
					columns.add(col);
				}
				result= new MatrixCursor(columns.toArray(new String[] {}));
				switch (getUriType(uri)) {
					case URI_VIRTUAL_CONTENT:
						// Each entry yields one row, in the map's insertion order.
						for (long id : mVirtualTable.keySet())
							addVirtualItem(result, id);
						break;
						
					case URI_VIRTUAL_CONTENT_ITEM:
						// A non-numeric segment is logged, and the cursor is returned without a row
						// for it or for an id that is not in the virtual table.
						try {
							long id= Long.parseLong(uri.getLastPathSegment());
							if (mVirtualTable.containsKey(id))
								addVirtualItem(result, id);
						} catch (Throwable tr) {
							Log.e(CLASSNAME, "", tr);
						}
						break;
				}
				break;
		}

		// Only cursors built here reach this, since the stored branches returned earlier.
		// Observers of a virtual URI hear the notifyChange calls that update makes.
		if (result != null)
			result.setNotificationUri(getContext().getContentResolver(), uri);
		
		return result;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		int result= 0;
		
		switch (getUriType(uri)) {
			case URI_CONTENT:
			case URI_CONTENT_ITEM:
				result= super.update(uri, updateColumnPurchasedToInternalValue(values), selection, selectionArgs);
				break;

			case URI_VIRTUAL_CONTENT:
				// On virtual paths only VIRTUAL_COLUMN_BEING_GENERATED is honoured. Without that
				// key, result stays 0 and nothing is notified.
				if (values.containsKey(BackgroundsContract.VIRTUAL_COLUMN_BEING_GENERATED)) {
					Integer b= values.getAsInteger(BackgroundsContract.VIRTUAL_COLUMN_BEING_GENERATED);
					for (long id : mVirtualTable.keySet())
						updateBeingGeneratedStatus(id, (b != null) && (b == 1));
					result= mVirtualTable.size();
				}
				break;
				
			case URI_VIRTUAL_CONTENT_ITEM:
				if (values.containsKey(BackgroundsContract.VIRTUAL_COLUMN_BEING_GENERATED)) {
					Integer b= values.getAsInteger(BackgroundsContract.VIRTUAL_COLUMN_BEING_GENERATED);
					// The last segment is taken as the background id of a single entry, and one
					// change is reported.
					updateBeingGeneratedStatus(Long.parseLong(uri.getLastPathSegment()), (b != null) && (b == 1));
					result= 1;
				}
					
		}
		
		// Observers are told only when at least one row or entry was affected.
		if (result > 0)
			getContext().getContentResolver().notifyChange(uri, null);
		
		return result;
	}

	/**
	 * Builds the six fixed entries. The default and custom entries get their names here, while the
	 * four predefined ones are named in updateVirtualTable. RES_ID is never set for the default
	 * and custom entries, and BEING_GENERATED starts unset everywhere, so both read as 0 through
	 * Bundle.getInt.
	 */
	private synchronized void initVirtualTable() {
		//default background
		Bundle b= null;
		long id= BackgroundsContract.ID_DEFAULT_BACKGROUND;
		b= new Bundle();
		b.putString(BackgroundsContract.VIRTUAL_COLUMN_NAME, getContext().getString(R.string.simple));
		b.putDouble(BackgroundsContract.VIRTUAL_COLUMN_PRICE, 0);
		b.putLong(BackgroundsContract.VIRTUAL_COLUMN_STARTING_TIME, 0);
		b.putLong(BackgroundsContract.VIRTUAL_COLUMN_DURATION, DateUtils.DAY_IN_MILLIS);
		b.putInt(BackgroundsContract.VIRTUAL_COLUMN_THUMBNAIL_RES_ID, R.drawable.background_simple_thumbnail);
		mVirtualTable.put(id, b);
		
		//now predefined backgrounds
		double priceDelta= Sys.isDebugMode() ? 0 : 0.99;
		double price= 0.0;
		// Starting times are offsets from midnight in milliseconds: 5 hours is 18,000,000 ms,
		// which marks 05:00.
		long start= 5 * DateUtils.HOUR_IN_MILLIS;
		long duration= 4 * DateUtils.HOUR_IN_MILLIS;
		double customPrice= Sys.isDebugMode() ? 0 : 1.99;
		
		id= 1;
		b= new Bundle();
		b.putDouble(BackgroundsContract.VIRTUAL_COLUMN_PRICE, price + priceDelta);
		b.putLong(BackgroundsContract.VIRTUAL_COLUMN_STARTING_TIME, start); //05:00
		b.putLong(BackgroundsContract.VIRTUAL_COLUMN_DURATION, duration);
		b.putInt(BackgroundsContract.VIRTUAL_COLUMN_RES_ID, R.drawable.background_1);
		b.putInt(BackgroundsContract.VIRTUAL_COLUMN_THUMBNAIL_RES_ID, R.drawable.background_1_thumbnail);
		mVirtualTable.put(id, b);
		id++;
		
		b= new Bundle();
		b.putDouble(BackgroundsContract.VIRTUAL_COLUMN_PRICE, price + priceDelta);
		start= (19 * DateUtils.HOUR_IN_MILLIS) + (30 * DateUtils.MINUTE_IN_MILLIS);
		b.putLong(BackgroundsContract.VIRTUAL_COLUMN_STARTING_TIME, start); //19:30
		duration= 30 * DateUtils.MINUTE_IN_MILLIS;
		b.putLong(BackgroundsContract.VIRTUAL_COLUMN_DURATION, duration);
		b.putInt(BackgroundsContract.VIRTUAL_COLUMN_RES_ID, R.drawable.background_2);
		b.putInt(BackgroundsContract.VIRTUAL_COLUMN_THUMBNAIL_RES_ID, R.drawable.background_2_thumbnail);
		mVirtualTable.put(id, b);
		id++;
		
		b= new Bundle();
		b.putDouble(BackgroundsContract.VIRTUAL_COLUMN_PRICE, price + priceDelta);
		start= (18 * DateUtils.HOUR_IN_MILLIS) + (0 * DateUtils.MINUTE_IN_MILLIS);
		b.putLong(BackgroundsContract.VIRTUAL_COLUMN_STARTING_TIME, start); //18:00
		duration= 1 * DateUtils.HOUR_IN_MILLIS + 30 * DateUtils.MINUTE_IN_MILLIS;
		b.putLong(BackgroundsContract.VIRTUAL_COLUMN_DURATION, duration);
		b.putInt(BackgroundsContract.VIRTUAL_COLUMN_RES_ID, R.drawable.background_3);
		b.putInt(BackgroundsContract.VIRTUAL_COLUMN_THUMBNAIL_RES_ID, R.drawable.background_3_thumbnail);
		mVirtualTable.put(id, b);
		id++;
		
		b= new Bundle();
		b.putDouble(BackgroundsContract.VIRTUAL_COLUMN_PRICE, price + priceDelta);
		start= (20 * DateUtils.HOUR_IN_MILLIS) + (0 * DateUtils.MINUTE_IN_MILLIS);
		b.putLong(BackgroundsContract.VIRTUAL_COLUMN_STARTING_TIME, start); //20:00
		// A 9-hour span from 20:00 runs past midnight to 05:00, which is where the first entry
		// starts.
		duration= (9 * DateUtils.HOUR_IN_MILLIS);
		b.putLong(BackgroundsContract.VIRTUAL_COLUMN_DURATION, duration);
		b.putInt(BackgroundsContract.VIRTUAL_COLUMN_RES_ID, R.drawable.background_4);
		b.putInt(BackgroundsContract.VIRTUAL_COLUMN_THUMBNAIL_RES_ID, R.drawable.background_4_thumbnail);
		mVirtualTable.put(id, b);
		
		//custom background
		id= BackgroundsContract.ID_CUSTOM_BACKGROUND;
		b= new Bundle();
		b.putString(BackgroundsContract.VIRTUAL_COLUMN_NAME, getContext().getString(R.string.msg_your_own_background));
		b.putDouble(BackgroundsContract.VIRTUAL_COLUMN_PRICE, customPrice);
		b.putLong(BackgroundsContract.VIRTUAL_COLUMN_STARTING_TIME, 0);
		b.putLong(BackgroundsContract.VIRTUAL_COLUMN_DURATION, DateUtils.DAY_IN_MILLIS);
		b.putInt(BackgroundsContract.VIRTUAL_COLUMN_THUMBNAIL_RES_ID, R.drawable.background_custom_thumbnail);
		mVirtualTable.put(id, b);
	}
	
	/**
	 * Sets localized names for ids 1 to 4. Ids -1 and -2 are skipped because initVirtualTable
	 * already named them.
	 */
	private synchronized void updateVirtualTable() {
		for (long id : mVirtualTable.keySet()) {
			if ((id == BackgroundsContract.ID_CUSTOM_BACKGROUND) || (id == BackgroundsContract.ID_DEFAULT_BACKGROUND)) continue;
			String name= null;
			if (id == 1)
				name= getContext().getString(R.string.background_name_morning);
			else
			if (id == 2)
				name= getContext().getString(R.string.background_name_sunset);
			else
			if (id == 3)
				name= getContext().getString(R.string.background_name_evening);
			else
			if (id == 4)
				name= getContext().getString(R.string.background_name_night);
			mVirtualTable.get(id).putString(BackgroundsContract.VIRTUAL_COLUMN_NAME, name);
		}
	}
	
	/**
	 * Works on a copy, so the caller's values stay unchanged. Null or 0 becomes the text false,
	 * and any other integer becomes the text true (2 gives true). That text then passes through
	 * Utils.Security.encrypt. Values without the purchased key pass through as they are.
	 */
	private ContentValues updateColumnPurchasedToInternalValue(ContentValues values) {
		ContentValues result= new ContentValues(values);
		if (result.containsKey(BackgroundsContract.COLUMN_PURCHASED)) {
			Integer purchased= result.getAsInteger(BackgroundsContract.COLUMN_PURCHASED);
			String p= ((purchased == null) || (purchased == 0)) ? Boolean.FALSE.toString() : Boolean.TRUE.toString();
			p= Utils.Security.encrypt(getContext(), p);
			result.put(BackgroundsContract.COLUMN_PURCHASED, p);
		}
		return result;
	}
	
	/**
	 * Fills one row in the column order set up in query; _ID and background_id both receive the
	 * virtual id. The nested lookup goes through this class's own query, which hands it to the
	 * base class.
	 */
	private synchronized void addVirtualItem(MatrixCursor from, long id) {
		MatrixCursor.RowBuilder rb= from.newRow();
		rb.add(id);
		rb.add(id);
		Uri uri= BackgroundsContract.getContentUri(getContext());
		String selection= BackgroundsContract.COLUMN_BACKGROUND_ID + "=" + id;
		// The content URI matches URI_CONTENT, so this reads the stored table, not the virtual one.
		Cursor cursor= query(uri, null, selection, null, null);
		int purchased= 0;
		// Only the first stored row for the id is used. With none, purchased stays 0 and the four
		// URI columns are null.
		if ((cursor != null) && cursor.moveToFirst()) {
			String s= cursor.getString(cursor.getColumnIndex(BackgroundsContract.COLUMN_PURCHASED));
			// Empty text or a decrypt failure leaves purchased at 0. Only a decrypted value equal
			// to true gives 1.
			if (!TextUtils.isEmpty(s))
				try {
					s= Utils.Security.decrypt(getContext(), s);
					purchased= Boolean.TRUE.toString().equals(s) ? 1 : 0;
				} catch (Throwable tr) {
					tr.printStackTrace();
				}
		}
		rb.add(purchased);
		if ((cursor != null) && cursor.moveToFirst()) {
			rb.add(cursor.getString(cursor.getColumnIndex(BackgroundsContract.COLUMN_ORIGINAL_URI)));
			rb.add(cursor.getString(cursor.getColumnIndex(BackgroundsContract.COLUMN_URI_PORTRAIT)));
			rb.add(cursor.getString(cursor.getColumnIndex(BackgroundsContract.COLUMN_URI_LANDSCAPE)));
			rb.add(cursor.getString(cursor.getColumnIndex(BackgroundsContract.COLUMN_THUMBNAIL_URI)));
		} else
			rb.add(null).add(null).add(null).add(null);
		if (cursor != null)
			cursor.close();
		
		// Keys that are absent read as 0, 0.0 or null, as with the res id of the default and
		// custom entries.
		Bundle b= mVirtualTable.get(id);
		rb.add(b.getString(BackgroundsContract.VIRTUAL_COLUMN_NAME));
		rb.add(b.getDouble(BackgroundsContract.VIRTUAL_COLUMN_PRICE));
		rb.add(b.getLong(BackgroundsContract.VIRTUAL_COLUMN_STARTING_TIME));
		rb.add(b.getLong(BackgroundsContract.VIRTUAL_COLUMN_DURATION));
		rb.add(b.getInt(BackgroundsContract.VIRTUAL_COLUMN_RES_ID));
		rb.add(b.getInt(BackgroundsContract.VIRTUAL_COLUMN_THUMBNAIL_RES_ID));
		rb.add(b.getInt(BackgroundsContract.VIRTUAL_COLUMN_BEING_GENERATED));
	}
	
	/**
	 * Stores the flag as 1 or 0 in the entry's Bundle, so the id has to be a key of the virtual
	 * table.
	 */
	private synchronized void updateBeingGeneratedStatus(long id, boolean beingGenerated) {
		mVirtualTable.get(id).putInt(BackgroundsContract.VIRTUAL_COLUMN_BEING_GENERATED, beingGenerated ? 1 : 0);
	}
	
}
