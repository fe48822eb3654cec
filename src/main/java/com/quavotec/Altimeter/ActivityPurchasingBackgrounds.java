/*
 * Runs an in-app purchase for one background whose id arrives in the launching intent, and reports
 * the outcome to the caller through the activity result. IabHelper callbacks chain the steps:
 * onCreate starts setup, onIabSetupFinished queries the background's SKU, onQueryInventoryFinished
 * either accepts an owned purchase or launches the purchase flow, and onIabPurchaseFinished
 * records a new purchase. Each known purchase state is written to the backgrounds content provider
 * by updatePurchase, and each message appears in the loading view beside an OK button that
 * finishes the activity. The purchase payload is the package name encrypted with a password
 * derived from the app signature, and verification decrypts it and compares it.
 */
package com.quavotec.Altimeter;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.quavotec.Altimeter.providers.backgrounds.BackgroundsContract;
import com.quavotec.Altimeter.utils.GooglePlayStore;
import com.quavotec.Altimeter.utils.SimpleWeakEncryption;
import com.quavotec.Altimeter.utils.Sys;
import com.quavotec.Altimeter.utils.Utils;
import com.quavotec.Altimeter.utils.google_play_billing.IabHelper;
import com.quavotec.Altimeter.utils.google_play_billing.IabResult;
import com.quavotec.Altimeter.utils.google_play_billing.Inventory;
import com.quavotec.Altimeter.utils.google_play_billing.Purchase;
import com.quavotec.Altimeter.widgets.LoadingView;

import java.util.ArrayList;
import java.util.List;

