/*
 * Stand-in for Google Play Billing 3.x (billing service): the client, against PlayStore. The
 * purchase result of a billing flow arrives on the main thread; calls are logged under the tag
 * "Billing".
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient
{
    public static final class BillingResponseCode
    {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class SkuType
    {
        public static final String INAPP = "inapp";
    }

    public static class Builder
    {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener)
        {
            this.listener = listener;
            return this;
        }

        /**
         * Does nothing here, and build never asks for it, while the real 3.x builder throws from
         * build unless pending purchases were enabled.
         */
        public Builder enablePendingPurchases()
        {
            return this;
        }

        public BillingClient build()
        {
            return new BillingClient(listener);
        }
    }

    private final PurchasesUpdatedListener purchasesUpdatedListener;

    private BillingClient(PurchasesUpdatedListener listener)
    {
        purchasesUpdatedListener = listener;
    }

    public static Builder newBuilder(Context context)
    {
        return new Builder();
    }

    /**
     * Calls back at once on the caller's thread with PlayStore.setupResponseCode, while the real
     * client binds to the Play service and answers later.
     */
    public void startConnection(BillingClientStateListener listener)
    {
        Log.d("Billing", "startConnection: " + PlayStore.setupResponseCode);
        listener.onBillingSetupFinished(new BillingResult(PlayStore.setupResponseCode));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener)
    {
        final List<SkuDetails> details = new ArrayList<SkuDetails>();
        for (String sku : params.skus) {
            final SkuDetails product = PlayStore.catalogue.get(sku);
            if (product != null) {
                details.add(product);
            }
        }
        listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), details);
    }

    /**
     * Ignores skuType and returns every purchase PlayStore holds as owned.
     */
    public Purchase.PurchasesResult queryPurchases(String skuType)
    {
        return new Purchase.PurchasesResult(new ArrayList<Purchase>(PlayStore.owned));
    }

    /**
     * Shows no purchase screen, unlike the real client: the result comes from PlayStore.pay and is
     * posted to the main thread.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params)
    {
        final Purchase purchase = PlayStore.pay(params.skuDetails);
        Log.d("Billing", "launchBillingFlow " + params.skuDetails.sku + ": " + (purchase == null ? "unpaid" : purchase.getOriginalJson()));
        new Handler(Looper.getMainLooper()).post(() -> purchasesUpdatedListener.onPurchasesUpdated(
            new BillingResult(purchase == null ? BillingResponseCode.USER_CANCELED : BillingResponseCode.OK),
            purchase == null ? null : Collections.singletonList(purchase)));
        return new BillingResult(BillingResponseCode.OK);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener)
    {
        final boolean consumed = PlayStore.owned.removeIf(purchase -> purchase.getPurchaseToken().equals(params.purchaseToken));
        Log.d("Billing", "consumeAsync " + params.purchaseToken + ": " + (consumed ? "consumed" : "not owned"));
        listener.onConsumeResponse(new BillingResult(consumed ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED), params.purchaseToken);
    }
}
