/*
 * Robolectric tests of the backgrounds page in the main activity's drawer. They seed the
 * backgrounds provider with purchased rows, open the page, build and tap list rows, and then check
 * the activities and services started, the stored current background and the view placed behind
 * the readout. Each test begins with TestSupport.newProcess and must insert its rows before start,
 * so the list loads them. The main looper is idled by hand so that posted work runs before the
 * asserts.
 */
package com.quavotec.Altimeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavotec.Altimeter.fragments.FragmentBackgrounds;
import com.quavotec.Altimeter.providers.backgrounds.BackgroundsContract;
import com.quavotec.Altimeter.services.BackgroundGeneratorService;
import com.quavotec.Altimeter.utils.Settings;
import com.quavotec.Altimeter.utils.Sys;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Native graphics gives Bitmap real pixels, which the JPEG files written in
 * tappingARowAppliesCropsOrBuys depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BackgroundsTest {
    private ActivityController<MainActivity> mController;
    private MainActivity mActivity;
    private ListView mList;

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
    }

    /**
     * The list fills after the activity is set up, so start waits until the adapter holds all six
     * backgrounds; every helper below relies on the fields set here.
     */
    private void start() throws Exception {
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        mActivity = mController.get();
        TestSupport.openDrawer(mActivity);
        mList = (ListView) TestSupport.page(mActivity, FragmentBackgrounds.class).getView().findViewById(R.id.list);
        TestSupport.waitFor(() -> mList.getAdapter() != null && mList.getAdapter().getCount() == 6);
    }

    /**
     * Inserts one row marked purchased for the id; the varargs are column and value pairs, e.g.
     * insert(1, "uri_portrait", p) adds one extra column, and an odd count throws on the missing
     * value.
     */
    private static void insert(long backgroundId, String... columnsAndValues) {
        ContentValues values = new ContentValues();
        values.put("background_id", backgroundId);
        values.put("purchased", 1);
        for (int i = 0; i < columnsAndValues.length; i += 2) values.put(columnsAndValues[i], columnsAndValues[i + 1]);
        RuntimeEnvironment.getApplication().getContentResolver()
                .insert(BackgroundsContract.getContentUri(RuntimeEnvironment.getApplication()), values);
    }

    /**
     * Asks the adapter for a new row with no view to reuse, so each call reflects the adapter's
     * current data even when the list has laid nothing out.
     */
    private View row(int position) {
        return mList.getAdapter().getView(position, null, mList);
    }

    /**
     * A hidden TextView counts as empty text, which is how a row without a price is checked.
     */
    private static String text(View row, int id) {
        TextView view = (TextView) row.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    /**
     * Goes through the list's item click path with the adapter's id; idling the main looper lets
     * posted results, such as the background swap, run before the asserts.
     */
    private void tap(int position) {
        mList.performItemClick(row(position), position, mList.getAdapter().getItemId(position));
        ShadowLooper.idleMainLooper();
    }

    /**
     * The first child of the root layout is the view drawn behind the readout.
     */
    private View backgroundView() {
        return ((RelativeLayout) mActivity.findViewById(R.id.root)).getChildAt(0);
    }

    @Test
    public void listShowsNamesPricesThumbnailsAndLoading() throws Exception {
        insert(1);
        start();
        // Rows keep this fixed order, from Simple at 0 to Your own at 5; only background 1 is
        // inserted as bought, so rows 0 and 1 show no price while 2 to 5 do.
        String[] names = {"Simple", "Morning", "Sunset", "Evening", "Night", "Your own"};
        String[] prices = {"", "", "$0.99", "$0.99", "$0.99", "$1.99"};
        int[] thumbnails = {R.drawable.background_simple_thumbnail, R.drawable.background_1_thumbnail,
                R.drawable.background_2_thumbnail, R.drawable.background_3_thumbnail,
                R.drawable.background_4_thumbnail, R.drawable.background_custom_thumbnail};
        for (int i = 0; i < names.length; i++) {
            View row = row(i);
            assertEquals(names[i], text(row, R.id.text_name));
            assertEquals(prices[i], text(row, R.id.text_price));
            assertEquals(thumbnails[i], shadowOf(((ImageView) row.findViewById(R.id.image)).getDrawable()).getCreatedFromResId());
        }

        // Marking background 1 as being generated through the virtual URI must turn its price into
        // Loading and disable its select button.
        ContentValues values = new ContentValues();
        values.put("virtual_being_generated", 1);
        mActivity.getContentResolver().update(Uri.withAppendedPath(
                BackgroundsContract.getVirtualContentUri(mActivity), "1"), values, null, null);
        TestSupport.waitFor(() -> "Loading".equals(text(row(1), R.id.text_price)));
        assertFalse(row(1).findViewById(R.id.button_select).isEnabled());
    }

    @Test
    public void tappingARowAppliesCropsOrBuys() throws Exception {
        // Both images are written as real JPEGs so the background view can load the portrait file
        // once background 1 is applied.
        File portrait = new File(RuntimeEnvironment.getApplication().getFilesDir(), "p.jpg");
        File landscape = new File(RuntimeEnvironment.getApplication().getFilesDir(), "l.jpg");
        for (File file : new File[]{portrait, landscape}) {
            try (FileOutputStream out = new FileOutputStream(file)) {
                Bitmap.createBitmap(32, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
            }
        }
        // Background 1 gets both image URIs and so counts as generated; background 2 is bought
        // with no images.
        insert(1, "uri_portrait", Uri.fromFile(portrait).toString(), "uri_landscape", Uri.fromFile(landscape).toString());
        insert(2);
        start();
        ShadowActivity shadow = shadowOf(mActivity);

        // Bought and generated: current, and the main screen shows its portrait image.
        tap(1);
        assertEquals(1L, Settings.getInstance(mActivity).getCurrentBackgroundId());
        assertTrue(backgroundView() instanceof ImageView);
        assertEquals(Uri.fromFile(portrait), ReflectionHelpers.getField(backgroundView(), "mUri"));

        // Free: back to the default gradient.
        tap(0);
        assertEquals(-1L, Settings.getInstance(mActivity).getCurrentBackgroundId());
        assertTrue(backgroundView().findViewById(R.id.body) != null);

        // Not bought: the purchase screen for that background.
        tap(3);
        // getNextStartedActivityForResult hands out intents in start order, so each tap is checked
        // against the one screen it opened.
        Intent purchase = shadow.getNextStartedActivityForResult().intent;
        assertEquals(ActivityPurchasingBackgrounds.class.getName(), purchase.getComponent().getClassName());
        assertEquals(3L, purchase.getLongExtra(Sys.EXTRA_BACKGROUND_ID, 0));

        // Bought, not generated: the cropper on its bundled image, then generation at the offsets.
        tap(2);
        Intent crop = shadow.getNextStartedActivityForResult().intent;
        assertEquals(ActivityImageCropper.class.getName(), crop.getComponent().getClassName());
        assertEquals(Uri.parse("android.resource://com.quavotec.Altimeter/drawable/background_2"),
                crop.getParcelableExtra(ActivityImageCropper.EXTRA_IMAGE_URI));
        // Clearing the recorded services makes the next started service the one that the crop
        // result caused.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        // Only the portrait Y and the landscape X are returned; the service intent must carry them
        // unchanged.
        shadow.receiveResult(crop, Activity.RESULT_OK, new Intent()
                .putExtra(ActivityImageCropper.EXTRA_PORTRAIT_Y, 0.25)
                .putExtra(ActivityImageCropper.EXTRA_LANDSCAPE_X, 0.5));
        Intent generate = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(BackgroundGeneratorService.class.getName(), generate.getComponent().getClassName());
        assertEquals(2L, generate.getLongExtra(Sys.EXTRA_BACKGROUND_ID, 0));
        assertEquals(0.25, generate.getDoubleExtra(BackgroundGeneratorService.EXTRA_PORTRAIT_Y, 0), 0);
        assertEquals(0.5, generate.getDoubleExtra(BackgroundGeneratorService.EXTRA_LANDSCAPE_X, 0), 0);
    }

    @Test
    public void cropResultReachingARecreatedScreenGeneratesTheTappedBackground() throws Exception {
        insert(2);
        start();
        tap(2);
        // The request code is kept so the result can be delivered to a different activity
        // instance.
        int requestCode = shadowOf(mActivity).getNextStartedActivityForResult().requestCode;

        // The process is reclaimed while the cropper is open, and the screen comes back from its state.
        Bundle state = new Bundle();
        // Saving state and then building a new activity from the bundle recreates the screen as
        // after the process was reclaimed; the new instance never saw the tap, so the id can only
        // come from the saved state.
        mController.pause().stop().saveInstanceState(state).destroy();
        MainActivity restored = Robolectric.buildActivity(MainActivity.class).setup(state).get();
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        // Activity.onActivityResult is protected, so it is called by reflection with the saved
        // request code and an empty result.
        ReflectionHelpers.callInstanceMethod(restored, "onActivityResult",
                ReflectionHelpers.ClassParameter.from(int.class, requestCode),
                ReflectionHelpers.ClassParameter.from(int.class, Activity.RESULT_OK),
                ReflectionHelpers.ClassParameter.from(Intent.class, new Intent()));
        Intent generate = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(2L, generate.getLongExtra(Sys.EXTRA_BACKGROUND_ID, 0));
    }

    @Test
    public void yourOwnBackgroundIsPickedFromTheGalleryThenCropped() throws Exception {
        insert(BackgroundsContract.ID_CUSTOM_BACKGROUND);
        start();
        ShadowActivity shadow = shadowOf(mActivity);
        // The custom row hides its select button until an image has been picked.
        assertEquals(View.GONE, row(5).findViewById(R.id.button_select).getVisibility());

        tap(5);
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());
        Uri image = Uri.parse("content://media/external/images/media/7");
        // A picked content URI must lead straight to the cropper with that same URI.
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image));

        Intent crop = shadow.getNextStartedActivityForResult().intent;
        assertEquals(image, crop.getParcelableExtra(ActivityImageCropper.EXTRA_IMAGE_URI));
        // The stored row is written after the pick, so the test waits for the select button to
        // show before it queries the provider.
        TestSupport.waitFor(() -> row(5).findViewById(R.id.button_select).getVisibility() == View.VISIBLE);
        Cursor stored = mActivity.getContentResolver().query(BackgroundsContract.getContentUri(mActivity),
                null, "background_id=-2", null, null);
        assertTrue(stored.moveToFirst());
        assertEquals(image.toString(), stored.getString(stored.getColumnIndex("original_uri")));
        stored.close();

        // Once an image is stored, the select button opens the gallery again to pick a new one.
        row(5).findViewById(R.id.button_select).performClick();
        assertEquals(Intent.ACTION_PICK, shadow.getNextStartedActivityForResult().intent.getAction());
    }
}
