package com.landelor.billing;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.InAppBillingService;

import java.util.HashMap;
import java.util.Map;

/**
 * The app store's billing: listings, owned packs, purchases and their consumption.
 */
public class BillingHelper {
    /** Result of a purchase that was paid for. */
    public static final int RESULT_OK = 0;

    public interface PurchaseFinishedListener {
        void onPurchaseFinished(int result, String sku, OwnedPurchase purchase);
    }

    public interface InventoryListener {
        /** status: 0 loaded, 1 billing not available, 2 could not load. */
        void onSkuDetailsLoaded(Inventory inventory, int status);
    }

    /** The listings of the SKUs asked for, and the packs owned. */
    public static class Inventory {
        private final Map<String, String> skuDetails;
        private final Map<String, OwnedPurchase> purchases;

        Inventory(Map<String, String> skuDetails, Map<String, OwnedPurchase> purchases) {
            this.skuDetails = skuDetails;
            this.purchases = purchases;
        }

        /** Each SKU's listing as JSON: productId, price, title, description, price_amount_micros, price_currency_code. */
        public Map<String, String> getSkuDetails() {
            return skuDetails;
        }

        public Map<String, OwnedPurchase> getPurchases() {
            return purchases;
        }
    }

    private InventoryListener inventoryListener;
    private String[] skus;

    /** The billing service here signs no purchase and serves every package alike. */
    public BillingHelper(Activity activity, String publicKey, String packageName) {
    }

    public void querySkuDetails(InventoryListener listener, String[] skus) {
        this.inventoryListener = listener;
        this.skus = skus;
        queryPurchases();
    }

    /** Loads the listings and owned packs again and hands them to the inventory listener. */
    public void queryPurchases() {
        if (inventoryListener == null) {
            return;
        }
        Map<String, OwnedPurchase> purchases = new HashMap<String, OwnedPurchase>();
        for (Map.Entry<String, String> owned : InAppBillingService.getPurchases().entrySet()) {
            purchases.put(owned.getKey(), new OwnedPurchase(owned.getValue(), owned.getKey()));
        }
        inventoryListener.onSkuDetailsLoaded(new Inventory(InAppBillingService.getSkuDetails(skus), purchases), 0);
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
            PurchaseFinishedListener listener, String accountName) {
        String orderId = InAppBillingService.purchase(sku, accountName);
        if (orderId == null) {
            listener.onPurchaseFinished(InAppBillingService.RESULT_UNPAID, sku, null);
        } else {
            listener.onPurchaseFinished(RESULT_OK, sku, new OwnedPurchase(orderId, sku));
        }
    }

    /** The billing service answers a purchase at once, so no result is left to handle here. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void consume(OwnedPurchase purchase) {
        InAppBillingService.consume(purchase.getProductId());
    }

    public void dispose() {
        inventoryListener = null;
    }
}
