/*
 * Names the integer keys of the map passed to AdSystem.Start, and lists in build order the
 * providers Start tries to load.
 */
package com.obvovel.adsystem;

/**
 * Keys of the start parameters, and the providers the ad system builds.
 */
public class Parameters
{
    public static class EKey
    {
        /**
         * Adjust reads its app token and sandbox flag from the start map under these keys.
         */
        public static final int ADJUST_APP_TOKEN = 0;
        public static final int ADJUST_USE_SANDBOX_ENVIRONMENT = 1;
    }

    /**
     * The name is also the provider's class name in com.obvovel.adproviders.
     */
    public enum EProviders
    {
        /**
         * Start walks these in declaration order, so moving one changes the order of GetServices
         * results.
         */
        ADJUST("Adjust"),
        APPLOVIN("AppLovin"),
        OBVOVEL("Obvovel");

        private final String name;

        EProviders(String name)
        {
            this.name = name;
        }

        public String GetName()
        {
            return name;
        }

        /**
         * The ordinal: ADJUST 0, APPLOVIN 1, OBVOVEL 2.
         */
        public int asInt()
        {
            return ordinal();
        }
    }
}
