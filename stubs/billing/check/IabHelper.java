package check;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;

/**
 * Stand-in for the Google Play in-app billing helper (billing is not rebuilt). Setup succeeds; the
 * store knows each product it is asked about, by its id and without a price, and no purchase; a
 * purchase is refused as "billing unavailable" (response 3), so nothing is ever paid for.
 */
public class IabHelper {
    /** Google Play's response "billing unavailable". */
    static final int BILLING_UNAVAILABLE = 3;

    private boolean setupDone;

    public IabHelper(Activity activity) {
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    /** A billing call made before setup finished. */
    public static class BillingException extends Exception {
        BillingException(String message) {
            super(message);
        }
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        setupDone = true;
        // The listener runs before startSetup returns. The Play helper answers later, once its
        // billing service is bound.
        listener.onIabSetupFinished(new IabResult(0));
    }

    /** Answers with the details of the one-time products and the subscriptions named, none of them bought. */
    public void queryInventoryAsync(boolean querySkuDetails, ArrayList<String> itemSkus, ArrayList<String> subsSkus,
                                    QueryInventoryFinishedListener listener) throws BillingException {
        checkSetup();
        Inventory inventory = new Inventory();
        for (String sku : itemSkus) {
            inventory.addSkuDetails(new SkuDetails(sku));
        }
        for (String sku : subsSkus) {
            inventory.addSkuDetails(new SkuDetails(sku));
        }
        // This answer also comes before the call returns, where the Play helper queries on a
        // background thread.
        listener.onQueryInventoryFinished(new IabResult(0), inventory);
    }

    public void startPurchase(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener,
                              String payload) throws BillingException {
        checkSetup();
        listener.onIabPurchaseFinished(new IabResult(BILLING_UNAVAILABLE), null);
    }

    public void startSubscription(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener,
                                  String payload) throws BillingException {
        startPurchase(activity, sku, requestCode, listener, payload);
    }

    /** No purchase screen is ever started, so no result is the helper's. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
        setupDone = false;
    }

    private void checkSetup() throws BillingException {
        if (!setupDone) {
            throw new BillingException("billing is not set up");
        }
    }
}
