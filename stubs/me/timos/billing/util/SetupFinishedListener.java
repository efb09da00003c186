// Stand-in for the in-app billing library: called when BillingHelper setup ends.
package me.timos.billing.util;

public interface SetupFinishedListener {
    void onSetupFinished(BillingResult result);
}
