/*
 * Runs BackgroundGeneratorService synchronously on a "Your own" row (-2) that points at a
 * generated test image. generate() calls the service's static start, takes the intent it recorded
 * from the shadow application, builds the service and calls onHandleIntent on the test thread. The
 * looper is then drained so the main-thread follow-ups have run before anything is asserted.
 * watch() must be registered before generate(), because the result is a single ordered list of
 * provider changes and broadcasts. That list is what pins the order: flag set, notification
 * removed, flag cleared, update broadcast.
 */
package com.quavotec.Altimeter.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import com.quavotec.Altimeter.TestSupport;
import com.quavotec.Altimeter.providers.backgrounds.BackgroundsContract;
import com.quavotec.Altimeter.utils.Settings;
import com.quavotec.Altimeter.utils.Sys;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BackgroundGeneratorServiceTest {
    private final Context mApp = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
    }

    /** 640x960, red but for a blue bottom quarter. */
    private Uri image() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(640, 960, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.RED);
        // The clip limits the second drawColor to rows 720 to 960, the last 240 of 960 rows, while
        // everything above stays red.
        canvas.clipRect(0, 720, 640, 960);
        canvas.drawColor(Color.BLUE);
        // Written to the cache directory as PNG and stored on the row as a file URI, which is the
        // form original_uri is read back in.
        File file = new File(mApp.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    private static boolean isBlue(Bitmap bitmap, int x, int y) {
        int pixel = bitmap.getPixel(x, y);
        // The thresholds leave room for colours blended by scaling, so a pixel near the red/blue
        // edge still classifies as one or the other.
        return Color.blue(pixel) > 200 && Color.red(pixel) < 60;
    }

    private static boolean isRed(Bitmap bitmap, int x, int y) {
        int pixel = bitmap.getPixel(x, y);
        return Color.red(pixel) > 200 && Color.blue(pixel) < 60;
    }

    /**
     * The row is stored as already purchased with original_uri set, so only the generation step is
     * left to test.
     */
    private void insertYourOwn() throws Exception {
        ContentValues values = new ContentValues();
        values.put("background_id", -2L);
        values.put("purchased", 1);
        values.put("original_uri", image().toString());
        mApp.getContentResolver().insert(BackgroundsContract.getContentUri(mApp), values);
    }

    private void generate(double portraitX, double landscapeY) {
        // The two offsets under test go in the 3rd and 6th positions, while the middle two are
        // passed as 0.
        BackgroundGeneratorService.start(mApp, -2L, portraitX, 0, 0, landscapeY);
        // Robolectric records started services instead of running them, so the intent is taken
        // from the shadow application and run by hand.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        BackgroundGeneratorService service = Robolectric.buildService(BackgroundGeneratorService.class, intent).create().get();
        service.onHandleIntent(intent);
        ShadowLooper.idleMainLooper();
    }

    /** Records each change of the being-generated flag with the notifications then shown, and each update broadcast. */
    private List<String> watch() {
        final NotificationManager notifications = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        final List<String> seen = new ArrayList<>();
        // Descendant notifications are included, so changes to a single virtual item also reach
        // this observer. Each change records how many notifications are showing at that moment.
        mApp.getContentResolver().registerContentObserver(BackgroundsContract.getVirtualContentUri(mApp), true,
                new ContentObserver(null) {
                    @Override
                    public void onChange(boolean selfChange) {
                        seen.add("notified=" + shadowOf(notifications).size());
                    }
                });
        LocalBroadcastManager.getInstance(mApp).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                seen.add("update");
            }
        }, new IntentFilter(Sys.ACTION_UPDATE_BACKGROUND));
        return seen;
    }

    @Test
    public void yourOwnImageIsCutAtTheOffsetsStoredAndMadeCurrent() throws Exception {
        insertYourOwn();
        List<String> seen = watch();
        generate(0, 0.5);

        // The flag was set while the loading notification showed (1) and cleared after it was
        // removed (0), and the update broadcast came last.
        assertEquals("[notified=1, notified=0, update]", seen.toString());
        assertEquals(-2L, Settings.getInstance(mApp).getCurrentBackgroundId());
        Cursor row = mApp.getContentResolver().query(BackgroundsContract.getContentUri(mApp), null, "background_id=-2", null, null);
        assertTrue(row.moveToFirst());
        File dir = new File(mApp.getFilesDir(), "backgrounds");
        assertEquals(Uri.fromFile(new File(dir, "background_-2_PORTRAIT")).toString(), row.getString(row.getColumnIndex("uri_portrait")));
        assertEquals(Uri.fromFile(new File(dir, "background_-2_LANDSCAPE")).toString(), row.getString(row.getColumnIndex("uri_landscape")));
        // The three outputs sit in files/backgrounds, named background_<id>_ followed by the kind.
        assertEquals(Uri.fromFile(new File(dir, "background_-2_THUMBNAIL")).toString(), row.getString(row.getColumnIndex("thumbnail_uri")));

        // The screen is 320x470: the portrait keeps the image's full height down to its blue band.
        Bitmap portrait = BitmapFactory.decodeFile(new File(dir, "background_-2_PORTRAIT").getPath());
        assertEquals(320, portrait.getWidth());
        assertEquals(470, portrait.getHeight());
        // Samples are taken at mid-width and near the top and bottom edges: 160 is half of 320,
        // and 10 and 460 are 10 px inside a height of 470.
        assertTrue(isRed(portrait, 160, 10));
        assertTrue(isBlue(portrait, 160, 460));

        // The landscape frame starts half way down the image: red above, blue below.
        Bitmap landscape = BitmapFactory.decodeFile(new File(dir, "background_-2_LANDSCAPE").getPath());
        // The landscape frame is the portrait's 320 x 470 with its sides swapped.
        assertEquals(470, landscape.getWidth());
        assertEquals(320, landscape.getHeight());
        assertTrue(isRed(landscape, 235, 10));
        assertTrue(isBlue(landscape, 235, 310));

        Bitmap thumbnail = BitmapFactory.decodeFile(new File(dir, "background_-2_THUMBNAIL").getPath());
        assertEquals(64, thumbnail.getWidth());
        assertEquals(64, thumbnail.getHeight());
    }

    @Test
    public void aCutOutsideTheImageEndsTheLoadingAndStillTellsListeners() throws Exception {
        insertYourOwn();
        List<String> seen = watch();

        // A portrait offset of 0.9 places the cut outside the image, so generation is expected to
        // fail.
        generate(0.9, 0);

        // The flag is set and cleared, the loading notification goes, listeners hear of it, and
        // nothing becomes current.
        assertEquals("[notified=1, notified=0, update]", seen.toString());
        // The current id stays at -1, the value in the fresh Settings from setUp.
        assertEquals(-1L, Settings.getInstance(mApp).getCurrentBackgroundId());
    }
}
