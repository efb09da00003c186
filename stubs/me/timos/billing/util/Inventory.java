// Stand-in for the in-app billing library: the queried skus and owned purchases. The unpaid
// stand-in fills in sku details only; nothing is owned.
package me.timos.billing.util;

import java.util.HashMap;
import java.util.Map;

public final class Inventory {

    private final Map<String, SkuDetails> details = new HashMap<String, SkuDetails>();

    Inventory() {
    }

    void addSkuDetails(String sku, SkuDetails skuDetails) {
        details.put(sku, skuDetails);
    }

    /** Null for an sku that was not queried. */
    public SkuDetails getSkuDetails(String sku) {
        return details.get(sku);
    }

    /** Null when the sku is not owned, which is always here. */
    public Purchase getPurchase(String sku) {
        return null;
    }
}
