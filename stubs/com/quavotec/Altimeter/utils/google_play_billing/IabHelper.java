/*
 * Stand-in for the in-app billing client. The store's billing service cannot be had here, so this
 * plays a store where nothing is bought: inventory queries find only the items in OWNED, a purchase
 * never goes through, and only a test's own call adds to OWNED. Answers come back on the main thread
 * after the call returns, as the service's would.
 */
package com.quavotec.Altimeter.utils.google_play_billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class IabHelper {

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * Items the store holds as owned, by SKU. Empty unless a test adds to it.
     */
    public static final Map<String, Purchase> OWNED = new ConcurrentHashMap<String, Purchase>();

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * The key is ignored here, while the sample billing helper keeps it to verify purchase
     * signatures.
     */
    public IabHelper(Context context, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable) {
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onIabSetupFinished(new IabResult(IabResult.RESPONSE_OK));
            }
        });
    }

    /**
     * Unlike the sample helper, this does not throw IllegalStateException when setup has not
     * finished, and querySkuDetails is ignored.
     */
    public void queryInventoryAsync(boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener) {
        final Inventory inventory = new Inventory();
        for (String sku : moreSkus) {
            Purchase purchase = OWNED.get(sku);
            if (purchase != null) inventory.addPurchase(purchase);
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryInventoryFinished(new IabResult(IabResult.RESPONSE_OK), inventory);
            }
        });
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, final OnIabPurchaseFinishedListener listener, String extraData) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onIabPurchaseFinished(new IabResult(IabResult.RESPONSE_ITEM_UNAVAILABLE), null);
            }
        });
    }

    /**
     * No purchase screen is ever started, so no activity result is this helper's.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        final boolean consumed = OWNED.remove(purchase.getSku()) != null;
        post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeFinished(purchase, consumed ? new IabResult(IabResult.RESPONSE_OK)
                        : new IabResult(IabResult.RESPONSE_ITEM_NOT_OWNED));
            }
        });
    }

    /**
     * This only drops callbacks not yet delivered, while the sample helper unbinds from the
     * billing service.
     */
    public void dispose() {
        mHandler.removeCallbacksAndMessages(null);
    }

    private void post(final Runnable runnable) {
        mHandler.post(runnable);
    }
}
