/*
 * Defines the names that a backgrounds content provider and its clients share: table and column
 * names, the extra columns served only on the virtual path, and builders for content URIs and MIME
 * types. Each URI and type is built from the calling context's package name, so the authority
 * differs per application package. The stored table is reached at the bare authority, and the
 * joined view is reached under the virtual path segment. _ID and the date columns are inherited
 * from BaseCols.
 */
package com.quavotec.Altimeter.providers.backgrounds;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import com.quavotec.Altimeter.providers.BaseCols;

public class BackgroundsContract implements BaseCols {
	/**
	 * This is only a suffix; getAuthority puts the package name in front of it.
	 */
	private static final String AUTHORITY= "backgrounds";
	public static final String PATH_VIRTUAL= "virtual";
	public static final String TABLE_NAME= "backgrounds";

	public static final String COLUMN_BACKGROUND_ID= "background_id";
	public static final String COLUMN_PURCHASED= "purchased";
	public static final String COLUMN_ORIGINAL_URI= "original_uri";
	public static final String COLUMN_URI_PORTRAIT= "uri_portrait";
	public static final String COLUMN_URI_LANDSCAPE= "uri_landscape";
	public static final String COLUMN_THUMBNAIL_URI= "thumbnail_uri";

	/**
	 * These are background ids for the two entries that are not predefined pictures. Being
	 * negative, they stay apart from the ids 1 to 4 that the provider gives its predefined
	 * entries.
	 */
	public static final long ID_CUSTOM_BACKGROUND= -2;
	public static final long ID_DEFAULT_BACKGROUND= -1;

	public static final int COLOR_SCHEME_LIGHT= 0;
	public static final int COLOR_SCHEME_DARK= 1;

	//virtual columns
	public static final String VIRTUAL_COLUMN_NAME= "virtual_name";
	public static final String VIRTUAL_COLUMN_PRICE= "virtual_price";
	public static final String VIRTUAL_COLUMN_STARTING_TIME= "virtual_starting_time";
	public static final String VIRTUAL_COLUMN_DURATION= "virtual_duration";
	public static final String VIRTUAL_COLUMN_RES_ID= "virtual_res_id";
	public static final String VIRTUAL_COLUMN_THUMBNAIL_RES_ID= "virtual_thumbnail_res_id";
	public static final String VIRTUAL_COLUMN_BEING_GENERATED= "virtual_being_generated";

	/**
	 * Order matters here: the provider appends these after the stored columns and fills each row
	 * in this same order.
	 */
	public static final String[] VIRTUAL_COLUMNS= {
		VIRTUAL_COLUMN_NAME,
		VIRTUAL_COLUMN_PRICE,
		VIRTUAL_COLUMN_STARTING_TIME,
		VIRTUAL_COLUMN_DURATION,
		VIRTUAL_COLUMN_RES_ID,
		VIRTUAL_COLUMN_THUMBNAIL_RES_ID,
		VIRTUAL_COLUMN_BEING_GENERATED
		};

	/**
	 * For package com.example.app this gives com.example.app.backgrounds. The provider registers
	 * all its URI patterns under this same value.
	 */
	public static String getAuthority(Context ctx) {
		return new StringBuilder(ctx.getPackageName())
				.append(".")
				.append(AUTHORITY)
			.toString()
			;
	}
	
	public static final Uri getContentUri(Context ctx) {
		return new Uri.Builder()
			.scheme(ContentResolver.SCHEME_CONTENT)
			.authority(getAuthority(ctx))
			.build()
			;
	}
	
	/**
	 * A numeric segment appended to this base matches the provider's single-row pattern.
	 */
	public static final Uri getContentIdUriBase(Context ctx) {
		return new Uri.Builder()
			.scheme(ContentResolver.SCHEME_CONTENT)
			.authority(getAuthority(ctx))
			.build()
			;
	}
	
	public static final Uri getVirtualContentUri(Context ctx) {
		return new Uri.Builder()
			.scheme(ContentResolver.SCHEME_CONTENT)
			.authority(getAuthority(ctx))
			.appendPath(PATH_VIRTUAL)
			.build()
			;
	}

	public static final Uri getVirtualContentIdUriBase(Context ctx) {
		return new Uri.Builder()
			.scheme(ContentResolver.SCHEME_CONTENT)
			.authority(getAuthority(ctx))
			.appendPath(PATH_VIRTUAL)
			.build()
			;
	}
	
	/**
	 * Yields vnd.android.cursor.dir/vnd.<package>.backgrounds. The item variant below differs only
	 * in its base type.
	 */
	public static String getContentType(Context ctx) {
		return ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd." + ctx.getPackageName() + "." + TABLE_NAME;
	}

	public static String getContentItemType(Context ctx) {
		return ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd." + ctx.getPackageName() + "." + TABLE_NAME;
	}

}
