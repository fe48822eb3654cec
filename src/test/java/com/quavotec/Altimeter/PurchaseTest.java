/*
 * Drives the background purchase screen through Robolectric against the in-process owned-items map
 * IabHelper.OWNED, then checks both the screen and the backgrounds provider. buy() launches
 * ActivityPurchasingBackgrounds for one background id and drains the main looper so the whole
 * purchase check has finished before it returns. row() reads the stored row, whose purchased
 * column is ciphertext read through Utils.Security.decrypt. virtualPurchased() reads the virtual
 * row, which exposes the same flag as 0 or 1. A purchase counts only when its payload, made by
 * payload(), was encrypted for this app's own package name.
 */
package com.quavotec.Altimeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;

import com.quavotec.Altimeter.providers.backgrounds.BackgroundsContract;
import com.quavotec.Altimeter.utils.GooglePlayStore;
import com.quavotec.Altimeter.utils.SimpleWeakEncryption;
import com.quavotec.Altimeter.utils.Sys;
import com.quavotec.Altimeter.utils.Utils;
import com.quavotec.Altimeter.utils.google_play_billing.IabHelper;
import com.quavotec.Altimeter.utils.google_play_billing.Purchase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    private final Context mApp = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
    }

    /**
     * The loading text and the hidden OK button are asserted right after create, before start,
     * which is the only moment they can be seen. Once the looper is idled the screen has already
     * moved to its result.
     */
    private ActivityPurchasingBackgrounds buy(long backgroundId) {
        Intent intent = new Intent(mApp, ActivityPurchasingBackgrounds.class).putExtra(Sys.EXTRA_BACKGROUND_ID, backgroundId);
        ActivityController<ActivityPurchasingBackgrounds> controller = Robolectric.buildActivity(ActivityPurchasingBackgrounds.class, intent).create();
        assertEquals("Loading", message(controller.get()));
        assertEquals(View.GONE, controller.get().findViewById(R.id.button_ok).getVisibility());
        controller.start().resume().visible();
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    private static String message(Activity activity) {
        return TestSupport.texts(activity.findViewById(R.id.loading));
    }

    /**
     * The id is concatenated into the selection, and the result of moveToFirst is not checked, so
     * a missing row fails only when a column is read.
     */
    private Cursor row(long backgroundId) {
        Cursor cursor = mApp.getContentResolver().query(BackgroundsContract.getContentUri(mApp), null,
                "background_id=" + backgroundId, null, null);
        cursor.moveToFirst();
        return cursor;
    }

    private String payload(String packageName) {
        // The password comes from the app's signature converted to base 36. Only a payload
        // encrypted this way with this app's package name is accepted by the purchase check.
        char[] password = SimpleWeakEncryption.Base36.toBase36(Utils.Security.getSignature(mApp)).toCharArray();
        return SimpleWeakEncryption.encrypt(password, null, packageName);
    }

    @Test
    public void unpaidStoreShowsErrorAndOk() {
        // Nothing is in OWNED for background 2, so the store reports no purchase.
        ActivityPurchasingBackgrounds activity = buy(2);
        assertEquals("The purchase did not go through", message(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_ok).getVisibility());
        Cursor row = row(2);
        // Even a failed purchase leaves a row, with the flag stored encrypted as "false" rather
        // than as a plain 0.
        assertEquals("false", Utils.Security.decrypt(mApp, row.getString(row.getColumnIndex("purchased"))));
        activity.findViewById(R.id.button_ok).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void ownedItemMarksTheRowBoughtOnlyWithItsPayload() {
        // The store's own item for background 3, with a payload built for another package, is
        // expected to leave the background unbought (virtual flag 0).
        String sku = GooglePlayStore.getSkuForBackground(3);
        IabHelper.OWNED.put(sku, new Purchase(sku, payload("some.other.app")));
        buy(3);
        assertEquals(0, virtualPurchased(3));

        // Overwriting the same SKU with a payload for this package makes the same purchase count.
        IabHelper.OWNED.put(sku, new Purchase(sku, payload(mApp.getPackageName())));
        ActivityPurchasingBackgrounds activity = buy(3);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        Cursor row = row(3);
        String stored = row.getString(row.getColumnIndex("purchased"));
        // The stored column must not hold a plain "1". It holds ciphertext that decrypts to
        // "true", which the virtual URI then shows as 1.
        assertNotEquals("1", stored);
        assertEquals("true", Utils.Security.decrypt(mApp, stored));
        assertEquals(1, virtualPurchased(3));
    }

    /**
     * A virtual item is addressed by appending the background id to the virtual collection URI, so
     * one row comes back even when nothing is stored for that id.
     */
    private int virtualPurchased(long backgroundId) {
        Cursor cursor = mApp.getContentResolver().query(android.net.Uri.withAppendedPath(
                BackgroundsContract.getVirtualContentUri(mApp), String.valueOf(backgroundId)), null, null, null, null);
        cursor.moveToFirst();
        return cursor.getInt(cursor.getColumnIndex("purchased"));
    }
}
