/*
 * Stand-in for Google Play Billing 3.x (billing service): the consumption callback.
 */
package com.android.billingclient.api;

public interface ConsumeResponseListener
{
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
