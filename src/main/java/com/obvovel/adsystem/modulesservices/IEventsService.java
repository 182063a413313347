package com.obvovel.adsystem.modulesservices;

import java.util.Map;

/**
 * Events service interface.
 */
public interface IEventsService{
    /**
     * Send event without value.
     * @param name Event name used to identify event.
     */
    void SendEvent(String name);
    /**
     * Send event with integer value.
     * @param name Event name used to identify event.
     * @param value Event value.
     */
    void SendEvent(int name, int value);
    /**
     * Send standard(s) event(s).
     * @param name Event name used to identify event.
     * @param stringKeyStringValue Mapping of string keys for string values.
     * @param stringKeyDoubleValue Mapping of string keys for double values.
     */
    void SendEvent(String name, Map<String, String> stringKeyStringValue, Map<String, Object> stringKeyDoubleValue);

    /**
     * Update event keys.
     * @param eventKeys Keys for events.
     */
    void UpdateEventKeys(Map<String, String> eventKeys);
}
