/*
 * Declares the button, error and removal-reason codes of the Obvovel interstitial and the
 * callbacks it raises. Each event exists twice, once for the standard interstitial and once in a
 * Custom form.
 */
package com.obvovel.adsystem;

import android.graphics.Bitmap;

public class ObvovelInterstitial
{
    public enum EButton
    {
        CLOSE,
        ACTION;

        /**
         * The value is the ordinal, CLOSE 0 and ACTION 1, so the order of the constants fixes it.
         */
        public int asInt()
        {
            return ordinal();
        }
    }

    public enum EInterstitialError
    {
        NONE,
        NO_CONNECTION,
        NOT_LOADED;

        /**
         * By ordinal: NONE 0, NO_CONNECTION 1, NOT_LOADED 2.
         */
        public int asInt()
        {
            return ordinal();
        }
    }

    public enum ERemoveReason
    {
        EXPIRED,
        SHOWN,
        INVALID;

        /**
         * By ordinal: EXPIRED 0, SHOWN 1, INVALID 2.
         */
        public int asInt()
        {
            return ordinal();
        }
    }

    public interface IObvovelInterstitial
    {
        void OnObvovelInterstitialShow();
        void OnObvovelInterstitialClose(EButton aButton);
        void OnObvovelInterstitialButtonWithError(EButton aButton, EInterstitialError aError);
        void OnObvovelInterstitialReloaded();
        void OnObvovelInterstitialRemoved(ERemoveReason aReason);
        void OnObvovelInterstitialImageBitmapReady(Bitmap imageBitmap, int aRotation, int aMediaLoop);
        void OnObvovelInterstitialCustomShow();
        void OnObvovelInterstitialCustomClose(EButton aButton);
        void OnObvovelInterstitialCustomButtonWithError(EButton aButton, EInterstitialError aError);
        void OnObvovelInterstitialCustomReloaded();
        void OnObvovelInterstitialCustomRemoved(ERemoveReason aReason);
    }
}
