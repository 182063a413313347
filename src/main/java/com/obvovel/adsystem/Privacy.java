/*
 * Holds the GDPR consent status the game sets and tells each registered listener of every change,
 * synchronously on the caller's thread.
 */
package com.obvovel.adsystem;

/**
 * The player's GDPR consent, as the game sets it. It is UNKNOWN until then.
 */
public class Privacy
{
    public enum EGDPRConsentStatus { UNKNOWN, GRANTED, DENIED }

    public interface IPrivacyListener
    {
        void OnGDPRConsentStatusUpdated(EGDPRConsentStatus status);
    }

    private final Delegates<IPrivacyListener> listeners = new Delegates<IPrivacyListener>();
    private volatile EGDPRConsentStatus gdprConsentStatus = EGDPRConsentStatus.UNKNOWN;

    public void AddListener(IPrivacyListener listener)
    {
        listeners.Add(listener);
    }

    public EGDPRConsentStatus GetGDPRConsentStatus()
    {
        return gdprConsentStatus;
    }

    public void SetGDPRConsentStatus(final EGDPRConsentStatus status)
    {
        // The field is written before listeners are called, so a listener that reads
        // GetGDPRConsentStatus sees the new value. Setting the same status again notifies
        // listeners again.
        gdprConsentStatus = status;
        listeners.ForEach(new Delegates.Action<IPrivacyListener>()
        {
            @Override
            public void perform(IPrivacyListener d)
            {
                d.OnGDPRConsentStatusUpdated(status);
            }
        });
    }
}
