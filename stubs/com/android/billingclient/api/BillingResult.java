/*
 * Stand-in for Google Play Billing 3.x (billing service): a call's response code.
 */
package com.android.billingclient.api;

public class BillingResult
{
    private final int responseCode;

    BillingResult(int responseCode)
    {
        this.responseCode = responseCode;
    }

    public int getResponseCode()
    {
        return responseCode;
    }
}
