/*
 * Forwards app lifecycle, player, push-token and test-mode notifications to the Adjust SDK, and
 * turns named events into Adjust events. Event names map to Adjust tokens through eventTokens,
 * which UpdateEventKeys replaces and every lookup reads under tokensLock; a name with no token
 * drops the event. The constructor configures and starts the SDK, replaying the current player ID,
 * test mode and push token so that state set before this provider existed still reaches it.
 * Purchase events take revenue, currency, order ID and SKU from JSON string parameters; other
 * events pass every string parameter through.
 */
package com.obvovel.adproviders;

import android.content.Intent;
import android.util.Log;

import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.LogLevel;
import com.obvovel.adsystem.AdSystem;
import com.obvovel.adsystem.Communicator;
import com.obvovel.adsystem.Parameters;
import com.obvovel.adsystem.Provider;
import com.obvovel.adsystem.Utils;
import com.obvovel.adsystem.modulesservices.IEventsService;

import java.lang.reflect.Method;
import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class Adjust extends Provider implements
    AdSystem.IAdSystemNotification,
    Communicator.IInternalCommunicatorEvents,
    IEventsService
{
    private static final String TAG = "AdSystem: Adjust";
    private String environment = null;
    private String playerId = null;
    /**
     * Starts empty, so every event is dropped as unknown until UpdateEventKeys supplies a
     * name-to-token map.
     */
    private Map<String, String> eventTokens = new HashMap<String, String>();
    /**
     * Guards the swap in UpdateEventKeys and the reads in getEventTokenFromName and GetParameters,
     * so a read never interleaves with a swap.
     */
    private final Object tokensLock = new Object();

    public void OnCreate() {}
    public void OnStart() {}
    public void OnStop() {}
    public void OnDestroy() {}

    /**
     * Paired with OnPause; the constructor also posts one call to this on the UI thread right
     * after starting the SDK.
     */
    public void OnResume()
    {
        com.adjust.sdk.Adjust.onResume();
    }

    public void OnPause()
    {
        com.adjust.sdk.Adjust.onPause();
    }

    public void OnActivityResult(int requestCode, int resultCode, Intent data) {}

    /**
     * Kept in playerId for GetParameters and attached as the pid session callback parameter; the
     * constructor calls this when a player ID already exists.
     */
    public void OnPlayerIdSet(String playerId)
    {
        this.playerId = playerId;
        com.adjust.sdk.Adjust.addSessionCallbackParameter("pid", playerId);
    }

    public void OnRemotePushNotificationsTokenSet(String token)
    {
        com.adjust.sdk.Adjust.setPushToken(token, GetAdSystem().GetActivity());
    }

    /**
     * Adds or removes the adsystem_test session parameter, so the marker is present exactly while
     * test mode is on; the constructor calls this once with the current mode.
     */
    public void OnTestModeChanged(boolean testModeActive)
    {
        if (testModeActive) {
            com.adjust.sdk.Adjust.addSessionCallbackParameter("adsystem_test", "1");
        } else {
            com.adjust.sdk.Adjust.removeSessionCallbackParameter("adsystem_test");
        }
    }

    public void OnAdvertisingIdReceived()
    {
    }

    public void SendEvent(int product, int amount)
    {
        // not implemented
    }

    /**
     * Tracks a bare event with no parameters; names missing from eventTokens are logged in
     * getEventTokenFromName and skipped.
     */
    public void SendEvent(String name)
    {
        String token = getEventTokenFromName(name);
        if (token == null) { return; }
        Log.d(TAG, String.format("Registering event \"%s\". Token: \"%s\"", name, token));
        AdjustEvent adjustEvent = new AdjustEvent(token);
        com.adjust.sdk.Adjust.trackEvent(adjustEvent);
    }

    /**
     * Purchase needs product and transaction entries in stringParams, each a JSON string; a
     * missing product or transaction, an unparseable product, or a missing store_country_code on
     * the fallback path stops the event untracked. Any other name forwards each string parameter
     * as both callback and partner parameter and ignores objectParams.
     */
    public void SendEvent(String name, Map<String, String> stringParams, Map<String, Object> objectParams)
    {
        String token = getEventTokenFromName(name);
        if (token == null) { return; }

        final AdjustEvent adjustEvent = new AdjustEvent(token);

        if (name.equals("Purchase")) {
            if (!stringParams.containsKey("product")) {
                Log.e(TAG, "Received purchase event without product parameter. Not registering event.");
                return;
            }
            if (!stringParams.containsKey("transaction")) {
                Log.e(TAG, "Received purchase event without transaction parameter. Not registering event.");
                return;
            }
            final String productString = stringParams.get("product");
            final JSONObject productJSON = Utils.JSONParse(productString);
            if (productJSON == null) {
                Log.e(TAG, "Received purchase event with invalid purchase product parameter: " +
                    "\"" + productString + "\". Not registering event.");
                return;
            }
            String currency = null;
            String sku = null;
            String transactionId = null;
            Double amount = null;

            // try Google format
            try {
                // Price is given in micros, e.g. 1990000 becomes 1.99. If this field parses but
                // price_currency_code is absent, amount is already set, so the fallback below is
                // skipped and currency stays null.
                amount = productJSON.getDouble("price_amount_micros") / 1e6;
                currency = productJSON.getString("price_currency_code");
            } catch (JSONException ignored) {}

            // Reached only when price_amount_micros is absent or not numeric; the plain price
            // string is parsed together with the store country code to get value and currency.
            if (amount == null) { // try Amazon format
                String price = productJSON.optString("price", "");
                if (!stringParams.containsKey("store_country_code")) {
                    Log.e(TAG, "Received Amazon purchase event without store country code parameter. Not registering event.");
                    return;
                }
                final String countryCode = stringParams.get("store_country_code");
                try {
                    final Utils.PriceParser.Price priceData = Utils.PriceParser.Parse(price, countryCode);
                    amount = priceData.GetValue();
                    currency = priceData.GetCurrency();
                } catch (InvalidParameterException ignored) {
                    amount = 0.0;
                    adjustEvent.addCallbackParameter("revenue_string", price);
                }
            }
            adjustEvent.setRevenue(amount, currency);
            // An unparseable transaction skips order ID and SKU, but the revenue event is still
            // tracked.
            final JSONObject trans = Utils.JSONParse(stringParams.get("transaction"));
            if (trans != null) {
                transactionId = trans.optString("orderId");
                sku = trans.optString("productId");
                // optString returns an empty string for a missing key, so receiptId and sku act as
                // fallbacks when orderId or productId are absent.
                if (transactionId.isEmpty()) {
                    transactionId = trans.optString("receiptId");
                }
                if (sku.isEmpty()) {
                    sku = trans.optString("sku");
                }
                adjustEvent.setOrderId(transactionId);
                adjustEvent.addCallbackParameter("transaction_id", transactionId);
                adjustEvent.addCallbackParameter("sku", sku);
                adjustEvent.addPartnerParameter("sku", sku);
            }
            Log.d(TAG, String.format(
                "Registering purchase event. Token: \"%s\", revenue: %.2f, currency: \"%s\", sku: \"%s\", transaction ID: \"%s\"",
                token, amount, currency, sku, transactionId));
        } else {
            // only string params supported
            for (Map.Entry<String, String> param : stringParams.entrySet()) {
                adjustEvent.addCallbackParameter(param.getKey(), param.getValue());
                adjustEvent.addPartnerParameter(param.getKey(), param.getValue());
            }
            Log.d(TAG, String.format("Registering event \"%s\". Token: \"%s\", parameters: %s",
                name, token, (new JSONObject(stringParams)).toString()));
        }

        com.adjust.sdk.Adjust.trackEvent(adjustEvent);
    }

    /**
     * Replaces the whole mapping by reference rather than merging; names absent from the new map
     * stop being sent.
     */
    public void UpdateEventKeys(Map<String, String> keys)
    {
        synchronized (tokensLock) {
            eventTokens = keys;
        }
    }

    public static class Factory implements Provider.Factory
    {
        public Provider Build(Map<Integer, Object> parameters, int availableAgeGroupId)
        {
            // Without an app token no provider is built and null goes back to the caller.
            if (parameters.get(Parameters.EKey.ADJUST_APP_TOKEN) == null) {
                return null;
            }
            return new Adjust(parameters);
        }
    }

    @Override
    protected void OnDeviceIdGenerated(final String deviceId)
    {
    }

    @Override
    protected JSONObject GetParameters(JSONObject params)
    {
        // Builds a diagnostic JSON of app token, token map, environment, SDK IDs, version and
        // status; null IDs are shown as a dash.
        params = Utils.JSONEmptyIfNull(params);

        Utils.JSONPut(params, "App token", parameters.get(Parameters.EKey.ADJUST_APP_TOKEN));
        synchronized (tokensLock) {
            Utils.JSONPut(params, "Event tokens", this.eventTokens);
        }
        Utils.JSONPut(params, "Environment", environment);
        String adjustDeviceId = com.adjust.sdk.Adjust.getAdid();
        Utils.JSONPut(params, "Adjust device ID", adjustDeviceId == null ? "-" : adjustDeviceId);
        Utils.JSONPut(params, "Player ID", playerId == null ? "-" : playerId);
        Utils.JSONPut(params, "Version", com.adjust.sdk.Adjust.getSdkVersion());
        Utils.JSONPut(params, "Status", com.adjust.sdk.Adjust.isEnabled() ? "enabled" : "disabled");

        // The signature library is looked up by reflection, so a missing class or method, or a
        // failed call, leaves the version as a dash instead of throwing.
        Class<?> signerClass = null;
        String version = "-";
        try {
            signerClass = Class.forName("com.adjust.sdk.sig.Signer");
        } catch (Exception ignored) {}
        if (signerClass != null) {
            try {
                final Method getVersionMethod = signerClass.getMethod("getVersion");
                final Object result = getVersionMethod.invoke(null);
                if (result != null) {
                    version = (String)result;
                }
            } catch (Exception ignored) {}
        }
        Utils.JSONPut(params, "Signature SDK version", version);

        WriteConnectedModulesToJson(params);
        return params;
    }

    /**
     * Order matters: session parameters for player ID and test mode are added before
     * Adjust.onCreate, then a resume is posted to the UI thread, and last any stored push token is
     * handed over.
     */
    private Adjust(final Map<Integer, Object> parameters)
    {
        super(Parameters.EProviders.ADJUST.GetName());

        this.parameters = parameters;
        GetAdSystem().GetCommunicator().AddInternalEventsListener(this);

        // Sandbox is chosen only when ADJUST_USE_SANDBOX_ENVIRONMENT is present and equals 1; any
        // other value, or no key, selects production.
        final boolean useSandbox = parameters.containsKey(Parameters.EKey.ADJUST_USE_SANDBOX_ENVIRONMENT) && (Integer) parameters.get(Parameters.EKey.ADJUST_USE_SANDBOX_ENVIRONMENT) == 1;
        final String appToken = (String) parameters.get(Parameters.EKey.ADJUST_APP_TOKEN);

        this.environment = useSandbox ? AdjustConfig.ENVIRONMENT_SANDBOX : AdjustConfig.ENVIRONMENT_PRODUCTION;
        final AdjustConfig adjustConfig = new AdjustConfig(GetAdSystem().GetActivity(), appToken, environment);
        adjustConfig.setLogLevel(LogLevel.DEBUG);

        final String playerId = GetAdSystem().GetPlayerId();
        if (playerId != null) {
            OnPlayerIdSet(playerId);
        }
        OnTestModeChanged(GetAdSystem().IsTestMode());

        com.adjust.sdk.Adjust.onCreate(adjustConfig);
        GetAdSystem().GetActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                OnResume();
            }
        });

        final String pushToken = GetAdSystem().GetRemotePushNotificationsToken();
        if (pushToken != null) {
            OnRemotePushNotificationsTokenSet(pushToken);
        }
    }

    /**
     * Reads under tokensLock and logs an error for unknown names; both SendEvent overloads treat a
     * null result as the signal to drop the event.
     */
    private String getEventTokenFromName(String name)
    {
        String token = null;
        synchronized(tokensLock) {
            token = eventTokens.get(name);
        }
        if (token == null) {
            Log.e(TAG, String.format("Tried to send non-existent event \"%s\"!", name));
        }
        return token;
    }
}
