/*
 * Stand-in for Google Play Billing 3.x (billing service): a product of the store's catalogue.
 */
package com.android.billingclient.api;

public class SkuDetails
{
    final String sku;
    private final String originalJson;

    SkuDetails(String sku, String originalJson)
    {
        this.sku = sku;
        this.originalJson = originalJson;
    }

    public String getOriginalJson()
    {
        return originalJson;
    }
}
