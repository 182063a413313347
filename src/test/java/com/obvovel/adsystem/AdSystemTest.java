/*
 * Exercises AdSystem directly, starting with which providers Start builds from its parameters and
 * which services each exposes. It also checks that setters reach registered listeners and that
 * Utils.PriceParser turns store price strings into a value and a currency. Finally it checks how
 * Delegates copes with changes made during ForEach.
 */
package com.obvovel.adsystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.obvovel.Game;
import com.obvovel.adsystem.modulesservices.IEventsService;
import com.obvovel.adsystem.modulesservices.IObvovelEventsService;
import com.obvovel.adsystem.modulesservices.IVideoService;
import com.obvovel.gcs.UnityPlayerActivityExtension;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdSystemTest
{
    @Test
    public void startBuildsEachProviderReachableByItsServices() throws Exception
    {
        final UnityPlayerActivityExtension activity = Game.open().get();
        final AdSystem adSystem = Game.start(activity, 1);
        assertSame(activity, adSystem.GetActivity());
        // GetParameters is a JSON object keyed by provider name, and each entry lists the service
        // interfaces that provider registered under "Connected modules".
        final JSONObject diagnostics = adSystem.GetParameters();
        assertEquals("[\"IEventsService\"]", diagnostics.getJSONObject("Adjust").getJSONArray("Connected modules").toString());
        assertEquals("[\"IVideoService\"]", diagnostics.getJSONObject("AppLovin").getJSONArray("Connected modules").toString());
        assertEquals("[\"IEventsService\",\"IObvovelEventsService\"]",
            diagnostics.getJSONObject("Obvovel").getJSONArray("Connected modules").toString());
        // Two providers offer IEventsService, and the second is the same instance returned for
        // IObvovelEventsService.
        assertEquals(2, adSystem.GetServices(IEventsService.class).size());
        assertEquals("AppLovin", adSystem.GetServices(IVideoService.class).get(0).GetServiceName());
        assertSame(adSystem.GetServices(IObvovelEventsService.class).get(0), adSystem.GetServices(IEventsService.class).get(1));
    }

    @Test
    public void adjustIsLeftOutWithoutAnAppToken() throws Exception
    {
        final UnityPlayerActivityExtension activity = Game.open().get();
        final AdSystem adSystem = AdSystem.GetInstance();
        // With an empty parameter map Start builds only AppLovin and Obvovel, so Obvovel is the
        // sole IEventsService.
        adSystem.Start(activity, new HashMap<Integer, Object>(), 0);
        assertEquals("[\"AppLovin\",\"Obvovel\"]", adSystem.GetParameters().names().toString());
        assertEquals(1, adSystem.GetServices(IEventsService.class).size());
    }

    @Test
    public void settersKeepTheValueAndTellTheListeners() throws Exception
    {
        final AdSystem adSystem = Game.start(Game.open().get(), 1);
        final List<String> heard = new ArrayList<String>();
        adSystem.GetCommunicator().AddInternalEventsListener(new Communicator.IInternalCommunicatorEvents()
        {
            public void OnPlayerIdSet(String playerId) { heard.add("player " + playerId); }
            public void OnRemotePushNotificationsTokenSet(String token) { heard.add("token " + token); }
            public void OnTestModeChanged(boolean testModeActive) { heard.add("test " + testModeActive); }
            public void OnAdvertisingIdReceived() {}
        });
        final Privacy privacy = adSystem.GetPrivacy();
        privacy.AddListener(status -> heard.add("consent " + status));
        // Checking that consent isn't already GRANTED makes the later consent notification a real
        // change.
        assertNotEquals(Privacy.EGDPRConsentStatus.GRANTED, privacy.GetGDPRConsentStatus());

        adSystem.SetPlayerId("player-1");
        adSystem.SetRemotePushNotificationsToken("push-1");
        adSystem.SetTestMode(true);
        privacy.SetGDPRConsentStatus(Privacy.EGDPRConsentStatus.GRANTED);
        // Listeners are called synchronously, in the order the setters ran, each with the new
        // value.
        assertEquals("[player player-1, token push-1, test true, consent GRANTED]", heard.toString());
        assertEquals("player-1", adSystem.GetPlayerId());
        assertEquals("push-1", adSystem.GetRemotePushNotificationsToken());
        assertTrue(adSystem.IsTestMode());
        assertEquals(Privacy.EGDPRConsentStatus.GRANTED, privacy.GetGDPRConsentStatus());
    }

    private static String parse(String price, String countryCode)
    {
        final Utils.PriceParser.Price parsed = Utils.PriceParser.Parse(price, countryCode);
        return parsed.GetValue() + " " + parsed.GetCurrency();
    }

    @Test
    public void priceParserReadsEitherDecimalMarkAndTheCountrysCurrency()
    {
        // The country code picks the currency and the number may use either decimal mark: US uses
        // comma grouping, DE uses dot grouping with a comma decimal, and lower-case "br" still
        // maps to BRL.
        assertEquals("1234.56 USD", parse("$1,234.56", "US"));
        assertEquals("1234.56 EUR", parse("1.234,56 €", "DE"));
        assertEquals("3.99 BRL", parse("R$ 3,99", "br"));
        // A comma followed by three digits counts as grouping, so "$1,234" gives 1234.0 and
        // "¥1,200" gives 1200.0, while "KWD 0.500" reads as 0.5.
        assertEquals("1234.0 USD", parse("$1,234", "US"));
        assertEquals("1200.0 JPY", parse("¥1,200", "JP"));
        assertEquals("0.5 KWD", parse("KWD 0.500", "KW"));
    }

    @Test
    public void priceParserRejectsTextWithoutNumberAndUnknownCountry()
    {
        // Text with no digits, an unknown country code and a null country all throw
        // InvalidParameterException.
        assertThrows(InvalidParameterException.class, () -> Utils.PriceParser.Parse("free", "US"));
        assertThrows(InvalidParameterException.class, () -> Utils.PriceParser.Parse("$1", "XX"));
        assertThrows(InvalidParameterException.class, () -> Utils.PriceParser.Parse("$1", null));
    }

    @Test
    public void delegatesMayBeChangedFromInsideForEach()
    {
        final Delegates<List<String>> delegates = new Delegates<List<String>>();
        final List<String> first = new ArrayList<String>();
        final List<String> second = new ArrayList<String>();
        delegates.Add(first);
        // In the first pass the running delegate removes itself and adds another; the added one
        // doesn't run in that same pass, or second would hold two entries.
        delegates.ForEach(d -> {
            d.add("ran");
            delegates.Remove(d);
            delegates.Add(second);
        });
        // The second pass runs only the newly added delegate, so each list ends with exactly one
        // entry.
        delegates.ForEach(d -> d.add("ran"));
        assertEquals("[ran] [ran]", first + " " + second);
    }
}
