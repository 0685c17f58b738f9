package com.landelor.billing;

/**
 * A pack the learner owns, as the billing service reports it.
 */
public class OwnedPurchase {
    private final String orderId;
    private final String productId;

    public OwnedPurchase(String orderId, String productId) {
        this.orderId = orderId;
        this.productId = productId;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getProductId() {
        return productId;
    }
}
