/*
 * Checks the Adjust provider through the ad system as the game uses it, by reading back its
 * "Adjust" log lines and diagnostics. It covers session parameters set before and after Start, the
 * sandbox flag, named events and their tokens, and purchase revenue from product and transaction
 * JSON. It also covers the cases where a purchase is not sent. Each test opens a fresh activity
 * and ad system.
 */
package com.obvovel.adproviders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obvovel.Game;
import com.obvovel.adsystem.AdSystem;
import com.obvovel.adsystem.modulesservices.IEventsService;
import com.obvovel.gcs.UnityPlayerActivityExtension;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AdjustTest
{
    private ActivityController<UnityPlayerActivityExtension> controller;
    private AdSystem adSystem;
    private IEventsService adjust;

    @Before
    public void open() throws Exception
    {
        controller = Game.open();
        // Fetched after Game.open reset the singleton, so every test works on a new ad system and
        // may set values on it before start.
        adSystem = AdSystem.GetInstance();
    }

    private void start(Integer useSandbox)
    {
        Game.start(controller.get(), useSandbox);
        // Adjust is built first, as EProviders lists it first, so it is the first IEventsService.
        adjust = adSystem.GetServices(IEventsService.class).get(0);
        // Only these two names have tokens; any other name sent is dropped.
        adjust.UpdateEventKeys(Map.of("Purchase", "purchase-token", "LevelUp", "level-token"));
    }

    private String purchase(String product, String transaction, String countryCode)
    {
        final Map<String, String> params = new HashMap<String, String>();
        params.put("product", product);
        params.put("transaction", transaction);
        params.put("store_country_code", countryCode);
        // Null values are removed, so a case passes the key as absent rather than present with
        // null.
        params.values().removeIf(value -> value == null);
        adjust.SendEvent("Purchase", params, null);
        // Returns the whole Adjust log so far; callers check its end or count matches in it.
        return Game.log("Adjust");
    }

    @Test
    public void sessionStartsWithWhatTheGameSetAndFollowsItsChanges()
    {
        // Set before start, so the session must begin with them: pid, adsystem_test=1 for test
        // mode, and the push token after the first resume.
        adSystem.SetPlayerId("player-1");
        adSystem.SetTestMode(true);
        adSystem.SetRemotePushNotificationsToken("push-1");
        start(1);
        assertTrue(Game.log("Adjust").startsWith("addSessionCallbackParameter pid=player-1\n"
            + "addSessionCallbackParameter adsystem_test=1\n"
            + "onCreate appToken=app-token environment=sandbox logLevel=DEBUG sessionCallbackParameters={pid=player-1, adsystem_test=1}\n"
            + "onResume\nsetPushToken push-1"));

        // After start each change must reach Adjust at once: a new pid, the test-mode parameter
        // removed when it is turned off, and the new push token.
        adSystem.SetPlayerId("player-2");
        adSystem.SetTestMode(false);
        adSystem.SetRemotePushNotificationsToken("push-2");
        // Pausing and resuming must reach Adjust through the lifecycle callbacks Start registered.
        controller.pause().resume();
        assertTrue(Game.log("Adjust").endsWith("addSessionCallbackParameter pid=player-2\n"
            + "removeSessionCallbackParameter adsystem_test\nsetPushToken push-2\nonPause\nonResume"));
    }

    @Test
    public void anyOtherSandboxValueSelectsProduction() throws Exception
    {
        // A value other than 1 must select production both when Adjust starts and in the
        // diagnostics.
        start(0);
        assertTrue(Game.log("Adjust").contains("environment=production"));
        assertEquals("production", adSystem.GetParameters().getJSONObject("Adjust").getString("Environment"));
    }

    @Test
    public void namedEventsAreTrackedWithTheirTokenAndUnknownNamesDropped()
    {
        start(1);
        adjust.SendEvent("LevelUp", Map.of("level", "7"), null);
        // Without params the event still goes out, with empty callback and partner parameters.
        adjust.SendEvent("LevelUp");
        adjust.SendEvent("Unknown");
        adjust.SendEvent("Unknown", Map.of("level", "7"), null);
        final String log = Game.log("Adjust");
        assertTrue(log.endsWith("trackEvent token=level-token revenue=null currency=null orderId=null "
            + "callbackParameters={level=7} partnerParameters={level=7}\n"
            + "trackEvent token=level-token revenue=null currency=null orderId=null callbackParameters={} partnerParameters={}"));
        // Splitting on the warning text gives one more piece than there are warnings, so two
        // unknown sends must give two warnings and no tracking.
        assertEquals(2, Game.log("AdSystem: Adjust").split("Tried to send non-existent event \"Unknown\"").length - 1);
    }

    @Test
    public void googleAndAmazonPurchasesAreTrackedWithRevenue()
    {
        start(1);
        // A product with price_amount_micros 990000 and currency EUR gives revenue 0.99 EUR. The
        // order ID is the transaction's orderId and the sku its productId.
        assertTrue(purchase("{\"price_amount_micros\":990000,\"price_currency_code\":\"EUR\"}",
            "{\"orderId\":\"GPA.1\",\"productId\":\"coins\"}", null).endsWith(
            "trackEvent token=purchase-token revenue=0.99 currency=EUR orderId=GPA.1 "
            + "callbackParameters={transaction_id=GPA.1, sku=coins} partnerParameters={sku=coins}"));
        // A product with only price text is parsed with the store country, so "1.234,56 €" in DE
        // gives 1234.56 EUR. The receiptId and sku supply the order ID and sku.
        assertTrue(purchase("{\"price\":\"1.234,56 €\"}", "{\"receiptId\":\"R-1\",\"sku\":\"gems\"}", "DE").endsWith(
            "trackEvent token=purchase-token revenue=1234.56 currency=EUR orderId=R-1 "
            + "callbackParameters={transaction_id=R-1, sku=gems} partnerParameters={sku=gems}"));
        // Price text with no number still tracks the event, with revenue 0.0, no currency, and the
        // text kept as revenue_string. A transaction that is not JSON gives no order ID or sku.
        assertTrue(purchase("{\"price\":\"free\"}", "not json", "US").endsWith(
            "trackEvent token=purchase-token revenue=0.0 currency=null orderId=null "
            + "callbackParameters={revenue_string=free} partnerParameters={}"));
    }

    @Test
    public void purchaseWithoutProductTransactionValidJsonOrAmazonCountryIsNotTracked()
    {
        start(1);
        final String transaction = "{\"orderId\":\"GPA.1\"}";
        // Four cases, none tracked and each warned once: no product, no transaction, a product
        // that is not JSON, and price text without a store country.
        purchase(null, transaction, "US");
        purchase("{\"price\":\"$1\"}", null, "US");
        purchase("not json", transaction, "US");
        purchase("{\"price\":\"$1\"}", transaction, null);
        assertFalse(Game.log("Adjust").contains("trackEvent"));
        assertEquals(4, Game.log("AdSystem: Adjust").split("Not registering event").length - 1);
    }

    @Test
    public void parametersReportTokenEventTokensEnvironmentAndPlayer() throws Exception
    {
        adSystem.SetPlayerId("player-1");
        start(1);
        final JSONObject params = adSystem.GetParameters().getJSONObject("Adjust");
        assertEquals("app-token", params.getString("App token"));
        assertEquals("level-token", params.getJSONObject("Event tokens").getString("LevelUp"));
        assertEquals("sandbox", params.getString("Environment"));
        assertEquals("-", params.getString("Adjust device ID"));
        assertEquals("player-1", params.getString("Player ID"));
        assertEquals("enabled", params.getString("Status"));
        // Adjust serves only IEventsService among the modulesservices interfaces.
        assertEquals("[\"IEventsService\"]", params.getJSONArray("Connected modules").toString());
    }
}
