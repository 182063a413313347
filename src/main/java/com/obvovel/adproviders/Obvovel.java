/*
 * Keeps local event counters and a store locale in the activity's private SharedPreferences.
 * Counters live as one JSON object under AdSystem_Events, keyed by the decimal event key;
 * SendEvent adds to them and ConsumeEvents subtracts, both reading through GetEvents and writing
 * the whole object back with apply. The writing methods are synchronized on the instance so their
 * read-modify-write steps do not interleave. Named events and event key updates are accepted but
 * do nothing.
 */
package com.obvovel.adproviders;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.obvovel.adsystem.Base64;
import com.obvovel.adsystem.Parameters;
import com.obvovel.adsystem.Provider;
import com.obvovel.adsystem.Utils;
import com.obvovel.adsystem.modulesservices.IEventsService;
import com.obvovel.adsystem.modulesservices.IObvovelEventsService;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class Obvovel extends Provider implements
    IEventsService,
    IObvovelEventsService
{
    /**
     * Adds amount to the stored count, starting from 0: key 7 stored as 3 with amount 2 is written
     * back as 5. If stored data cannot be read the event is dropped rather than overwriting it.
     */
    public synchronized void SendEvent(int key, int amount)
    {
        JSONObject events = GetEvents();
        if (events == null) {
            Log.d("AdSystem: Events", "Couldn't log event!");
            return;
        }
        String keyString = String.valueOf(key);
        int count = events.optInt(keyString, 0);
        Utils.JSONPut(events, keyString, count + amount);

        SharedPreferences.Editor editor = GetAdSystem().GetActivity().getPreferences(Context.MODE_PRIVATE).edit();
        editor.putString("AdSystem_Events", events.toString());
        editor.apply();
    }

    /**
     * Named events are ignored by this provider.
     */
    public void SendEvent(String name) {}
    public void SendEvent(String name, Map<String, String> stringData, Map<String, Object> objectData) {}
    public void UpdateEventKeys(Map<String, String> keys)
    {
    }

    public synchronized void SetStoreLocale(String locale)
    {
        SharedPreferences.Editor editor = GetAdSystem().GetActivity().getPreferences(Context.MODE_PRIVATE).edit();
        editor.putString("AdSystem_Locale", locale);
        editor.apply();
    }

    /**
     * Returns null when no locale has been stored.
     */
    public String GetStoreLocale()
    {
        final SharedPreferences preferences = GetAdSystem().GetActivity().getPreferences(Context.MODE_PRIVATE);
        return preferences.getString("AdSystem_Locale", null);
    }

    /**
     * Returns an empty object when nothing is stored, and null only when the stored string is
     * neither JSON nor the serialized map form.
     */
    public JSONObject GetEvents()
    {
        final SharedPreferences prefs = GetAdSystem().GetActivity().getPreferences(Context.MODE_PRIVATE);
        String eventsString = prefs.getString("AdSystem_Events", null);
        if (eventsString == null) {
            return new JSONObject();
        }
        try {
            return new JSONObject(eventsString);
        } catch (JSONException e) {}

        // convert
        try {
            // Fallback for a Base64-encoded serialized HashMap of counts; the converted result is
            // not written back here, but the next SendEvent or ConsumeEvents stores it as JSON.
            ByteArrayInputStream bais = new ByteArrayInputStream(Base64.decode(eventsString));
            ObjectInputStream in = new ObjectInputStream(bais);
            @SuppressWarnings("unchecked") HashMap<String, Integer> map = (HashMap<String, Integer>) in.readObject();
            return new JSONObject(map);
        } catch (Exception e) {}

        Log.d("AdSystem: Events", "Couldn't get logged events!");
        return null; // conversion failed
    }

    /**
     * Subtracts each given count from the stored one: stored 5 minus 3 leaves 2, while 5 minus 5
     * or more puts null instead of a count. A key not stored reads as 0, so it also ends as null.
     */
    public synchronized void ConsumeEvents(JSONObject events)
    {
        JSONObject oldEvents = GetEvents();
        if (oldEvents == null) {
            Log.d("AdSystem: Events", "Couldn't consume events!");
            return;
        }
        Iterator<String> iter = events.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            int newAmount = oldEvents.optInt(key) - events.optInt(key);
            Utils.JSONPut(oldEvents, key, newAmount <= 0 ? null : newAmount);
        }
        SharedPreferences.Editor editor = GetAdSystem().GetActivity().getPreferences(Context.MODE_PRIVATE).edit();
        editor.putString("AdSystem_Events", oldEvents.toString());
        editor.apply();
    }

    public static class Factory implements Provider.Factory
    {
        public Provider Build(final Map<Integer, Object> parameters, int availableAgeGroupId)
        {
            return new Obvovel(parameters);
        }
    }

    @Override
    protected void OnDeviceIdGenerated(final String deviceId)
    {
    }

    @Override
    public JSONObject GetParameters(JSONObject params)
    {
        params = Utils.JSONEmptyIfNull(params);

        Utils.JSONPut(params, "Exists", "Yes");
        Utils.JSONPut(params, "Status", "initialized");

        WriteConnectedModulesToJson(params);
        return params;
    }

    /**
     * Only records the name and parameters; all state lives in preferences.
     */
    private Obvovel(final Map<Integer, Object> parameters)
    {
        super(Parameters.EProviders.OBVOVEL.GetName());
        this.parameters = parameters;
    }
}
