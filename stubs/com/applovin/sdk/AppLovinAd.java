/*
 * Stand-in for the AppLovin SDK (ad network): an ad.
 */
package com.applovin.sdk;

public interface AppLovinAd
{
    String getZoneId();
}
