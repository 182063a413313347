/*
 * Stand-in for Google Play's side of billing (not part of the library): the catalogue that a
 * store's console holds, and the player's owned purchases. A billing flow is unpaid unless a
 * test's own call approves it.
 */
package com.android.billingclient.api;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public final class PlayStore
{
    /** What the connection answers; a test may set it. */
    public static volatile int setupResponseCode = BillingClient.BillingResponseCode.OK;

    static final Map<String, SkuDetails> catalogue = new ConcurrentHashMap<String, SkuDetails>();
    static final List<Purchase> owned = new CopyOnWriteArrayList<Purchase>();
    private static volatile Integer approvedPurchaseState = null;

    public static void addProduct(String sku, String title, String price, long priceAmountMicros, String currencyCode)
    {
        final JSONObject json = new JSONObject(Map.of("productId", sku, "type", BillingClient.SkuType.INAPP, "title", title,
            "price", price, "price_amount_micros", priceAmountMicros, "price_currency_code", currencyCode));
        catalogue.put(sku, new SkuDetails(sku, json.toString()));
    }

    /**
     * A test's own call: the next billing flow is paid and ends in this Purchase.PurchaseState.
     */
    public static void approveNextPurchase(int purchaseState)
    {
        approvedPurchaseState = purchaseState;
    }

    /**
     * Returns the new purchase, or null when the flow was not approved.
     */
    static synchronized Purchase pay(SkuDetails skuDetails)
    {
        final Integer state = approvedPurchaseState;
        approvedPurchaseState = null;
        if (state == null) {
            return null;
        }
        final Purchase purchase = new Purchase(skuDetails.sku, state);
        owned.add(purchase);
        return purchase;
    }
}
