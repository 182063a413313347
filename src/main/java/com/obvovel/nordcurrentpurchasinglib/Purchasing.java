/*
 * Wraps the Play Billing client for a Unity game. Init builds the client and connects to billing.
 * Once setup reports OK, it queries details for the given SKUs and reports owned but
 * unacknowledged purchases. Results reach the caller only through the JavaMessageHandler, as the
 * events OnProducts, OnProductsOwned, OnPurchase and OnPurchaseFail. Buy reads the details list
 * stored by that asynchronous query, and Consume takes a purchase token delivered by an earlier
 * event.
 */
package com.obvovel.nordcurrentpurchasinglib;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.List;

public class Purchasing {

    public Activity mainActivity; // context of the game Activity

    /**
     * Holds the most recently constructed object; HandleSkuDetailsResponse stores the details list
     * through it.
     */
    static Purchasing Instance;
    private JavaMessageHandler javaMessageHandler;


    /**
     * Takes Unity's current Activity, which is later used to build the client and to launch the
     * billing flow.
     */
    Purchasing()
    {
        Instance = this;
        mainActivity = UnityPlayer.currentActivity;
    }

    /**
     * Must run before any other call, because it assigns skuList, the handler and billingClient.
     * The setup result arrives later, in onBillingSetupFinished.
     */
    public void Init(String[] skus, JavaMessageHandler jmh)
    {
        skuList = Arrays.asList (skus); // convert to List of strings
        javaMessageHandler = jmh;
        // Purchase updates from the billing flow reach PurchasesUpdated through
        // TryToUpdatePurchases.
        purchasesUpdatedListener = this::TryToUpdatePurchases;
        billingClient = BillingClient.newBuilder (mainActivity)
                .setListener (purchasesUpdatedListener)
                .enablePendingPurchases ()
                .build ();

        billingClient.startConnection (new BillingClientStateListener () {
            @Override
            public void onBillingSetupFinished (BillingResult billingResult)
            {
                TryToHandleBilling (billingResult);
            }
            @Override
            public void onBillingServiceDisconnected () {
            }
        });
    }

    void TryToUpdatePurchases (BillingResult billingResult, List<Purchase> purchases)
    {
        PurchasesUpdated (billingResult, purchases);
    }
    void PurchasesUpdated (BillingResult billingResult, List<Purchase> purchases)
    {
        // Any non-OK code, including a user cancel, or a null list produces a single
        // OnPurchaseFail event.
        if (billingResult.getResponseCode () == BillingClient.BillingResponseCode.OK && purchases != null)
        {
            for (Purchase purchase : purchases)
                handlePurchase(purchase);
        }
        else
        {
            // Handle any other error codes.
            handleFailedPurchase(" ");
        }
    }

    void TryToHandleBilling (BillingResult billingResult)
    {
        BillingHandling (billingResult);
    }
    void BillingHandling (BillingResult billingResult)
    {
        int responseCode = billingResult.getResponseCode ();

        // A failed setup stops here, so no product query runs and no event is sent.
        if(responseCode != BillingClient.BillingResponseCode.OK)
            return;

        SkuDetailsParams.Builder skuDetailsParamsBuilder = SkuDetailsParams.newBuilder();
        skuDetailsParamsBuilder.setSkusList (skuList).setType (BillingClient.SkuType.INAPP);
        SkuDetailsParams params = skuDetailsParamsBuilder.build ();
        // The SKU query is asynchronous, so the owned-purchase check below can send
        // OnProductsOwned before OnProducts arrives.
        billingClient.querySkuDetailsAsync (params, this::HandleSkuDetailsResponse);

        CheckForNotConsumedPurchases();
    }
    void CheckForNotConsumedPurchases ()
    {
        // Reports only purchases that are PURCHASED and not yet acknowledged; pending and
        // acknowledged ones are skipped.
        for(Purchase p : billingClient.queryPurchases (BillingClient.SkuType.INAPP).getPurchasesList ())
        {
            if(p.isAcknowledged())
                continue;

            if(p.getPurchaseState() != Purchase.PurchaseState.PURCHASED)
                continue;

            javaMessageHandler.OnMessage("OnProductsOwned", p.getPurchaseToken (), p.getSku(), p.getOriginalJson ());
        }
    }

    void HandleSkuDetailsResponse (BillingResult billingResult, List<SkuDetails> skuDetailsList)
    {
        Instance.skuDetailsList = skuDetailsList;

        // Joins each entry's original JSON with commas. With entries A and B the result is
        // {'products':[A,B]}, and an empty list gives {'products':[]}.
        skuDetailsListJson = "{'products':[";
        for(int i = 0; i < skuDetailsList.size(); i++)
        {
            skuDetailsListJson += skuDetailsList.get(i).getOriginalJson();
            if(i < skuDetailsList.size() - 1)
                skuDetailsListJson += ",";
        }
        skuDetailsListJson += "]}";

        javaMessageHandler.OnMessage("OnProducts", skuDetailsListJson);
    }
    /**
     * The index is a position in the list stored by the last SKU details response; a value outside
     * it throws.
     */
    public void Buy (int index)
    {
        SkuDetails skuDetails = skuDetailsList.get (index);
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder ()
                .setSkuDetails (skuDetails)
                .build ();

        // The outcome arrives later through PurchasesUpdated, not from this call.
        billingClient.launchBillingFlow(mainActivity, billingFlowParams);
    }
    public void Consume(String purchaseToken)
    {
        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchaseToken)
                        .build();

        // The consumption result is not passed on, so no event follows a Consume call.
        ConsumeResponseListener listener = new ConsumeResponseListener () {
            @Override
            public void onConsumeResponse (BillingResult billingResult, String consumedPurchaseToken)
            {

            }
        };
        billingClient.consumeAsync (consumeParams, listener);
    }

    void handlePurchase(Purchase purchase) {
        // Pending purchases send no event here.
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED)
            return;

        javaMessageHandler.OnMessage("OnPurchase", purchase.getPurchaseToken (), purchase.getOriginalJson());
    }
    void handleFailedPurchase(String responseCode)
    {
        javaMessageHandler.OnMessage("OnPurchaseFail", responseCode);
    }

    private BillingClient billingClient;
    public PurchasesUpdatedListener purchasesUpdatedListener;
    private List<String> skuList;

    private List<SkuDetails> skuDetailsList;
    private String skuDetailsListJson;
}
