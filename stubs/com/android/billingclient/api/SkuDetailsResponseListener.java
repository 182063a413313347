/*
 * Stand-in for Google Play Billing 3.x (billing service): the product details callback.
 */
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener
{
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
