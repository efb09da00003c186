// Stand-in for the in-app billing library: called when a purchase flow ends.
package me.timos.billing.util;

public interface PurchaseFinishedListener {
    void onPurchaseFinished(BillingResult result, Purchase purchase);
}
