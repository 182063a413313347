/*
 * Reads and consumes the Obvovel counters as JSON and keeps the store locale; the counters are
 * raised through IEventsService.
 */
package com.obvovel.adsystem.modulesservices;

import org.json.JSONObject;

/**
 * Obvovel event counters service interface.
 */
public interface IObvovelEventsService
{
    void SetStoreLocale(String locale);
    String GetStoreLocale();
    JSONObject GetEvents();
    void ConsumeEvents(JSONObject events);
}
