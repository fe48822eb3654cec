/*
 * Stand-in: part of the in-app billing client stand-in (see IabHelper). Not the real client.
 */
package com.quavotec.Altimeter.utils.google_play_billing;

import java.util.HashMap;
import java.util.Map;

/**
 * The owned items that an inventory query found, by SKU.
 */
public class Inventory {
    /**
     * The sample also keeps SKU details.
     */
    private final Map<String, Purchase> mPurchases = new HashMap<String, Purchase>();

    public Purchase getPurchase(String sku) {
        return mPurchases.get(sku);
    }

    void addPurchase(Purchase purchase) {
        mPurchases.put(purchase.getSku(), purchase);
    }
}
