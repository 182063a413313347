/*
 * Base of every ad provider. It holds the name shown in diagnostics, reaches the shared AdSystem,
 * and lets a subclass list in its diagnostics JSON the modulesservices interfaces it implements.
 * Subclasses are built by their nested Factory during AdSystem.Start and supply their own device
 * ID handling and parameters.
 */
package com.obvovel.adsystem;

import com.obvovel.adsystem.modulesservices.IEventsService;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An ad provider, built by the Factory nested in its class when the ad system starts.
 */
public abstract class Provider
{
    public interface Factory
    {
        /**
         * Returns null when the parameters do not allow this provider.
         */
        Provider Build(Map<Integer, Object> parameters, int availableAgeGroupId);
    }

    /**
     * Never assigned in this class; subclasses set it.
     */
    protected Map<Integer, Object> parameters;
    private final String name;

    public Provider(String name)
    {
        this.name = name;
    }

    public AdSystem GetAdSystem()
    {
        // Always the singleton, so no reference has to be passed to a provider.
        return AdSystem.GetInstance();
    }

    public String GetName()
    {
        return name;
    }

    protected abstract void OnDeviceIdGenerated(String deviceId);

    /**
     * Adds this provider's diagnostics to params, or to a new object when it is null.
     */
    protected abstract JSONObject GetParameters(JSONObject params);

    /**
     * Lists the services (modulesservices interfaces) this provider serves under "Connected modules".
     */
    protected void WriteConnectedModulesToJson(JSONObject params)
    {
        final JSONArray modules = new JSONArray();
        // getInterfaces returns only those the concrete class declares itself, so an interface
        // implemented by a superclass or inherited through another interface is not listed.
        for (Class<?> service : getClass().getInterfaces()) {
            // Comparing Package objects keeps only interfaces from the modulesservices package,
            // such as IEventsService, and skips IAdSystemNotification and listener interfaces.
            if (service.getPackage() == IEventsService.class.getPackage()) {
                modules.put(service.getSimpleName());
            }
        }
        Utils.JSONPut(params, "Connected modules", modules);
    }
}
