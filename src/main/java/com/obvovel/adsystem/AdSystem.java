/*
 * Holds the one ad system the game uses. Start loads every provider named in Parameters.EProviders
 * by reflection and keeps the built ones in order. From then on it forwards the start activity's
 * lifecycle to providers that implement IAdSystemNotification. Player ID, push token and test mode
 * are stored and then announced to the Communicator's listeners; a player ID change also reaches
 * every video service. GetServices filters the provider list by interface, which is how callers
 * reach a provider's features.
 */
package com.obvovel.adsystem;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.obvovel.adsystem.modulesservices.IVideoService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * The ad system the game starts with its activity. It builds the providers, passes the activity's
 * lifecycle on to them, and tells them what the game sets.
 */
public class AdSystem
{
    /**
     * The activity's lifecycle, for providers that need it.
     */
    public interface IAdSystemNotification
    {
        void OnCreate();
        void OnStart();
        void OnStop();
        void OnDestroy();
        void OnResume();
        void OnPause();
        void OnActivityResult(int requestCode, int resultCode, Intent data);
    }

    private static final String TAG = "AdSystem";
    private static AdSystem instance = null;

    /**
     * Volatile fields make a value written on one thread visible to readers on other threads
     * without locking.
     */
    private volatile Activity activity = null;
    private final Communicator communicator = new Communicator();
    private final Privacy privacy = new Privacy();
    /**
     * A copy-on-write list lets GetServices and Notify iterate while Start is still adding
     * providers, without ConcurrentModificationException.
     */
    private final List<Provider> providers = new CopyOnWriteArrayList<Provider>();
    private volatile String playerId = null;
    private volatile String remotePushNotificationsToken = null;
    private volatile boolean testMode = false;

    /**
     * Registered in Start on the activity's Application, which reports every activity of the app;
     * Notify keeps only the start activity's events. Saving instance state is not forwarded.
     */
    private final Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks()
    {
        @Override
        public void onActivityCreated(Activity a, Bundle savedInstanceState) { Notify(a, IAdSystemNotification::OnCreate); }
        @Override
        public void onActivityStarted(Activity a) { Notify(a, IAdSystemNotification::OnStart); }
        @Override
        public void onActivityResumed(Activity a) { Notify(a, IAdSystemNotification::OnResume); }
        @Override
        public void onActivityPaused(Activity a) { Notify(a, IAdSystemNotification::OnPause); }
        @Override
        public void onActivityStopped(Activity a) { Notify(a, IAdSystemNotification::OnStop); }
        @Override
        public void onActivityDestroyed(Activity a) { Notify(a, IAdSystemNotification::OnDestroy); }
        @Override
        public void onActivitySaveInstanceState(Activity a, Bundle outState) {}
    };

    private AdSystem() {}

    /**
     * The game may set the player ID, push token, test mode and consent before Start.
     */
    public static synchronized AdSystem GetInstance()
    {
        // GetInstance is synchronized, so two threads asking at once still share one instance.
        if (instance == null) {
            instance = new AdSystem();
        }
        return instance;
    }

    /**
     * Builds each provider of Parameters.EProviders through the Factory nested in its class in
     * com.obvovel.adproviders; the providers' constructors reach this instance through
     * GetInstance. A Factory that returns null leaves its provider out.
     */
    public void Start(Activity activity, Map<Integer, Object> parameters, int availableAgeGroupId)
    {
        // Set before the loop, so a provider built inside it already sees the activity through
        // GetActivity.
        this.activity = activity;
        for (Parameters.EProviders providerType : Parameters.EProviders.values()) {
            try {
                // For ADJUST this loads com.obvovel.adproviders.Adjust$Factory and builds it
                // through its no-argument constructor.
                final Provider.Factory factory = (Provider.Factory) Class.forName(
                    "com.obvovel.adproviders." + providerType.GetName() + "$Factory").getDeclaredConstructor().newInstance();
                final Provider provider = factory.Build(parameters, availableAgeGroupId);
                if (provider != null) {
                    providers.add(provider);
                }
            } catch (ReflectiveOperationException e) {
                // A missing or unbuildable class only leaves its provider out. An exception thrown
                // by Build itself is not caught here and ends Start.
                Log.e(TAG, "Couldn't build provider " + providerType.GetName(), e);
            }
        }
        // Registered after building, so events the activity already had, such as its create and
        // resume, are not replayed to providers.
        activity.getApplication().registerActivityLifecycleCallbacks(lifecycleCallbacks);
    }

    public Activity GetActivity()
    {
        return activity;
    }

    public Communicator GetCommunicator()
    {
        return communicator;
    }

    public Privacy GetPrivacy()
    {
        return privacy;
    }

    public String GetPlayerId()
    {
        return playerId;
    }

    public String GetRemotePushNotificationsToken()
    {
        return remotePushNotificationsToken;
    }

    public boolean IsTestMode()
    {
        return testMode;
    }

    /**
     * The built providers that serve the given service, e.g. IEventsService.class.
     */
    public <T> List<T> GetServices(Class<T> service)
    {
        // Returns a new list on every call, in provider order; it is empty when no built provider
        // implements the service.
        final List<T> services = new ArrayList<T>();
        for (Provider provider : providers) {
            if (service.isInstance(provider)) {
                services.add(service.cast(provider));
            }
        }
        return services;
    }

    public void SetPlayerId(final String playerId)
    {
        this.playerId = playerId;
        // Communicator listeners hear of the new ID before the video services are told.
        communicator.internalEventsListeners.ForEach(d -> d.OnPlayerIdSet(playerId));
        for (IVideoService video : GetServices(IVideoService.class)) {
            video.VideoOnPlayerIdChanged(playerId);
        }
    }

    public void SetRemotePushNotificationsToken(final String token)
    {
        remotePushNotificationsToken = token;
        communicator.internalEventsListeners.ForEach(d -> d.OnRemotePushNotificationsTokenSet(token));
    }

    public void SetTestMode(final boolean testMode)
    {
        this.testMode = testMode;
        communicator.internalEventsListeners.ForEach(d -> d.OnTestModeChanged(testMode));
    }

    /**
     * Diagnostics: each provider's parameters under its name.
     */
    public JSONObject GetParameters()
    {
        final JSONObject params = new JSONObject();
        for (Provider provider : providers) {
            // Passing null asks each provider for a new object. A provider returning null leaves
            // its name out, since JSONPut removes null values.
            Utils.JSONPut(params, provider.GetName(), provider.GetParameters(null));
        }
        return params;
    }

    private void Notify(Activity a, Delegates.Action<IAdSystemNotification> action)
    {
        // Compared by identity, so events of any other activity are ignored, and all events are
        // ignored before Start sets the activity.
        if (a != activity) {
            return;
        }
        for (IAdSystemNotification provider : GetServices(IAdSystemNotification.class)) {
            action.perform(provider);
        }
    }
}
