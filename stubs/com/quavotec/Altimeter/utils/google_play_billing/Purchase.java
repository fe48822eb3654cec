/*
 * Stand-in: part of the in-app billing client stand-in (see IabHelper). Not the real client.
 */
package com.quavotec.Altimeter.utils.google_play_billing;

/**
 * An owned item: its SKU and the developer payload given when it was bought.
 */
public class Purchase {
    private final String mSku;
    private final String mDeveloperPayload;

    /**
     * The sample builds it from purchase JSON and a signature.
     */
    public Purchase(String sku, String developerPayload) {
        mSku = sku;
        mDeveloperPayload = developerPayload;
    }

    public String getSku() {
        return mSku;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }
}
