// Stand-in for the in-app billing library: answers "unpaid". Setup succeeds, the inventory
// lists the requested skus with no purchases, purchases fail as cancelled and there is
// nothing to consume. All callbacks run synchronously; nothing is contacted.
package me.timos.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.List;

public final class BillingHelper {

    private static final int RESPONSE_OK = 0;
    private static final int RESPONSE_USER_CANCELED = 1;
    private static final int RESPONSE_ITEM_NOT_OWNED = 8;

    public BillingHelper(Context context, String publicKey) {
    }

    public void startSetup(SetupFinishedListener listener) {
        listener.onSetupFinished(new BillingResult(RESPONSE_OK, "Setup successful"));
    }

    /** Each requested sku gets a title made from its name; no purchases. */
    public void queryInventory(boolean withDetails, List<String> skus,
            InventoryFinishedListener listener) {
        Inventory inventory = new Inventory();
        if (skus != null) {
            for (String sku : skus) {
                inventory.addSkuDetails(sku, new SkuDetails(sku.replace('_', ' ')));
            }
        }
        listener.onInventoryFinished(new BillingResult(RESPONSE_OK, "Inventory refresh successful"),
                inventory);
    }

    /** Never paid: finishes at once as cancelled, with no purchase. */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
            PurchaseFinishedListener listener) {
        listener.onPurchaseFinished(new BillingResult(RESPONSE_USER_CANCELED,
                "Purchase not completed: " + sku), null);
    }

    /** No purchase flow is ever pending, so no result is handled here. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void consume(Purchase purchase, ConsumeFinishedListener listener) {
        if (listener != null) {
            listener.onConsumeFinished(purchase,
                    new BillingResult(RESPONSE_ITEM_NOT_OWNED, "Nothing to consume"));
        }
    }

    /** Reports a failure for each purchase; listener may be null. */
    public void consumeAll(List<Purchase> purchases, ConsumeFinishedListener listener) {
        if (purchases == null) {
            return;
        }
        for (Purchase purchase : purchases) {
            consume(purchase, listener);
        }
    }

    public void dispose() {
    }
}
