/*
 * Carries the ad system's internal events: providers register listeners here, and AdSystem calls
 * every one when the player ID, push token or test mode is set.
 */
package com.obvovel.adsystem;

/**
 * Tells the providers what the game sets on the ad system.
 */
public class Communicator
{
    public interface IInternalCommunicatorEvents
    {
        void OnPlayerIdSet(String playerId);
        void OnRemotePushNotificationsTokenSet(String token);
        void OnTestModeChanged(boolean testModeActive);
        void OnAdvertisingIdReceived();
    }

    /**
     * Package-private so AdSystem calls ForEach on it directly.
     */
    final Delegates<IInternalCommunicatorEvents> internalEventsListeners = new Delegates<IInternalCommunicatorEvents>();

    public void AddInternalEventsListener(IInternalCommunicatorEvents listener)
    {
        internalEventsListeners.Add(listener);
    }
}
