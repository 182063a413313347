/*
 * Stand-in for the AppLovin SDK (ad network): what the SDK start reports.
 */
package com.applovin.sdk;

public class AppLovinSdkConfiguration
{
}
