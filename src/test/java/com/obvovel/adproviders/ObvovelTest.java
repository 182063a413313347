/*
 * Checks the Obvovel provider's event counters, which are stored in the activity's private
 * preferences under "AdSystem_Events". Counts from numbered events add up and consuming subtracts
 * them. Older serialized data is rewritten as JSON, and unreadable data is left untouched and
 * logged.
 */
package com.obvovel.adproviders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.obvovel.Game;
import com.obvovel.adsystem.AdSystem;
import com.obvovel.adsystem.modulesservices.IEventsService;
import com.obvovel.adsystem.modulesservices.IObvovelEventsService;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.Base64;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ObvovelTest
{
    private Activity activity;
    private IObvovelEventsService counters;
    private IEventsService events;

    @Before
    public void start() throws Exception
    {
        activity = Game.open().get();
        final AdSystem adSystem = Game.start((com.obvovel.gcs.UnityPlayerActivityExtension) activity, 1);
        // The first IObvovelEventsService and the second IEventsService are one object, as
        // AdSystemTest asserts, so events sent through events show up in counters.
        counters = adSystem.GetServices(IObvovelEventsService.class).get(0);
        events = adSystem.GetServices(IEventsService.class).get(1);
    }

    private SharedPreferences preferences()
    {
        return activity.getPreferences(Context.MODE_PRIVATE);
    }

    @Test
    public void eventsAreCountedReadBackAndConsumed() throws Exception
    {
        // Empty counters read back as an empty JSON object rather than null.
        assertEquals("{}", counters.GetEvents().toString());
        events.SendEvent(1, 3);
        events.SendEvent(1, 2);
        events.SendEvent(2, 5);
        // Only numbered events are counted: id 1 gets 3 + 2 = 5, id 2 gets 5, and the named event
        // adds no key.
        events.SendEvent("LevelUp");
        assertEquals("{\"1\":5,\"2\":5}", counters.GetEvents().toString());
        // Consuming subtracts per key: 5 - 3 leaves 2 for key 1, 5 - 7 removes key 2 instead of
        // storing a negative, and key 3, never counted, is ignored.
        counters.ConsumeEvents(new JSONObject("{\"1\":3,\"2\":7,\"3\":1}"));
        assertEquals("{\"1\":2}", preferences().getString("AdSystem_Events", null));

        assertNull(counters.GetStoreLocale());
        counters.SetStoreLocale("de_DE");
        assertEquals("de_DE", counters.GetStoreLocale());
    }

    @Test
    public void legacyDataIsConvertedAndUnreadableDataGivesNullAndDropsEvents() throws Exception
    {
        // A map written with Java serialization and then Base64 is read by the next SendEvent,
        // which adds 1 to 3 and writes the result back as JSON.
        final HashMap<String, Integer> legacy = new HashMap<String, Integer>();
        legacy.put("4", 3);
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(legacy);
        preferences().edit().putString("AdSystem_Events", Base64.getEncoder().encodeToString(bytes.toByteArray())).commit();
        events.SendEvent(4, 1);
        assertEquals("{\"4\":4}", preferences().getString("AdSystem_Events", null));

        // Once the stored value can't be read, GetEvents gives null, and neither SendEvent nor
        // ConsumeEvents overwrites it.
        preferences().edit().putString("AdSystem_Events", "unreadable").commit();
        assertNull(counters.GetEvents());
        events.SendEvent(4, 1);
        counters.ConsumeEvents(new JSONObject("{\"4\":1}"));
        assertEquals("unreadable", preferences().getString("AdSystem_Events", null));
        // GetEvents logs one line, while SendEvent and ConsumeEvents each log the failed read and
        // then their own failure, giving five lines in call order.
        assertEquals("Couldn't get logged events!\nCouldn't get logged events!\nCouldn't log event!\n"
            + "Couldn't get logged events!\nCouldn't consume events!",
            Game.log("AdSystem: Events"));
    }
}
