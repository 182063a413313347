/*
 * Stand-in for the AppLovin SDK (ad network): the click callback.
 */
package com.applovin.sdk;

public interface AppLovinAdClickListener
{
    void adClicked(AppLovinAd ad);
}
