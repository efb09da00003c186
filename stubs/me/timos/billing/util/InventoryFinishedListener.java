// Stand-in for the in-app billing library: called when an inventory query ends.
package me.timos.billing.util;

public interface InventoryFinishedListener {
    void onInventoryFinished(BillingResult result, Inventory inventory);
}
