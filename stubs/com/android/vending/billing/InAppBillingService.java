// Stand-in for the app store's billing service: serves the listings of store-products.json and
// answers every purchase unpaid; only a test's own call (grant) lets one purchase be paid.
package com.android.vending.billing;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class InAppBillingService {
  public static final int RESULT_UNPAID = 1;

  private static final Map<String, String> owned = new LinkedHashMap<>();
  private static final Set<String> granted = new HashSet<>();
  private static int orders;

  private InAppBillingService() {
  }

  /** The products of store-products.json (also read by the replacement store server). */
  public static JSONArray products() {
    try (InputStream in = InAppBillingService.class.getClassLoader().getResourceAsStream("store-products.json")) {
      return new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
    } catch (IOException | JSONException e) {
      throw new IllegalStateException(e);
    }
  }

  /** A test's own call: the next purchase of the SKU is paid. */
  public static synchronized void grant(String sku) {
    granted.add(sku);
  }

  /** Each listed SKU's listing as JSON. */
  public static Map<String, String> getSkuDetails(String[] skus) {
    Map<String, String> details = new HashMap<>();
    JSONArray products = products();
    try {
      for (int i = 0; i < products.length(); i++) {
        JSONObject product = products.getJSONObject(i);
        for (String sku : skus) {
          if (sku.equals(product.getString("productId"))) {
            JSONObject listing = new JSONObject();
            for (String key : new String[] {"productId", "price", "title", "description",
                "price_amount_micros", "price_currency_code"}) {
              listing.put(key, product.get(key));
            }
            details.put(sku, listing.toString());
          }
        }
      }
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
    return details;
  }

  /** The owned SKUs with their order ids. */
  public static synchronized Map<String, String> getPurchases() {
    return new HashMap<>(owned);
  }

  /** The order id of a paid purchase, or null: unpaid. */
  public static synchronized String purchase(String sku, String accountName) {
    if (!granted.remove(sku)) {
      return null;
    }
    String orderId = "ORDER." + (++orders);
    owned.put(sku, orderId);
    return orderId;
  }

  public static synchronized void consume(String sku) {
    owned.remove(sku);
  }
}
