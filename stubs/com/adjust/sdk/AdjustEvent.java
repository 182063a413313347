/*
 * Stand-in for the Adjust SDK (ad attribution service): an event to track.
 */
package com.adjust.sdk;

import java.util.LinkedHashMap;
import java.util.Map;

public class AdjustEvent
{
    final String eventToken;
    Double revenue;
    String currency;
    String orderId;
    final Map<String, String> callbackParameters = new LinkedHashMap<String, String>();
    final Map<String, String> partnerParameters = new LinkedHashMap<String, String>();

    public AdjustEvent(String eventToken)
    {
        this.eventToken = eventToken;
    }

    /**
     * Stores any revenue and currency unchecked, while the real AdjustEvent checks them and
     * ignores invalid values.
     */
    public void setRevenue(double revenue, String currency)
    {
        this.revenue = revenue;
        this.currency = currency;
    }

    public void setOrderId(String orderId)
    {
        this.orderId = orderId;
    }

    public void addCallbackParameter(String key, String value)
    {
        callbackParameters.put(key, value);
    }

    public void addPartnerParameter(String key, String value)
    {
        partnerParameters.put(key, value);
    }
}
