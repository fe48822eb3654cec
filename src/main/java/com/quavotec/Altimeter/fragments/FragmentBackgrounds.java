/*
 * Lists backgrounds from the provider's virtual content URI and handles choosing one. A row click
 * goes to the purchase activity when the background is not owned. If it is owned and its files
 * exist, the click stores it as the current background and broadcasts an update; otherwise it
 * opens the cropper, whose offsets drive BackgroundGeneratorService for the id kept in
 * mSelectedBackgroundId. The custom background first needs a picked image, saved as original_uri
 * in its row before cropping. The loader callbacks keep the adapter's cursor current.
 */
package com.quavotec.Altimeter.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.quavotec.Altimeter.ActivityImageCropper;
import com.quavotec.Altimeter.ActivityPurchasingBackgrounds;
import com.quavotec.Altimeter.R;
import com.quavotec.Altimeter.adapters.BackgroundsAdapter;
import com.quavotec.Altimeter.providers.backgrounds.BackgroundsContract;
import com.quavotec.Altimeter.services.BackgroundGeneratorService;
import com.quavotec.Altimeter.utils.Loaders;
import com.quavotec.Altimeter.utils.Settings;
import com.quavotec.Altimeter.utils.Sys;
import com.quavotec.Altimeter.utils.Texts;
import com.quavotec.Altimeter.utils.Utils;

import java.io.File;

