/*
 * A lazily created singleton that keeps the application context and asks DeviceLocator for the
 * current city on every call, without caching the answer itself.
 */
package com.quavafen.location.manager;

import android.content.Context;

import com.quavafen.location.city.CityInfo;
import com.quavafen.location.device.DeviceLocator;

public class CityLocationManager {
    /**
     * volatile so that getInstanceIfCreated, which is not synchronized, sees a fully built
     * instance set by getInstance on another thread.
     */
    private static volatile CityLocationManager instance;
    private final Context context;

    private CityLocationManager(Context context) {
        // Keeps the application context, so the singleton never holds on to an activity.
        this.context = context.getApplicationContext();
    }

    /**
     * Returns the manager without creating it, so callers off the main thread can check first.
     */
    public static CityLocationManager getInstanceIfCreated() {
        return instance;
    }

    public static synchronized CityLocationManager getInstance(Context context) {
        if (instance == null) {
            // The context is used only when the instance is first created; later calls ignore it.
            instance = new CityLocationManager(context);
        }
        return instance;
    }

    /**
     * The device's current city, or null when it is unknown.
     */
    public CityInfo getCurrentCity() {
        return DeviceLocator.locate(context);
    }
}
