/*
 * Stand-in for Google Play Billing 3.x (billing service): a purchase, kept as the JSON Google Play gives
 * (purchaseState 0 is purchased, 4 pending). Nothing in the stand-in acknowledges a purchase.
 */
package com.android.billingclient.api;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Unlike the library's Purchase, which is built from Google Play's JSON and a signature, this stub
 * writes its own JSON with a random token and has no signature.
 */
public class Purchase
{
    public static final class PurchaseState
    {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    public static class PurchasesResult
    {
        private final List<Purchase> purchases;

        PurchasesResult(List<Purchase> purchases)
        {
            this.purchases = purchases;
        }

        public List<Purchase> getPurchasesList()
        {
            return purchases;
        }
    }

    private final JSONObject json;

    Purchase(String sku, int purchaseState)
    {
        final String token = UUID.randomUUID().toString();
        json = new JSONObject(Map.of("orderId", "GPA." + token.substring(0, 8), "productId", sku, "purchaseToken", token,
            "purchaseState", purchaseState == PurchaseState.PURCHASED ? 0 : 4, "acknowledged", false));
    }

    public String getOriginalJson()
    {
        return json.toString();
    }

    public String getSku()
    {
        return json.optString("productId");
    }

    public String getPurchaseToken()
    {
        return json.optString("purchaseToken");
    }

    public int getPurchaseState()
    {
        switch (json.optInt("purchaseState")) {
            case 0: return PurchaseState.PURCHASED;
            case 4: return PurchaseState.PENDING;
            default: return PurchaseState.UNSPECIFIED_STATE;
        }
    }

    public boolean isAcknowledged()
    {
        return json.optBoolean("acknowledged");
    }
}