public class FragmentBackgrounds extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String CLASSNAME = FragmentBackgrounds.class.getName();

    private static final int ID_LOADER_DATA = Loaders.genId();
    private static final int REQ_PURCHASE_BACKGROUND = 1;
    private static final int REQ_PICK_IMAGE = 2;
    private static final int REQ_CROP_IMAGE = 3;
    /**
     * The saved-state key is prefixed with the class name so that it stays distinct within the
     * Bundle.
     */
    private static final String STATE_SELECTED_BACKGROUND_ID = CLASSNAME + ".selected_background_id";

    private BackgroundsAdapter mAdapter;
    private ListView mListView;
    private long mSelectedBackgroundId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
         View rootView = inflater.inflate(R.layout.fragment_backgrounds, null, false);

        mListView = (ListView) rootView.findViewById(R.id.list);
        // The loading view is shown whenever the adapter is empty, including before the first load
        // finishes.
        mListView.setEmptyView(rootView.findViewById(R.id.loading));
        mListView.setOnItemClickListener(mAdapterOnItemClickListener);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            mSelectedBackgroundId = savedInstanceState.getLong(STATE_SELECTED_BACKGROUND_ID);
        }

        // The pick uses ACTION_PICK with an image MIME type; when no app can handle it, the
        // exception is only logged and nothing else happens.
        mAdapter = new BackgroundsAdapter(getActivity()) {
            @Override
            public void onButtonSelectCustomBackgroundClick() {
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType(Texts.MIME_IMAGE);
                try {
                    startActivityForResult(intent, REQ_PICK_IMAGE);
                } catch (ActivityNotFoundException e) {
                    Log.e(CLASSNAME, "", e);
                }
            }
        };

        mListView.setAdapter(mAdapter);

        // The loader starts after the adapter is attached, so onLoadFinished always has an adapter
        // to fill.
        getLoaderManager().initLoader(ID_LOADER_DATA, null, this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Kept so a crop result that reaches a recreated fragment still generates the same background.
        outState.putLong(STATE_SELECTED_BACKGROUND_ID, mSelectedBackgroundId);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQ_PICK_IMAGE: {
                if (resultCode == Activity.RESULT_OK) {
                    mSelectedBackgroundId = BackgroundsContract.ID_CUSTOM_BACKGROUND;

                    ContentValues values = new ContentValues();
                    values.put("original_uri", data.getDataString());

                    Uri uri = BackgroundsContract.getContentUri(getActivity());
                    String where = "background_id=-2";
                    // Cropping starts only when the custom row already exists and was updated; the
                    // loader restart makes the list show the new original image.
                    if (getActivity().getContentResolver().update(uri, values, where, null) > 0) {
                        getLoaderManager().restartLoader(ID_LOADER_DATA, null, this);
                        Intent intent = new Intent(getActivity(), ActivityImageCropper.class);
                        intent.putExtra(ActivityImageCropper.EXTRA_IMAGE_URI, Uri.parse(data.getDataString()));
                        startActivityForResult(intent, REQ_CROP_IMAGE);
                    } else {

                        // Outside debug mode, a missing custom row means the picked image is
                        // dropped and no crop starts.
                        if (Sys.isDebugMode()) {
                            // When the debug mode is turned on, we need to insert image for our custom background before cropping
                            values.put("background_id", -2L);
                            // The inserted row is marked purchased so that the custom background
                            // becomes selectable right away.
                            values.put("purchased", 1);
                            getActivity().getContentResolver().insert(uri, values);
                            getLoaderManager().restartLoader(ID_LOADER_DATA, null, this);
                            Intent intent = new Intent(getActivity(), ActivityImageCropper.class);
                            intent.putExtra(ActivityImageCropper.EXTRA_IMAGE_URI, Uri.parse(data.getDataString()));
                            startActivityForResult(intent, REQ_CROP_IMAGE);
                        }

                    }
                }
                break;
            }
            case REQ_CROP_IMAGE: {
                if (resultCode == Activity.RESULT_OK) {
                    // Each offset defaults to 0 when the cropper omits it.
                    double portraitBackgroundOffsetX = data.getDoubleExtra(ActivityImageCropper.EXTRA_PORTRAIT_X, 0);
                    double portraitBackgroundOffsetY = data.getDoubleExtra(ActivityImageCropper.EXTRA_PORTRAIT_Y, 0);
                    double landscapeBackgroundOffsetX = data.getDoubleExtra(ActivityImageCropper.EXTRA_LANDSCAPE_X, 0);
                    double landscapeBackgroundOffsetY = data.getDoubleExtra(ActivityImageCropper.EXTRA_LANDSCAPE_Y, 0);
                    // Generates the background whose id was stored when the crop began, from the
                    // row click or the image pick, and restored after recreation.
                    BackgroundGeneratorService.start(getActivity(), mSelectedBackgroundId, portraitBackgroundOffsetX, portraitBackgroundOffsetY, landscapeBackgroundOffsetX, landscapeBackgroundOffsetY);
                }
                break;
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Queries every column of the virtual URI; any other loader id gets null.
        return id == ID_LOADER_DATA ? new CursorLoader(getActivity(), BackgroundsContract.getVirtualContentUri(getActivity()), null, null, null, null) : null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
         if (loader.getId() == ID_LOADER_DATA) {
            // changeCursor closes the previous cursor, so the adapter never holds two.
            mAdapter.changeCursor(cursor);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (loader.getId() == ID_LOADER_DATA) {
            // Drops the cursor when the loader resets so the adapter stops using data that is
            // about to be closed.
            mAdapter.changeCursor(null);
        }
    }

    private final AdapterView.OnItemClickListener mAdapterOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Cursor cursor = mAdapter.getCursor();
            if (cursor == null || !cursor.moveToPosition(position)) {
                // Cursor is null or seeking to requested position is not successful
                return;
            }

            long backgroundId = cursor.getLong(cursor.getColumnIndex("background_id"));
            int purchased = cursor.getInt(cursor.getColumnIndex("purchased"));
            double price = cursor.getDouble(cursor.getColumnIndex("virtual_price"));

            // A row is usable in debug mode, when purchased equals 1, or when its price is 0; any
            // other row opens the purchase activity.
            if (Sys.isDebugMode() || purchased == 1 || price == 0) {
                int beingGenerated = cursor.getInt(cursor.getColumnIndex("virtual_being_generated"));
                if (beingGenerated == 1) {
                    // Do nothing, it's being generated
                } else {
                    if (backgroundId == BackgroundsContract.ID_CUSTOM_BACKGROUND) {
                        // Without the user's original image, ask the user to pick one
                        String originalUri = cursor.getString(cursor.getColumnIndex("original_uri"));
                        if (TextUtils.isEmpty(originalUri)) {
                            mAdapter.onButtonSelectCustomBackgroundClick();
                            return;
                        }
                    }

                    // -1 means no background, which needs no generated files
                    boolean generated = true;
                    // Counts as generated only when both uri_landscape and uri_portrait are
                    // non-empty and name existing files; for example, a stored portrait URI whose
                    // file was deleted sets generated to false and leads to cropping again.
                    if(backgroundId != BackgroundsContract.ID_DEFAULT_BACKGROUND) {
                        for (String colName : new String[] {"uri_landscape", "uri_portrait"}) {
                        String uriString = cursor.getString(cursor.getColumnIndex(colName));
                            if (TextUtils.isEmpty(uriString) || !new File(Uri.parse(uriString).getPath()).isFile()) {
                                generated = false;
                                break;
                            }
                        }
                    }

                    if (generated) {
                        Settings.getInstance(getActivity()).setCurrentBackgroundId(backgroundId);
                        // The id is saved before the local broadcast so that receivers of
                        // ACTION_UPDATE_BACKGROUND read the new setting.
                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent(Sys.ACTION_UPDATE_BACKGROUND));
                    } else {
                        Uri originalUri;
                        if (backgroundId == BackgroundsContract.ID_CUSTOM_BACKGROUND) {
                            String originalUriString = cursor.getString(cursor.getColumnIndex("original_uri"));
                            originalUri = Uri.parse(originalUriString);
                        } else {
                            // Bundled backgrounds are cropped from their drawable resource through
                            // a resource URI.
                            int resId = cursor.getInt(cursor.getColumnIndex("virtual_res_id"));
                            originalUri = Utils.Resources.getUriForResource(getActivity(), resId);
                        }
                        // Stored before the cropper starts so the REQ_CROP_IMAGE result knows
                        // which background to generate.
                        mSelectedBackgroundId = backgroundId;
                        Intent intent = new Intent(getActivity(), ActivityImageCropper.class);
                        intent.putExtra(ActivityImageCropper.EXTRA_IMAGE_URI, originalUri);
                        startActivityForResult(intent, REQ_CROP_IMAGE);
                    }
                }
            } else {
                Intent intent = new Intent(getActivity(), ActivityPurchasingBackgrounds.class);
                // The purchase activity reads this extra, and without it it only shows an error.
                intent.putExtra(Sys.EXTRA_BACKGROUND_ID, backgroundId);
                startActivityForResult(intent, REQ_PURCHASE_BACKGROUND);
            }
        }
    };

}
