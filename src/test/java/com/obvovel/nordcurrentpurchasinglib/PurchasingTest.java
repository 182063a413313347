/*
 * Runs Purchasing against PlayStore and checks what it sends back through JavaMessageHandler. This
 * covers the product list on Init, purchases left unconsumed, the outcome of each purchase, and
 * consumption. Game.idle lets the billing flow finish before the messages are read.
 */
package com.obvovel.nordcurrentpurchasinglib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PlayStore;
import com.android.billingclient.api.Purchase;
import com.obvovel.Game;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Purchasing as the game's C# side drives it, after the launcher activity has opened, against the
 * billing stand-in; each message to the game is recorded.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchasingTest
{
    private final List<String> messages = new ArrayList<String>();
    private final JavaMessageHandler handler = new JavaMessageHandler()
    {
        // Each message is stored as its method and arguments joined by single spaces, so an empty
        // argument shows up as a double space.
        public void OnMessage(String method, String arg) { messages.add(method + " " + arg); }
        public void OnMessage(String method, String arg1, String arg2) { messages.add(method + " " + arg1 + " " + arg2); }
        public void OnMessage(String method, String arg1, String arg2, String arg3) { messages.add(method + " " + arg1 + " " + arg2 + " " + arg3); }
    };

    @Before
    public void open() throws Exception
    {
        Game.open();
        PlayStore.setupResponseCode = BillingClient.BillingResponseCode.OK;
        PlayStore.addProduct("coins_100", "100 coins", "€0.99", 990000, "EUR");
    }

    /** Init in a new Purchasing, as at each start of the game. */
    private Purchasing init()
    {
        final Purchasing purchasing = new Purchasing();
        // Buy(0) later refers to the first id in this list.
        purchasing.Init(new String[] {"coins_100", "unknown"}, handler);
        return purchasing;
    }

    /** Buys the first product and returns the purchase token that reached the game, if any. */
    private String buy(Purchasing purchasing)
    {
        messages.clear();
        purchasing.Buy(0);
        Game.idle();
        // The token is the second space-separated word of an OnPurchase message; any other first
        // message, or no message at all, gives null.
        return messages.isEmpty() || !messages.get(0).startsWith("OnPurchase ") ? null : messages.get(0).split(" ")[1];
    }

    @Test
    public void initListsTheStoresProductsAndUnconsumedPurchases()
    {
        final Purchasing purchasing = init();
        assertEquals(1, messages.size());
        assertTrue(messages.get(0).startsWith("OnProducts {'products':[{"));
        assertTrue(messages.get(0).contains("\"productId\":\"coins_100\""));
        assertTrue(messages.get(0).endsWith("}]}"));

        PlayStore.approveNextPurchase(Purchase.PurchaseState.PURCHASED);
        final String token = buy(purchasing);
        messages.clear();
        // A purchase left unconsumed is reported by the next Init as OnProductsOwned with its
        // token, product id and purchase JSON, after OnProducts.
        init().Consume(token);
        assertEquals(2, messages.size());
        assertTrue(messages.get(1).startsWith("OnProductsOwned " + token + " coins_100 {"));
    }

    @Test
    public void purchaseResultReachesTheGameOnlyWhenPaidAndPurchased()
    {
        final Purchasing purchasing = init();
        assertEquals(null, buy(purchasing));
        // With no approval queued the purchase fails, and OnPurchaseFail arrives with two empty
        // arguments.
        assertEquals("[OnPurchaseFail  ]", messages.toString());

        PlayStore.approveNextPurchase(Purchase.PurchaseState.PENDING);
        // A pending purchase sends nothing to the game.
        assertEquals(null, buy(purchasing));
        assertEquals(0, messages.size());

        PlayStore.approveNextPurchase(Purchase.PurchaseState.PURCHASED);
        final String token = buy(purchasing);
        assertTrue(messages.get(0).matches("OnPurchase " + token + " \\{.*\"productId\":\"coins_100\".*\\}"));
        purchasing.Consume(token);
    }

    @Test
    public void consumedPurchaseIsNoLongerOwned()
    {
        PlayStore.approveNextPurchase(Purchase.PurchaseState.PURCHASED);
        final String token = buy(init());
        init().Consume(token);
        // After consumption, the next Init sends only the product list.
        assertTrue(Game.log("Billing").endsWith("consumeAsync " + token + ": consumed"));
        messages.clear();
        init();
        assertEquals(1, messages.size());
    }

    @Test
    public void failedConnectionSendsNothing()
    {
        PlayStore.setupResponseCode = BillingClient.BillingResponseCode.BILLING_UNAVAILABLE;
        // When billing setup fails, Init sends no message at all, not even the product list.
        init();
        assertEquals(0, messages.size());
    }
}