public class ActivityPurchasingBackgrounds extends FragmentActivity implements IabHelper.OnIabSetupFinishedListener, IabHelper.QueryInventoryFinishedListener, IabHelper.OnIabPurchaseFinishedListener {
    /**
     * Request code for the purchase flow; its result comes back through onActivityResult, which
     * hands it to the helper.
     */
    private static final int REQ_PURCHASE_FLOW = 100;
    private LoadingView mLoadingView;
    private Button mBtnOk;
    private IabHelper mIabHelper;
    /**
     * Id read from the intent extra; it is also the key of the provider row that updatePurchase
     * writes.
     */
    private long mBackgroundId;
    /**
     * SKU derived from mBackgroundId; both the inventory query and the purchase check match
     * against it.
     */
    private String mSkuBackground;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this precedes super.onCreate
        // and setContentView; the left icon is later swapped by showInfo, showError and
        // showLoadingView.
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchasing_backgrounds);

        mLoadingView = (LoadingView) findViewById(R.id.loading);
        mBtnOk = (Button) findViewById(R.id.button_ok);
        mBtnOk.setOnClickListener(mBtnOkOnClickListener);

        // Cancelled is the default, so any exit before a verified purchase (back press, error, OK
        // button) reports failure to the caller.
        setResult(RESULT_CANCELED);

        if(getIntent().hasExtra(Sys.EXTRA_BACKGROUND_ID)) {
            mBackgroundId = getIntent().getLongExtra(Sys.EXTRA_BACKGROUND_ID, 0);
            mSkuBackground = GooglePlayStore.getSkuForBackground(mBackgroundId);
            initIab();
        } else {
            // Without the extra, mIabHelper is never created, which is why onActivityResult and
            // onDestroy test it for null.
            showError(R.string.msg_error_setting_up_inappbilling);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The helper takes the result of its own purchase request; any other result, or every
        // result when no helper exists, goes to the default handling.
        if (mIabHelper == null || !mIabHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        if (mIabHelper != null) {
            mIabHelper.dispose();
            // Clearing the field lets the inventory and purchase callbacks detect disposal and
            // return early.
            mIabHelper = null;
        }
        super.onDestroy();
    }

    @Override
    public void onIabSetupFinished(IabResult result) {
        if (result.isSuccess()) {
            List<String> skus = new ArrayList<String>();
            skus.add(mSkuBackground);
            mIabHelper.queryInventoryAsync(true, skus, this);
        } else {
            showError(R.string.msg_error_setting_up_inappbilling);
        }
    }

    @Override
    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
        if (mIabHelper == null) {
            return;
        }
        if (result.isFailure()) {
            showError(R.string.msg_error_querying_inventory);
            return;
        }

        final Purchase purchase = inventory.getPurchase(mSkuBackground);
        // A purchase counts only when its payload decrypts to this package name; one with an empty
        // or unmatched payload is treated as not owned, and a new purchase flow starts.
        boolean backgroundIsPurchased = purchase != null && verifyDeveloperPayload(purchase);
        // The row is rewritten on every successful query, so a missing purchase also clears a
        // purchased flag stored earlier.
        updatePurchase(backgroundIsPurchased);

        if(backgroundIsPurchased) {
            // In debug mode an owned item is offered for consumption instead of returning, so the
            // purchase can be made again.
            if(Sys.isDebugMode()) {
                showOptionToConsumePurchase(purchase);
            } else {
                setResult(RESULT_OK);
                finish();
            }
        } else {
            // The same password derivation is repeated in verifyDeveloperPayload, so the payload
            // sent here can be decrypted there to the package name.
            char[] encryptionPassword = SimpleWeakEncryption.Base36.toBase36(Utils.Security.getSignature(this)).toCharArray();
            String encodedStr = SimpleWeakEncryption.encrypt(encryptionPassword, null, getPackageName());
            mIabHelper.launchPurchaseFlow(this, mSkuBackground, REQ_PURCHASE_FLOW, this, encodedStr);
        }
    }

    @Override
    public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
        // if we were disposed of in the meantime, quit.
        if (mIabHelper == null) {
            return;
        }
        if (result.isFailure()) {
            showError(R.string.msg_error_while_purchasing);
            return;
        }
        if (!verifyDeveloperPayload(purchase)) {
            showError(R.string.msg_error_verifying_purchase);
            return;
        }

        // Only a purchase of this background marks it purchased; the thank-you message stays on
        // screen, and OK then finishes with RESULT_OK already set.
        if (mSkuBackground.equals(purchase.getSku())) {
            updatePurchase(true);
            setResult(RESULT_OK);
            showInfo(R.string.msg_thank_you_for_purchasing_background);
        }
    }

    private void initIab() {
        String publicLicenseKey;
        try {
            publicLicenseKey = GooglePlayStore.getPublicLicenseKey(this);
        } catch (Throwable e) {
            showError(R.string.msg_error_setting_up_inappbilling);
            return;
        }

        mIabHelper = new IabHelper(this, publicLicenseKey);
        mIabHelper.enableDebugLogging(false);
        // Completion arrives at onIabSetupFinished, which starts the inventory query.
        mIabHelper.startSetup(this);

    }

    private void showInfo(int msgResId) {
        showInfo(getString(msgResId));
    }

    /**
     * Shares its body with showError except for the info icon; both put the message into the
     * loading view and reveal the OK button.
     */
    private void showInfo(String msg) {
        setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, android.R.drawable.ic_dialog_info);
        mLoadingView.setMessage(msg, false);
        mBtnOk.setVisibility(View.VISIBLE);
    }

    private void showError(int msgResId) {
        showError(getString(msgResId));
    }

    private void showError(String msg) {
        setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, android.R.drawable.ic_dialog_alert);
        mLoadingView.setMessage(msg, false);
        mBtnOk.setVisibility(View.VISIBLE);
    }

    /**
     * Returns the screen to its busy state: OK hidden, left icon cleared with resource 0, loading
     * view reset.
     */
    private void showLoadingView() {
        mBtnOk.setVisibility(View.GONE);
        setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, 0);
        mLoadingView.resetViews();
    }

    /**
     * Returns false for a null or empty payload; otherwise it decrypts with the signature-derived
     * password and compares against getPackageName.
     */
    private boolean verifyDeveloperPayload(Purchase p) {
        String payload = p.getDeveloperPayload();
        boolean result;
        if(TextUtils.isEmpty(payload)) {
            result = false;
        } else {
            char[] encryptionPassword = SimpleWeakEncryption.Base36.toBase36(Utils.Security.getSignature(this)).toCharArray();
            String decryptGetPackageName = SimpleWeakEncryption.decrypt(encryptionPassword, null, payload);
            result = getPackageName().equals(decryptGetPackageName);
        }

        return result;
    }

    /**
     * On click the button's text and listener are restored before the asynchronous consume starts,
     * so the next OK press finishes the activity; a successful consume marks the row not
     * purchased.
     */
    private void showOptionToConsumePurchase(final Purchase purchase) {
        mBtnOk.setText("Consume purchase");
        showInfo("You already purchased this item. Now the app is in debug mode, and you can consume this item.");
        mBtnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoadingView();
                mBtnOk.setText(android.R.string.ok);
                mBtnOk.setOnClickListener(mBtnOkOnClickListener);
                mIabHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
                    @Override
                    public void onConsumeFinished(Purchase purchase, IabResult result) {
                        if (result.isSuccess()) {
                            updatePurchase(false);
                            showInfo("You have successfully consumed your previous purchase.");
                        } else {
                            showError("Error while consuming your previous purchase, please try again.");
                        }
                    }
                });
            }
        });
    }

    /**
     * Updates the row by background_id and inserts when no row changed; for example, with no row
     * for id 5, the update returns 0 and {purchased=1, background_id=5} is inserted.
     */
    private void updatePurchase(boolean purchased) {
        ContentValues values = new ContentValues();
        values.put("purchased", purchased ? 1 : 0);

        Uri contentUri = BackgroundsContract.getContentUri(this);
        String where = "background_id=" + mBackgroundId;

        if (getContentResolver().update(contentUri, values, where, null) <= 0) {
            values.put("background_id", mBackgroundId);
            getContentResolver().insert(contentUri, values);
        }
    }

    /**
     * Shared OK handler; the activity finishes with whatever result was last set, RESULT_CANCELED
     * unless a purchase was made or found.
     */
    private final View.OnClickListener mBtnOkOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

}
