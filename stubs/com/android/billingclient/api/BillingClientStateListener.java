/*
 * Stand-in for Google Play Billing 3.x (billing service): the connection callbacks.
 */
package com.android.billingclient.api;

public interface BillingClientStateListener
{
    void onBillingSetupFinished(BillingResult billingResult);
    void onBillingServiceDisconnected();
}
