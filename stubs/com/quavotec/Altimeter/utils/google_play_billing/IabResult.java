/*
 * Stand-in: part of the in-app billing client stand-in (see IabHelper). Not the real client.
 */
package com.quavotec.Altimeter.utils.google_play_billing;

/**
 * Outcome of a billing operation: a response code, 0 for success.
 */
public class IabResult {
    public static final int RESPONSE_OK = 0;
    public static final int RESPONSE_ITEM_UNAVAILABLE = 4;
    public static final int RESPONSE_ITEM_NOT_OWNED = 8;

    private final int mResponse;

    /**
     * The sample class also keeps a message.
     */
    public IabResult(int response) {
        mResponse = response;
    }

    public boolean isSuccess() {
        return mResponse == RESPONSE_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }
}
