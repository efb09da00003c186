// Stand-in for the in-app billing library: the store listing of one sku.
package me.timos.billing.util;

public final class SkuDetails {

    private final String title;

    SkuDetails(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
