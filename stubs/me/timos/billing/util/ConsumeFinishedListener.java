// Stand-in for the in-app billing library: called when consuming a purchase ends.
package me.timos.billing.util;

public interface ConsumeFinishedListener {
    void onConsumeFinished(Purchase purchase, BillingResult result);
}
