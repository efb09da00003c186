// Stand-in for the in-app billing library: one purchase. The unpaid stand-in never creates any.
package me.timos.billing.util;

public final class Purchase {

    private final int purchaseState;

    Purchase(int purchaseState) {
        this.purchaseState = purchaseState;
    }

    public int getPurchaseState() {
        return purchaseState;
    }
}
